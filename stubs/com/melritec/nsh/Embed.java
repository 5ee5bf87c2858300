/*
 * Passes nsh.root and nsh.revocations on as extras even when they are unset; EmbedActivity skips a
 * null extra.
 */
package com.melritec.nsh;

// Runs the library's example (EmbedActivity) under the engine stand-in (stubs/), which takes the
// place of the engine's native library: on the example app (src/test/resources/com/melritec/nsh/
// embed/bundle.js) or -Dnsh.embed=PATH (a package's root key and revocations in -Dnsh.root and
// -Dnsh.revocations), then prints the calls, the mounted view tree and the last toast. It
// asserts nothing; its name keeps it out of `mvn test` (README, "Embedding").

import android.content.Intent;
import android.net.Uri;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Embed {
  @Test
  public void embed() throws Exception {
    String app = System.getProperty("nsh.embed",
        Embed.class.getClassLoader().getResource("com/melritec/nsh/embed/bundle.js").getPath());
    System.out.println("--- engine calls ---");
    StandIn.launch(EmbedActivity.class, null, new Intent(Intent.ACTION_VIEW,
        app.startsWith("ws:") ? Uri.parse(app) : Uri.fromFile(new File(app)))
        .putExtra("root", System.getProperty("nsh.root")).putExtra("revocations", System.getProperty("nsh.revocations")));
    System.out.println("--- mounted view tree ---");
    System.out.print(StandIn.tree());
    String toast = ShadowToast.getTextOfLatestToast();
    if (toast != null) System.out.println("--- toast ---\n" + toast);
  }
}
