/*
 * Declares the Java side of the JNI interface to the native library nsh: a table of event-kind
 * integers and static native methods whose bodies live in that library. Most methods take a long
 * named handle as their first argument, and create returns a long. NavTransition below gets its
 * handle from its mounter and skips navTransition and navTransitionEnd when that handle is 0.
 */
package com.melritec.nsh;

import android.content.Context;
import android.view.View;

import java.nio.ByteBuffer;

/** JNI bindings to the native nsh library. */
final class Native {
  static {
    // Runs once when the class is first initialized, before any native method here can be called.
    // If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class fails
    // to initialize. Later uses of Native then fail with NoClassDefFoundError.
    System.loadLibrary("nsh");
  }

  /**
   * Event kinds run from 0 (PRESS) to 95 (BACK_PROGRESS), with no gaps or repeats. They are
   * compile-time constants, so javac copies each number into every class that reads it, and
   * changing one takes effect only where those callers are rebuilt.
   */
  static final int PRESS = 0;
  static final int LONG_PRESS = 1;
  static final int PAN_START = 2;
  static final int PAN_END = 3;
  static final int REFRESH = 4;
  static final int LOAD_MORE = 5;
  static final int SCROLL_END = 6;
  static final int LOAD = 7;
  static final int ERROR = 8;
  static final int CHANGE_TEXT = 9;
  static final int SUBMIT_EDITING = 10;
  static final int FOCUS = 11;
  static final int BLUR = 12;
  static final int PRESS_IN = 13;
  static final int PRESS_OUT = 14;
  static final int LAYOUT = 15;
  static final int PINCH_START = 16;
  static final int PINCH_END = 17;
  static final int ROTATION_START = 18;
  static final int ROTATION_END = 19;
  static final int ACCESSIBILITY_ACTION = 20;
  static final int DISMISS = 21;
  static final int REQUEST_CLOSE = 22;
  static final int SHOW = 23;
  static final int INSETS = 24;
  static final int LOAD_START = 25;
  static final int MESSAGE = 26;
  static final int NAVIGATION_STATE_CHANGE = 27;
  static final int PROGRESS = 28;
  static final int END = 29;
  static final int BUFFER = 30;
  static final int VIEWABLE_ITEMS_CHANGE = 31;
  static final int BACK_PRESS = 32;
  static final int SCROLL = 33;
  static final int SCROLL_DRAG_START = 34;
  static final int SCROLL_DRAG_END = 35;
  static final int MOMENTUM_START = 36;
  static final int MOMENTUM_END = 37;
  static final int DIALOG = 38;
  static final int TOUCH = 39;
  static final int SELECTION_CHANGE = 40;
  static final int KEY_PRESS = 41;
  static final int LOAD_END = 42;
  static final int IMAGE_INFO = 43;
  static final int TEXT_LAYOUT = 44;
  static final int CONTENT_SIZE_CHANGE = 45;
  static final int BACK_REQUEST = 46;
  static final int NATIVE_EVENT = 47;
  static final int CLIPBOARD = 48;
  static final int KEY_COMMAND = 49;
  static final int MENU = 50;
  static final int MOUSE_ENTER = 51;
  static final int MOUSE_LEAVE = 52;
  static final int FILE_DRAG_ENTER = 53;
  static final int FILE_DRAG_LEAVE = 54;
  static final int FILE_DROP = 55;
  static final int MOUSE_MOVE = 56;
  static final int CONTEXT_MENU = 57;
  static final int COMPOSITION_CHANGE = 58;
  static final int PRESS_OUTSIDE = 59;
  static final int CANCEL = 60;
  static final int POSITION = 61;
  static final int HOST = 62;
  static final int PICK = 63;
  static final int LOAD_MORE_AT_START = 64;
  static final int OPEN_URL = 65;
  static final int CARET_MOVE = 66;
  static final int PASTE = 67;
  static final int CLIPBOARD_WRITE = 68;
  static final int SCREEN_COLOR = 69;
  static final int FILE_REQUEST = 70;
  static final int DOWNLOAD = 71;
  static final int NOTIFICATION = 72;
  static final int URL_SCHEME = 73;
  static final int SECOND_INSTANCE = 74;
  static final int AUDIO = 75;
  static final int WINDOW = 76;
  static final int EDIT_ACTION = 77;
  static final int WHEEL = 78;
  static final int PINCH = 79;
  static final int WEB_EVALUATION = 80;
  static final int MOUSE_UP = 81;
  static final int CANVAS_IMAGE = 82;
  static final int KEY_DOWN = 83;
  static final int KEY_UP = 84;
  static final int WEB_VIEW_REPLY = 85;
  static final int DOWNLOAD_PENDING = 86;
  static final int DOWNLOAD_OFFER = 87;
  static final int DOWNLOAD_PROGRESS = 88;
  static final int DOWNLOAD_END = 89;
  static final int DETENT_CHANGE = 90;
  static final int FOCUS_IN = 91;
  static final int FOCUS_OUT = 92;
  static final int TEXT_DROP = 93;
  static final int OPEN_APP_SETTINGS = 94;
  static final int BACK_PROGRESS = 95;

