/*
 * Logs each native call through StandIn.call and answers from StandIn's state. create registers a
 * handle with StandIn, and destroy passes it to StandIn.destroy after logging. StandIn.of(h) gives
 * null for a handle without an engine, and such calls then return null or false. Gesture and tick
 * calls return the engine's outputs for the call's name; key and navigation calls return whatever
 * StandIn.call returns. Calls that belong to no view log -1 as the handle.
 */
package com.melritec.nsh;

// Stands in for the engine's native library (libnsh), which this project does not have: a
// Robolectric shadow of Native whose natives print each call and go to StandIn. Parameters are
// named as the call sites pass them.

import android.content.Context;
import android.view.View;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Native.class)
public class ShadowNative {
  /** No library is loaded. */
  @Implementation protected static void __staticInitializer__() { }

  @Implementation protected static long create(NshView view, float density, boolean strict, String data, String cache) {
    long handle = StandIn.create(view, density);
    StandIn.call(handle, "create density strict data cache", density, strict, data, cache);
    return handle;
  }

  @Implementation protected static void destroy(long h) {
    StandIn.call(h, "destroy");
    StandIn.destroy(h);
  }

  @Implementation protected static void setLimits(long h, int heap, int stack, int compressed, int rollups, int monitors) {
    StandIn.call(h, "setLimits heap stack compressed rollups monitors", heap, stack, compressed, rollups, monitors);
  }

  @Implementation protected static void setStandaloneLimits(long h) { StandIn.call(h, "setStandaloneLimits"); }

  @Implementation protected static void setStorage(long h, String path) { StandIn.call(h, "setStorage path", path); }

  @Implementation protected static void load(long h, byte[] source, boolean bytecode, String sourceMap, String capabilities, String app, String updater) {
    StandIn.call(h, "load source bytecode sourceMap capabilities app updater", source, bytecode, sourceMap, capabilities, app, updater);
    StandIn engine = StandIn.of(h);
    if (engine != null) engine.load(source);
  }

  @Implementation protected static void runPackage(long h, long pkg) { StandIn.call(h, "runPackage package", pkg); }

  @Implementation protected static boolean setHostParams(long h, String params) { StandIn.call(h, "setHostParams params", params); return true; }

  @Implementation protected static String registerFont(long h, byte[] bytes) { StandIn.call(h, "registerFont bytes", bytes); return null; }

  @Implementation protected static void environment(long h, float[] values, boolean dark, String locale, String timeZone, String languages, String formatLocale) {
    StandIn.call(h, "environment values dark locale timeZone languages formatLocale", values, dark, locale, timeZone, languages, formatLocale);
  }

  @Implementation protected static void resize(long h, float width, float height) { StandIn.call(h, "resize width height", width, height); }

  @Implementation protected static void frame(long h) { StandIn.call(h, "frame"); }

  /** No Rust app is compiled into the stand-in: it runs the bundle launch was given in its place. */
  @Implementation protected static void runRust(long h) {
    StandIn.call(h, "runRust");
    runGiven(h);
  }

  /** The stand-in speaks no WebSocket: the app a dev server would send is the bundle launch was given. */
  @Implementation protected static boolean connectDevServer(long h, String url) {
    StandIn.call(h, "connectDevServer url", url);
    runGiven(h);
    return true;
  }

  /** Loads the bundle launch was given, else the APK's own. */
  private static void runGiven(long h) {
    StandIn engine = StandIn.of(h);
    if (engine == null) return;
    try {
      engine.load(StandIn.override != null ? new byte[0]
          : Net.readAll(engine.view.getContext().getAssets().open("nsh/bundle.nshc")));
    } catch (java.io.IOException absent) {
      StandIn.print("no bundle: " + absent);
    }
  }

  @Implementation protected static byte[] imageCacheComplete(long h, String url, int status, String[] names, byte[] values, String[] tags) {
    StandIn.call(h, "imageCacheComplete url status names values tags", url, status, names, values, tags);
    return null;
  }

  @Implementation protected static void setCache(long h, int location, String directory, int images, int megabytes) {
    StandIn.call(h, "setCache location directory images megabytes", location, directory, images, megabytes);
  }

  @Implementation protected static boolean setGranted(long h, String json) { StandIn.call(h, "setGranted json", json); return true; }

