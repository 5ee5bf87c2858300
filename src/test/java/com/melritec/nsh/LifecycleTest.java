/*
 * Launches AppActivity through StandIn, with and without bundles, and checks how the platform's
 * state reaches the engine. Most checks read the last environment(...) call in the log and pick
 * floats out of its values list by index. Others read the window's light-bar bits, which follow
 * night mode and the app's appearance. The tests also drive lifecycle steps, insets, settings,
 * configuration changes and the several ways Back arrives. After a change on the main thread, an
 * empty StandIn.onMain call lets queued reports land before the log is read.
 */
package com.melritec.nsh;

import static com.melritec.nsh.RenderingTest.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.accessibility.AccessibilityManager;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

/** The program's lifecycle: the Rust app, environment reports, configuration changes, system bars and Back. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LifecycleTest {
  /**
   * Both light flags together; the tests compare the masked appearance against this, or against 0
   * for dark bars.
   */
  private static final int LIGHT_BARS = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
      | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;

  /** The last environment call: its floats, then dark, locale, time zone, languages. */
  private static String environment() {
    // Takes the last environment call and cuts it at its line end, so later log lines never reach
    // value().
    String log = log(), last = log.substring(log.lastIndexOf("environment("));
    return last.contains("\n") ? last.substring(0, last.indexOf('\n')) : last;
  }

  /**
   * Parses the floats between the first brackets of the last environment call and returns the one
   * at the given index; index 13 goes 0, 1, 2 as the activity is resumed, paused and stopped.
   */
  private static float value(int index) {
    String values = environment();
    values = values.substring(values.indexOf('[') + 1, values.indexOf(']'));
    return Float.parseFloat(values.split(", ")[index]);
  }

  private static int bars(Activity activity) throws Exception {
    return StandIn.onMain(() -> activity.getWindow().getInsetsController().getSystemBarsAppearance() & LIGHT_BARS);
  }

  /** With the RUST meta-data AppActivity runs the Rust app, whose engine-named component is created through RustComponent. */
  @Test
  public void runsTheRustApp() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Bundle meta = new Bundle();
    meta.putBoolean("com.melritec.nsh.RUST", true);
    // The flag goes into the package's own metadata, which is where AppActivity reads its
    // meta-data.
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = meta;
    StandIn.launch("com/melritec/nsh/rust.nshc", null);
    String log = log();
    // runRust() with no load( shows the bundle path was not taken, and the component named by the
    // engine was still created.
    assertTrue(log, log.contains("runRust()") && !log.contains("load(") && log.contains("componentCreate(id=2, props=\"demo/gauge\")"));
  }

  /** Activity states, insets and keyboard, time zone, screen reader and the 24-hour setting reach the environment. */
  @Test
  public void reportsTheEnvironment() throws Exception {
    ActivityController<AppActivity> app = StandIn.launch(null, null);
    assertEquals(0f, value(13), 0);
    StandIn.onMain(app::pause);
    assertEquals(1f, value(13), 0);
    StandIn.onMain(app::stop);
    assertEquals(2f, value(13), 0);
    StandIn.onMain(() -> app.restart().start().resume());
    assertEquals(0f, value(13), 0);
    // Status bar 48 at the top, navigation 24 at the bottom and a visible keyboard of 300 give the
    // first five floats 48, 0, 24, 0, 300.
    StandIn.onMain(() -> app.get().getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 48, 0, 0))
        .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 24))
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).setVisible(WindowInsets.Type.ime(), true).build()));
    assertTrue(environment(), environment().startsWith("environment(values=[48.0, 0.0, 24.0, 0.0, 300.0,"));
    // The 24-hour setting is written before the broadcast, so the report that the broadcast sets
    // off already sees it.
    Settings.System.putString(app.get().getContentResolver(), Settings.System.TIME_12_24, "24");
    StandIn.onMain(() -> {
      app.get().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Europe/Paris"));
      shadowOf((AccessibilityManager) app.get().getSystemService(Context.ACCESSIBILITY_SERVICE)).setTouchExplorationEnabled(true);
      return null;
    });
    // An empty main-thread call lets the queued time-zone and accessibility reports be handled
    // before the log is read.
    StandIn.onMain(() -> null);
    assertTrue(environment(), environment().contains("timeZone=\"Europe/Paris\"") && value(10) == 1f && value(14) == 1f);
  }

  /** A configuration change keeps the session for the new activity, which follows night mode; a real finish destroys it. */
  @Test
  public void keepsTheSessionAcrossAConfigurationChange() throws Exception {
    // Night at launch gives dark bars, so the masked appearance is 0.
    RuntimeEnvironment.setQualifiers("+night");
    ActivityController<AppActivity> app = StandIn.launch(null, null);
    NshView view = StandIn.current.view;
    Activity first = app.get();
    assertEquals(0, bars(first));
    RuntimeEnvironment.setQualifiers("+fr-rFR-notnight");
    // configurationChange recreates the activity, so a new instance follows the old one.
    StandIn.onMain(app::configurationChange);
    assertNotSame(first, app.get());
    // The same NshView is moved into the new activity's content view, so the session lives on.
    assertSame(app.get().findViewById(android.R.id.content), StandIn.onMain(view::getParent));
    String log = log();
    // One create and no destroy: the change did not restart the engine.
    assertTrue(log, !log.contains("destroy()") && log.indexOf("create(") == log.lastIndexOf("create("));
    assertTrue(environment(), environment().contains("dark=false") && environment().contains("languages=\"fr-FR"));
    assertEquals(LIGHT_BARS, bars(app.get()));
    StandIn.onMain(() -> {
      // finish() comes before destroy so the activity ends for real and is not recreated, and only
      // then is the engine destroyed.
      app.get().finish();
      return app.pause().stop().destroy();
    });
    assertTrue(log(), log().endsWith("destroy()"));
  }

  /** The system bars are light by day from launch, then follow the app's appearance (op 33): none at night, light by day. */
  @Test
  public void systemBarsFollowTheAppearance() throws Exception {
    ActivityController<AppActivity> app = StandIn.launch("com/melritec/nsh/appearance.nshc", null);
    assertEquals(LIGHT_BARS, bars(app.get()));
    // submit is called from the test thread here; the empty onMain that follows waits for its
    // effect on the bars.
    StandIn.current.submit("night");
    StandIn.onMain(() -> null);
    assertEquals(0, bars(app.get()));
    StandIn.current.submit("day");
    StandIn.onMain(() -> null);
    assertEquals(LIGHT_BARS, bars(app.get()));
  }

  /** The Back key and onBackPressed reach the listening app as event 32; its default back (command 24) exits. */
  @Test
  public void backReachesTheApp() throws Exception {
    ActivityController<AppActivity> app = StandIn.launch("com/melritec/nsh/back.nshc", null);
    NshView view = StandIn.current.view;
    TestAgent.key(view, KeyEvent.KEYCODE_BACK, 0);
    String log = log();
    assertTrue(log, log.contains("event(id=1, kind=32,"));
    // onBackPressed brings a second kind-32 event after the one from the key, and the app still
    // does not finish while it listens.
    TestAgent.back(view);
    assertTrue(log(), log().indexOf("event(id=1, kind=32,") < log().lastIndexOf("event(id=1, kind=32,"));
    assertFalse(app.get().isFinishing());
    // The exit batch runs the default back, command 24, which finishes the activity.
    StandIn.current.submit("exit");
    StandIn.onMain(() -> null);
    assertTrue(app.get().isFinishing());
  }

  /** Where the app does not listen, Back pops the navigation stack, and with nothing to pop the app exits. */
  @Test
  public void backPopsTheStackThenExits() throws Exception {
    ActivityController<AppActivity> app = StandIn.launch("com/melritec/nsh/stack.nshc", null);
    NshView view = StandIn.current.view;
    // The first Back pops the stack (kind 21 on node 12) and no kind 32 is sent, since this app
    // does not listen.
    TestAgent.key(view, KeyEvent.KEYCODE_BACK, 0);
    StandIn.onMain(() -> null);
    assertTrue(log(), log().contains("event(id=12, kind=21,") && !log().contains("kind=32"));
    assertFalse(app.get().isFinishing());
    // With nothing left to pop, the second Back finishes the activity.
    TestAgent.key(view, KeyEvent.KEYCODE_BACK, 0);
    assertTrue(app.get().isFinishing());
  }

  /** On API 33+ the predictive back gesture reports its progress (event 95) and then the Back. */
  @Test
  public void predictiveBackReportsProgress() throws Exception {
    // The manifest opts in (enableOnBackInvokedCallback), but the API 29 framework-res the build
    // packages with drops that attribute: the flag is set here as the manifest asks.
    ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication().getApplicationInfo(),
        "setEnableOnBackInvokedCallback", ReflectionHelpers.ClassParameter.from(boolean.class, true));
    ActivityController<AppActivity> app = StandIn.launch("com/melritec/nsh/back.nshc", null);
    StandIn.onMain(() -> {
      // The callback the system's back dispatch would run: the top one of the window's dispatcher.
      Object root = ReflectionHelpers.callInstanceMethod(app.get().getWindow().getDecorView(), "getViewRootImpl");
      OnBackAnimationCallback callback = ReflectionHelpers.callInstanceMethod(
          ReflectionHelpers.callInstanceMethod(root, "getOnBackInvokedDispatcher"), "getTopCallback");
      // The events carry touch x, touch y 300, progress and edge: start at progress 0, then move
      // to progress 0.5 at x 40.
      callback.onBackStarted(new BackEvent(0, 300, 0f, BackEvent.EDGE_LEFT));
      callback.onBackProgressed(new BackEvent(40, 300, 0.5f, BackEvent.EDGE_LEFT));
      callback.onBackInvoked();
      return null;
    });
    String log = log();
    // The end phase repeats the last progress, 0.5, and comes before the Back event itself.
    assertTrue(log, log.contains("eventMap(id=1, kind=95, keys=[\"phase\", \"progress\", \"edge\"], values=[\"start\", 0.0, \"left\"])")
        && log.contains("values=[\"move\", 0.5, \"left\"]") && log.contains("values=[\"end\", 0.5, \"left\"]")
        && log.indexOf("values=[\"end\"") < log.indexOf("event(id=1, kind=32,"));
  }
}