  /**
   * Private and empty, so the class cannot be instantiated and is used only through its static
   * members.
   */
  private Native() {
  }

  /**
   * Along with svg and trustCreate, this is one of the only three methods here that take no long
   * argument. It passes the NshView object itself across JNI.
   */
  static native long create(NshView view, float density, boolean strict, String dataDir, String cacheDir);

  static native void destroy(long handle);

  static native void setLimits(long handle, int heapBytes, int stackBytes, int compressedBytes, int rollups, int monitors);

  static native void setStandaloneLimits(long handle);

  static native void setStorage(long handle, String path);

  static native void load(long handle, byte[] source, boolean bytecode, String sourceMap, String capabilities, String app, String updater);

  /**
   * The trailing underscore in package_ is there because package is a reserved word in Java.
   */
  static native void runPackage(long handle, long package_);

  static native boolean setHostParams(long handle, String params);

  static native String registerFont(long handle, byte[] bytes);

  static native void environment(long handle, float[] values, boolean dark, String locale, String timeZone, String languages, String formatLocale);

  static native void resize(long handle, float width, float height);

  static native void frame(long handle);

  static native void runRust(long handle);

  static native boolean connectDevServer(long handle, String url);

  /**
   * The names and values arrays are Java references, so native code receives the caller's arrays
   * rather than copies of their contents.
   */
  static native byte[] imageCacheComplete(long handle, String uri, int modified, String[] names, byte[] bytes, String[] values);

  static native void setCache(long handle, int location, String directory, int images, int imagesMaxMegabytes);

  static native boolean setGranted(long handle, String capabilities);

  static native String setThemeOverrides(long handle, String overrides);

  static native void settleKeyboard(long handle);

  static native boolean shaderSize(long handle, int key, int pixelWidth, int pixelHeight);

  static native boolean shaderInput(long handle, int key, int kind, ByteBuffer pixels, int pixelWidth, int pixelHeight, int stride);

  static native boolean shaderTransition(long handle, int key, float duration);

  /**
   * Declared to return Object, so callers must check or cast the result's type themselves.
   */
  static native Object imageCacheLookup(long handle, String uri);

  static native boolean sendHostEvent(long handle, String name, String payload);

  static native boolean allowsWebview(long handle, String url, String origin, String navigation);

  static native boolean allowsWebMedia(long handle, String name);

  static native String mediaRedirect(long handle, String from, String to);

  static native byte[] imageBytes(long handle, String uri);

  /**
   * Needs no handle. outSize and outInsets are arrays allocated by the caller, and Java passes
   * them by reference, so native code can write results into them.
   */
  static native byte[] svg(byte[] bytes, int width, float scale, int[] outSize, float[] outInsets);

  static native void canvasImage(long handle, int key, byte[] bytes, int ticket, String type);

  static native void setContentCulling(long handle, boolean enabled);

  static native void inputScroll(long handle, int id, float scrollY, float contentWidth, float contentHeight, float viewportWidth, float viewportHeight);

  static native void paste(long handle, int id, String text, byte[][] inline, String[] files,
                           String[] names, String[] types, long[] lengths);

  static native void keepRendered(long handle, int[] ids);

  static native void setOpenUrlHandler(long handle, boolean present);

  /**
   * Takes a long named request instead of a handle. hostCallFree and hostReply likewise take a
   * long named call.
   */
  static native void openUrlReply(long request, boolean opened);