  /** Overrides that are not a JSON object are rejected. */
  @Implementation protected static String setThemeOverrides(long h, String json) {
    StandIn.call(h, "setThemeOverrides json", json);
    return json != null && json.trim().startsWith("{") ? null : "theme overrides must be a JSON object";
  }

  /** The engine answers a settle with keyboardSettled, which keyboard avoidance waits for. */
  @Implementation protected static void settleKeyboard(long h) {
    StandIn.call(h, "settleKeyboard");
    StandIn engine = StandIn.of(h);
    if (engine != null) engine.view.keyboardSettled();
  }

  @Implementation protected static boolean shaderSize(long h, int id, int width, int height) {
    StandIn.call(h, "shaderSize id width height", id, width, height);
    return false;
  }

  /** The "shader" hands the input back unchanged, as the frame that replaces the box's content. */
  @Implementation protected static boolean shaderInput(long h, int id, int role, ByteBuffer pixels, int width, int height, int stride) {
    StandIn.call(h, "shaderInput id role width height", id, role, width, height);
    StandIn engine = StandIn.of(h);
    if (engine != null) engine.view.shaderFrame(id, pixels.duplicate().rewind(), width, height, true, 0f);
    return engine != null;
  }

  @Implementation protected static boolean shaderTransition(long h, int id, float duration) {
    StandIn.call(h, "shaderTransition id duration", id, duration);
    return false;
  }

  @Implementation protected static Object imageCacheLookup(long h, String url) { StandIn.call(h, "imageCacheLookup url", url); return null; }

  @Implementation protected static boolean sendHostEvent(long h, String name, String payload) { StandIn.call(h, "sendHostEvent name payload", name, payload); return true; }

  @Implementation protected static boolean allowsWebview(long h, String url, String origin, String navigation) {
    StandIn.call(h, "allowsWebview url origin navigation", url, origin, navigation);
    return true;
  }

  @Implementation protected static boolean allowsWebMedia(long h, String name) { StandIn.call(h, "allowsWebMedia name", name); return true; }

  /** The redirect's target. */
  @Implementation protected static String mediaRedirect(long h, String from, String to) { StandIn.call(h, "mediaRedirect from to", from, to); return to; }

  @Implementation protected static byte[] imageBytes(long h, String uri) {
    StandIn.call(h, "imageBytes uri", uri.length() > 80 ? uri.substring(0, 80) + "…" : uri);
    return StandIn.data(uri);
  }

  /** No SVG renderer is rebuilt here. */
  @Implementation protected static byte[] svg(byte[] bytes, int width, float scale, int[] outSize, float[] outInsets) {
    StandIn.call(-1, "svg bytes width scale", bytes, width, scale);
    return null;
  }

  @Implementation protected static void canvasImage(long h, int id, byte[] bytes, int ticket, String type) {
    StandIn.call(h, "canvasImage id bytes ticket type", id, bytes, ticket, type);
  }

  @Implementation protected static void setContentCulling(long h, boolean enabled) { StandIn.call(h, "setContentCulling enabled", enabled); }

  @Implementation protected static void inputScroll(long h, int id, float dy, float dx, float previousDx, float previousDy, float vx) {
    StandIn.call(h, "inputScroll id dy dx previousDx previousDy vx", id, dy, dx, previousDx, previousDy, vx);
  }

  @Implementation protected static void paste(long h, int id, String text, byte[][] media, String[] mediaTypes, String[] types, String[] names, long[] sizes) {
    StandIn.call(h, "paste id text media mediaTypes types names sizes", id, text, media, mediaTypes, types, names, sizes);
  }

  @Implementation protected static void keepRendered(long h, int[] ids) { StandIn.call(h, "keepRendered ids", ids); }

  @Implementation protected static void setOpenUrlHandler(long h, boolean present) { StandIn.call(h, "setOpenUrlHandler present", present); }

  /** Carries the request id of NshView.openUrlMessage, not a view handle. */
  @Implementation protected static void openUrlReply(long request, boolean opened) { StandIn.call(-1, "openUrlReply request opened", request, opened); }

  @Implementation protected static void touch(long h, int id, int[] pointers, int[] xs, int[] ys, int[] actions, float[] forces, double[] ratios, boolean[] stylus, long nanos, int changed) {
    StandIn.call(h, "touch id pointers xs ys actions forces ratios stylus nanos changed", id, pointers, xs, ys, actions, forces, ratios, stylus, nanos, changed);
  }

