/*
 * Drives the public embedding API through EmbedActivity, launched with an ACTION_VIEW intent that
 * names either a bundle file or a ws: dev-server address. Each test launches with an optional
 * .nshc script. It then reads the engine log to see which engine calls the view made and with what
 * arguments, or reads toasts and the view tree for what the user would see. Touch checks find text
 * views by their leading text, tap their centre through TestAgent, and idle the main looper so
 * click handlers run before the next assertion.
 */
package com.melritec.nsh;

import static com.melritec.nsh.RenderingTest.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/** The embedding API, through the library's example (EmbedActivity) as an app embeds NshView. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class EmbeddingTest {
  /**
   * Absolute path of the example bundle on the test classpath; files beside it, such as
   * assets/mark.png, are found from its parent directory.
   */
  private static final String APP = EmbeddingTest.class.getClassLoader().getResource("com/melritec/nsh/embed/bundle.js").getPath();

  private static ActivityController<EmbedActivity> embed(String bundle, Intent intent) throws Exception {
    return StandIn.launch(EmbedActivity.class, bundle, intent);
  }

  private static Intent open(String app) {
    return new Intent(Intent.ACTION_VIEW, app.startsWith("ws:") ? Uri.parse(app) : Uri.fromFile(new File(app)));
  }

  /** The configuration calls reach the engine; locale, font scale and extra insets republish the environment. */
  @Test
  public void configuresTheEngine() throws Exception {
    NshView view = embed(null, open(APP)).get().view;
    String log = log();
    // Storage and cache paths are matched by shape only, ending in /files/app and /cache/app under
    // whatever app directory Robolectric assigns.
    assertTrue(log, log.contains("setLimits(heap=67108864, stack=1048576, compressed=16777216, rollups=8, monitors=4)")
        && log.matches("(?s).*setStorage\\(path=\"[^\"]*/files/app\"\\).*")
        && log.matches("(?s).*setCache\\(location=1, directory=\"[^\"]*/cache/app\", images=1, megabytes=32\\).*")
        && log.contains("setGranted(json=\"{\"camera\":true}\")") && log.contains("setContentCulling(enabled=true)")
        && log.contains("setThemeOverrides(json=\"{\"accent\":\"#3367D6\"}\")"));
    // Each republish appends another environment line, so taking the last one checks the state
    // after every configuration call has run.
    String environment = log.substring(log.lastIndexOf("environment("));
    assertTrue(environment, environment.startsWith("environment(values=[24.0, 0.0, 0.0, 0.0, 0.0, 250.0, 1.25,")
        && environment.contains("locale=\"fr-FR\"") && environment.contains("languages=\"fr-FR,"));
    // Registration runs on the main thread; the log records only the byte count.
    StandIn.onMain(() -> { view.registerFont(new byte[] {0, 1, 0, 0}); return null; });
    assertTrue(log(), log().contains("registerFont(bytes=<4 bytes>)"));
    // The check runs inside onMain so the call throws on the main thread; an array is valid JSON
    // yet is refused, because only an object is accepted.
    IllegalArgumentException rejected = StandIn.onMain(() -> assertThrows(IllegalArgumentException.class, () -> view.setThemeOverrides("[]")));
    assertEquals("theme overrides must be a JSON object", rejected.getMessage());
  }

  /** bundle.js loads with its map and manifests, and its image from assets/ beside it; a .nshc file is refused. */
  @Test
  public void loadsABundleFile() throws Exception {
    embed(null, open(APP));
    String log = log();
    assertTrue(log, log.contains("load(source=<") && log.contains("bytecode=false, sourceMap=\"{\"version\":3,")
        && log.contains("capabilities=\"{\"camera\":true}\\n\", app=\"{\"name\":\"embed example\"}\\n\"")
        && log.contains("event(id=3, kind=7,"));
    // Same launch with a .nshc path: no load call may follow, and a toast gives the reason.
    embed(null, open("/sdcard/app/bundle.nshc"));
    assertFalse(log(), log().contains("load("));
    assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("bytecode only loads"));
  }

  /** Without a root key the stand-in still refuses the package with its reason, and refuses keys and revocations; a package runs once, and close frees an unrun one. */
  @Test
  public void refusesSignedPackages() throws Exception {
    // The revocations extra shows up as packed="none"; no root key is added, so the package is
    // refused, the trust store is destroyed and runPackage never runs.
    NshView view = embed(null, open("/sdcard/app.nshpkg").putExtra("revocations", "none")).get().view;
    String log = log();
    assertTrue(log, !log.contains("trustAddRoot(") && log.contains("packed=\"none\")")
        && log.contains("path=\"/sdcard/app.nshpkg\")") && log.contains("trustDestroy(") && !log.contains("runPackage("));
    assertEquals("the engine stand-in verifies no signature, so it opens no package", ShadowToast.getTextOfLatestToast());
    // try-with-resources closes the store; both calls answer false, and addRoot trims the
    // surrounding whitespace, so " KEY\n" is logged as key="KEY".
    try (NshTrust trust = new NshTrust(new File("trust"))) {
      assertFalse(trust.addRoot(" KEY\n") || trust.updateRevocations("none"));
    }
    assertTrue(log(), log().contains("key=\"KEY\")"));
    // Packages built directly from handles 77 and 78: running one consumes it, so a second run
    // throws and closing it afterwards frees nothing, while a closed, unrun package is freed and
    // can no longer run.
    NshPackage ran = new NshPackage(77, "app", "App", "1.0", 1), unrun = new NshPackage(78, "app", "App", "1.0", 1);
    StandIn.onMain(() -> {
      view.runPackage(ran);
      assertThrows(IllegalStateException.class, () -> view.runPackage(ran));
      unrun.close();
      assertThrows(IllegalStateException.class, () -> view.runPackage(unrun));
      ran.close();
      return null;
    });
    log = log();
    // indexOf equal to lastIndexOf proves runPackage was logged exactly once.
    assertTrue(log, log.contains("runPackage(package=77)") && log.indexOf("runPackage(") == log.lastIndexOf("runPackage(")
        && log.contains("packageFree(package=78)") && !log.contains("packageFree(package=77)"));
  }

  /** Assets load over HTTP from the dev server's host; the status banner and the error overlay show and go. */
  @Test
  public void connectsToTheDevServer() throws Exception {
    // The server answers every path with the example's image, so any asset request decodes as a
    // picture; the recorded paths show the asset came from the dev server's host under
    // /assets/dev/.
    byte[] logo = Files.readAllBytes(new File(new File(APP).getParentFile(), "assets/mark.png").toPath());
    List<String> asked = new CopyOnWriteArrayList<>();
    // Port 0 lets the system pick a free port, read back into the ws: address.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      asked.add(exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(200, logo.length);
      exchange.getResponseBody().write(logo);
      exchange.close();
    });
    server.start();
    try {
      NshView view = embed("com/melritec/nsh/devserver.nshc", open("ws://127.0.0.1:" + server.getAddress().getPort() + "/dev")).get().view;
      assertTrue(log(), log().contains("connectDevServer(url=\"ws://127.0.0.1:") && log().contains("event(id=3, kind=7,"));
      assertEquals(List.of("/assets/dev/mark.png"), asked);
      view.devStatus("Reloading");
      // The banner is found by its text and must be shown; after devStatus(null) no shown text
      // view starts with it.
      assertEquals("Reloading", StandIn.onMain(() -> text(view, "Reloading")));
      view.devStatus(null);
      assertNull(StandIn.onMain(() -> text(view, "Reloading")));
      // The overlay offers a Copy button; tapping it puts the message and the stack, separated by
      // a blank line, on the clipboard.
      view.devError("TypeError: x is undefined", "at app.js:3", true);
      View copy = StandIn.onMain(() -> find(view, "Copy"));
      tap(view, copy);
      ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
      assertEquals("TypeError: x is undefined\n\nat app.js:3", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
      // Tapping the message itself dismisses the overlay, so no shown view starts with TypeError
      // afterwards.
      tap(view, StandIn.onMain(() -> find(view, "TypeError")));
      assertNull(StandIn.onMain(() -> find(view, "TypeError")));
    } finally {
      // Stopped at once, even when an assertion fails.
      server.stop(0);
    }
  }

  /** setParams and send reach the engine, and answer false once the view is destroyed. */
  @Test
  public void sendsParamsAndEvents() throws Exception {
    ActivityController<EmbedActivity> app = embed("com/melritec/nsh/send.nshc", open(APP));
    assertTrue(log(), log().contains("setHostParams(params=\"{\"user\":\"ann\"}\")")
        && log().contains("sendHostEvent(name=\"ping\", payload=\"\"1\"\")") && log().contains("step send = true"));
    NshView view = app.get().view;
    // Destroy runs through the activity lifecycle on the main thread; afterwards both calls return
    // false rather than throwing.
    StandIn.onMain(() -> app.pause().stop().destroy());
    assertFalse(view.send("ping", Map.of()));
    assertFalse(view.setParams(Map.of("user", "bob")));
  }

  /** A registered handler answers through hostReply; a method with no handler is rejected at once. */
  @Test
  public void runsHostHandlers() throws Exception {
    embed("com/melritec/nsh/hostcalls.nshc", open(APP));
    // Requests 7 and 8 come from the script; the second names a method with no handler and is
    // answered at once with an error and null json.
    assertTrue(log(), log().contains("setHostHandler(name=\"greet\", present=true)")
        && log().contains("hostReply(request=7, json=\"\"Bonjour Ann\"\", error=null)")
        && log().contains("hostReply(request=8, json=null, error=\"the embedding app handles no \"unknown\"\")"));
  }

  /** The open-URL handler answers each request once; without a handler the answer is false. */
  @Test
  public void asksTheOpenUrlHandler() throws Exception {
    embed("com/melritec/nsh/openurl.nshc", open(APP));
    String log = log();
    // Request 9 is answered true by the handler and must appear only once; request 10 shows a
    // handler answering false, and request 11, sent after the handler is cleared, is answered
    // false without one.
    assertTrue(log, log.contains("setOpenUrlHandler(present=true)") && log.contains("openUrlReply(request=9, opened=true)")
        && log.contains("openUrlReply(request=10, opened=false)") && log.contains("setOpenUrlHandler(present=false)")
        && log.contains("openUrlReply(request=11, opened=false)") && log.indexOf("request=9,") == log.lastIndexOf("request=9,"));
  }

  /** reportError's message reaches the error listener on the main thread (the example shows it as a toast). */
  @Test
  public void reportsErrors() throws Exception {
    embed("com/melritec/nsh/error.nshc", open(APP));
    // The latest toast carries the reported message unchanged.
    assertEquals("boom", ShadowToast.getTextOfLatestToast());
  }

  /**
   * Text of the first shown text view starting with start, or null when none matches.
   */
  private static String text(View view, String start) {
    View found = find(view, start);
    return found == null ? null : ((TextView) found).getText().toString();
  }

  /** The shown text view whose text starts so, under the view. */
  private static View find(View view, String start) {
    // Depth-first: the first match in child order wins, and hidden views never match because
    // isShown requires every ancestor to be visible.
    if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(start)) return view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), start);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static void tap(NshView view, View target) throws Exception {
    // Location and size are read on the main thread; the tap point is the target's centre in
    // window coordinates.
    int[] at = StandIn.onMain(() -> {
      int[] location = new int[2];
      target.getLocationInWindow(location);
      return new int[] {location[0] + target.getWidth() / 2, location[1] + target.getHeight() / 2};
    });
    TestAgent.touch(view, MotionEvent.ACTION_DOWN, at[0], at[1]);
    TestAgent.touch(view, MotionEvent.ACTION_UP, at[0], at[1]);
    // Idling the main looper runs the click the up event posted before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
