package com.melritec.nsh;

// The program's start under the engine stand-in (stubs/), which takes the place of the engine's
// native library: launches AppActivity on the APK's bundle, lets it run to its end, then prints
// the mounted view tree and writes target/screenshot.png. It prints and asserts nothing; its name
// keeps it out of `mvn test` (README, "Start").

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void start() throws Exception {
    System.out.println("--- engine calls ---");
    StandIn.launch(null, null);
    System.out.println("--- mounted view tree ---");
    System.out.print(StandIn.tree());
    byte[] png = TestAgent.screenshot(StandIn.current.view);
    if (png != null) Files.write(Paths.get("target", "screenshot.png"), png);
    System.out.println("--- screenshot: " + (png == null ? "none" : "target/screenshot.png") + " ---");
  }
}
