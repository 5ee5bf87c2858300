/*
 * Embeds a native engine in a FrameLayout. The constructor creates the runtime through Native and
 * a Mounter that owns the child view tree, and `handle` stays nonzero until destroy clears it.
 * Touches, keys and back presses go from the Android overrides into TouchTracker, KeyDispatch and
 * the mounter. Insets, keyboard height, locale, font scale, lifecycle, network and accessibility
 * state are gathered by publishEnvironment and sent to the engine as one float array plus strings.
 * Engine requests come back through package methods that post to the main looper: commits, shader
 * frames, host and URL calls, and dev overlays. Frames run on Choreographer callbacks, and each
 * loader also picks the asset source that readAsset and setMediaSource read from.
 */
package com.melritec.nsh;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.MutableContextWrapper;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/** The NSH screen: hosts the engine's view tree, driven by the platform
 * frame scheduler. */
public class NshView extends FrameLayout {
  /** External-browser handler. Return false when nothing can open the URL. */
  public interface OpenUrlHandler { boolean openUrl(String url); }

  /** Runtime-failure sink. Runs on the main thread. */
  public interface ErrorListener { void onError(String message); }

  /** Focusable-scroll watcher. onAttached carries the imperative handle. */
  public interface ScrollWatcher {
    void onAttached(NshScrollHandle scroll);
    void onDetached();
  }

  /** A host-handler implementation for [#handle]. Runs on the main thread.
   * Reply exactly once, possibly later. */
  public interface HostHandler {
    /**
     * The reply object is the only route back to the caller. hostMessage builds it from the
     * request id and rejects on its own only when no handler is registered under the method name.
     */
    void handle(Object data, NshHostReply reply);
  }

