/*
 * Sets every option on the view before attaching it and loading, then chooses the load by ws
 * scheme or .nshpkg ending. runPackage closes package and trust in turn, and shows a refusal as a
 * toast.
 */
package com.melritec.nsh;

// The library's example (README, "Embedding"): an activity of another app that embeds NshView and
// drives it through its public calls, run under Robolectric with the engine stand-in like the
// start (Embed launches it). The intent's data names the app: a bundle.js file (its map,
// capabilities.json, app.json and assets/ beside it), a signed package (.nshpkg, opened with the
// root key and revocations in the extras "root" and "revocations" when given), or a dev server's ws:// URL.

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;
import java.io.File;
import java.util.Locale;
import java.util.Map;

public class EmbedActivity extends Activity {
  NshView view;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    view = new NshView(this);
    view.setErrorListener(message -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    view.setLimits(64 << 20, 1 << 20, 16 << 20, 8, 4);
    view.setStorageDirectory(new File(getFilesDir(), "app"));
    view.setCacheOptions(NshCacheOptions.builder().location(new File(getCacheDir(), "app"))
        .imagesMaxMegabytes(32).build());
    view.setGrantedCapabilities("{\"camera\":true}");
    view.setContentCulling(true);
    view.setThemeOverrides("{\"accent\":\"#3367D6\"}");
    view.setLocale(Locale.FRANCE);
    view.setFontScale(1.25f);
    view.setAdditionalSafeAreaInsets(0, 24, 0, 0);
    view.setParams(Map.of("user", "ann"));
    view.handle("greet", (data, reply) -> reply.resolve("Bonjour " + ((Map<?, ?>) data).get("name")));
    view.setOpenUrlHandler(url -> url.startsWith("https:"));
    setContentView(view);
    Uri app = getIntent().getData();
    if ("ws".equals(app.getScheme())) view.connectDevServer(app.toString());
    else if (app.getPath().endsWith(".nshpkg")) runPackage(new File(app.getPath()));
    else view.loadBundleFile(new File(app.getPath()));
  }

  private void runPackage(File file) {
    try (NshTrust trust = new NshTrust(new File(getFilesDir(), "trust"))) {
      String root = getIntent().getStringExtra("root"), revocations = getIntent().getStringExtra("revocations");
      if (root != null) trust.addRoot(root);
      if (revocations != null) trust.updateRevocations(revocations);
      try (NshPackage app = trust.openPackage(file)) {
        view.runPackage(app);
      }
    } catch (NshPackage.RefusedException refused) {
      Toast.makeText(this, refused.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  @Override protected void onDestroy() {
    view.destroy();
    super.onDestroy();
  }
}
