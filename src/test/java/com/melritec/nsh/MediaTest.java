/*
 * Loads images and video from bundles and checks their events in the engine log and, for images,
 * the rendered pixels. An HttpServer on a free local port serves images, and withHost writes its
 * address into a bundle copy. waitFor polls the log because loads finish on other threads. The
 * Choreographer is paused and the main looper advanced by hand, which controls when fades run.
 */
package com.melritec.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
  /** Waits up to ten seconds until every line shows in the engine's log, and returns the log. */
  static String waitFor(String... lines) throws Exception {
    // 1000 tries 10 ms apart make the ten seconds; on timeout the error lists the lines asked for
    // and the whole log.
    for (int i = 0; i < 1000; i++) {
      String log = RenderingTest.log();
      boolean all = true;
      for (String line : lines) all &= log.contains(line);
      if (all) return log;
      Thread.sleep(10);
    }
    throw new AssertionError(String.join(", ", lines) + " not in\n" + RenderingTest.log());
  }

  /** A bundle resource with HOST made the address of a server on 127.0.0.1, as a file to launch. */
  static String withHost(String bundle, HttpServer server) throws Exception {
    // The resource path is taken from the class loader's root, not from this class's package.
    String text = new String(MediaTest.class.getClassLoader().getResourceAsStream(bundle).readAllBytes(), StandardCharsets.UTF_8);
    Path file = Files.createTempFile("nsh", ".nshc");
    // The port is read from the bound address, because binding to port 0 picks a free one.
    Files.writeString(file, text.replace("HOST", "http://127.0.0.1:" + server.getAddress().getPort()));
    return file.toString();
  }

  /** Asset, data: and http images load with their events; a missing file and a 404 report ERROR; command 19 answers 43; a box cleared with a fade shows nothing. */
  @Test
  public void images() throws Exception {
    byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAFElEQVR42mP4z8AAR0jM/wxDSwIA6TA/wcg4RrMAAAAASUVORK5CYII=");
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Only /pic.png is found; any other path gets 404 with length -1, which sends no body.
      boolean found = exchange.getRequestURI().getPath().equals("/pic.png");
      exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
      if (found) exchange.getResponseBody().write(png);
      exchange.close();
    });
    server.start();
    try {
      StandIn.launch(withHost("com/melritec/nsh/images.nshc", server), null);
      waitFor("event(id=2, kind=25,", "event(id=2, kind=7, text=null, n=0, x=16.0, y=16.0)", "event(id=2, kind=42,",
          "event(id=4, kind=7,", "event(id=5, kind=8, text=\"java.io.FileNotFoundException",
          "event(id=6, kind=8,", "eventMap(id=1, kind=43, keys=[\"id\", \"width\", \"height\"], values=[7.0, 16.0, 16.0])");
      // Each frame asked for moves the clock 15 ms unless the Choreographer is paused: 3 fades in from where it stands.
      ShadowChoreographer.setPaused(true);
      StandIn.current.submit("fade");
      waitFor("event(id=3, kind=7,");
      // Still paused, the new image has not started to fade, so the box's grey is what shows.
      assertEquals("3 has not faded in yet", "333", RenderingTest.rgb(RenderingTest.screenshot(), 100, 40));
      ShadowChoreographer.setPaused(false);
      // Unpaused, 300 ms on the main looper lets the fade run to its end.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
      Bitmap shot = RenderingTest.screenshot();
      assertEquals("http, sharp", "f00,00f", RenderingTest.rgb(shot, 190, 40) + "," + RenderingTest.rgb(shot, 215, 40));
      assertTrue("data:, blurred", RenderingTest.rgb(shot, 122, 40).matches("[4-b]0[4-b]"));
      // Points along a row of one box must match those of another box offset by 80 and 80, so the
      // placeholder is still drawn there.
      for (int x = 14; x < 74; x += 6) assertEquals("the placeholder stays", shot.getPixel(x, 40), shot.getPixel(x + 80, 120));
      StandIn.onMain(() -> { ((ImageBox) RenderingTest.view(4)).setImage(null, 200); return null; });
      // Just after the clear the box shows grey, so the old image is no longer drawn.
      assertEquals("cleared with a fade", "333", RenderingTest.rgb(RenderingTest.screenshot(), 190, 40));
    } finally {
      server.stop(0);
    }
  }

  /** An asset video is configured and plays; LOAD reaches the engine; a seek moves it; a delete stops it, and so does the host's end. */
  @Test
  public void video() throws Exception {
    // Robolectric's media player plays what it is told the source holds: here five seconds.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    var app = StandIn.launch("com/melritec/nsh/video.nshc", null);
    String log = RenderingTest.log();
    // The submit markers split the log into the phase before the seek, the time between seek and
    // delete, and the time after.
    int seek = log.indexOf("submit seek"), gone = log.indexOf("submit gone");
    assertTrue(log, log.indexOf("eventMap(id=2, kind=7, keys=[\"duration\", \"width\", \"height\"], values=[5.0,") < seek);
    // After the seek, progress (kind 28) reports a current time starting with 2.
    assertTrue("played on from 2.5 s", log.substring(seek, gone).contains("kind=28, keys=[\"currentTime\", \"duration\"], values=[2."));
    assertTrue("stopped", !log.substring(gone).contains("kind=28") && RenderingTest.view(2) == null);
    // A video still mounted when the host goes is released with it.
    StandIn.current.submit("again");
    waitFor("eventMap(id=3, kind=7,");
    View again = RenderingTest.view(3);
    // The video mounted again by the "again" batch is still shown when the activity is destroyed,
    // and its player field must be cleared with it.
    StandIn.onMain(() -> app.pause().stop().destroy());
    assertNull(ReflectionHelpers.getField(again, "player"));
  }
}
