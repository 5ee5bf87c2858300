/*
 * Robolectric tests that launch a compiled bundle through StandIn, feed the window synthetic
 * touches and mouse hovers on the main thread, then check the engine's call log. Each test must
 * call launch first, because StandIn.current and its view exist only after it. send and hover
 * dispatch from the root view, so the window's own dispatch reaches NshView. inOrder reads the log
 * once and checks pieces in sequence; TransferTest and WebViewTest import it.
 */
package com.melritec.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class TouchTest {
  /** Taps, a long press and a press dragged away on a box, a text and an image; the box's ripple shows the press. */
  @Test
  public void press() throws Exception {
    StandIn.launch("com/melritec/nsh/press.nshc", null);
    // The "step ..." pieces and the engine's press and states calls must interleave in exactly
    // this order. Each piece ends at a comma, so it matches whatever arguments follow.
    String log = inOrder("step tap 2", "press(id=2, kind=13,", "states(id=2, bits=1)", "press(id=2, kind=14,",
        "states(id=2, bits=0)", "press(id=2, kind=0,", "step tap 3", "press(id=3, kind=13,", "press(id=3, kind=14,",
        "press(id=3, kind=0,", "step tap 4", "press(id=4, kind=13,", "press(id=4, kind=14,", "press(id=4, kind=0,",
        "step wait 200", "press(id=2, kind=1,", "step touch 1 50 50", "press(id=2, kind=14,",
        "step touch 0 20 135", "press(id=3, kind=13,", "step touch 2 300 450", "press(id=3, kind=14,");
    // Only the log after the wait step is searched here, so kind 0 reports from the three earlier
    // taps don't count. No kind 0 report for 2 or 3 may come after it.
    int held = log.indexOf("step wait 200");
    assertTrue(log, log.indexOf("press(id=2, kind=0,", held) < 0 && log.indexOf("press(id=3, kind=0,", held) < 0);

    NshView view = StandIn.current.view;
    RippleDrawable ripple = (RippleDrawable) ((LayerDrawable) view.mounter().views.get(2).getBackground()).getDrawable(1);
    TestAgent.touch(view, MotionEvent.ACTION_DOWN, 50, 50);
    // The state is read inside onMain, and the failure message prints the state array. The DOWN at
    // (50, 50) must add state_pressed, and the UP must clear it.
    assertTrue(Arrays.toString(ripple.getState()), StandIn.onMain(() -> Arrays.stream(ripple.getState()).anyMatch(s -> s == android.R.attr.state_pressed)));
    TestAgent.touch(view, MotionEvent.ACTION_UP, 50, 50);
    assertTrue(StandIn.onMain(() -> Arrays.stream(ripple.getState()).noneMatch(s -> s == android.R.attr.state_pressed)));
  }

  /**
   * A drag pans box 2 (start, move, end) and the engine's outputs move it; a pinch whose first
   * finger a child holds reports scale and rotation; a gated box refuses a vertical drag and pans
   * on one to the right.
   */
  @Test
  public void panPinchRotate() throws Exception {
    StandIn.launch("com/melritec/nsh/pan.nshc", null);
    NshView view = StandIn.current.view;
    float[] at = TestAgent.bounds(view, 4);
    long down = SystemClock.uptimeMillis();
    float x = at[0] + 50, y = at[1] + 50;
    // All five events share one down time. Pointer index 1 goes into the action's index bits. The
    // fingers start 100 px apart; the move drops the second by 100 px, so the span goes from (100,
    // 0) to (100, 100). That is a length ratio of √2 ≈ 1.4142135 and a 45° turn, which the phase-1
    // reports expect.
    send(down, MotionEvent.ACTION_DOWN, new float[] {x}, new float[] {y});
    send(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {x, x + 100}, new float[] {y, y});
    send(down, MotionEvent.ACTION_MOVE, new float[] {x, x + 100}, new float[] {y, y + 100});
    send(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {x, x + 100}, new float[] {y, y + 100});
    send(down, MotionEvent.ACTION_UP, new float[] {x}, new float[] {y});
    // Rotation-only reports carry their angle in the field logged as scale, hence scale=45.0.
    String log = inOrder("pan(id=2, phase=0, dx=20.0,", "pan(id=2, phase=1, dx=40.0,", "pan(id=2, phase=2, dx=60.0,",
        "step drag [20,20,20,20]", "step drag [20,40,60,80] [390", "pan(id=5, phase=0, dx=40.0,", "pan(id=5, phase=2,",
        "transformGesture(id=3, rotateOnly=false, phase=0, scale=1.0,", "transformGesture(id=3, rotateOnly=true, phase=0,",
        "transformGesture(id=3, rotateOnly=false, phase=1, scale=1.4142135,", "transformGesture(id=3, rotateOnly=true, phase=1, scale=45.0,",
        "transformGesture(id=3, rotateOnly=false, phase=2,", "transformGesture(id=3, rotateOnly=true, phase=2,");
    // The first pan(id=5 line in the whole log must be the phase-0 one with dx 40, so no earlier
    // pan for 5 may be reported.
    assertEquals(log.indexOf("pan(id=5"), log.indexOf("pan(id=5, phase=0, dx=40.0,"));
    assertEquals(40f, (float) StandIn.onMain(() -> view.mounter().views.get(2).getTranslationX()), 0f);
  }

  /** A drag over a node listening for touches reports down, move and up; a mouse reports enter, moves and leave. */
  @Test
  public void touchesAndHover() throws Exception {
    StandIn.launch("com/melritec/nsh/touch.nshc", null);
    // Hover points are node 3's reported origin plus offsets. The expected mouse x and y are those
    // offsets (10, then 20), so the positions must arrive relative to node 3.
    float[] at = TestAgent.bounds(StandIn.current.view, 3);
    hover(MotionEvent.ACTION_HOVER_ENTER, at[0] + 10, at[1] + 10);
    hover(MotionEvent.ACTION_HOVER_MOVE, at[0] + 20, at[1] + 10);
    hover(MotionEvent.ACTION_HOVER_MOVE, at[0] + 200, at[1] + 10);
    inOrder("touch(id=0, pointers=[0], xs=[2], ys=[1], actions=[2], forces=[20.0, 20.0,",
        "touch(id=1, pointers=[0], xs=[2], ys=[0], actions=[], forces=[40.0, 20.0,",
        "touch(id=2, pointers=[0], xs=[2], ys=[0], actions=[], forces=[60.0, 20.0,",
        "mouse(id=3, kind=51, x=10.0, y=10.0,", "mouse(id=3, kind=56, x=20.0, y=10.0,", "mouse(id=3, kind=52,");
  }

  /** Asserts that the parts appear in the engine's log in this order; returns the log. */
  static String inOrder(String... parts) {
    // The log is read once, so anything logged after this call is never seen. Each search starts
    // at the last match's index, not after it, so two identical pieces in a row can match the same
    // spot. The failure message carries the whole log.
    String log = RenderingTest.log();
    int at = 0;
    for (String part : parts) {
      at = log.indexOf(part, at);
      assertTrue("no " + part + " in order in:\n" + log, at >= 0);
    }
    return log;
  }

  /** A touch of one or more fingers, dispatched to the window as the device sends it. */
  static void send(long down, int action, float[] xs, float[] ys) throws Exception {
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
    // Pointer ids equal their array index, every pointer is a finger with pressure 1, and ys must
    // be as long as xs.
    for (int i = 0; i < xs.length; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xs[i];
      coords[i].y = ys[i];
      coords[i].pressure = 1f;
    }
    // Dispatching from the root view on the main thread, with a touchscreen source, sends the
    // event through the window's whole touch dispatch.
    StandIn.onMain(() -> StandIn.current.view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down,
        SystemClock.uptimeMillis(), action, xs.length, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)));
  }

  /** A mouse pointer moving over the window. */
  static void hover(int action, float x, float y) throws Exception {
    StandIn.onMain(() -> {
      long now = SystemClock.uptimeMillis();
      // downTime and eventTime are both now. This obtain overload takes no source, so the mouse
      // source is set before dispatch. Hover events go through dispatchGenericMotionEvent, not
      // dispatchTouchEvent.
      MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
      event.setSource(InputDevice.SOURCE_MOUSE);
      return StandIn.current.view.getRootView().dispatchGenericMotionEvent(event);
    });
  }
}
