package com.melritec.nsh;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.RippleDrawable;
import android.os.IBinder;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.util.SparseLongArray;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/** Maps mount operations to Android views and forwards interaction events. */
final class Mounter {

  static final class ScreenOptions {
    int animation;
    String backTitle;
    int background;
    boolean centerTitle;
    float headerHeight;
    boolean hidesBottomBar;
    boolean preventBack;
    int tint;
    String title;
    int titleColor;
    boolean transparent;
    /**
     * Header shown, back button visible and gesture enabled are on by default. The three view ids
     * below default to -1.
     */
    boolean shown = true;
    boolean backVisible = true;
    boolean gesture = true;
    int left = -1;
    int right = -1;
    int titleView = -1;
  }

  private static final class Dynamic {
    /**
     * Opacity and both scales start at 1 and every other transform value at 0.
     */
    float opacity = 1f, sx = 1f, sy = 1f;
    float rotateX, rotateY, tx, ty, rotate, perspective;
    int[] borderColors = new int[4];
    int background;
  }

  private static final class Held {
    final float[] values = new float[13];
    int mask;
    void put(int property, float value) {
      // Setting property 3 also clears the mask bits for properties 4 and 5, so those stop
      // counting as held, though their old values stay in the array.
      if (property == 3) mask &= ~0x30;
      values[property] = value;
      // Each property owns one mask bit, so property must be 0 to 12 to fit `values`; a larger
      // index throws before the mask changes.
      mask |= 1 << property;
    }
  }

  /** Tap, press, and long-press feedback requested by one view. */
  static final class Feedback {
    RippleDrawable ripple;
    boolean rippleForeground;
    /**
     * Stays -1 unless a delay is set.
     */
    int longPressDelay = -1;
  }

  private static final int ACCESSIBILITY_LABEL = 32;
  private static final int APPEARANCE = 33;
  private static final int CANVAS = 28;
  private static final int CANVAS_ARG = 1000;
  private static final int COMMAND = 18;
  private static final int COMPONENT = 29;
  private static final int COMPONENT_COLOR = 140000;
  private static final int COMPONENT_NUMBER = 70000;
  private static final int COMPONENT_PROPS = 30;
  private static final int COMPONENT_PROP_SLOTS = 34;
  private static final int CREATE = 0;
  private static final int DELETE = 3;
  private static final int DYNAMIC = 13;
  private static final int EVENTS = 7;
  private static final int FRAME = 4;
  private static final int GESTURES = 14;
  private static final int IMAGE = 8;
  private static final int INPUT = 15;
  private static final int INPUT_CONTENT = 17;
  private static final int INPUT_VALUE = 16;
  private static final int INSERT = 1;
  private static final int LAST_LOOK = 12;
  private static final int LAYOUT_ANIMATION = 20;
  private static final int LAYOUT_DIRECTION = 26;
  private static final int MODAL_CONFIG = 22;
  private static final long MOUSE_EVENTS = 78812993478983680L;
  private static final int NATIVE_PROPS = 23;
  private static final int NAV_SHADER = 38;
  private static final int OVERFLOW = 31;
  private static final int REFRESHING = 12;
  private static final int REMOVE = 2;
  private static final int SCREEN_CONFIG = 21;
  private static final int SCROLL_BEHAVIOR = 25;
  private static final int SCROLL_BY = 11;
  private static final int SCROLL_CONFIG = 9;
  private static final int SCROLL_CONTENT = 10;
  private static final int SHADER = 35;
  private static final int SHADER_INPUT = 37;
  private static final int SHADER_TRANSITION = 36;
  static final int STATE_FOCUSED = 4;
  static final int STATE_HOVERED = 2;
  static final int STATE_PRESSED = 1;
  private static final int STICKY_CELLS = 24;
  private static final int TEXT = 6;
  private static final int TRACK_STATES = 27;
  private static final int VIEW_PROPS = 19;
  private static final int VIEW_STYLE = 5;

