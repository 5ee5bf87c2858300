/*
 * Runs compiled bundles through StandIn and checks the host services their commands ask for. There
 * are two kinds of check: the engine's log, read through RenderingTest.log and MediaTest.waitFor,
 * and the Robolectric shadows of the platform objects the commands touched. Each test launches a
 * bundle, lets its opening script run, and then plays the platform's side on the main thread
 * through StandIn.onMain: a dialog's views, activity results, started intents, notification
 * presses. Named batches are submitted to move the script on, and the answers that come back later
 * are polled for. The Extractor and Pool shadows give the audio test a decoder and sound pool
 * whose timing and clip format are fixed.
 */
package com.melritec.nsh;

import static com.melritec.nsh.MediaTest.waitFor;
import static com.melritec.nsh.RenderingTest.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

/** Host services the engine asks for with commands (op 18), run from bundles through AppActivity. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class HostServicesTest {
  /**
   * Depth-first search of the view tree for the first TextView whose plain text equals the given
   * string; returns null when no view matches.
   */
  private static TextView text(View view, String text) {
    // getText().toString() drops the spans, so a title coloured through a ForegroundColorSpan is
    // still found by its characters alone.
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText().toString())) return (TextView) view;
    // The loop condition checks for a ViewGroup on every pass, so a leaf that is not the match
    // ends the search at once with no children visited.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      TextView found = text(((ViewGroup) view).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  /** A dialog in the colours of command 27; "Save" answers with its index and the typed value; command 60 closes another. */
  @Test
  public void dialogAnswersAndCloses() throws Exception {
    // Save's answer (index 1 with the typed "draftX" for request 7) is already in the log when
    // launch returns, so it needs no polling.
    StandIn.launch("com/melritec/nsh/dialog.nshc", null);
    assertTrue(log(), log().contains("eventMap(id=1, kind=38, keys=[\"id\", \"index\", \"value\"], values=[7.0, 1.0, \"draftX\"])"));
    // Views belong to the main thread, so the colours are read there: the first foreground span of
    // the title and of the message, and the text colour of the positive button.
    int[] colours = StandIn.onMain(() -> {
      AlertDialog dialog = (AlertDialog) TestAgent.shownDialog;
      CharSequence title = text(dialog.getWindow().getDecorView(), "Sure?").getText();
      CharSequence message = text(dialog.getWindow().getDecorView(), "Really?").getText();
      return new int[] {((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor(),
          ((Spanned) message).getSpans(0, message.length(), ForegroundColorSpan.class)[0].getForegroundColor(),
          dialog.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor()};
    });
    assertEquals(0xFF112233, colours[0]);
    assertEquals(0xFF445566, colours[1]);
    assertEquals(0xFF778899, colours[2]);
    // The close batch sends command 60 for the other dialog (request 8), whose answer comes back
    // later on the main thread, hence waitFor.
    submit("close");
    String log = waitFor("values=[8.0, -1.0]");
    // A dialog closed by command rather than by a button answers index -1 and carries no "value"
    // key.
    assertTrue(log, log.contains("eventMap(id=1, kind=38, keys=[\"id\", \"index\"], values=[8.0, -1.0])"));
  }

  /** A URL, the app's settings and a file (through FilesProvider's content URI) open in other apps and answer; 30 is not supported. */
  @Test
  public void leavesTheApp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The file sits in the app's files directory so the content URI for it can be served; bundle()
    // writes its real path into the script where the word PATH stands.
    File file = new File(app.getFilesDir(), "report.txt");
    Files.write(file.toPath(), "hi".getBytes(StandardCharsets.UTF_8));
    StandIn.launch(bundle("leave.nshc", "PATH", file.getPath()), null);
    String log = log();
    // Requests 1 to 4 each answer once: the URL and the settings page report opened, the file
    // (kind 70, request 3) answers with no error, and request 4 gets the not-supported error.
    assertTrue(log, log.contains("eventMap(id=1, kind=65, keys=[\"id\", \"opened\"], values=[1.0, true])"));
    assertTrue(log, log.contains("eventMap(id=1, kind=94, keys=[\"id\", \"opened\"], values=[2.0, true])"));
    assertTrue(log, log.contains("eventMap(id=1, kind=70, keys=[\"id\"], values=[3.0])"));
    assertTrue(log, log.contains("eventMap(id=1, kind=70, keys=[\"id\", \"error\"], values=[4.0, \"not supported on Android\"])"));
    ShadowApplication shadow = Shadows.shadowOf(app);
    // The last started first.
    Intent open = shadow.getNextStartedActivity();
    // The file leaves as a content URI typed text/plain both on the intent and by the resolver,
    // and the read grant flag lets the receiving app open it.
    assertEquals("content", open.getData().getScheme());
    assertEquals("text/plain", open.getType());
    assertEquals("text/plain", app.getContentResolver().getType(open.getData()));
    assertTrue(open.getFlags() + "", (open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // The settings request targets this app's own package through a package: URI.
    assertEquals("package:com.melritec.nsh", shadow.getNextStartedActivity().getDataString());
    assertEquals(Uri.parse("https://example.com/a"), shadow.getNextStartedActivity().getData());
  }

  /** The status bar's style and visibility, the orientation and a haptic effect reach the window. */
  @Test
  public void setsTheWindow() throws Exception {
    // The controller's get() gives the launched activity, whose window the script's commands have
    // already changed.
    Activity activity = StandIn.launch("com/melritec/nsh/window.nshc", null).get();
    int[] seen = StandIn.onMain(() -> {
      WindowInsetsController bars = activity.getWindow().getInsetsController();
      return new int[] {bars.getSystemBarsAppearance(), bars.getSystemBarsBehavior(),
          activity.getRequestedOrientation(), Shadows.shadowOf(StandIn.current.view).lastHapticFeedbackPerformed()};
    });
    // Only the light-status-bar bit is compared, since other appearance bits may be set too.
    assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, seen[0] & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, seen[1]);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, seen[2]);
    assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, seen[3]);
  }

  /** The user's picks reach the engine: media and files through Native.picked (bytes, or the size of a file over the limit), paths as copies through event 70. */
  @Test
  public void picksMediaFilesAndPaths() throws Exception {
    Activity activity = StandIn.launch("com/melritec/nsh/pickers.nshc", null).get();
    ShadowContentResolver resolver = Shadows.shadowOf(activity.getContentResolver());
    // Each picked item's content is its own name, so a.png and b.txt are 5 bytes and big.txt is 7;
    // these sizes are what the picked(...) lines are checked against.
    String[] items = {"a.png", "b.txt", "big.txt"};
    for (String item : items) {
      Uri uri = Uri.parse("content://picked/" + item);
      resolver.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(item.getBytes(StandardCharsets.UTF_8)));
    }
    StandIn.onMain(() -> {
      // The last started first: paths, files, media.
      ShadowActivity shadow = Shadows.shadowOf(activity);
      // Results go back in the order the pickers were started from last to first: paths get b.txt,
      // files get b.txt and big.txt, media gets a.png.
      for (String[] picked : new String[][] {{"b.txt"}, {"b.txt", "big.txt"}, {"a.png"}}) {
        Intent data = new Intent();
        // The first URI opens the ClipData and the rest are added as items, which is how a picker
        // hands back several documents.
        ClipData clip = ClipData.newRawUri(null, Uri.parse("content://picked/" + picked[0]));
        for (int i = 1; i < picked.length; i++) clip.addItem(new ClipData.Item(Uri.parse("content://picked/" + picked[i])));
        data.setClipData(clip);
        // The picker's fragment gets the result as the system hands it on (Robolectric's
        // receiveResult takes the two document pickers' like intents for one).
        ((Fragment) activity.getFragmentManager().findFragmentByTag("com.melritec.nsh.Picker"))
            .onActivityResult(shadow.getNextStartedActivityForResult().requestCode, Activity.RESULT_OK, data);
      }
      return null;
    });
    // The media, file and path answers come back on other threads, so each is awaited before the
    // assertions read the final log.
    String log = waitFor("picked(ticket=2");
    log = waitFor("picked(ticket=1");
    log = waitFor("eventMap(id=1, kind=70");
    // a.png's 5 bytes go across whole, with media=true and the media options its request carried.
    assertTrue(log, log.contains("picked(ticket=1, names=[\"a.png\"], types=[\"\"], bytes=[<5 bytes>], sizes=[0, 0], lengths=[0], media=true, maxDimension=512, quality=0.8, current=false)"));
    // big.txt's 7 bytes are over the bundle's limit, so its bytes are null and its length 7 is
    // sent instead; b.txt's 5 bytes are not, so the limit lies between 5 and 7.
    assertTrue(log, log.contains("picked(ticket=2, names=[\"b.txt\", \"big.txt\"], types=[\"\", \"\"], bytes=[<5 bytes>, null], sizes=[0, 0, 0, 0], lengths=[0, 7], media=false"));
    // The path request (id 3) answers with no error and the path of a copy; reading that copy back
    // as "b.txt" shows the content was copied, not only named.
    Matcher copied = Pattern.compile("eventMap\\(id=1, kind=70, keys=\\[\"id\", \"error\", \"path\"\\], values=\\[3.0, null, \"([^\"]+)\"\\]\\)").matcher(log);
    assertTrue(log, copied.find());
    assertEquals("b.txt", new String(Files.readAllBytes(Paths.get(copied.group(1))), StandardCharsets.UTF_8));
  }

  /** A clip loads from bytes and plays; a player plays, pauses, seeks, ends, loops and closes, reporting each through event 75. */
  @Test
  @Config(shadows = {Extractor.class, Pool.class})
  public void playsAudio() throws Exception {
    // Every MediaPlayer source is taken to last 1000 ms, which is the duration the player's load
    // and progress events report.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    StandIn.launch("com/melritec/nsh/audio.nshc", null);
    String log = log();
    // Pool records the last load, so this checks that the clip the bundle loaded was played from
    // that same path.
    assertTrue(log, Pool.last.wasPathPlayed(Pool.path));
    StringBuilder events = new StringBuilder();
    // Keeps only the values list of each kind-75 line: from just after "values=" up to the line's
    // closing parenthesis.
    for (String line : StandIn.LOG) if (line.contains("kind=75")) events.append(line, line.indexOf("values=") + 7, line.length() - 1).append('\n');
    assertEquals(log, String.join("\n",
        "[1.0, \"loaded\", 500.0, 44100.0, false]",
        "[2.0, \"load\", 1000.0]",
        "[2.0, \"playing\"]",
        "[2.0, \"progress\", 250.0, 1000.0]",
        "[2.0, \"progress\", 500.0, 1000.0]",
        "[2.0, \"paused\"]",
        "[2.0, \"playing\"]",
        "[2.0, \"progress\", 900.0, 1000.0]",
        "[2.0, \"progress\", 1000.0, 1000.0]",
        "[2.0, \"ended\"]",
        // Looped: from the top again, round past the end without an "ended".
        "[2.0, \"playing\"]",
        "[2.0, \"progress\", 0.0, 1000.0]",
        "[2.0, \"progress\", 250.0, 1000.0]",
        "[2.0, \"progress\", 500.0, 1000.0]",
        "[2.0, \"progress\", 750.0, 1000.0]",
        "[2.0, \"progress\", 0.0, 1000.0]",
        "[2.0, \"progress\", 250.0, 1000.0]",
        "[2.0, \"progress\", 500.0, 1000.0]",
        ""), events.toString());
  }

  /**
   * The notification permission is asked through Permissions and a refusal remembered; notifications
   * show on their channel with the badge, cancel and clear (a sound's channel too); a press reaches
   * the engine as event 72, and a launch with foreign extras as nativeForeignPressed.
   */
  @Test
  public void notifies() throws Exception {
    // The script asks for the notification permission at launch, so the request is already waiting
    // as a started-for-result intent.
    ActivityController<AppActivity> app = StandIn.launch("com/melritec/nsh/notifications.nshc", null);
    Activity activity = app.get();
    ShadowActivity shadow = Shadows.shadowOf(activity);
    // The user refuses in the system's dialog.
    StandIn.onMain(() -> {
      Intent asked = shadow.getNextStartedActivityForResult().intent;
      assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS),
          List.of(asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
      // The request is answered with the permission names and a denied result, the way the
      // system's permission dialog would answer.
      shadow.receiveResult(asked, Activity.RESULT_OK, new Intent()
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.POST_NOTIFICATIONS})
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED}));
      return null;
    });
    waitFor("values=[1.0, \"denied\"]");
    // Asked again, the refusal is remembered and no dialog shows.
    submit("ask2");
    assertTrue(log(), waitFor("values=[2.0, \"denied\"]").contains("values=[2.0, \"denied\"]"));
    // A null here means the second ask started no new request, so the refusal was answered from
    // memory.
    assertNull(StandIn.onMain(shadow::getNextStartedActivityForResult));
    // The user allows notifications in the system settings.
    Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    submit("ask3");
    waitFor("values=[3.0, \"granted\"]");
    submit("show");
    // The batch's last answer (request 5) is awaited, and then request 4's shown event is checked
    // in the same log.
    String log = waitFor("values=[5.0, true]");
    assertTrue(log, log.contains("eventMap(id=1, kind=72, keys=[\"id\", \"shown\"], values=[4.0, true])"));
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    ShadowNotificationManager notifications = Shadows.shadowOf(manager);
    // The notification is found by tag n1 and id 1; its number of 3 is the badge count, and its
    // channel has high importance.
    Notification shown = notifications.getNotification("n1", 1);
    assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(3, shown.number);
    assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(shown.getChannelId()).getImportance());
    // A press on it brings AppActivity back with the notification's intent.
    Intent pressed = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals(AppActivity.class.getName(), pressed.getComponent().getClassName());
    StandIn.onMain(() -> app.newIntent(pressed));
    log = waitFor("values=[\"n1\"]");
    assertTrue(log, log.contains("eventMap(id=1, kind=72, keys=[\"pressed\"], values=[\"n1\"])"));
    submit("cancel");
    // After cancel only n2 is left; the removal lands asynchronously, so the list is polled.
    assertEquals(List.of("n2"), awaitNotifications(manager, 1));
    submit("clear");
    waitFor("values=[6.0, true]");
    assertEquals(List.of(), awaitNotifications(manager, 0));

    // A new launch with no bundle and an extra the app did not set goes to the engine as JSON
    // extras with the action and an empty data string.
    StandIn.launch(null, new Intent(Intent.ACTION_MAIN).putExtra("campaign", "spring"));
    log = log();
    assertTrue(log, log.contains("Notifications.nativeForeignPressed(extras=\"{\"campaign\":\"spring\"}\", action=\"android.intent.action.MAIN\", data=\"\")"));
  }

  /**
   * Runs the batch on the main thread and returns once submit has returned there; answers that
   * arrive later still need waitFor.
   */
  private static void submit(String batch) throws Exception {
    StandIn.onMain(() -> {
      StandIn.current.submit(batch);
      return null;
    });
  }

  /** The tags of the shown notifications, once there are that many (or after five seconds). */
  private static List<String> awaitNotifications(NotificationManager manager, int count) throws Exception {
    // 500 tries 10 ms apart make the five seconds; on the last try the tags are returned even if
    // the count differs, so the caller's assertEquals shows what was there.
    for (int i = 0; i < 500; i++) {
      List<String> tags = StandIn.onMain(() -> {
        List<String> out = new ArrayList<>();
        for (StatusBarNotification shown : manager.getActiveNotifications()) out.add(shown.getTag());
        return out;
      });
      if (tags.size() == count || i == 499) return tags;
      Thread.sleep(10);
    }
    return null;
  }

  /** The platform's decoder: any clip it is given is 500 ms of mono sound at 44.1 kHz. */
  @Implements(MediaExtractor.class)
  public static class Extractor extends ShadowMediaExtractor {
    /**
     * Registers one mono 44.1 kHz track lasting 500,000 µs (500 ms) for the path before
     * super.setDataSource looks the path up, so the order matters; the sample data is empty.
     */
    @Override
    @Implementation
    protected void setDataSource(String path) {
      MediaFormat format = MediaFormat.createAudioFormat("audio/vorbis", 44100, 1);
      format.setLong(MediaFormat.KEY_DURATION, 500_000);
      addTrack(DataSource.toDataSource(path), format, new byte[0]);
      super.setDataSource(path);
    }
  }

  /** The platform's sound pool: a load completes once the main thread is free. */
  @Implements(SoundPool.class)
  public static class Pool extends ShadowSoundPool {
    /**
     * Written on the thread that calls load and read from the test thread, hence volatile.
     */
    static volatile Pool last;
    static volatile String path;

    @Override
    @Implementation
    protected int load(String path, int priority) {
      last = this;
      Pool.path = path;
      // The completion is posted to the main looper instead of being sent inline, so the engine
      // sees it only after load has returned its id and the main thread is free.
      new Handler(Looper.getMainLooper()).post(() -> notifyPathLoaded(path, true));
      return super.load(path, priority);
    }
  }

  /** A bundle kept with the tests, with a value the test knows only at run time put in for a word. */
  private static String bundle(String name, String word, String value) throws Exception {
    // The resource name is resolved relative to this class's package; the rewritten copy is a temp
    // file removed when the JVM exits.
    String text = new String(Net.readAll(HostServicesTest.class.getResourceAsStream(name)), StandardCharsets.UTF_8);
    File file = File.createTempFile("nsh", ".nshc");
    file.deleteOnExit();
    // Every occurrence of the word is replaced, not only the first.
    Files.write(file.toPath(), text.replace(word, value).getBytes(StandardCharsets.UTF_8));
    return file.getPath();
  }
}
