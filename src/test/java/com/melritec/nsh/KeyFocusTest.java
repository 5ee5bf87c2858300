/*
 * Drives the keys.nshc bundle with key presses and submitted batches, and uses TouchTest.inOrder
 * to check that each step's marker is followed in the log by the engine calls it causes.
 */
package com.melritec.nsh;

import static com.melritec.nsh.TouchTest.inOrder;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class KeyFocusTest {
  /** Keys reach the engine for the focused node, 4's capture holds A but not B and then every key, a system key too, Ctrl+C is a shortcut, and Back reaches the app or the platform. */
  @Test
  public void keys() throws Exception {
    var app = StandIn.launch("com/melritec/nsh/keys.nshc", null);
    // Codes are Android key codes: 30 is B and 29 is A. Once node 4 captures, B still goes to 4
    // but is not captured. Volume up (24), a system key, is captured as well. Code 31 with meta
    // 4096 (the Ctrl flag) comes out as a shortcut.
    String log = inOrder("step key 30 0",
        "keyDown(code=30, unicode=98, text=98, meta=0, scan=0, repeat=false, captured=false, id=3, fallback=1, control=false, captures=false, listens=true)",
        "keyUp(code=30, unicode=98, text=98, meta=0, scan=0, id=3, captures=false, listens=true)", "step key 29 0",
        "keyDown(code=29, unicode=97, text=97, meta=0, scan=0, repeat=false, captured=false, id=4, fallback=1, control=false, captures=true, listens=true)",
        "step key 30 0", "keyDown(code=30, unicode=98, text=98, meta=0, scan=0, repeat=false, captured=false, id=4, fallback=1, control=false, captures=false,",
        "step key 24 0", "keyDown(code=24, unicode=0, text=0, meta=0, scan=0, repeat=false, captured=false, id=4, fallback=1, control=false, captures=true,",
        "keyShortcut(code=31, unicode=99, meta=4096,", "step back", "event(id=1, kind=32,", "submit noback");
    // After the noback batch no kind-32 event follows, and the activity finishes, so Back went to
    // the platform.
    assertTrue(log, log.indexOf("kind=32", log.indexOf("submit noback")) < 0 && app.get().isFinishing());
  }

  /** Tab and Shift+Tab move through the stops in order, an arrow enters focus, commands 0 and 1 focus and blur, and focus asked before a node is shown lands once it is. */
  @Test
  public void focus() throws Exception {
    StandIn.launch("com/melritec/nsh/keys.nshc", null);
    // Code 61 is Tab and meta 1 is Shift. Each move shows kind 12 on the node left and kind 11 on
    // the node reached. Code 20 (down arrow) brings focus back in at node 2.
    inOrder("step key 61 0", "event(id=2, kind=12,", "event(id=3, kind=11,", "step key 61 0", "event(id=3, kind=12,",
        "event(id=4, kind=11,", "step key 61 1", "event(id=3, kind=11,", "submit commands", "event(id=4, kind=12,",
        "event(id=3, kind=11,", "submit later", "event(id=3, kind=12,", "event(id=5, kind=11,", "step key 20 0", "event(id=2, kind=11,");
  }
}
