/*
 * Runs a bundle through a registered host component and checks both directions of the bridge. The
 * test registers a factory under "probe" on the main thread and submits "mount" so the bundle
 * creates the component. It then posts an empty main-thread task so the mount's work has run
 * before it reads the engine log and the probe's record of calls.
 */
package com.melritec.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ComponentTest {
  /** A host component that notes what it is handed and answers a command with an event and a size. */
  static final class Probe implements NshComponent {
    /**
     * Every call the engine makes, in arrival order; the test compares its toString, so the string
     * formats below set the expected text.
     */
    final List<String> got = new ArrayList<>();
    final NshComponentContext context;
    final View view;

    Probe(NshComponentContext context) {
      this.context = context;
      view = new View(context.getContext());
    }

    @Override public View view() { return view; }

    @Override public void setProp(String key, Object value) { got.add(key + "=" + value); }

    /**
     * Hex without padding or a colour prefix: 0xff00ff00 is recorded as tint=#ff00ff00.
     */
    @Override public void setAnimatedColor(String key, int color) { got.add(key + "=#" + Integer.toHexString(color)); }

    /**
     * Answers inside the command, so the emit and the size reach the engine log during the same
     * mount; args {n=1} comes back as the JSON payload {"n":1}.
     */
    @Override public void command(String name, Object args) {
      got.add(name + " " + args);
      context.emit("pong", args);
      context.setSize(40f, 20f);
    }
  }

  /** A registered component is created by op 29, gets props, slots, animated values and a command; its emit and setSize reach the engine. */
  @Test
  public void component() throws Exception {
    StandIn.launch("com/melritec/nsh/component.nshc", null);
    List<Probe> made = new ArrayList<>();
    StandIn.onMain(() -> {
      StandIn.current.view.registerComponent("probe", context -> {
        Probe probe = new Probe(context);
        made.add(probe);
        return probe;
      });
      return null;
    });
    StandIn.current.submit("mount");
    // An empty main-thread round trip, so work posted by submit has run before the log is read.
    StandIn.onMain(() -> null);
    String log = RenderingTest.log();
    assertTrue(log, log.contains("componentJavaRegistered(name=\"probe\")")
        && log.contains("componentEvent(id=2, name=\"pong\", payload=\"{\"n\":1}\")")
        && log.contains("componentSize(id=2, width=40.0, height=20.0)"));
    assertEquals("[title=Hi, size=3, ping {n=1}, progress=0.5, tint=#ff00ff00]", made.get(0).got.toString());
    // The component's view must hang under the engine's view with the same id 2 the event and size
    // lines carry, laid out 100 wide.
    assertTrue(made.get(0).view.getParent() == RenderingTest.view(2) && made.get(0).view.getWidth() == 100);
  }
}