  View accessibilityClicked;
  long accessibilityClickedAt;
  private View activeGate;
  View animating;
  int appearance;
  private Audio audio;
  private boolean barHidden;
  private boolean bottomBarDirty;
  private boolean focusAsked;
  private InputBox focused;
  private ViewTreeObserver.OnPreDrawListener heldListener;
  private View keyboardLeaving;
  private boolean keyboardSettling;
  private IBinder keyboardToken;
  private View keyboardWindow;
  private Transition[] layoutAnimation;
  private boolean longPressed;
  private View movedFocus;
  private View movedKeyboard;
  boolean moving;
  private Integer ownOrientation;
  /** Component previews also own their Activity's system bars. */
  boolean ownsSystemBars;
  private View pendingForeign;
  boolean rtl;
  SelectableView selectedArea;
  TextBox selectedText;
  private boolean tapEndsSelection;
  private ScrollBox tapScroll;
  private float tapX;
  private float tapY;
  Locale textLocale;
  int touchListeners;
  final int[] dialogColors = new int[10];
  final SparseArray<AlertDialog> dialogs = new SparseArray<>();
  final SparseArray<Supplier<Runnable>> dialogMoves = new SparseArray<>();
  private int barStyle = -1;
  final SparseArray<View> views = new SparseArray<>();
  private final SparseArray<int[]> keyCaptures = new SparseArray<>();
  private final SparseIntArray focusProps = new SparseIntArray();
  private final SparseIntArray keyParents = new SparseIntArray();

  private final View.OnFocusChangeListener focusChange = (view, gained) -> {
    // Focus changes while `moving` is set are ignored entirely, so neither focusability, pending
    // focus nor events change.
    if (!(view instanceof Node) || moving) return;
    int id = ((Node) view).nodeId();
    if (gained) dropPendingFocus();
    // On blur, a node whose props don't allow touch focus stops being focusable in touch mode.
    if (!gained && !Focusable.touch(focusProps.get(id, -1))) view.setFocusableInTouchMode(false);
    // Without a native handle the focus state and the focus events are not reported.
    if (handle() == 0) return;
    reportState(id, STATE_FOCUSED, gained);
    // Event 11 is sent on gain and 12 on loss, each only if the node asked for it.
    if (wants(id, gained ? 11 : 12)) event(id, gained ? 11 : 12);
  };

