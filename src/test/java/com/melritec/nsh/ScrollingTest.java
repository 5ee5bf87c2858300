/*
 * Checks scrolling against the engine's call log: drags and flings, engine-ordered scrolls,
 * pull-to-refresh, sticky cells, paging snaps, zoom, keyboard blur on tap, and an app-side scroll
 * handle. Flings and snaps only advance while the window draws, so each test turns on real draw
 * traversals and turns them off after. Drags run on a separate thread while the main looper's
 * clock is moved frame by frame. The helper at returns the match position, so chained calls assert
 * order.
 */
package com.melritec.nsh;

import static com.melritec.nsh.TouchTest.inOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.MotionEvent;
import android.view.ViewRootImpl;
import android.view.WindowInsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrollingTest {
  /** Flings, smooth scrolls and snaps run in computeScroll, which only a drawing window calls. */
  @Before
  public void draw() {
    // Static Robolectric switch, so @After must undo it or later test classes would draw too.
    ShadowView.setUseRealDrawTraversals(true);
  }

  @After
  public void stopDrawing() {
    ShadowView.setUseRealDrawTraversals(false);
  }

  /** TestAgent.drag with its events frameMs apart, moving Robolectric's standing clock meanwhile. */
  static void drag(float[] x, float[] y, int frameMs) throws Exception {
    // TestAgent.drag spaces its events by frameMs, and the clock stands still unless it is idled,
    // so the drag cannot run on this thread.
    Thread drag = new Thread(() -> TestAgent.drag(StandIn.current.view, x, y, frameMs));
    drag.start();
    // Each round moves the clock one frame, then waits up to 5 ms of real time for the drag thread
    // to end. The loop ends only once the thread has finished.
    while (drag.isAlive()) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frameMs));
      drag.join(5);
    }
  }

  static void tap(float x, float y) {
    TestAgent.touch(StandIn.current.view, MotionEvent.ACTION_DOWN, x, y);
    TestAgent.touch(StandIn.current.view, MotionEvent.ACTION_UP, x, y);
  }

  static int at(String log, String call, int from) {
    // Searches from from, so a call found before that position does not count.
    int at = log.indexOf(call, from);
    // A missing call fails with the call, the start position and the whole log, rather than
    // returning -1.
    assertTrue(call + " after " + from + " in\n" + log, at >= 0);
    return at;
  }

  /**
   * A drag scrolls the horizontal box with DRAG_START/END and SCROLL_END; scrollTo (command 2) and
   * scrollBy (op 11) move the boxes; a fling glides to the end between MOMENTUM_START and END;
   * scrollTo reaches the end past the horizontal box's inset.
   */
  @Test
  public void dragFlingAndScrollTo() throws Exception {
    StandIn.launch("com/melritec/nsh/scroll.nshc", null);
    // Five points 40 px apart upward, 10 ms apart, make a fling; the 3 s idle lets the glide
    // settle.
    drag(new float[] {160, 160, 160, 160, 160}, new float[] {190, 150, 110, 70, 30}, 10);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    inOrder("event(id=5, kind=34,",
        "scroll(id=5, dx=84.0, dy=0.0",
        "event(id=5, kind=35,",
        "event(id=5, kind=6, text=null, n=0, x=84.0",
        "scroll(id=3, dx=0.0, dy=500.0, phase=1)",
        "scroll(id=5, dx=124.0, dy=0.0, phase=1)",
        "event(id=3, kind=34,",
        "event(id=3, kind=35,",
        "event(id=3, kind=36,",
        "scroll(id=3, dx=0.0, dy=1800.0",
        "event(id=3, kind=37, text=null, n=0, x=0.0, y=1800.0)",
        "event(id=3, kind=6, text=null, n=0, x=0.0, y=1800.0)");
    // 1000 wide + 40 inset - 320 viewport
    StandIn.current.submit("end");
    // A no-op run on the main thread, so that work queued there by the submit has run before the
    // log is read.
    StandIn.onMain(() -> null);
    inOrder("submit end", "scroll(id=5, dx=720.0, dy=0.0");
  }

  /**
   * A pull past the threshold reports pull and REFRESH and springs back once the engine ends the
   * refresh (op 12); the drag hid the keyboard (BLUR); a sticky cell pins at its start plus the
   * engine's offset (slot 15); a paging box snaps to the next page; command 20 zooms; with the
   * keyboard shown, a tap in the box off the focused input blurs it, a tap on the input does not.
   */
  @Test
  public void refreshStickySnapAndZoom() throws Exception {
    StandIn.launch("com/melritec/nsh/scroll-behaviour.nshc", null);
    inOrder("event(id=9, kind=12,",
        "pull(id=3, dy=75.0)",
        "event(id=3, kind=4,",
        "submit refreshed",
        "pull(id=3, dy=0.0)",
        "scroll(id=3, dx=0.0, dy=104.0",
        "scroll(id=5, dx=320.0, dy=0.0",
        "event(id=5, kind=6, text=null, n=0, x=320.0",
        "zoom(id=7, factor=2.0)");
    // 100 - 104 scrolled + (104 + 10 - 100) pinned
    String tree = StandIn.tree();
    // The sticky cell at 10 px from the top despite the scroll shows it pinned.
    assertTrue(tree, tree.contains("Box #4 [0,10 320x20]"));
    // 9 focused again, the window shows a 100 px keyboard
    StandIn.current.submit("focus");
    StandIn.onMain(() -> {
      ViewRootImpl root = StandIn.current.view.getViewRootImpl();
      InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
      InsetsSource ime = state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime());
      // A 100 px IME band across the 320 px width at the display frame's bottom, fed back as a new
      // inset state.
      ime.setFrame(0, state.getDisplayFrame().bottom - 100, 320, state.getDisplayFrame().bottom);
      ime.setVisible(true);
      root.getInsetsController().onStateChanged(state);
      return null;
    });
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    // (160, 60) is in the box but off the focused input: no focus event for node 9 may appear
    // after "submit focus".
    tap(160, 60);
    String log = RenderingTest.log();
    int i = at(log, "submit focus", 0);
    assertEquals(-1, log.indexOf("event(id=9, kind=12,", i));
    tap(160, 130);
    // The tap at (160, 130) is on the input, and the node 9 event must now appear after "submit
    // focus".
    at(RenderingTest.log(), "event(id=9, kind=12,", i);
  }

  /**
   * The embedding app watches the scroll named "feed": the handle reads positions and sizes,
   * listeners hear the new and previous positions and size changes, scrollBy moves it, and removal
   * detaches it.
   */
  @Test
  public void watchedScroll() throws Exception {
    StandIn.launch("com/melritec/nsh/scroll-watched.nshc", null);
    NshView view = StandIn.current.view;
    // Synchronized because the listeners add from the main thread while this thread reads the
    // list.
    List<String> heard = Collections.synchronizedList(new ArrayList<>());
    // A one-element array so the anonymous watcher can hand the handle out of the lambda.
    NshScrollHandle[] handle = new NshScrollHandle[1];
    StandIn.onMain(() -> {
      view.watchScroll("feed", new NshView.ScrollWatcher() {
        @Override public void onAttached(NshScrollHandle scroll) {
          handle[0] = scroll;
          scroll.addScrollListener(new NshScrollListener() {
            @Override public void onScroll(int x, int y, int previousX, int previousY) {
              heard.add(x + "," + y + " from " + previousX + "," + previousY);
            }

            @Override public void onContentSizeChange(int width, int height) {
              heard.add(width + "x" + height);
            }
          });
        }

        @Override public void onDetached() {
          heard.add("detached");
        }
      });
      return null;
    });
    TestAgent.drag(view, new float[] {160, 160, 160, 160}, new float[] {180, 140, 100, 60}, 0);
    StandIn.onMain(() -> {
      // 36 px on top of the drag's 64 gives the scrollY of 100 read below.
      handle[0].scrollBy(0, 36, false);
      return null;
    });
    StandIn.current.submit("grow");
    int[] read = StandIn.onMain(() -> new int[] {handle[0].getScrollY(), handle[0].getContentHeight(),
        handle[0].getViewportHeight(), handle[0].getViewportWidth()});
    assertEquals("[100, 1500, 200, 320]", java.util.Arrays.toString(read));
    StandIn.current.submit("gone");
    StandIn.onMain(() -> null);
    // Each scroll entry pairs the new position with the previous one, e.g. 0,64 from 0,24. The
    // size change follows the grow, and the detach follows the removal.
    assertEquals("[0,24 from 0,0, 0,64 from 0,24, 0,100 from 0,64, 320x1500, detached]", heard.toString());
    assertFalse(handle[0].isAlive());
  }
}
