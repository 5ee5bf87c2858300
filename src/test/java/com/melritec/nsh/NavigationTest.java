/*
 * Checks stack navigation, shader-driven transitions, modals, a tab bar and menus against the
 * mounted views, the back dispatcher and the engine call log. Views are fetched by node id from
 * the mounter on the main thread. Log order is checked either with TouchTest.inOrder or with
 * chained ScrollingTest.at calls, where each search starts at the previous match. Tests that need
 * slides to stop partway pause the Choreographer and move the clock with MotionTest.after. Without
 * that, idle lets every animation queued within the given span run to its end.
 */
package com.melritec.nsh;

import static com.melritec.nsh.TouchTest.inOrder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.WindowInsets;
import android.widget.Toolbar;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import java.nio.ByteBuffer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class NavigationTest {
  static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  static View view(int id) throws Exception {
    return StandIn.onMain(() -> StandIn.current.view.mounter().views.get(id));
  }

  /**
   * Pushed screens show their title, colours, right item and back arrow; the arrow, Back and the
   * back gesture report BACK_REQUEST and pop with DISMISS, and the engine then removes the screen.
   * A back or a change while a slide still plays takes over from it.
   */
  @Test
  public void pushAndPop() throws Exception {
    // The manifest's enableOnBackInvokedCallback, which Robolectric does not carry over.
    org.robolectric.RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
    ActivityController<AppActivity> app = StandIn.launch("com/melritec/nsh/navigation.nshc", null);
    Toolbar bar = ((StackBox.ScreenBox) view(4)).toolbar;
    assertEquals("Details", String.valueOf(bar.getTitle()));
    assertEquals(0xFFEEEEEE, ((ColorDrawable) bar.getBackground()).getColor());
    assertEquals("Home", String.valueOf(bar.getNavigationContentDescription()));
    // Takes the window's top back callback, cast so that started, progressed and cancelled
    // gestures can be sent to it as well as an invoke.
    OnBackAnimationCallback back = StandIn.onMain(() -> (OnBackAnimationCallback)
        app.get().getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback());
    // The gesture is started, moved to progress 0.5 and read on the main thread, so no frame runs
    // between the progress and the read.
    float moved = StandIn.onMain(() -> {
      back.onBackStarted(new BackEvent(5, 200, 0f, BackEvent.EDGE_LEFT));
      back.onBackProgressed(new BackEvent(100, 200, 0.5f, BackEvent.EDGE_LEFT));
      return view(4).getTranslationX();
    });
    // Expected shift 0.4 × 0.5 × 320 = 64 px, with a 1 px tolerance.
    assertEquals(0.4f * 0.5f * 320, moved, 1f);
    StandIn.onMain(() -> {
      back.onBackInvoked();
      return null;
    });
    // 400 ms lets the pop slide and the engine's removal run out.
    idle(400);
    String log = RenderingTest.log();
    // The search starts at the press of node 5. Each of the three rounds must find its two events
    // and the "popped" submit after the previous round's match, so the three backs are checked in
    // order.
    int i = ScrollingTest.at(log, "press(id=5, kind=0,", 0);
    for (int pop = 0; pop < 3; pop++) {
      i = ScrollingTest.at(log, "event(id=4, kind=46,", i);
      i = ScrollingTest.at(log, "event(id=4, kind=21,", i);
      i = ScrollingTest.at(log, "submit popped", i);
    }
    assertEquals(null, view(4));
    // With screen 4 gone, the stack holds one screen.
    assertEquals(1, (int) StandIn.onMain(() -> ((StackBox) view(2)).depth()));
    // Back while the push still slides, then a push while that pop slides: the home screen stays
    // shown under the new slide. Frames come every 16 ms of the clock, so slides stop midway.
    ShadowChoreographer.setPaused(true);
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    StandIn.current.submit("push");
    MotionTest.after(100, 2);
    // The back comes 100 ms into the push slide, which is not yet over at a 16 ms frame delay.
    TestAgent.back(StandIn.current.view);
    MotionTest.after(250, 2);
    StandIn.current.submit("push");
    // Node 3 must still be shown 100 ms into the new push, while the earlier pop has not finished.
    assertEquals(View.VISIBLE, MotionTest.after(100, 3).getVisibility());
    MotionTest.after(400, 2);
    // A push while the engine's removal of the top slides it out: the removed screen goes.
    StandIn.current.submit("drop");
    MotionTest.after(100, 2);
    StandIn.current.submit("other");
    // After the drop and the new push have played out, the stack keeps two children, so the screen
    // being removed was not kept.
    assertEquals(2, ((StackBox) MotionTest.after(400, 2)).getChildCount());
    // The same after a back swipe given up, while the top slides back to rest.
    StandIn.onMain(() -> {
      back.onBackStarted(new BackEvent(5, 200, 0f, BackEvent.EDGE_LEFT));
      back.onBackProgressed(new BackEvent(100, 200, 0.5f, BackEvent.EDGE_LEFT));
      // Cancelling the gesture starts the slide back to rest that the back below then interrupts.
      back.onBackCancelled();
      return null;
    });
    MotionTest.after(50, 2);
    TestAgent.back(StandIn.current.view);
    MotionTest.after(250, 2);
    StandIn.current.submit("push");
    assertEquals(View.VISIBLE, MotionTest.after(100, 3).getVisibility());
  }

  /**
   * A push through a navigation shader: the engine's frames cover the stack until the frame
   * flagged finished ends the transition.
   */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void shaderPush() throws Exception {
    StandIn.launch("com/melritec/nsh/navigation.nshc", null);
    StandIn.current.submit("shaded");
    StandIn.current.submit("other");
    // Blocks until the engine has logged the start of the navigation transition.
    MediaTest.waitFor("navTransition(id=-2147483646, axis=6,");
    View top = view(6);
    for (boolean finished : new boolean[] {false, true}) {
      StandIn.onMain(() -> {
        // 2 | 0x8000_0000 is the int -2147483646, the id in the transition call waited for above.
        // The 4-byte buffer is one 1×1 frame of 4 bytes a pixel.
        StandIn.current.view.shaderFrame(2 | 0x8000_0000, ByteBuffer.allocate(4), 1, 1, finished, 0f);
        return null;
      });
      // An unfinished frame leaves screen 6 invisible while the engine's frames cover the stack.
      // The frame flagged finished makes it visible again.
      assertEquals(finished ? View.VISIBLE : View.INVISIBLE, (int) StandIn.onMain(top::getVisibility));
    }
  }

  /**
   * A modal opens in its own window with INSETS and SHOW; a tap there reaches its button; Back
   * reports REQUEST_CLOSE, and the engine's removal dismisses it with DISMISS, also while the view
   * is away from its window.
   */
  @Test
  public void modal() throws Exception {
    StandIn.launch("com/melritec/nsh/modal.nshc", null);
    // The whole open, tap, Back and close sequence runs during launch. The match asserts its
    // order, from the root size through the final dismissal.
    inOrder("rootSize(id=7, width=320.0, height=470.0",
        "event(id=7, kind=24,",
        "event(id=7, kind=23,",
        "press(id=8, kind=0, x=60.0, y=30.0",
        "eventMap(id=7, kind=22, keys=[\"reason\"], values=[\"cancel\"])",
        "submit close",
        "event(id=7, kind=21,");
    // After the dismissal, the mounter reports no modal still shown.
    assertFalse(StandIn.onMain(() -> StandIn.current.view.mounter().hasShownModal()));
    // Removed while the view is away from its window (between activities), it closes at once.
    StandIn.current.submit("open");
    idle(400);
    StandIn.onMain(() -> {
      // Detaches the view from its activity before the close arrives, the case where the modal
      // must close at once.
      StandIn.current.view.leaveActivity();
      return null;
    });
    StandIn.current.submit("close");
    idle(100);
    // Matched from the log's start, so the first dismissal is the one from the launch sequence and
    // the second must follow the new open and close.
    inOrder("event(id=7, kind=21,", "submit open", "submit close", "event(id=7, kind=21,");
  }

  /**
   * The bar shows its items with the selection from props; a tap selects and emits `change`; at
   * the bottom of a window with a navigation bar it pads for it and reports the taller size; a
   * screen that hides it slides it away.
   */
  @Test
  public void tabBar() throws Exception {
    StandIn.launch("com/melritec/nsh/tab-bar.nshc", null);
    View bar = view(9);
    // The bar's first child is a group that holds the items in order, home first and search
    // second.
    View home = ((android.view.ViewGroup) ((android.view.ViewGroup) bar).getChildAt(0)).getChildAt(0);
    View search = ((android.view.ViewGroup) ((android.view.ViewGroup) bar).getChildAt(0)).getChildAt(1);
    assertEquals("Home", String.valueOf(home.getContentDescription()));
    assertTrue(home.isSelected() && !search.isSelected());
    StandIn.onMain(() -> {
      // The system gives the window a 48 px navigation bar at its bottom.
      ViewRootImpl root = bar.getViewRootImpl();
      // Works on a copy of the controller's state and hands it back through onStateChanged, so the
      // view receives the new insets as from the system.
      InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
      Rect frame = state.getDisplayFrame();
      int type = WindowInsets.Type.navigationBars();
      InsetsSource navigation = state.getOrCreateSource(InsetsSource.createId(null, 0, type), type);
      // A 48 px band flush with the display frame's bottom edge.
      navigation.setFrame(frame.left, frame.bottom - 48, frame.right, frame.bottom);
      navigation.setVisible(true);
      root.getInsetsController().onStateChanged(state);
      return null;
    });
    idle(100);
    // The item group pads its bottom by exactly the 48 px band.
    assertEquals(48, (int) StandIn.onMain(() -> ((android.view.ViewGroup) bar).getChildAt(0).getPaddingBottom()));
    StandIn.current.submit("push");
    idle(400);
    inOrder("componentEvent(id=9, name=\"change\", payload=\"0\")",
        "componentSize(id=9, width=0.0, height=128.0)");
    // After the push, the item group is GONE because the new screen hides the bar.
    assertEquals(View.GONE, (int) StandIn.onMain(() -> ((android.view.ViewGroup) bar).getChildAt(0).getVisibility()));
  }

  /**
   * The menu button opens the popup with its items and a chosen row emits `select`; a long press
   * opens the context menu, and a touch outside dismisses it without a choice.
   */
  @Test
  public void menus() throws Exception {
    StandIn.launch("com/melritec/nsh/menus.nshc", null);
    // The popup settles its rows before a person can aim at one.
    idle(100);
    assertArrayEquals(new String[] {"Copy", "Cut"}, TestAgent.menuLabels());
    float[] cut = TestAgent.menuItemPoint("Cut");
    // Actions 0 and 1 are MotionEvent's down and up, sent at the Cut row's point.
    TestAgent.menuTouch(0, cut[0], cut[1]);
    TestAgent.menuTouch(1, cut[0], cut[1]);
    idle(100);
    assertFalse(TestAgent.menuOpen());
    NshView view = StandIn.current.view;
    // Down, 1000 ms of clock, then up at the same point, so the press counts as a long press and
    // opens the context menu.
    TestAgent.touch(view, 0, 100, 250);
    idle(1000);
    TestAgent.touch(view, 1, 100, 250);
    assertArrayEquals(new String[] {"Share"}, TestAgent.menuLabels());
    // A down and up at (-5, -5), outside the popup, close it without a choice.
    TestAgent.menuTouch(0, -5, -5);
    TestAgent.menuTouch(1, -5, -5);
    idle(100);
    assertFalse(TestAgent.menuOpen());
    String log = RenderingTest.log();
    // Cut was chosen and logged; the dismissed context menu must not have logged Share.
    assertTrue(log, log.contains("componentEvent(id=9, name=\"select\", payload=\"\"cut\"\")")
        && !log.contains("name=\"select\", payload=\"\"share"));
  }
}