  private final View.OnTouchListener pointerFocus = (view, motion) -> {
    if (motion.getActionMasked() == MotionEvent.ACTION_DOWN && view instanceof Node) {
      int id = ((Node) view).nodeId();
      // Absent focus props are read as -1.
      if (Focusable.pointer(focusProps.get(id, -1),
              keyNode(view.getRootView().findFocus(), 1) == 0,
              view.getRootView().isInTouchMode()) && focusStop(id)
          && !view.isFocused()) {
        // The native side is notified before focus is requested, so it hears of the pointer before
        // the resulting focus change.
        if (handle() != 0) Native.pointerInput(handle());
        view.requestFocus();
      }
    }
    // Returning false never consumes the touch, so the view's own handling still runs.
    return false;
  };
  private final SparseArray<Dynamic> statics = new SparseArray<>();
  private final SparseLongArray events = new SparseLongArray();
  private final SparseLongArray eventsHigh = new SparseLongArray();
  final ArrayList<TouchTracker> touchTrackers = new ArrayList<>();
  private final SparseArray<SelectableView> selectableViews = new SparseArray<>();
  private final ArrayList<ScrollBox> blockedScrolls = new ArrayList<>();
  private final SparseArray<float[]> slops = new SparseArray<>();
  private final SparseArray<A11y> a11y = new SparseArray<>();
  private final HashSet<Integer> created = new HashSet<>();
  private final HashSet<Integer> staleValues = new HashSet<>();
  private final SparseArray<Animator> layoutAnimators = new SparseArray<>();
  private final SparseArray<ModalHost> modals = new SparseArray<>();
  private final SparseArray<ScreenOptions> screenOptions = new SparseArray<>();
  final SparseBooleanArray navShaders = new SparseBooleanArray();
  private final SparseIntArray hosts = new SparseIntArray();
  private final LinkedHashSet<Integer> dirtyStacks = new LinkedHashSet<>();
  private final LinkedHashSet<Integer> dirtyScreens = new LinkedHashSet<>();
  private final LinkedHashSet<Integer> dirtyModals = new LinkedHashSet<>();
  private final ArrayList<StackBox> stacks = new ArrayList<>();
  private final ArrayList<ModalHost> shownModals = new ArrayList<>();
  private TimeInterpolator keyboardInterpolator = new AccelerateDecelerateInterpolator();
  private long keyboardDuration = 250L;
  private long keyboardStart = Long.MIN_VALUE;
  final Map<String, NshComponent.Factory> components = new HashMap<>();
  private final Set<String> missingComponents = new HashSet<>();
  private final Map<String, NshView.ScrollWatcher> scrollWatchers = new HashMap<>();
  /** Scroll targets by key. */
  private final Map<String, ScrollBox> keyedScrolls = new HashMap<>();
  private final SparseArray<Effects> effects = new SparseArray<>();
  private final SparseArray<ValueAnimator> transitions = new SparseArray<>();
  private final SparseArray<ValueAnimator> keyframeAnimators = new SparseArray<>();
  private final SparseArray<Effects.Motion> motions = new SparseArray<>();
  private final SparseIntArray trackedStates = new SparseIntArray();
  private final SparseIntArray currentStates = new SparseIntArray();
  private final SparseIntArray mirrors = new SparseIntArray();
  private final SparseArray<Feedback> feedback = new SparseArray<>();
  private final HashMap<Integer, Float> stickyOffsets = new HashMap<>();
  final HashMap<Integer, ScrollBox> stickyHosts = new HashMap<>();
  private final ArrayList<View> moved = new ArrayList<>();
  private final SparseArray<Held> held = new SparseArray<>();
  private final Rect sight = new Rect();
  private final HashSet<Integer> headerItems = new HashSet<>();
  final SparseArray<int[]> headerSizes = new SparseArray<>();
  private final ArrayList<Runnable> movedDialogs = new ArrayList<>();
  private int avoided = -1;
  private int shrinking = -1;
  private int keyboardTop = Integer.MAX_VALUE;
  private final PendingFocus pendingFocus = new PendingFocus();
  // Retries pending focus every frame until its target is an InputBox.
  private final Choreographer.FrameCallback pendingFocusFrame = frame -> {
    retryFocus();
    int id = pendingFocus.id();
    // An id of 0 means nothing is pending. While the target is not an InputBox the callback posts
    // itself again, once per frame.
    if (id != 0 && !(views.get(id) instanceof InputBox)) {
      Choreographer.getInstance().postFrameCallback(this.pendingFocusFrame);
    }
  };
  private final SparseArray<float[]> panActivations = new SparseArray<>();
  private final ArrayList<ScrollBox> gatedScrolls = new ArrayList<>();
  final NshView host;
  final Context context;
  float density;
  final Images images;
  final Box root;

  Mounter(NshView host, Images images) {
    this.host = host;
    context = host.getContext();
    density = host.getResources().getDisplayMetrics().density;
    this.images = images;
    components.put("nsh/tab-bar", parameters -> new TabBarComponent(
        context, parameters, this::night));
    components.put("nsh/menu-button", parameters -> new MenuButtonComponent(
        context, parameters, this::night));
    components.put("nsh/context-menu", parameters -> new ContextMenuComponent(
        context, parameters, this::night));
    images.redirects = (oldUrl, newUrl) -> Native.mediaRedirect(handle(), oldUrl, newUrl);
    // With no native handle, inline bytes and disk cache lookups both yield null.
    images.inline = url -> { var h = handle(); return h == 0 ? null : Native.imageBytes(h, url); };
    images.disk = new Images.DiskCache() {
      @Override
      public Object lookup(String url) { var h = handle(); return h == 0 ? null : Native.imageCacheLookup(h, url); }
      @Override
      public byte[] complete(String url, int status, String[] names, byte[] values, String[] tags) {
        var h = handle(); return h == 0 ? null : Native.imageCacheComplete(h, url, status, names, values, tags);
      }
    };
    // The root box is always node id 1.
    root = new Box(context, this, 1);
    views.put(1, root);
  }

