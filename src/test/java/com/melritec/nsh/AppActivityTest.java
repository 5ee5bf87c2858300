/*
 * Launches the default bundle and checks, through the log, that mounting, the press on node 4 and
 * the "tapped" submit happen in that order. It then checks that the rendered tree shows "Tapped!"
 * and no longer shows "Hello".
 */
package com.melritec.nsh;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppActivityTest {
  /** The example bundle mounts, its step taps the button, PRESS reaches the engine, the title changes. */
  @Test
  public void tapChangesTheTitle() throws Exception {
    StandIn.launch(null, null);
    String log = RenderingTest.log();
    // indexOf gives -1 for a missing entry. The chained check below therefore needs all three
    // present, and in order.
    int mounted = log.indexOf("submit main"), press = log.indexOf("press(id=4, kind=0,"), changed = log.indexOf("submit tapped");
    assertTrue(log, mounted >= 0 && mounted < press && press < changed);
    String tree = StandIn.tree();
    assertTrue(tree, tree.contains("#2 [") && tree.contains("\"Tapped!\"") && !tree.contains("\"Hello\""));
  }
}