  private final Mounter mounter;
  private final Box root;
  private final TouchTracker touches;
  private final KeyDispatch keys;
  /**
   * Set to 0 by destroy. Most entry points return early or skip their Native call when it is 0.
   */
  long handle;   // the runtime handle
  /**
   * A concurrent map, so registrations from handle() and the lookups in hostMessage's posted task
   * need no extra lock.
   */
  private final Map<String, HostHandler> hostHandlers = new ConcurrentHashMap<>();
  /**
   * destroy swaps out `handle` under this lock, and send holds it across its Native call. A host
   * event therefore never runs while destroy is taking the handle.
   */
  private final Object hostLock = new Object();
  /**
   * readAsset and setMediaSource try these in the order HTTP, directory, APK, and the first
   * non-null one wins. Each loader below sets one and clears the others it touches.
   */
  private volatile String assetHttp, assetApk;  // program assets
  private volatile File assetDir;
  private volatile OpenUrlHandler openUrlHandler;
  private ErrorListener errorListener;
  private Locale hostLocale;
  /**
   * Shader-frame targets keyed by id. shaderFrame checks them before any mounted view. endShaders
   * cancels the NavTransition entries and empties the array.
   */
  final SparseArray<ShaderFrames> navFrames = new SparseArray<>();
  /**
   * `keyboard` is the last inset-derived keyboard height in px that was handed to the mounter.
   * While `modalKeyboard` is positive it replaces the reported height and freezes updates to
   * `keyboard`.
   */
  private float keyboard, modalKeyboard;
  // Keyboard animation duration in ms, reported to the engine.
  long keyboardDuration = 250;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Set on attach, so the first layout in a window republishes insets even when the bounds did not
   * change.
   */
  private boolean firstLayoutInWindow;
  private String timeZone = TimeZone.getDefault().getID();
  /**
   * Registered for both time-zone and time changes. Only the time-zone broadcast updates the id,
   * falling back to the default zone when the extra is missing, but both republish the
   * environment.
   */
  private final BroadcastReceiver timeChanged = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
        String id = intent.getStringExtra("time-zone");
        timeZone = id != null ? id : TimeZone.getDefault().getID();
      }
      publishEnvironment(getRootWindowInsets());
    }
  };
  /**
   * This view joins its `views` list while attached. Its kind, expensive and constrained fields
   * are read on every publish.
   */
  private final NetworkState network = NetworkState.of(getContext());
  private final AccessibilityManager.TouchExplorationStateChangeListener
      screenReader = enabled -> publishEnvironment(getRootWindowInsets());
  private AccessibilityManager accessibilityManager;
  /**
   * Extra insets in px, kept in top, right, bottom, left order, each clamped at 0. They are added
   * after the keyboard step in publishEnvironment.
   */
  private int[] additional = new int[4];
  private float density;
  /**
   * The last published safe-area insets in dp, in top, right, bottom, left order. Each publish
   * replaces the array rather than mutating it, so Arrays.equals against the previous array
   * detects a change.
   */
  private float[] safe = new float[4];
  /**
   * Lifecycles sends 1 for both paused and started, and 2 for stopped.
   */
  private int lifecycle;  // 0 resumed / 1 inactive / 2 paused
  private boolean backKeyDown;  // a KEYCODE_BACK press the back layer owns
  private boolean exiting;  // app exit in flight: the activity is unwinding
  // API 33 predictive-back registration; the two fields travel together.
  private Object backDispatcher;  // OnBackInvokedDispatcher
  /**
   * A non-null backDispatcher means backCallback is currently registered with it. backCallback is
   * created once and reused across registrations.
   */
  private Object backCallback;    // OnBackInvokedCallback
  /**
   * True from the moment requestFrames posts the callback until onFrame runs. Any number of
   * requests within one frame therefore post a single callback.
   */
  private boolean ticking;
  private final Choreographer.FrameCallback frame =
      this::onFrame;

  /**
   * Order matters here. The mounter, its root view and the input handlers exist before
   * Native.create runs, and the component names the runtime reports are then registered as
   * factories that build a RustComponent bound to this handle.
   */
  NshView(Context context, boolean strict, File dataDirectory,
          File cacheDirectory) {
    super(context);
    // A static field, so the cache directory of the most recently constructed view is the one in
    // effect.
    TextLayouts.cacheDir = context.getCacheDir();
    density = getResources().getDisplayMetrics().density;
    Permissions.track(context);
    // The mounter owns the view tree; images read through the program's
    // asset source.
    mounter = new Mounter(this,
        new Images(this::readAsset));
    root = mounter.root;
    this.addView(root, new LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    touches = new TouchTracker(mounter, this);
    mounter.touchTrackers.add(touches);
    setOnDragListener(new FileDrops(mounter, this));
    keys = new KeyDispatch(mounter, root, 1);
    setClipChildren(false);
    setFocusable(true);
    setFocusableInTouchMode(true);
    // No framework focus highlight on the root.
    setDefaultFocusHighlightEnabled(false);
    setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
    setScrollContainer(true);
    // The keyboard animation hook is installed only on API 30 and above. Lower versions get
    // keyboard height only through insets.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) KeyboardAnimation.install(this, mounter);
    // API 28+: a BACK key nothing else handled reaches the back layer.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      addOnUnhandledKeyEventListener((v, event) -> onBackKey(event));
    handle = Native
        .create(this, density, strict,
            dataDirectory.getPath(), cacheDirectory.getPath());
    // A null name list leaves only components that are registered from Java.
    String[] components = Native.componentNames(handle);
    if (components != null) for (String name : components) {
      mounter.components.put(name, c -> new RustComponent(
          this, handle, c, name));
    }
  }

  // Touches reach the tracker and the view tree alike.
  @Override public boolean dispatchTouchEvent(MotionEvent ev) {
    // keyboardTap may return a new event. The copy is recycled after dispatch, and the caller's
    // own event is never recycled here.
    MotionEvent mapped = mounter.keyboardTap(ev);
    boolean consumed = touches.onTouch(mapped);
    // super.dispatchTouchEvent runs even when the tracker consumed the event, so both see every
    // touch. The view reports the touch handled if either did.
    boolean dispatch = super.dispatchTouchEvent(mapped) || consumed;
    if (mapped != ev) mapped.recycle();
    return dispatch;
  }

  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    // KeyDispatch gets the first chance, and the framework path runs only when it declines.
    return keys.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
  }

  @Override public boolean dispatchKeyShortcutEvent(KeyEvent event) {
    return keys.dispatchKeyShortcutEvent(event)
        || super.dispatchKeyShortcutEvent(event);
  }

  @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    // Losing window focus can swallow a key-up. Key dispatch, the owned back press and the
    // engine's key state are all reset so no key stays logically held.
    if (!hasWindowFocus) {
      keys.focusLost();
      backKeyDown = false;
      if (handle != 0) Native.keyReset(handle);
    } else focusForKeyboard();
  }

  // Outside touch mode, take focus when nothing in the window holds it,
  // so keys have somewhere to go.
  private void focusForKeyboard() {
    // Focus is taken only with window focus, outside touch mode, and when no view in the window
    // holds focus, so focus is never stolen from another view.
    if (hasWindowFocus() && !isInTouchMode()
        && getRootView().findFocus() == null) requestFocus();
  }

  /**
   * Re-runs the focus check when the window leaves touch mode, for example on the first hardware
   * key or D-pad press.
   */
  private final ViewTreeObserver.OnTouchModeChangeListener keyboardFocus =
      inTouchMode -> {
        if (!inTouchMode) focusForKeyboard();
      };


  public NshView(Context context) {
    this(context, false);
  }

  public NshView(Context context, boolean strict) {
    // The default data and cache directories are `nsh` subfolders of the app's files and cache
    // directories.
    this(context, strict, new File(context
        .getFilesDir(), "nsh"), new File(context.getCacheDir(), "nsh"));
  }

  /** Route runtime failures to the host. */
  public void setErrorListener(ErrorListener listener) {
    errorListener = listener;
  }

  /** Update the capabilities granted to the app. */
  public boolean setGrantedCapabilities(String json) {
    return Native.setGranted(handle, json);
  }

  /** Set the engine's runtime limits. */
  public void setLimits(int heapBytes, int stackBytes,
                        int compressedBytes, int rollups, int monitors) {
    Native.setLimits(handle, heapBytes, stackBytes, compressedBytes,
        rollups, monitors);
  }

  /** Toggle content culling. */
  public void setContentCulling(boolean enabled) {
    Native.setContentCulling(handle, enabled);
  }

  /** Adopt the engine's standalone limits. */
  void useStandaloneLimits() {
    Native.setStandaloneLimits(handle);
  }

  /** Let the mounter own the system bars. */
  void ownSystemBars() { mounter.ownsSystemBars = true; }

  /** Set the engine storage root; null clears it. */
  public void setStorageDirectory(File directory) {
    Native.setStorage(handle,
        directory == null ? null : directory.getPath());
  }

  /** Set the network cache policy. */
  public void setCacheOptions(NshCacheOptions options) {
    // options is dereferenced, so it must not be null. A null options.directory is passed to the
    // engine as null.
    Native.setCache(handle, options.location,
        options.directory == null ? null : options.directory.getPath(),
        options.images, options.imagesMaxMegabytes);
  }

  /** Deploy theme-token overrides given as a JSON object. Throws
    * IllegalArgumentException with the engine's message when the
    * overrides are rejected. */
  public void setThemeOverrides(String json) {
    // The engine returns null on success and a message on rejection, and that message becomes the
    // exception text.
    String result = Native.setThemeOverrides(handle, json);
    if (result != null) throw new IllegalArgumentException(result);
  }

  /** Register a font program. Throws IllegalArgumentException on bytes
    * the engine rejects. */
  public void registerFont(byte[] fontBytes) {
    String result = Native.registerFont(handle, fontBytes);
    if (result != null) throw new IllegalArgumentException(result);
  }

  // Null when the file is absent.
  private static String readText(File file) throws java.io.IOException {
    // Only a missing file maps to null. A read failure throws IOException, which loadBundleFile
    // turns into reportError.
    return file.exists()
        ? new String(Net.readAll(new java.io.FileInputStream(file)),
            java.nio.charset.StandardCharsets.UTF_8) : null;
  }

  /**
   * Any IOException, including a missing asset, becomes null, so the optional manifests may be
   * absent.
   */
  private String readAssetText(String path) {
    try {
      return new String(Net.readAll(
          getContext().getAssets().open(path)),
          java.nio.charset.StandardCharsets.UTF_8);
    } catch (java.io.IOException absent) { return null; }
  }

  /** Set the embedder locale; null follows the system locale. */
  public void setLocale(Locale locale) {
    hostLocale = locale;
    publishEnvironment(getRootWindowInsets());
  }

  /** A host font-scale override; non-positive values follow Android. */
  public void setFontScale(float scale) {
    // publishEnvironment uses this only when it is positive and finite. 0, negatives, NaN and
    // infinity all fall back to configuration.fontScale.
    hostFontScale = scale;
    publishEnvironment(getRootWindowInsets());
  }

  private float hostFontScale;

  /** Additional left/top/right/bottom safe-area insets, physical px. */
  public void setAdditionalSafeAreaInsets(
      int left, int top, int right, int bottom) {
    // Reordered into top, right, bottom, left to match `safe` and the published array. For
    // example, left -5, top 10, right 0, bottom 20 is stored as {10, 0, 20, 0}.
    additional = new int[] {
        Math.max(0, top), Math.max(0, right), Math.max(0, bottom),
        Math.max(0, left) };
    publishEnvironment(getRootWindowInsets());
  }

  /** Load the app from a bundle.js file, with its source map,
    * capabilities.json, app.json and assets directory beside it.
    * Bytecode (.nshc) is refused here. */
  public boolean loadBundleFile(File file) {
    // The check is by file name suffix only.
    if (file.getName().endsWith(".nshc")) {
      reportError("bytecode only loads from the APK's assets or a "
          + "signed package (.nshpkg); load bundle.js");
      return false;
    }
    try {
      byte[] source = Net.readAll(
          new java.io.FileInputStream(file));
      // The source map name is fixed as bundle.js.map in the same folder, whatever the bundle file
      // is called. A missing map passes null.
      File map = new File(file.getParentFile(), "bundle.js.map");
      String sourceMap = map.exists()
          ? new String(Net.readAll(
              new java.io.FileInputStream(map)),
              java.nio.charset.StandardCharsets.UTF_8) : null;
      String capabilities = readText(
          new File(file.getParentFile(), "capabilities.json"));
      String app = readText(
          new File(file.getParentFile(), "app.json"));
      assetHttp = null;
      assetApk = null;
      // Assets now come from the `assets` folder beside the bundle. The HTTP and APK sources are
      // cleared so readAsset reaches this directory.
      assetDir = new File(file.getParentFile(), "assets");
      // The boolean is false here and true in loadAssetBundle, which loads bundle.nshc. The last
      // argument is null because no updater configuration is read for file bundles.
      Native.load(handle, source, false, sourceMap,
          capabilities, app, null);
      return true;
    } catch (Exception exception) {
      reportError(
          "cannot read bundle " + file + ": " + exception);
      return false;
    }
  }

  /** Load the compiled bundle (bundle.nshc) with its manifests from the
    * APK's asset directory. */
  public boolean loadAssetBundle(String assetPath) {
    return loadAssetBundle(assetPath, false);
  }

  // With updates, the updater configuration is read from
  // <assetPath>/assets/nsh-updater.json and handed to the engine.
  boolean loadAssetBundle(String assetPath, boolean updates) {
    try {
      // bundle.nshc is required, and its absence throws and returns false. The manifests are
      // optional and become null through readAssetText.
      byte[] source = Net.readAll(getContext().getAssets()
          .open(assetPath + "/bundle.nshc"));
      String capabilities = readAssetText(
          assetPath + "/capabilities.json");
      String app = readAssetText(assetPath + "/app.json");
      // The updater configuration is read only when updates is true, and otherwise the engine
      // receives null.
      String trust = updates
          ? readAssetText(assetPath + "/assets/nsh-updater.json")
          : null;
      assetHttp = null;
      assetDir = null;
      // The trailing slash matters because readAsset and setMediaSource append the asset name
      // directly.
      assetApk = assetPath + "/assets/";
      Native.load(handle, source, true, null, capabilities,
          app, trust);
      return true;
    } catch (Exception exception) {
      reportError("cannot read the app bundle: " + exception);
      return false;
    }
  }

  /** Run the Rust app registered with the engine; its assets read from
    * <assetPath>/assets/ in the APK. */
  public void runRustApp(String assetPath) {
    assetHttp = null;
    assetDir = null;
    assetApk = assetPath + "/assets/";
    Native.runRust(handle);
  }

  /** Run the app out of a signed package. */
  public void runPackage(NshPackage pkg) {
    // Hands the value from pkg.take() to the engine.
    long taken = pkg.take();
    Native.runPackage(handle, taken);
  }

  void usePackageAssets(String assetDirectory) {
    assetHttp = null;
    assetApk = null;
    assetDir = new File(assetDirectory);
  }

  /** Register a native component; names under `nsh/` are NSH's own and
    * are refused. */
  public void registerComponent(String component,
                                        NshComponent.Factory factory) {
    // Reserved names are logged and ignored rather than thrown.
    if (component.startsWith("nsh/")) {
      android.util.Log.w("nsh", "native component `"
          + component + "` is not registered: names under `nsh/` are NSH's");
      return;
    }
    mounter.components.put(component, factory);
    // The factory is stored even after destroy, but the engine is told only while a handle exists.
    if (handle != 0) Native.componentJavaRegistered(
        handle, component);
  }

  /** Register a focusable-scroll watcher for the named scroll view. */
  public void watchScroll(String name,
                                  NshView.ScrollWatcher watcher) {
    mounter.watchScroll(name, watcher);
  }

  /** Pass host params to the app (null clears); false once the view is
    * destroyed. */
  public boolean setParams(Object payload) {
    if (handle == 0) return false;
    // A null payload is passed as null instead of being serialized, which clears the params.
    return Native.setHostParams(
        handle, payload == null ? null : Json.stringify(payload));
  }

  /** Send an embedder event; false when it is not delivered. */
  public boolean send(String event, Object payload) {
    if (event == null) return false;
    String serialized = payload == null ? null : Json.stringify(payload);
    // The handle check and the Native call happen under one lock, so destroy cannot zero and
    // release the handle between them.
    synchronized (hostLock) {
      return handle != 0 && Native.sendHostEvent(
          handle, event, serialized);
    }
  }

  /** Register a host-handler implementation, or remove it with null. */
  public void handle(String name, HostHandler handler) {
    // After destroy, or with a null name, nothing is stored. The engine is told only whether a
    // handler now exists, not the handler itself.
    if (handle == 0 || name == null) return;
    if (handler == null) hostHandlers.remove(name);
    else hostHandlers.put(name, handler);
    Native.setHostHandler(handle, name, handler != null);
  }

  /** Register the external-browser handler; null removes it. */
  public void setOpenUrlHandler(OpenUrlHandler handler) {
    // The handler is not stored once the view is destroyed.
    if (handle == 0) return;
    openUrlHandler = handler;
    Native.setOpenUrlHandler(handle, handler != null);
  }

  /** Forward a launch/resume notification intent to the notification
    * actions. */
  public void handleNotificationIntent(Intent intent) {
    Notifications.handleIntent(intent);
  }

  /** Deliver a URL to the app as an open-url event. */
  public void openUrl(String url) {
    if (url == null || handle == 0) return;
    // The URL goes through the mounter's event path as a single `url` field under
    // Native.URL_SCHEME.
    mounter.eventMap(
        1, Native.URL_SCHEME,
        new String[] { "url" }, new Object[] { url });
  }

  /** Deliver the URL of an Android VIEW intent to the app. */
  public void handleUrlSchemeIntent(Intent intent) {
    // Only ACTION_VIEW intents that carry data reach openUrl. Other intents and a null intent are
    // ignored.
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
    Uri uri = intent.getData();
    if (uri != null) openUrl(uri.toString());
  }

  void openUrlMessage(String url, long request) {
    // The handler is read once into a local, so a concurrent setOpenUrlHandler cannot change it
    // between the null check and the call. The finally answers the request with false even when
    // the handler throws.
    main.post(() -> {
      boolean opened = false;
      OpenUrlHandler handler = openUrlHandler;
      try { opened = handler != null && handler.openUrl(url); }
      finally { Native.openUrlReply(request, opened); }
    });
  }

  void hostMessage(String method, String input, long id) {
    main.post(() -> {
      // A method with no handler is rejected at once. Otherwise the input is parsed from JSON, and
      // the handler must call the reply itself.
      HostHandler handler = hostHandlers.get(method);
      NshHostReply reply = new NshHostReply(id);
      if (handler == null) reply.reject("the embedding app handles no \""
          + method + "\"");
      else handler.handle(Json.parse(input), reply);
    });
  }

  /** Connect to an nsh dev-server WebSocket; assets then load over HTTP
      from the same host. Development only. */
  public boolean connectDevServer(String url) {
    if (url.startsWith("ws://")) {
      String rest = url.substring(5);
      String authority = rest;
      int slash = rest.indexOf('/');
      if (slash >= 0) authority = rest.substring(0, slash);
      assetHttp = "http://" + authority + "/assets/";
    }
    assetDir = null;
    assetApk = null;
    return Native.connectDevServer(handle, url);
  }

  /** Release the engine and the mounted views. */
  public void destroy() {
    // The handle is swapped to 0 under hostLock, then released outside it. A second call skips
    // Native.destroy but still tears down components, animations and shaders again.
    long taken;
    synchronized (hostLock) {
      taken = handle;
      handle = 0;
    }
    if (taken != 0) Native.destroy(taken);
    mounter.destroyComponents();
    mounter.cancelAnimations();
    endShaders();
  }

  boolean canMove() {
    // enterActivity casts the context to MutableContextWrapper, so a move is possible only for a
    // live view built on one.
    return handle != 0
        && getContext() instanceof MutableContextWrapper;
  }

  void leaveActivity() {
    // The mounter leaves its windows before the view is detached from its old parent.
    mounter.leaveWindows();
    ViewParent parent = getParent();
    if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(this);
  }

  /**
   * Requires canMove. The base context is swapped before setContentView, and the configuration is
   * dispatched so this view reacts to the new activity's resources before the mounter re-enters
   * its windows.
   */
  void enterActivity(Activity owner) {
    ((MutableContextWrapper) getContext()).setBaseContext(owner);
    owner.setContentView(this);
    dispatchConfigurationChanged(getResources().getConfiguration());
    mounter.enterWindows();
  }

  void appStopped() {
    // Posted, so the teardown runs on the main thread whichever thread reports the stop.
    main.post(() -> {
      mounter.destroyComponents();
      mounter.cancelAnimations();
      endShaders();
    });
  }

  private void endShaders() {
    // Walks backward and clears afterwards. A NavTransition is cancelled, and any other
    // ShaderFrames entry is simply dropped.
    for (int i = navFrames.size() - 1; i >= 0; i--) {
      ShaderFrames frames = navFrames.valueAt(i);
      if (frames instanceof NavTransition)
        ((NavTransition) frames).cancel();
    }
    navFrames.clear();
    mounter.dropShaders();
  }

  // Any descendant redraw marks the screen surface changed.
  @Override public void onDescendantInvalidated(
      View child, View descendant) {
    super.onDescendantInvalidated(child, descendant);
    if (screen != null) screen.surfaceChanged();
  }

  Box screen;

  @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    // screen updates its shader size and pictures on every size change, even to zero.
    if (screen != null) {
      screen.shaderSize();
      screen.picturesChanged();
    }
    // The engine size is in dp, for example 1080×2340 px at density 2.625 is about 411.4×891.4. A
    // zero width or height is not sent.
    if (handle != 0 && width > 0 && height > 0) Native
        .resize(handle, width / density, height / density);
  }

  @Override public android.view.WindowInsets onApplyWindowInsets(
      android.view.WindowInsets insets) {
    // Insets are published before the framework consumes them, and the insets are passed on
    // unchanged.
    publishEnvironment(insets);
    return super.onApplyWindowInsets(insets);
  }

  @Override protected void onConfigurationChanged(
      Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    float configuredDensity = getResources().getDisplayMetrics().density;
    // A zero density is ignored, so density never becomes a zero divisor.
    boolean densityChanged = configuredDensity > 0
        && configuredDensity != density;
    if (densityChanged) {
      density = configuredDensity;
      mounter.setDensity(configuredDensity);
    }
    // Republishing while detached would use null insets and zero every safe area, so it is
    // skipped.
    if (isAttachedToWindow()) publishEnvironment(getRootWindowInsets());
    int width = getWidth();
    int height = getHeight();
    // Only a density change resends the size, because the px bounds are the same and only the dp
    // values move. For example, 1080 px at density 3 becomes 360 dp instead of 411.4 dp.
    if (densityChanged && handle != 0 && width > 0 && height > 0) {
      Native.resize(handle, width / density, height / density);
    }
  }

  private static Window windowOf(Context context) {
    // Unwraps nested ContextWrappers until an Activity is found. Any other base ends the walk with
    // null.
    while (context instanceof ContextWrapper) {
      if (context instanceof Activity)
        return ((Activity) context).getWindow();
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }

  // The mounter may hold back accessibility reports for its own views.
  @Override public void notifySubtreeAccessibilityStateChanged(
      View changed, View source, int changeType) {
    // The null check covers calls that arrive before the constructor has assigned mounter.
    if (mounter != null && mounter.holdsReport(source)) return;
    super.notifySubtreeAccessibilityStateChanged(
        changed, source, changeType);
  }

  // The soft input mode decides whether the window size already
  // accounts for the keyboard.
  private boolean systemPans() {
    Window window = windowOf(getContext());
    // True only when the activity window's adjust bits equal ADJUST_PAN. Without an activity
    // window it is false.
    return window != null
        && (window.getAttributes().softInputMode
            & WindowManager.LayoutParams
                .SOFT_INPUT_MASK_ADJUST)
            == WindowManager.LayoutParams
                .SOFT_INPUT_ADJUST_PAN;
  }

  @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // A new position in the window shifts the insets; republish them.
    if (changed || firstLayoutInWindow)
      publishEnvironment(getRootWindowInsets());
    firstLayoutInWindow = false;
  }

  // Push insets, keyboard, locale and device state to the engine.
  private void publishEnvironment(android.view.WindowInsets insets) {
    // Runs on every inset, configuration, locale, lifecycle, network, time, accessibility and
    // modal-keyboard change, and does nothing after destroy.
    if (handle == 0) return;
    float top = 0, right = 0, bottom = 0, left = 0, keyboard = 0;
    if (insets != null) {
      int systemTop, systemRight, systemBottom, systemLeft;
      int ime = 0;
      // The IME inset is read only on API 30 and above, so below that the keyboard height stays 0
      // here.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets cut = insets.getInsets(android.view.WindowInsets
            .Type.systemBars()
            | android.view.WindowInsets.Type.displayCutout());
        systemTop = cut.top;
        systemRight = cut.right;
        systemBottom = cut.bottom;
        systemLeft = cut.left;
        ime = insets.getInsets(android.view.WindowInsets
            .Type.ime()).bottom;
      } else {
        systemTop = insets.getSystemWindowInsetTop();
        systemRight = insets.getSystemWindowInsetRight();
        systemBottom = insets.getSystemWindowInsetBottom();
        systemLeft = insets.getSystemWindowInsetLeft();
      }
      int[] gap = gaps();
      // Each system inset is reduced by this view's gap to that window edge and clamped at 0. A
      // view inset from the window edge therefore reports only the part of a bar that overlaps it.
      top = Math.max(0, systemTop - gap[1]);
      right = Math.max(0, systemRight - gap[2]);
      bottom = Math.max(0, systemBottom - gap[3]);
      left = Math.max(0, systemLeft - gap[0]);
      // The keyboard height is clamped to the view height. For example, an IME of 900 px, a bottom
      // gap of 100 and a view 700 px tall give min(700, 800) = 700.
      keyboard = Math.min(getHeight(), Math.max(0, ime - gap[3]));
    }
    // Tell the mounter where the keyboard now covers this view.
    boolean scrolled = false;
    // The mounter hears only about real changes, and nothing while a modal reports its own
    // keyboard.
    if (modalKeyboard == 0 && keyboard != this.keyboard) {
      this.keyboard = keyboard;
      int[] location = new int[2], window = new int[2];
      getLocationOnScreen(location);
      getRootView().getLocationInWindow(window);
      // viewBottom is this view's bottom edge measured in the root view's window coordinates.
      int viewBottom = location[1] - window[1] + getHeight();
      // The pan path already fits the field above the keyboard.
      int covered = keyboard <= 0 || systemPans()
          ? Integer.MAX_VALUE
          : viewBottom - Math.round(keyboard);
      scrolled = mounter.keyboard(covered);
    }
    // The extra insets apply only to the safe area, never to the keyboard height computed above.
    top += additional[0];
    right += additional[1];
    bottom += additional[2];
    left += additional[3];
    Configuration configuration = getResources().getConfiguration();
    boolean dark = (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
    float[] previous = safe;
    safe = new float[] { top / density, right / density, bottom / density, left / density };
    Locale systemLocale = Locale.getDefault();
    Locale locale = hostLocale != null ? hostLocale : systemLocale;
    float fontScale = hostFontScale > 0 && !Float.isInfinite(hostFontScale)
        ? hostFontScale : configuration.fontScale;
    float reportedKeyboard = modalKeyboard > 0 ? modalKeyboard : keyboard;
    // Reduced motion is 1 only when the animator duration scale is exactly 0. The setting defaults
    // to 1 when it is missing.
    float reduceMotion =
        Settings.Global.getFloat(getContext().getContentResolver(),
            Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0 ? 1f : 0f;
    float screenReader = accessibility().isTouchExplorationEnabled()
        ? 1f : 0f;
    boolean layoutRtl = TextUtils.getLayoutDirectionFromLocale(
        locale) == View.LAYOUT_DIRECTION_RTL;
    // Screen class 3 means a television UI mode, 1 means a smallest width of at least 600 dp, and
    // 0 means anything else.
    int screenClass = (configuration.uiMode
        & Configuration.UI_MODE_TYPE_MASK)
        == Configuration.UI_MODE_TYPE_TELEVISION ? 3
        : configuration.smallestScreenWidthDp >= 600 ? 1 : 0;
    // The engine reads this array by position, so the order must stay fixed: four safe insets in
    // dp, keyboard dp, duration ms, font scale, RTL, reduce motion, density, screen reader, SDK
    // level, screen class, lifecycle, 24-hour clock, network kind, expensive and constrained.
    Native.environment(handle, new float[] {
        top / density, right / density, bottom / density,
        left / density, reportedKeyboard / density, keyboardDuration,
        fontScale, layoutRtl ? 1f : 0f, reduceMotion,
        density, screenReader, Build.VERSION.SDK_INT, screenClass,
        lifecycle,
        android.text.format.DateFormat.is24HourFormat(getContext())
            ? 1f : 0f,
        network.kind,
        network.expensive ? 1f : 0f,
        network.constrained ? 1f : 0f }, dark,
        locale.toLanguageTag(), timeZone,
        (hostLocale != null ? hostLocale.toLanguageTag() + "," : "")
        + configuration.getLocales().toLanguageTags(),
        Locale.getDefault(Locale.Category.FORMAT).toLanguageTag());
    // The settle signal is sent only after the environment carrying the new keyboard height.
    if (scrolled) Native.settleKeyboard(handle);
    // Screen insets are re-reported only when at least one dp value changed.
    if (!java.util.Arrays.equals(previous, safe)) mounter.reportAllScreenInsets();
  }

  void keyboardFromModal(int height) {
    // The height is in px. Setting 0 returns reporting to the inset-derived keyboard, and
    // publishEnvironment then resumes tracking keyboard changes.
    if (modalKeyboard == height) return;
    modalKeyboard = height;
    publishEnvironment(getRootWindowInsets());
  }

  void networkChanged() {
    publishEnvironment(getRootWindowInsets());
  }

  private void activityState(Activity activity, int state) {
    // Ignores other activities and repeats of the current state, so the environment is published
    // only on a real change.
    if (activity != activity(getContext()) || state == lifecycle) return;
    lifecycle = state;
    publishEnvironment(getRootWindowInsets());
  }

  AccessibilityManager accessibility() {
    // Looked up lazily and cached, so attach and detach use the same manager.
    if (accessibilityManager == null)
      accessibilityManager = (AccessibilityManager)
          getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
    return accessibilityManager;
  }

  // The current safe-area insets, in dp.
  float safeTop() { return safe[0]; }
  float safeRight() { return safe[1]; }
  float safeBottom() { return safe[2]; }
  float safeLeft() { return safe[3]; }

  Mounter mounter() { return mounter; }

  // The system back request. Returns true when the app consumed it,
  // false while exiting or once the view is destroyed.
  public boolean handleBack() {
    // Back key tracking is released first, even when the back then falls through.
    keys.releaseBack(SystemClock.uptimeMillis());
    // While exitApp is unwinding, or after destroy, the back goes to the activity's default.
    if (exiting || handle == 0) return false;
    return mounter.handleBack();
  }

  // A cancelled back gesture ends the predictive preview; no key event follows.
  void backCancelled() { keys.cancelBack(); }

  /**
   * Wired to unhandled key events on API 28 and above. Down and repeat events are consumed only
   * when a press was claimed, and an up without a claimed down is left alone.
   */
  private boolean onBackKey(KeyEvent event) {
    if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return false;
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      // Ownership is decided once, on the first down. Only claimed presses forward their repeats
      // to key dispatch.
      if (event.getRepeatCount() == 0) backKeyDown = !exiting
          && handle != 0 && isShown() && mounter.wantsBack();
      else if (backKeyDown) keys.backKey(event);
      return backKeyDown;
    }
    if (event.getAction() == KeyEvent.ACTION_UP && backKeyDown) {
      backKeyDown = false;
      keys.backKey(event);
      // A cancelled press, such as a press whose gesture was abandoned, ends the key state but
      // does not trigger handleBack.
      if (!event.isCanceled()) handleBack();
      return true;
    }
    return false;
  }

  // API 33 predictive back: register the callback while the app wants
  // back, unregister it otherwise.
  void setBackHandling(boolean enabled) {
    // Calls with enabled false are ignored below API 33 because nothing was registered there.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      // Below 33 back arrives as a key event; there is no dispatcher.
      return;
    }
    if (!enabled) { releaseBackCallback(); return; }
    // Already registered, so repeated enable calls do nothing.
    if (backDispatcher != null) return;
    OnBackInvokedDispatcher dispatcher =
        findOnBackInvokedDispatcher();
    // With no dispatcher nothing is recorded. onAttachedToWindow calls mounter.updateBack when a
    // handle exists.
    if (dispatcher == null) return;  // no window yet
    if (backCallback == null)
      backCallback = BackCallbacks.create(this, mounter);
    dispatcher.registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
        (OnBackInvokedCallback) backCallback);
    backDispatcher = dispatcher;
  }

  private void releaseBackCallback() {
    // Only backDispatcher is cleared, so the next enable reuses the same callback object.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || backDispatcher == null) return;
    ((OnBackInvokedDispatcher) backDispatcher)
        .unregisterOnBackInvokedCallback(
            (OnBackInvokedCallback) backCallback);
    backDispatcher = null;
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Each registration here is undone in onDetachedFromWindow.
    firstLayoutInWindow = true;
    getViewTreeObserver().addOnTouchModeChangeListener(
        keyboardFocus);
    accessibility().addTouchExplorationStateChangeListener(screenReader);
    Activity activity = activity(getContext());
    if (activity != null) {
      // The first attached view registers the app-wide lifecycle callbacks. A state already known
      // for this activity is applied at once.
      Lifecycles lifecycles = Lifecycles.of(activity);
      lifecycles.views.add(this);
      Integer state = lifecycles.state(activity);
      if (state != null) activityState(activity, state);
    }
    network.views.add(this);
    // Time-zone changes are missed while the receiver is unregistered, so the id is read again
    // here.
    timeZone = TimeZone.getDefault().getID();
    IntentFilter filter =
        new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
    filter.addAction(Intent.ACTION_TIME_CHANGED);
    getContext().registerReceiver(timeChanged, filter);
    if (handle != 0) mounter.updateBack();
    focusForKeyboard();
  }

  @Override protected void onDetachedFromWindow() {
    getViewTreeObserver().removeOnTouchModeChangeListener(
        keyboardFocus);
    // Detach mirrors attach, and also unregisters the predictive-back callback.
    super.onDetachedFromWindow();
    // A detached view never receives the ACTION_UP of a held key;
    // reset key and back state here.
    keys.focusLost();
    backKeyDown = false;
    if (handle != 0) Native.keyReset(handle);
    releaseBackCallback();
    accessibility().removeTouchExplorationStateChangeListener(
        screenReader);
    // Lifecycles.of needs an activity, so detach uses the static instance, which exists only if
    // some earlier attach found one.
    if (Lifecycles.registered != null)
      Lifecycles.registered.views.remove(this);
    network.views.remove(this);
    getContext().unregisterReceiver(timeChanged);
  }

  // Exit the app through the host activity's normal back path.
  void exitApp() {
    Activity activity = activity(getContext());
    if (activity == null) return;
    // Activity.onBackPressed re-enters handleBack; the flag makes that
    // nested entry fall through to the activity's default.
    exiting = true;
    // Unregister first so the callback doesn't swallow this back press.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) setBackHandling(false);
    // This re-enters handleBack through the activity, where `exiting` lets the back fall through.
    activity.onBackPressed();
    exiting = false;
    // Restores back registration after the activity's default back returns, provided the view
    // still lives.
    if (handle != 0) mounter.updateBack();
  }

  /**
   * One app-wide instance, registered on the first attached view's application. It records each
   * activity's latest state and pushes changes to every attached view.
   */
  private static final class Lifecycles
      implements Application.ActivityLifecycleCallbacks {
    private static Lifecycles registered;
    /**
     * Weak keys, so this map alone never keeps a destroyed activity in memory.
     */
    private final WeakHashMap<Activity, Integer> states
        = new WeakHashMap<>();
    private final ArrayList<NshView> views = new ArrayList<>();

    static Lifecycles of(Activity activity) {
      if (registered == null) {
        registered = new Lifecycles();
        activity.getApplication()
            .registerActivityLifecycleCallbacks(registered);
      }
      return registered;
    }

    Integer state(Activity activity) { return states.get(activity); }

    private void state(Activity activity, int state) {
      states.put(activity, state);
      // Iterates a copy, so a view attaching or detaching during a notification cannot disturb the
      // loop.
      for (NshView view : new ArrayList<>(views))
        view.activityState(activity, state);
    }

    /**
     * Resumed maps to 0, paused and started to 1, and stopped to 2.
     */
    @Override public void onActivityResumed(Activity a) { state(a, 0); }
    @Override public void onActivityPaused(Activity a) { state(a, 1); }
    @Override public void onActivityStarted(Activity a) { state(a, 1); }
    @Override public void onActivityStopped(Activity a) { state(a, 2); }
    @Override public void onActivityDestroyed(Activity a) {
      // Only drops the entry. Views get no state for a destroyed activity.
      states.remove(a);
    }
    @Override public void onActivitySaveInstanceState(
        Activity a, Bundle out) {}
    @Override public void onActivityCreated(Activity a, Bundle b) {}
  }

  private static Activity activity(Context context) {
    // The same unwrapping as windowOf, returning the activity itself.
    while (context instanceof ContextWrapper) {
      if (context instanceof Activity) return (Activity) context;
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }

  private void onFrame(long timeNanos) {
    // Cleared before the tick, so a requestFrames made while applying its outputs schedules the
    // next frame.
    ticking = false;
    if (handle != 0) {
      mounter.outputs(Native.tick(handle, timeNanos));
    }
  }

  void requestFrames() {
    if (!ticking) {
      ticking = true;
      Choreographer.getInstance().postFrameCallback(frame);
    }
  }

  // A view that takes the engine's shader frames.
  interface ShaderFrames {
    void shaderFrame(ByteBuffer pixels, int width, int height,
                     boolean bottomUp, float cornerRadius);
  }

  void shaderFrame(int id, ByteBuffer pixels, int width, int height,
                   boolean bottomUp, float cornerRadius) {
    // navFrames entries win over mounted views. Frames for an id with neither a nav entry nor a
    // ShaderFrames view are dropped.
    ShaderFrames target = navFrames.get(id);
    View view = target != null ? null : mounter.view(id);
    if (target == null && view instanceof ShaderFrames)
      target = (ShaderFrames) view;
    if (target != null)
      target.shaderFrame(pixels, width, height, bottomUp, cornerRadius);
  }

  private final Rect sightRect = new Rect();

  boolean[] shadersInSight(int[] ids) {
    // The result is parallel to ids. A missing, hidden or fully clipped view is false, and the
    // shared sightRect is only scratch space.
    boolean[] shown = new boolean[ids.length];
    for (int i = 0; i < ids.length; i++) {
      View view = mounter.view(ids[i]);
      shown[i] = view != null && view.isShown()
          && view.getGlobalVisibleRect(sightRect);
    }
    return shown;
  }

  // The screen may draw itself; otherwise the children draw as usual.
  @Override protected void dispatchDraw(Canvas canvas) {
    // When the screen draws itself, the children's normal drawing is skipped.
    if (screen != null && screen.drawScreen(canvas)) return;
    super.dispatchDraw(canvas);
  }

  /**
   * Lets the screen draw the children through FrameLayout's dispatchDraw without re-entering the
   * override above.
   */
  void drawSurface(Canvas canvas) { super.dispatchDraw(canvas); }

  void requestJsFrame() {
    // Choreographer.getInstance returns the calling thread's instance, so posting first ties the
    // callback to the main thread. Unlike requestFrames, repeated calls are not merged.
    main.post(() -> Choreographer.getInstance()
        .postFrameCallback(jsFrame));
  }

  private final Choreographer.FrameCallback jsFrame =
      frameTimeNanos -> {
        if (handle != 0) Native.frame(handle);
      };

  // Engine commits apply on the main thread.
  void submit(byte[] operations, Object[] strings, long layoutTime) {
    // Commits are applied in posting order on the main thread and dropped if the view was
    // destroyed before they ran.
    main.post(() -> {
      if (handle != 0) mounter.apply(operations, strings, layoutTime);
    });
  }

  void keyboardSettled() {
    main.post(() -> {
      if (handle != 0) mounter.keyboardSettled();
    });
  }

  void runMainThreadTasks() {
    main.post(() -> {
      if (handle != 0) Native.runMainThreadTasks(handle);
    });
  }

  View nativeView(int tag) {
    return mounter.view(tag);
  }

  // The hosting activity, or null when there is none or it is finishing
  // or destroyed.
  Activity presentingActivity() {
    // A null return means there is no usable activity to present from.
    Activity owner = activity(getContext());
    if (owner == null || owner.isFinishing() || owner.isDestroyed())
      return null;
    return owner;
  }

  void reportError(String message) {
    // Logged at once on the caller's thread. The listener is read when the posted task runs, so
    // one set later still receives the error.
    android.util.Log.e("nsh", message);
    main.post(() -> {
      if (errorListener != null)
        errorListener.onError(message);
    });
  }

  // Program asset bytes from the current source: the dev server, a
  // directory, or the APK's assets. Null when absent or unreadable.
  byte[] readAsset(String name) {
    try {
      String path = name;
      // An `asset:/` prefix is stripped, so "asset:/img/a.png" becomes "img/a.png". Other names
      // are used as given.
      if (name.startsWith("asset:/")) path = name.substring(7);
      String http = assetHttp;
      File dir = assetDir;
      String apk = assetApk;
      if (http != null) {
        // The dev server is tried first, and the connection is disconnected even when reading
        // fails.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
            new java.net.URL(http + path).openConnection();
        try { return Net.readAll(connection.getInputStream()); }
        finally { connection.disconnect(); }
      }
      if (dir != null)
        try (java.io.InputStream in =
            new java.io.FileInputStream(new File(dir, path))) {
          return Net.readAll(in);
        }
      // With no source selected the method falls through to null. Any exception is logged and also
      // becomes null.
      if (apk != null)
        return Net.readAll(getContext().getAssets().open(apk + path));
    } catch (Exception e) {
      android.util.Log.w("nsh", "cannot read " + name + ": " + e);
    }
    return null;
  }

  // Non-asset sources go to the Android resolver. A compressed APK asset
  // has no file descriptor, so it is copied to the cache first.
  void setMediaSource(MediaPlayer player, String source)
      throws java.io.IOException {
    // Anything without the `asset:/` prefix, such as a content or http URI, goes straight to the
    // player.
    if (!source.startsWith("asset:/")) {
      player.setDataSource(getContext(), Uri.parse(source));
      return;
    }
    String path = source.substring(7);
    String http = assetHttp;
    File dir = assetDir;
    String apk = assetApk;
    // The asset sources are checked in the same order as readAsset. With none set, the player gets
    // no data source.
    if (http != null) {
      player.setDataSource(getContext(),
          Uri.parse(http + path));
    } else if (dir != null) {
      player.setDataSource(new File(dir, path).getPath());
    } else if (apk != null) {
      try (AssetFileDescriptor descriptor
          = getContext().getAssets().openFd(apk + path)) {
        player.setDataSource(descriptor);
      } catch (java.io.FileNotFoundException compressed) {
        File cached = new File(getContext()
            .getCacheDir(), "nsh-media/" + path);
        if (!cached.exists()) {
          cached.getParentFile().mkdirs();
          // The copy goes to a .tmp file and is renamed when complete, so the exists check never
          // accepts a half-written copy.
          File partial = new File(cached.getPath() + ".tmp");
          try (java.io.InputStream in
                   = getContext().getAssets()
                       .open(apk + path);
               java.io.OutputStream out
                   = new java.io.FileOutputStream(partial)) {
            byte[] buffer = new byte[1 << 16];
            for (int n; (n = in.read(buffer)) > 0;)
              out.write(buffer, 0, n);
          }
          partial.renameTo(cached);
        }
        player.setDataSource(cached.getPath());
      }
    }
  }


  // System-bar insets in this view's coordinates (top, right, bottom,
  // left), less the gaps between this view and the window edges.
  private int[] barsInView(android.view.WindowInsets insets) {
    int top, right, bottom, left;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Insets bars = insets.getInsets(
          android.view.WindowInsets.Type.systemBars()
          | android.view.WindowInsets.Type.displayCutout());
      top = bars.top;
      right = bars.right;
      bottom = bars.bottom;
      left = bars.left;
    } else {
      top = insets.getSystemWindowInsetTop();
      right = insets.getSystemWindowInsetRight();
      bottom = insets.getSystemWindowInsetBottom();
      left = insets.getSystemWindowInsetLeft();
    }
    int[] gap = gaps();
    int[] result = new int[4];
    result[0] = Math.max(0, top - gap[1]);
    result[1] = Math.max(0, right - gap[2]);
    result[2] = Math.max(0, bottom - gap[3]);
    result[3] = Math.max(0, left - gap[0]);
    return result;
  }

  // Per-edge distance from this view's bounds to the window edges.
  private int[] gaps() {
    View top = getRootView();
    // A root that is this view, or a root not yet sized, means no gaps, so all four are 0.
    if (top == this || (top.getWidth() == 0 && top.getHeight() == 0))
      return new int[4];
    int[] inWindow = new int[2];
    int[] rootWindow = new int[2];
    getLocationInWindow(inWindow);
    top.getLocationInWindow(rootWindow);
    return WindowGaps.of(inWindow, getWidth(), getHeight(),
        rootWindow, top.getWidth(), top.getHeight());
  }

  // Dev status banner and error overlay, host views above the surface.
  private TextView status;
  private View errorView;

  private int topInset() {
    android.view.WindowInsets insets = getRootWindowInsets();
    // Uses the legacy system-window top inset on every API level, reduced by the top gap and
    // clamped at 0.
    return insets == null ? 0
        : Math.max(0, insets.getSystemWindowInsetTop()
            - gaps()[1]);
  }

  void devStatus(String detail) {
    main.post(() -> {
      // A null detail removes the banner, and a later non-null detail creates a fresh one.
      if (detail == null) {
        if (status != null) removeView(status);
        status = null;
        return;
      }
      if (status == null) {
        status = new TextView(getContext());
        status.setTextColor(0xFFFFFFFF);
        status.setBackgroundColor(0xD91A1A1A);
        status.setGravity(Gravity.CENTER);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        // The banner is 32 dp tall, pinned to the top and shifted below the top inset. The shift
        // is measured only when the banner is created.
        LayoutParams params = new LayoutParams(
            LayoutParams.MATCH_PARENT,
            Math.round(32 * density));
        params.gravity = Gravity.TOP;
        status.setTranslationY(topInset());
        addView(status, params);
      }
      status.setText(detail);
      // Kept above engine views that were added after it.
      status.bringToFront();
    });
  }

  // The full error overlay; tapping it dismisses it.
  void devError(String summary, String detail,
                        boolean wrap) {
    main.post(() -> {
      // An existing overlay is always removed first. A null summary therefore only dismisses it.
      if (errorView != null) removeView(errorView);
      errorView = null;
      if (summary == null) return;
      TextView text =
          new TextView(getContext());
      text.setTextColor(0xFFFFFFFF);
      text.setTypeface(android.graphics.Typeface.MONOSPACE);
      text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
      android.text.SpannableString message =
          new android.text.SpannableString(
              summary + "\n\n" + detail + "\n\n(tap to dismiss)");
      // The highlight colour spans only the summary text.
      message.setSpan(
          new android.text.style.ForegroundColorSpan(0xFFFF6B6B),
          0, summary.length(),
          android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      text.setText(message);
      int pad = Math.round(16 * density);
      // The padding is provisional until the insets listener replaces it with bar-based values.
      text.setPadding(pad, pad + topInset(), pad, pad);
      android.widget.ScrollView scrolled =
          new android.widget.ScrollView(getContext());
      // Wrapped text scrolls vertically only; unwrapped text also
      // scrolls horizontally.
      if (wrap) {
        scrolled.addView(text);
      } else {
        android.widget.HorizontalScrollView horizontal =
            new android.widget.HorizontalScrollView(getContext());
        horizontal.addView(text);
        scrolled.addView(horizontal);
      }
      // The copy button puts the full report on the clipboard.
      TextView copy =
          new TextView(getContext());
      copy.setText("Copy");
      copy.setTextColor(0xFFFFFFFF);
      copy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
      copy.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
      copy.setGravity(Gravity.CENTER);
      android.graphics.drawable.GradientDrawable pill =
          new android.graphics.drawable.GradientDrawable();
      pill.setColor(0x2EFFFFFF);
      pill.setCornerRadius(6 * density);
      copy.setBackground(pill);
      // The copied text omits the dismiss hint.
      String clipboard = summary + "\n\n" + detail;
      copy.setOnClickListener(view -> {
        SystemUi.setClipboard(getContext(), clipboard);
        copy.setText("Copied");
      });
      final LayoutParams[] copyLayout = new LayoutParams[1];
      // The listener below mutates this same LayoutParams object and reapplies it on each inset
      // change.
      copyLayout[0] = new LayoutParams(
          Math.round(76 * density), Math.round(30 * density));
      copyLayout[0].gravity = Gravity.TOP | Gravity.END;
      copyLayout[0].topMargin = topInset() + Math.round(12 * density);
      copyLayout[0].rightMargin = pad;
      FrameLayout overlay =
          new FrameLayout(getContext());
      overlay.setBackgroundColor(0xFA1E1F22);
      overlay.addView(scrolled,
          new FrameLayout.LayoutParams(
              LayoutParams.MATCH_PARENT,
              LayoutParams.MATCH_PARENT));
      overlay.addView(copy, copyLayout[0]);
      // Inset under system bars, refreshed when the insets change.
      overlay.setOnApplyWindowInsetsListener((v, insets) -> {
        int[] bars = barsInView(insets);
        // The horizontal bar insets pad the scroll container, while the top and bottom bars pad
        // the text so it scrolls clear of them.
        scrolled.setPadding(bars[3], 0, bars[1], 0);
        text.setPadding(pad, pad + bars[0], pad, pad + bars[2]);
        copyLayout[0].topMargin = bars[0] + Math.round(12 * density);
        copyLayout[0].rightMargin = pad + bars[1];
        copy.setLayoutParams(copyLayout[0]);
        return insets;
      });
      // Both dismiss taps call devError with a null summary, which posts a removal.
      scrolled.setOnClickListener(view -> devError(null, null, false));
      text.setOnClickListener(view -> devError(null, null, false));
      errorView = overlay;
      addView(overlay, new FrameLayout.LayoutParams(
          LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      // Requests insets at once so the listener sets the padding and button margin from the
      // current bars.
      overlay.requestApplyInsets();
    });
  }
}
