/*
 * Exercises host services the engine calls directly: permission prompts, activity results, content
 * providers, HTTP, network callbacks, broadcasts and incoming links. Each test launches a test
 * bundle, then drives Android through Robolectric shadows. Results are read back from StandIn.LOG,
 * one string per engine call, through lines, last and until, which pick lines by prefix. Bundles
 * that need run-time values such as a port or a directory are copied with placeholder words
 * replaced and launched from a temporary file. Many checks end with an empty onMain round trip so
 * work posted to the main thread has run before the log is read.
 */
package com.melritec.nsh;

import static com.melritec.nsh.RenderingTest.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Host services the engine calls directly: permissions, activities, HTTP, network, receivers, files, links. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class HostCallsTest {
  /** The lines of the log that start with the prefix. */
  private static List<String> lines(String prefix) {
    List<String> out = new ArrayList<>();
    // Keeps log order, so the first element is the earliest match and the last the latest.
    for (String line : StandIn.LOG) if (line.startsWith(prefix)) out.add(line);
    return out;
  }

  /** A copy of a test bundle with each WORD replaced by its value (`bundle(name, "PORT", "8080")`). */
  private static String bundle(String name, String... words) throws Exception {
    String text = new String(Net.readAll(HostCallsTest.class.getResourceAsStream(name)), StandardCharsets.UTF_8);
    // words come in pairs, word then replacement, applied in order, so a later pair sees earlier
    // replacements; an odd count throws at words[i + 1].
    for (int i = 0; i < words.length; i += 2) text = text.replace(words[i], words[i + 1]);
    // Each call writes a new temporary file that keeps the .nshc suffix.
    File file = File.createTempFile("nsh", ".nshc");
    Files.writeString(file.toPath(), text);
    return file.getPath();
  }

  /** The user answers the system's permission prompt (as Robolectric shows it) with these results. */
  private static void answer(Activity activity, int... results) throws Exception {
    StandIn.onMain(() -> {
      ShadowActivity shadow = shadowOf(activity);
      // Robolectric records the permission request as an activity started for a result; the reply
      // copies the names it asked for and pairs them, in order, with the given results.
      Intent asked = shadow.getNextStartedActivityForResult().intent;
      String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
      shadow.receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(names, asked.getStringArrayExtra(names))
          .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
      return null;
    });
  }

  /** Asked, the user refuses for good (remembered); an undeclared one is never asked; allowed later, it is granted at once. */
  @Test
  public void permissionsAskTheUser() throws Exception {
    ActivityController<AppActivity> app = StandIn.launch("com/melritec/nsh/permissions.nshc", null);
    // No answer is logged before the user replies to the prompt.
    assertTrue(log(), lines("Permissions.nativeAnswer").isEmpty());
    // One result for the one permission actually prompted; the undeclared one is answered
    // "undeclared" without being asked.
    answer(app.get(), PackageManager.PERMISSION_DENIED);
    assertEquals(log(), List.of("Permissions.nativeAnswer(id=9, states=[\"denied\", \"undeclared\"], reason=null)"),
        lines("Permissions.nativeAnswer"));
    String[] asked = {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA};
    assertEquals("denied", StandIn.onMain(() -> Permissions.states(asked)[0]));
    // Granted outside the engine, so request 10 must see the grant without a new prompt; its
    // answer is posted to the main thread, hence the round trip after it.
    shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    Permissions.request(asked, 10);
    StandIn.onMain(() -> null);
    assertTrue(log(), log().contains("Permissions.nativeAnswer(id=10, states=[\"granted\", \"undeclared\"], reason=null)"));
  }

  /** A camera answers with a picture; an intent nothing handles is "not-found"; in the background nothing starts. */
  @Test
  public void activitiesForAResult() throws Exception {
    Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    ResolveInfo camera = new ResolveInfo();
    camera.activityInfo = new ActivityInfo();
    // One fake camera resolves the capture intent; checkActivities(true) makes starting an
    // unresolved intent fail, which the bundle reports as "not-found".
    camera.activityInfo.packageName = camera.activityInfo.name = "com.example.camera";
    camera.activityInfo.applicationInfo = new ApplicationInfo();
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(capture, camera);
    shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
    ActivityController<AppActivity> app = StandIn.launch("com/melritec/nsh/activities.nshc", null);
    String log = log();
    assertTrue(log, log.contains("step Activities.canStart = true") && log.contains("step Activities.canStart = false"));
    assertTrue(log, log.contains("Activities.nativeResult(key=6, result=0, data=null, code=\"not-found\""));
    // The output file sits under nsh-output with a numeric name ending in -jpg, paired with a
    // content URI under the com.melritec.nsh.files authority.
    assertTrue(log, Pattern.compile("step Activities.outputFile = \\[\"[^\"]*/nsh-output/nsh-\\d+-jpg\", content://com.melritec.nsh.files/").matcher(log).find());
    StandIn.onMain(() -> {
      ShadowActivity shadow = shadowOf(app.get());
      // The camera intent the bundle started under key 5 gets RESULT_OK, logged as result=-1 along
      // with the returned intent.
      Intent started = shadow.getNextStartedActivityForResult().intent;
      assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
      shadow.receiveResult(started, Activity.RESULT_OK, new Intent("taken"));
      return null;
    });
    assertTrue(log(), log().contains("Activities.nativeResult(key=5, result=-1, data=Intent { act=taken }, code=null, message=null)"));
    // Paused, stopped and with its state saved, the activity is in the background, so start with
    // key 7 must answer "no-activity" instead of launching.
    StandIn.onMain(() -> app.pause().stop().saveInstanceState(new android.os.Bundle()));
    Activities.start(capture, 7);
    StandIn.onMain(() -> null);
    assertTrue(log(), log().contains("Activities.nativeResult(key=7, result=0, data=null, code=\"no-activity\", message=\"the app is in the background\")"));
  }

  /** Another app reads a file through its content URI, and may write only to an output file. */
  @Test
  public void filesProviderServesOutputs() throws Exception {
    File files = RuntimeEnvironment.getApplication().getFilesDir();
    Files.writeString(new File(files, "note.txt").toPath(), "a note");
    // FILES becomes the app's files directory so the bundle can name note.txt by its full path.
    StandIn.launch(bundle("files.nshc", "FILES", files.getPath()), null);
    // The first content URI in the log is the note's and the second the output file's; the pattern
    // stops at the comma or bracket that ends a logged value.
    Matcher uris = Pattern.compile("content://[^,\\]]+").matcher(log());
    assertTrue(log(), uris.find());
    Uri note = Uri.parse(uris.group());
    assertTrue(log(), uris.find());
    Uri output = Uri.parse(uris.group());
    assertTrue(log(), log().contains("step Activities.contentUri = [" + note + ", \"text/plain\"]"));
    // Reads go through a ContentResolver, the same way another app would reach the provider.
    ContentResolver other = RuntimeEnvironment.getApplication().getContentResolver();
    try (Cursor row = other.query(note, null, null, null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals("note.txt", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      // The size is the file's length in bytes: "a note" is six.
      assertEquals(6, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
    }
    assertEquals("text/plain", other.getType(note));
    assertEquals("a note", new String(Net.readAll(other.openInputStream(note)), StandardCharsets.UTF_8));
    try (OutputStream out = other.openOutputStream(output)) {
      out.write("written".getBytes(StandardCharsets.UTF_8));
    }
    assertEquals("written", new String(Net.readAll(other.openInputStream(output)), StandardCharsets.UTF_8));
    try {
      // Opening the note for writing must fail with FileNotFoundException and leave its text
      // unchanged.
      other.openOutputStream(note).close();
      fail("wrote to a file that is not an output");
    } catch (FileNotFoundException expected) {
      assertEquals("a note", Files.readString(new File(files, "note.txt").toPath()));
    }
    // Keeps the provider's authority from a real file's URI but replaces the path with one naming
    // /etc/hosts; the query must throw SecurityException.
    Uri outside = FilesProvider.uriFor(RuntimeEnvironment.getApplication(), new File(files, "note.txt")).buildUpon()
        .path(null).appendPath("/etc/hosts").build();
    try {
      other.query(outside, null, null, null, null);
      fail("served " + outside);
    } catch (SecurityException expected) {
    }
  }

  /** Lets the test's server answer one request for /big?held: the bundle calls it once it has paused that call. */
  private static final Semaphore ANSWER = new Semaphore(0);

  /**
   * Each release lets exactly one waiting /big?held request continue; a release made before the
   * request arrives is kept as a permit.
   */
  static void answer() {
    ANSWER.release();
  }

  /** Head, data chunks and end stream to the engine; a body goes up chunked; pause holds, cancel ends a paused call, a refused connection fails. */
  @Test
  public void fetchStreamsToTheEngine() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    StringBuilder uploaded = new StringBuilder();
    // A pool executor lets the held request wait on ANSWER without blocking the other contexts on
    // the server's single dispatch thread.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/big", exchange -> {
      // 200,000 zero bytes sent with a fixed length, so however the engine splits them into data
      // chunks they must sum to exactly that.
      byte[] body = new byte[200_000];
      // A held call is answered once paused, so however fast its worker, it waits at the pause before reading any data.
      if (exchange.getRequestURI().getQuery() != null) ANSWER.acquireUninterruptibly();
      // Echoes X-Ask back as X-Told, and String.valueOf turns a missing header into "null"; the
      // log shows "X-told" because the server's Headers store names with only the first letter
      // capitalised.
      exchange.getResponseHeaders().add("X-Told", String.valueOf(exchange.getRequestHeaders().getFirst("X-Ask")));
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.createContext("/echo", exchange -> {
      byte[] body = Net.readAll(exchange.getRequestBody());
      // Records the transfer encoding and the body, so a chunked upload of "hello world" gives
      // "chunked hello world".
      uploaded.append(exchange.getRequestHeaders().getFirst("Transfer-Encoding")).append(' ').append(new String(body, StandardCharsets.UTF_8));
      exchange.sendResponseHeaders(201, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    // Binding and then closing a socket yields a loopback port nobody listens on, so the call to
    // CLOSED is refused.
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    closed.close();
    try {
      // The server is stopped before the log is read, so every call must already have finished
      // when the launch returns.
      StandIn.launch(bundle("net.nshc", "PORT", String.valueOf(server.getAddress().getPort()), "CLOSED", String.valueOf(closed.getLocalPort())), null);
    } finally {
      server.stop(0);
    }
    String log = log();
    assertFalse(log, log.contains("step failed"));
    assertTrue(log, Pattern.compile("Net.nativeHead\\(key=1, status=200, url=\"http://127.0.0.1:\\d+/big\", redirected=false, headers=\\[.*\"X-told\", \"yes\"").matcher(log).find());
    int bytes = 0;
    // Sums the byte count of every key-1 data line: however the body is split, the total must be
    // 200,000.
    for (String line : lines("Net.nativeData(key=1,")) bytes += Integer.parseInt(line.replaceAll(".*<(\\d+) bytes>.*", "$1"));
    assertEquals(200_000, bytes);
    assertEquals("chunked hello world", uploaded.toString());
    assertTrue(log, log.contains("Net.nativeHead(key=2, status=201") && log.contains("Net.nativeData(key=2, data=<11 bytes>)"));
    // The stretch between key 3's head and the step that reports its pause must hold no key-3
    // data: nothing may arrive while the call is paused.
    String held = log.substring(log.indexOf("Net.nativeHead(key=3"), log.indexOf("step Net.pause 3 false"));
    assertFalse(log, held.contains("Net.nativeData(key=3"));
    assertTrue(log, log.contains("Net.nativeEnd(key=3)"));
    // Key 4 must leave no data, no end and no failure in the log at all.
    assertFalse(log, log.contains("Net.nativeData(key=4") || log.contains("Net.nativeEnd(key=4)") || log.contains("Net.nativeFail(key=4"));
    // Key 5 targets the closed port and fails with the connection error's message.
    assertTrue(log, log.contains("Net.nativeFail(key=5, message=\"Connection refused"));
  }

  /** The kind, expensive and constrained flags reach the environment, and each change republishes them. */
  @Test
  public void networkStateReachesTheEnvironment() throws Exception {
    StandIn.launch("com/melritec/nsh/network.nshc", null);
    ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    // Wi-Fi is marked NOT_METERED and cellular is not, so only the second counts as metered.
    NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
    shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
    StandIn.onMain(() -> {
      // Every registered callback is driven on the main thread, as the system would deliver a
      // capabilities change.
      for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
        callback.onCapabilitiesChanged(manager.getActiveNetwork(), wifi);
      }
      return null;
    });
    // last cuts the line at the locale, so the check reads the end of the values array and the
    // dark flag.
    assertTrue(log(), last("environment").endsWith("2.0, 0.0, 0.0], dark=false"));
    StandIn.onMain(() -> {
      // The restrict status is set together with the switch to cellular, yet the third value stays
      // 0.0 until the broadcast below: the capabilities callback alone does not reread it.
      shadowOf(manager).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
      for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
        callback.onCapabilitiesChanged(manager.getActiveNetwork(), cellular);
      }
      return null;
    });
    assertTrue(log(), last("environment").endsWith("3.0, 1.0, 0.0], dark=false"));
    StandIn.onMain(() -> {
      RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED));
      return null;
    });
    // The broadcast is delivered through the main looper; a second round trip lets the republish
    // it triggers run.
    StandIn.onMain(() -> null);
    assertTrue(log(), last("environment").endsWith("3.0, 1.0, 1.0], dark=false"));
    StandIn.onMain(() -> {
      for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
        // Losing the network publishes 1.0 and zeroes both other values, although the restrict
        // status is still enabled.
        callback.onLost(manager.getActiveNetwork());
      }
      return null;
    });
    assertTrue(log(), last("environment").endsWith("1.0, 0.0, 0.0], dark=false"));
  }

  private static String last(String prefix) {
    List<String> all = lines(prefix);
    // Latest matching line, cut at ", locale=" so assertions ignore the locale and language
    // fields.
    return all.get(all.size() - 1).replaceAll(", locale=.*", "");
  }

  /** A broadcast reaches the receiver registered for the engine; a call on the proxy reaches the engine. */
  @Test
  public void receiverAndProxyReachTheEngine() throws Exception {
    StandIn.launch("com/melritec/nsh/receivers.nshc", null);
    // The bundle calls proxy handle 8 during launch with no arguments.
    assertTrue(log(), log().contains("NativeProxy.call(handle=8, method=\"run\", arguments=null)"));
    StandIn.onMain(() -> {
      Application context = RuntimeEnvironment.getApplication();
      // setPackage makes the broadcast explicit to this app, so the receiver registered for the
      // engine gets it; the extra n=1 rides along.
      context.sendBroadcast(new Intent("com.melritec.nsh.PING").setPackage(context.getPackageName()).putExtra("n", 1));
      return null;
    });
    // Delivery is posted; this round trip lets it run before the log is read.
    StandIn.onMain(() -> null);
    assertTrue(log(), log().contains("NativeReceiver.receive(handle=7, intent=Intent { act=com.melritec.nsh.PING"));
  }

  /** Another app's pictures, shared with this one. */
  public static final class Gallery extends ContentProvider {
    @Override public boolean onCreate() {
      return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
      // Display names carry a leading ../, yet the test expects the copy to be named plain sea.png
      // inside its share directory.
      cursor.addRow(new Object[] {"../" + uri.getLastPathSegment()});
      return cursor;
    }

    @Override public String getType(Uri uri) {
      // The type follows the last segment: .png gives image/png, anything else application/pdf.
      return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "application/pdf";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      try {
        File file = File.createTempFile("gallery", null);
        // Each file's content is its own name, so the copy's text shows which stream it came from.
        Files.writeString(file.toPath(), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
      } catch (java.io.IOException failed) {
        // The IOException is rethrown as FileNotFoundException, the only checked exception
        // openFile may throw.
        throw new FileNotFoundException(failed.toString());
      }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  /** Waits (5 s at most) for a line of the log that starts with the prefix, and returns it. */
  private static String until(String prefix) throws InterruptedException {
    // Polls every 10 ms, at most 500 times, then asserts so a timeout fails with the whole log as
    // its message.
    for (int i = 0; i < 500 && lines(prefix).isEmpty(); i++) Thread.sleep(10);
    assertFalse(log(), lines(prefix).isEmpty());
    return lines(prefix).get(0);
  }

  /** The copy a file:// URL of event 73 names. */
  private static String copied(String event) throws Exception {
    // The copy lives under nsh-shared-files in a directory of its own; group 1 is the file name
    // below that directory.
    Matcher url = Pattern.compile("file://[^\"]*/nsh-shared-files/[^/\"]+/([^\"]+)").matcher(event);
    assertTrue(event, url.find());
    // Returns "name: content", so one comparison checks both the copied name and the copied bytes.
    return url.group(1) + ": " + Files.readString(new File(Uri.parse(url.group()).getPath()).toPath());
  }

  /** Shared pictures are copied and their file:// URLs reach the engine as event 73; so do deep links, warm and cold. */
  @Test
  public void sharesAndDeepLinksReachTheEngine() throws Exception {
    // Registers Gallery under the authority the shared URIs name.
    Robolectric.setupContentProvider(Gallery.class, "com.example.gallery");
    Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.gallery/sea.png"));
    ActivityController<AppActivity> app = StandIn.launch("com/melritec/nsh/links.nshc", share);
    // The share given at launch is copied and reported as the first kind-73 event.
    assertEquals("sea.png: sea.png", copied(until("eventMap(id=1, kind=73,")));
    // Clearing the log lets until find only the next share's event.
    StandIn.LOG.clear();
    ArrayList<Uri> streams = new ArrayList<>(List.of(Uri.parse("content://com.example.gallery/menu.pdf"),
        Uri.parse("content://com.example.gallery/sky.png")));
    StandIn.onMain(() -> app.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)));
    assertEquals("sky.png: sky.png", copied(until("eventMap(id=1, kind=73,")));
    assertEquals(log(), 1, lines("eventMap(id=1, kind=73,").size());
    // A warm deep link arrives through a new intent and is reported under the "url" key.
    StandIn.onMain(() -> app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nsh://item/3"))));
    assertTrue(log(), until("eventMap(id=1, kind=73, keys=[\"url\"], values=[\"nsh").contains("\"nsh://item/3\""));
    StandIn.launch("com/melritec/nsh/links.nshc", new Intent(Intent.ACTION_VIEW, Uri.parse("nsh://cold")));
    String log = log();
    // For a cold start, the link event must be logged before the bundle's load, and "submit
    // opened" must come after "submit main".
    int link = log.indexOf("eventMap(id=1, kind=73, keys=[\"url\"], values=[\"nsh://cold\"])"), load = log.indexOf("\nload(");
    assertTrue(log, link >= 0 && load > link && log.indexOf("submit opened") > log.indexOf("submit main"));
  }
}
