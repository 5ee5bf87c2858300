/*
 * Drives the engine's motion program under a paused Choreographer and samples animations midway by
 * moving the main looper's clock in 10 ms idles. Each case submits a named event to the running
 * StandIn, moves the clock with after, and reads the mounted view for a node id from the mounter's
 * map on the main thread. between checks a value caught partway, and exact asserts check where
 * each animation ends. State carries over from case to case, so the order of the submissions
 * matters.
 */
package com.melritec.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class MotionTest {
  /** Lets ms pass on the main looper's clock, a frame at a time, then reads the view. */
  static View after(long ms, int id) throws Exception {
    // Idles in 10 ms steps rather than in one jump, so each frame posted 16 ms apart runs in turn.
    // ms is rounded up to a multiple of 10: 150 gives 15 steps and 105 gives 11, while 0 idles
    // nothing and only reads the view.
    for (long t = 0; t < ms; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    return StandIn.onMain(() -> StandIn.current.view.mounter().views.get(id));
  }

  static boolean between(float value, float low, float high) {
    // Strict at both ends, so a value that has already reached either end fails; this tells a
    // sample taken partway from a finished animation.
    return value > low && value < high;
  }

  /**
   * Keyframes, a layout animation's appear, move and exit, style transitions (one that a later style
   * without a transition stops), engine-driven outputs, and TestAgent.animating.
   */
  @Test
  public void motion() throws Exception {
    StandIn.launch("com/melritec/nsh/motion.nshc", null);
    // Frames come every 16 ms of the clock instead of running every animation out at once.
    ShadowChoreographer.setPaused(true);
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    // afterBatch moved and scaled 4 and asked for frames; the tick then filled it.
    View four = after(0, 4);
    assertTrue(four.getTranslationX() == 30f && four.getScaleX() == 1.5f && ((Box) four).decor.fill == 0xFF00FF00);
    StandIn.current.submit("appear");
    View two = after(100, 2);
    float blink = after(0, 3).getAlpha();
    assertTrue("appearing " + two.getAlpha(), between(two.getAlpha(), 0f, 1f));
    assertEquals(1f, after(150, 2).getAlpha(), 0f);
    // The blink value read at 100 ms is compared with a reading taken after another 150 ms, so a
    // keyframe that holds still fails.
    assertTrue("blinking " + blink, blink != after(0, 3).getAlpha());
    StandIn.current.submit("fade");
    assertTrue("fading", between(after(100, 2).getAlpha(), 0.2f, 1f));
    assertEquals(0.2f, after(150, 2).getAlpha(), 1e-6f);
    StandIn.current.submit("refade");
    assertTrue("fading in", between(after(100, 2).getAlpha(), 0.2f, 1f));
    StandIn.current.submit("halt");
    assertEquals("halted", 0.2f, after(150, 2).getAlpha(), 1e-6f);
    StandIn.current.submit("move");
    assertTrue("moving", between(after(100, 2).getLeft(), 10, 50));
    assertEquals(50, after(150, 2).getLeft());
    StandIn.current.submit("gone");
    // While the exit plays, the view is still attached to a parent; 150 ms later it has been
    // removed.
    assertTrue("leaving", between(after(100, 2).getAlpha(), 0f, 0.2f) && two.getParent() != null);
    assertNull(after(150, 2).getParent());
    // Once the blink is over, a transition that stretches 5 only vertically is motion to TestAgent.
    after(1100, 5);
    StandIn.current.submit("stretch");
    after(50, 5);
    TestAgent.animating(StandIn.current.view);
    assertTrue("stretching", after(50, 5).getScaleY() < 2f && TestAgent.animating(StandIn.current.view));
    after(200, 5);
    TestAgent.animating(StandIn.current.view);
    // The value asserted here is the second of two calls made after the settle.
    assertFalse("still", TestAgent.animating(StandIn.current.view));
  }
}