  /** Applies the status bar style and night mode to the activity and shown modals. */
  void applySystemBars() {
    // A `barStyle` of -1 is treated as background 0 here.
    int background = Math.max(barStyle, 0);
    boolean night = night();
    if (ownsSystemBars) DevActivity.systemBars(SystemUi.activity(context), night);
    // The status bar is touched only when a style was set or the bars are owned, but shown modals
    // are always updated.
    if (barStyle >= 0 || ownsSystemBars) {
      SystemUi.statusBar(context, background, barHidden, night);
    }
    for (ModalHost modal : shownModals) modal.systemBars(background, barHidden, night);
  }

  /** A nonzero `appearance` wins. Zero follows the context configuration. */
  boolean night() {
    // An `appearance` of 2 means night. Any other nonzero value means day.
    if (appearance != 0) return appearance == 2;
    Configuration settings = context.getResources().getConfiguration();
    return (settings.uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
  }

  boolean hasSelection() {
    return selectedText != null || selectedArea != null;
  }

  private boolean endSelection() {
    // An area selection takes precedence and only one selection is cleared per call. The result
    // tells whether any was.
    if (selectedArea != null) {
      selectedArea.clear();
      return true;
    }
    if (selectedText != null) {
      selectedText.clearSelection();
      return true;
    }
    return false;
  }

  /** A tap outside the current selection clears it on touch up, unless the finger moves. */
  void touchDown(float x, float y) {
    // `&&` binds tighter than `||`: the flag is set if the point lies outside whichever selection
    // exists.
    tapEndsSelection = selectedText != null && !selectedText.selectionContains(x, y)
        || selectedArea != null && !selectedArea.selectionContains(x, y);
    tapX = x; tapY = y;
  }

  void touchMoved(float x, float y, float slop) {
    // Distance is Euclidean, so a drag of 3 by 4 counts as 5 against the slop.
    if (tapEndsSelection && Math.hypot(x - tapX, y - tapY) > slop) tapEndsSelection = false;
  }

  void touchUp(boolean tap) {
    if (!tapEndsSelection) return;
    // The flag is reset even when the gesture did not end as a tap.
    tapEndsSelection = false;
    if (!tap) return;
    if (selectedText != null) selectedText.clearSelection();
    if (selectedArea != null) selectedArea.clear();
  }

  void keepSelection() {
    tapEndsSelection = false;
  }

  /** Returns the outermost selectable ancestor of the view, or null. */
  SelectableView selectableViewOf(View view) {
    // With nothing registered the walk up the parents is skipped.
    if (selectableViews.size() == 0) return null;
    SelectableView result = null;
    // The walk climbs to the top of the tree and a later match overwrites an earlier one, so the
    // outermost selectable ancestor wins.
    for (Object current = view; current instanceof View; current = ((View) current).getParent()) {
      if (current instanceof Node) {
        SelectableView candidate = selectableViews.get(((Node) current).nodeId());
        // The identity check skips an entry whose id is registered for a different view instance.
        if (candidate != null && candidate.view == current) result = candidate;
      }
    }
    return result;
  }

  InputBox focusedInput() {
    return focused;
  }

  boolean allowsWebview(String targetId, String url, String source) {
    return Native.allowsWebview(handle(), targetId, url, source);
  }

  boolean allowsWebMedia(String targetId) {
    return Native.allowsWebMedia(handle(), targetId);
  }

  long handle() {
    return host.handle;
  }

  View view(int nodeId) {
    return views.get(nodeId);
  }

  /** Converts logical pixels to device pixels. */
  private int px(float logical) {
    // Rounds to the nearest pixel, for example 10.4 at density 2.625 gives 27.3 and so 27.
    return Math.round(logical * density);
  }

  void setDensity(float scale) {
    // The factor must be computed before `density` is overwritten; going from 2.0 to 3.0 rescales
    // scroll boxes by 1.5.
    float factor = scale / density;
    density = scale;
    for (int i = 0; i < views.size(); i++) {
      View view = views.valueAt(i);
      if (view instanceof ScrollBox) ((ScrollBox) view).rescale(factor);
    }
    for (int i = 0; i < modals.size(); i++) modals.valueAt(i).densityChanged();
  }

}