  static native void touch(long handle, int action, int[] touches, int[] origins, int[] paths, int[] nodeIds, float[] data,
                           double[] samples, boolean[] moved, long uptimeMillis, int gate);

  /**
   * This method and pan, tick, afterBatch and transformGesture return float arrays. Nothing in
   * this class fixes their length or layout.
   */
  static native float[] scroll(long handle, int id, float x, float y, int applied);

  static native float[] scrollEnded(long handle, int id);

  static native float[] pull(long handle, int id, float distance);

  static native float[] pan(long handle, int id, int phase, float dx, float dy, float velocityX, float velocityY,
                            float anchorX, float anchorY);

  static native float[] tick(long handle, long nowNanos);

  static native float[] afterBatch(long handle, long nowNanos);

  static native float[] transformGesture(long handle, int id, boolean rotation, int phase, float value, float velocity);

  static native boolean hasPan(long handle, int id);

  static native void rootSize(long handle, int id, float width, float height, float top, float right, float bottom, float left);

  static native void zoom(long handle, int id, float factor);

  static native void componentJavaRegistered(long handle, String name);

  static native void componentStep(long handle, long nanos, int id);

  static native String[] componentNames(long handle);

  static native View componentCreate(long handle, int key, Context context, String name);

  static native void componentDestroy(long handle, int key);

  static native void componentSize(long handle, int key, float width, float height);

  static native void states(long handle, int key, int bits);

  static native void componentEvent(long handle, int key, String type, String payload);

  static native void hostCallFree(long call);

  static native void setHostHandler(long handle, String name, boolean present);

  static native void pointerInput(long handle);

  static native void runMainThreadTasks(long handle);

  static native void hostReply(long call, String json, String error);

  static native void picked(long handle, int ticket, String[] names, String[] types, byte[][] bytes, int[] sizes, long[] lengths, boolean media, int maxDimension, float quality, boolean current);

  static native void packageFree(long handle);

  static native boolean trustUpdateRevocations(long handle, String bytes);

  static native boolean trustAddRoot(long handle, String bytes);

  /**
   * trustCreate and trustDestroy form a create and destroy pair separate from create and destroy.
   * trustOpenPackage returns a long, and runPackage accepts a long next to its handle.
   */
  static native long trustCreate(String embeddedPin);

  static native void trustDestroy(long handle);

  static native long trustOpenPackage(long handle, String bytes, String[] roots);

  static native void press(long handle, int id, int kind, float x, float y, float rootX, float rootY, int modifiers, int button);

  static native void mouse(long handle, int id, int kind, float x, float y, float rootX, float rootY, int modifiers);

  static native void keyReset(long handle);

  /**
   * Object[] lets each value be any reference type, including boxed primitives.
   */
  static native void eventMap(long handle, int id, int kind, String[] keys, Object[] values);

  static native void fileDrop(long handle, int id, int kind, String[] paths, float x, float y);

  static native boolean keyDown(long handle, int code, int unicode, int text, int meta, int scan,
                                 boolean repeat, boolean captured, int id, int fallback, boolean control,
                                 boolean captures, boolean listens);

  static native boolean keyUp(long handle, int code, int unicode, int text, int meta, int scan,
                              int id, boolean captures, boolean listens);

  static native boolean keyShortcut(long handle, int code, int unicode, int meta, int fallback,
                                     boolean control, boolean repeat, boolean root);

  static native boolean keyCancel(long handle, int code);

  static native void event(long handle, int id, int kind, String payload, int pointer, float x, float y);

  /**
   * NavTransition.start calls this with its two snapshots and their bytes-per-row values, taken
   * from the strides its Pictures callbacks report. A false result makes start return null without
   * adding any view.
   */
  static native boolean navTransition(long handle, int key, int axis, int width, int height,
                                      ByteBuffer outward, int outwardBytesPerRow,
                                      ByteBuffer inward, int inwardBytesPerRow,
                                      boolean pushed);

  /**
   * NavTransition.end sends this only when the transition ended through finish() and the handle is
   * nonzero. It is not sent when cancel or a frame flagged finished ends the transition.
   */
  static native void navTransitionEnd(long handle, int key);
}