  @Implementation protected static float[] scroll(long h, int id, float dx, float dy, int phase) {
    StandIn.call(h, "scroll id dx dy phase", id, dx, dy, phase);
    return outputs(h, "scroll");
  }

  @Implementation protected static float[] scrollEnded(long h, int id) {
    StandIn.call(h, "scrollEnded id", id);
    return outputs(h, "scrollEnded");
  }

  @Implementation protected static float[] pull(long h, int id, float dy) {
    StandIn.call(h, "pull id dy", id, dy);
    return outputs(h, "pull");
  }

  @Implementation protected static float[] pan(long h, int id, int phase, float dx, float dy, float vx, float vy, float x, float y) {
    StandIn.call(h, "pan id phase dx dy vx vy x y", id, phase, dx, dy, vx, vy, x, y);
    return outputs(h, "pan");
  }

  @Implementation protected static float[] tick(long h, long nanos) {
    StandIn.call(h, "tick nanos", nanos);
    return outputs(h, "tick");
  }

  @Implementation protected static float[] afterBatch(long h, long stamp) {
    StandIn.call(h, "afterBatch stamp", stamp);
    return outputs(h, "afterBatch");
  }

  @Implementation protected static float[] transformGesture(long h, int id, boolean rotateOnly, int phase, float scale, float rotation) {
    StandIn.call(h, "transformGesture id rotateOnly phase scale rotation", id, rotateOnly, phase, scale, rotation);
    return outputs(h, "transformGesture");
  }

  @Implementation protected static boolean hasPan(long h, int id) {
    StandIn.call(h, "hasPan id", id);
    StandIn engine = StandIn.of(h);
    return engine != null && engine.hasPan(id);
  }

  @Implementation protected static void rootSize(long h, int id, float width, float height, float top, float right, float bottom, float left) {
    StandIn.call(h, "rootSize id width height top right bottom left", id, width, height, top, right, bottom, left);
  }

  @Implementation protected static void zoom(long h, int id, float factor) { StandIn.call(h, "zoom id factor", id, factor); }

  @Implementation protected static void componentJavaRegistered(long h, String name) { StandIn.call(h, "componentJavaRegistered name", name); }

  @Implementation protected static void componentStep(long h, long nanos, int id) { StandIn.call(h, "componentStep id nanos", id, nanos); }

  @Implementation protected static String[] componentNames(long h) {
    StandIn.call(h, "componentNames");
    StandIn engine = StandIn.of(h);
    return engine == null ? null : StandIn.componentNames(engine.view);
  }

  @Implementation protected static View componentCreate(long h, int id, Context context, String props) {
    StandIn.call(h, "componentCreate id props", id, props);
    return null;
  }

  @Implementation protected static void componentDestroy(long h, int id) { StandIn.call(h, "componentDestroy id", id); }

  @Implementation protected static void componentSize(long h, int id, float width, float height) { StandIn.call(h, "componentSize id width height", id, width, height); }

  @Implementation protected static void states(long h, int id, int bits) { StandIn.call(h, "states id bits", id, bits); }

  @Implementation protected static void componentEvent(long h, int id, String name, String payload) {
    StandIn.call(h, "componentEvent id name payload", id, name, payload);
  }

  /** Carries the request id of NshView.hostMessage, not a view handle. */
  @Implementation protected static void hostCallFree(long request) { StandIn.call(-1, "hostCallFree request", request); }

  @Implementation protected static void setHostHandler(long h, String name, boolean present) { StandIn.call(h, "setHostHandler name present", name, present); }

  @Implementation protected static void pointerInput(long h) { StandIn.call(h, "pointerInput"); }

  @Implementation protected static void runMainThreadTasks(long h) { StandIn.call(h, "runMainThreadTasks"); }

  /** Carries the request id of NshView.hostMessage, not a view handle. */
  @Implementation protected static void hostReply(long request, String json, String error) {
    StandIn.call(-1, "hostReply request json error", request, json, error);
  }

  @Implementation protected static void picked(long h, int ticket, String[] names, String[] types, byte[][] bytes, int[] sizes, long[] lengths, boolean media, int maxDimension, float quality, boolean current) {
    StandIn.call(h, "picked ticket names types bytes sizes lengths media maxDimension quality current", ticket, names, types, bytes, sizes, lengths, media, maxDimension, quality, current);
  }

  @Implementation protected static void packageFree(long pkg) { StandIn.call(-1, "packageFree package", pkg); }

  @Implementation protected static boolean trustUpdateRevocations(long trust, String packed) {
    StandIn.call(-1, "trustUpdateRevocations trust packed", trust, packed);
    return false;
  }

  @Implementation protected static boolean trustAddRoot(long trust, String key) { StandIn.call(-1, "trustAddRoot trust key", trust, key); return false; }

  private static long trusts;

  @Implementation protected static synchronized long trustCreate(String directory) {
    StandIn.call(-1, "trustCreate directory", directory);
    return ++trusts;
  }

  @Implementation protected static void trustDestroy(long trust) { StandIn.call(-1, "trustDestroy trust", trust); }

  /** Refuses every package: the stand-in verifies no signature. */
  @Implementation protected static long trustOpenPackage(long trust, String path, String[] fields) {
    StandIn.call(-1, "trustOpenPackage trust path", trust, path);
    fields[0] = "the engine stand-in verifies no signature, so it opens no package";
    return 0;
  }

  @Implementation protected static void press(long h, int id, int kind, float x, float y, float rootX, float rootY, int modifiers, int button) {
    StandIn.call(h, "press id kind x y rootX rootY modifiers button", id, kind, x, y, rootX, rootY, modifiers, button);
  }

  @Implementation protected static void mouse(long h, int id, int kind, float x, float y, float rootX, float rootY, int modifiers) {
    StandIn.call(h, "mouse id kind x y rootX rootY modifiers", id, kind, x, y, rootX, rootY, modifiers);
  }

  @Implementation protected static void keyReset(long h) { StandIn.call(h, "keyReset"); }

  @Implementation protected static void eventMap(long h, int id, int kind, String[] keys, Object[] values) {
    StandIn.call(h, "eventMap id kind keys values", id, kind, keys, values);
  }

  @Implementation protected static void fileDrop(long h, int id, int kind, String[] paths, float x, float y) {
    StandIn.call(h, "fileDrop id kind paths x y", id, kind, paths, x, y);
  }

  /** Key calls are taken only where a bundle rule takes the key (rules match on the key code). */
  @Implementation protected static boolean keyDown(long h, int code, int unicode, int text, int meta, int scan, boolean repeat, boolean captured, int id, int fallback, boolean control, boolean captures, boolean listens) {
    return StandIn.call(h, "keyDown code unicode text meta scan repeat captured id fallback control captures listens", code, unicode, text, meta, scan, repeat, captured, id, fallback, control, captures, listens);
  }

  @Implementation protected static boolean keyUp(long h, int code, int unicode, int text, int meta, int scan, int id, boolean captures, boolean listens) {
    return StandIn.call(h, "keyUp code unicode text meta scan id captures listens", code, unicode, text, meta, scan, id, captures, listens);
  }

  @Implementation protected static boolean keyShortcut(long h, int code, int unicode, int meta, int fallback, boolean control, boolean repeat, boolean root) {
    return StandIn.call(h, "keyShortcut code unicode meta fallback control repeat root", code, unicode, meta, fallback, control, repeat, root);
  }

  @Implementation protected static boolean keyCancel(long h, int code) { return StandIn.call(h, "keyCancel code", code); }

  @Implementation protected static void event(long h, int id, int kind, String text, int n, float x, float y) {
    StandIn.call(h, "event id kind text n x y", id, kind, text, n, x, y);
  }

  /** A navigation transition plays only where a bundle rule takes it; its frames come from the test. */
  @Implementation protected static boolean navTransition(long h, int id, int axis, int width, int height, ByteBuffer outward, int outwardStride, ByteBuffer inward, int inwardStride, boolean pushed) {
    return StandIn.call(h, "navTransition id axis width height pushed", id, axis, width, height, pushed);
  }

  @Implementation protected static void navTransitionEnd(long h, int id) { StandIn.call(h, "navTransitionEnd id", id); }

  private static float[] outputs(long h, String query) {
    StandIn engine = StandIn.of(h);
    return engine == null ? null : engine.outputs(query);
  }
}
