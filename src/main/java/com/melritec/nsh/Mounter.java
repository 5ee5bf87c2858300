/*
 * Turns batches of little-endian mount opcodes from the native core into a tree of Android views,
 * and keeps side tables keyed by node id for events, focus props, accessibility, styles,
 * animations and hosting. apply() is the entry point. It reads opcodes in order and hands each one
 * to a handler that consumes exactly its own operands. At the end of the batch it plays appear
 * animations, reconciles stacks, screens and modals, retries pending focus, settles the keyboard
 * and applies native outputs. Events flow the other way: listeners and methods such as press(),
 * pan(), mouse() and the focus and key helpers turn Android input into dp coordinates and node ids
 * for Native, and returned animated values are fed back into outputs(). The clipboard reads start
 * worker threads and post their events back through host.post.
 */
package com.melritec.nsh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.Layout;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.util.SparseLongArray;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toolbar;
import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/** Maps mount operations to Android views and forwards interaction events. */
final class Mounter {

  /** Header and navigation options of a screen. */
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
     * Every field here is filled again by screenConfig() from the batch, so these defaults only
     * describe an instance that has not been configured.
     */
    boolean shown = true;
    boolean backVisible = true;
    boolean gesture = true;
    /**
     * The left, right and titleView header slots hold node ids, and -1 means no view is set for
     * that slot.
     */
    int left = -1;
    int right = -1;
    int titleView = -1;
  }

    /**
     * The cascaded values applied to a view on top of its laid-out frame, carried between style
     * ops for the animated ones. Defaults are identity, so the first style of a view simply lands
     * rather than tweening up from zero.
     */
    private static final class Dynamic {
        /**
         * Identity defaults: an opacity of 1 and scales of 1 with zero translation and rotation,
         * so a fresh Dynamic applied through applyDynamic leaves a view looking untransformed.
         */
        float opacity = 1f;
        float tx;
        float ty;
        float sx = 1f;
        float sy = 1f;
        float rotate;
        float rotateX;
        float rotateY;
        float perspective;
        /**
         * style() replaces this array with the one it reads, while transition() copies
         * interpolated colours into its own reused instance, so the two never share an array with
         * the decor.
         */
        int[] borderColors = new int[4];
        /**
         * ARGB fill; applyDynamic compares it with the decor fill and repaints only when they
         * differ.
         */
        int background;
    }

  /** Buffered values for slots 0..12 of one view; bit i of mask marks slot i as set. */
  private static final class Held {
    /**
     * Indexed by slot number 0..12; a value is meaningful only while its bit is set in mask.
     */
    final float[] values = new float[13];
    int mask;
    void put(int property, float value) {
      // A uniform scale (slot 3) drops any held per-axis scales (slots 4 and 5, mask 0x30),
      // because showHeld replays slots in ascending order and would otherwise let a stale axis
      // value override the newer uniform one. A per-axis value put after slot 3 is kept and
      // replays after it, which keeps the newest value winning.
      if (property == 3) mask &= ~0x30;
      values[property] = value;
      mask |= 1 << property;
    }
  }

  /**
   * Interaction polish for one pressable view: the long-press delay and the platform
   * ripple, which is either the view's foreground or layered over its decor background.
   */
  static final class Feedback {
    RippleDrawable ripple;        // null: no ripple installed
    boolean rippleForeground;     // ripple is the view's foreground rather than background
    /**
     * -1 means no custom delay, so longPressDelay() falls back to the system long-press timeout.
     */
    int longPressDelay = -1;
  }

  private static final int ACCESSIBILITY_LABEL = 32;
  private static final int APPEARANCE = 33;
  private static final int CANVAS = 28;
  /**
   * Not an opcode: outputs() treats slots from this value upward as canvas slots and passes slot
   * minus 1000 to the canvas.
   */
  private static final int CANVAS_ARG = 1000;
  private static final int COMMAND = 18;
  private static final int COMPONENT = 29;
  private static final int COMPONENT_COLOR = 140000;
  private static final int COMPONENT_NUMBER = 70000;
  private static final int COMPONENT_PROPS = 30;
  private static final int COMPONENT_PROP_SLOTS = 34;
  /**
   * Opcode numbers read by apply(); each is followed by its own fixed or counted operand layout in
   * the byte stream.
   */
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
  /**
   * A slot bound, not an opcode (REFRESHING shares the value 12): slots 0..LAST_LOOK are the look
   * slots that outputs() holds back for views out of sight.
   */
  private static final int LAST_LOOK = 12;
  private static final int LAYOUT_ANIMATION = 20;
  private static final int LAYOUT_DIRECTION = 26;
  private static final int MODAL_CONFIG = 22;
  /**
   * A mask over the low events word; updateHover installs a hover listener when any of these bits
   * is set.
   */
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
  /**
   * State bits for reportState; they combine in one int per node, so pressed and hovered together
   * give 3.
   */
  static final int STATE_FOCUSED = 4;
  static final int STATE_HOVERED = 2;
  static final int STATE_PRESSED = 1;
  private static final int STICKY_CELLS = 24;
  private static final int TEXT = 6;
  private static final int TRACK_STATES = 27;
  private static final int VIEW_PROPS = 19;
  private static final int VIEW_STYLE = 5;

  /**
   * Cleared in delete() when its view goes away, so it never outlives the node.
   */
  View accessibilityClicked;
  long accessibilityClickedAt;
  /**
   * Set by gateBlock() and cleared by gateRelease().
   */
  private View activeGate;
    /** The view whose transform is being applied right now; null outside transform(). */
    View animating;
    /** Current appearance value, set by the appearance opcode. */
    int appearance;
  private Audio audio;
  /**
   * Remembered alongside barStyle so applySystemBars and newly shown modals can reapply the same
   * visibility.
   */
  private boolean barHidden;
    // Set when a style op changes a view's hidden state while a stack is present.
    private boolean bottomBarDirty;
    private boolean focusAsked; // an autofocus input asked for focus on its first configure
  /**
   * The InputBox that last reported gaining focus through inputFocused(); cleared when it blurs or
   * is deleted.
   */
  private InputBox focused;
  /**
   * Non-null exactly while a pre-draw listener is installed to flush held slot values.
   */
  private ViewTreeObserver.OnPreDrawListener heldListener;
    private View keyboardLeaving; // view whose focused text field loses the keyboard
  /**
   * True between keyboard() returning true and the following keyboardSettled(); any other
   * keyboard() call resets it.
   */
  private boolean keyboardSettling;
    private IBinder keyboardToken; // its token, to close the IME
    private View keyboardWindow; // the window that showed it
    /** Layout animations declared by the batch being applied. */
    private Transition[] layoutAnimation;
  /**
   * Set by a long press (press phase 1) and reset on the next down, so the up that ends a long
   * press does not count as a keyboard-dismissing tap.
   */
  private boolean longPressed;
    private View movedFocus;// focused view to refocus after the move
    private View movedKeyboard; // focused field whose keyboard must be reopened after the move
  /**
   * True between leaveWindows() and the end of enterWindows(); focusChange ignores focus events
   * while it is set.
   */
  boolean moving;
    // The activity's requested orientation before the screen changed it.
    private Integer ownOrientation;
  /** Component previews also own their Activity's system bars. */
  boolean ownsSystemBars;
  /**
   * The foreign focus holder seen when a pending focus request started; retryFocus compares it
   * with the current holder.
   */
  private View pendingForeign;
    /** Whether the layout direction is right-to-left. */
    boolean rtl;
    // The selectable view whose text is currently selected.
    SelectableView selectedArea;
  TextBox selectedText;
  /**
   * Armed by touchDown when the down lands outside the active selection; touchMoved and touchUp
   * consume it.
   */
  private boolean tapEndsSelection;
  /**
   * The scroll box in tap-only mode; keyboardTap turns a plain tap on it into keyboard dismissal.
   */
  private ScrollBox tapScroll;
  private float tapX;
  private float tapY;
    // The screen's text language.
    Locale textLocale;
    /** Number of nodes currently listening for touch events. */
    int touchListeners;
    // Theme colors for dialogs.
    final int[] dialogColors = new int[10];
  /**
   * Open dialogs by dialog id.
   */
  final SparseArray<AlertDialog> dialogs = new SparseArray<>();
  /**
   * Each supplier is called by leaveWindows and returns a runnable that enterWindows runs to put
   * its dialog back.
   */
  final SparseArray<Supplier<Runnable>> dialogMoves = new SparseArray<>();
    // Last status bar style and visibility set by the screen.
    private int barStyle = -1;
    /** Every View this app has created, by node id. */
    final SparseArray<View> views = new SparseArray<>();
  // Key capture specs by node id.
  private final SparseArray<int[]> keyCaptures = new SparseArray<>();
  // Focusable props by node id; -1 when absent.
  private final SparseIntArray focusProps = new SparseIntArray();
  // Key-routing parents by node id.
  private final SparseIntArray keyParents = new SparseIntArray();

  private final View.OnFocusChangeListener focusChange = (view, gained) -> {
    // Focus changes during a window move are side effects of detaching, not user focus, so they
    // are neither reported nor allowed to change focusability.
    if (!(view instanceof Node) || moving) return;
    int id = ((Node) view).nodeId();
    // Any node gaining focus cancels a programmatic focus request that has not landed yet.
    if (gained) dropPendingFocus();
    // On blur, a node whose props don't allow touch focus stops being focusable in touch mode.
    if (!gained && !Focusable.touch(focusProps.get(id, -1))) view.setFocusableInTouchMode(false);
    // Without a native handle nothing can be reported; the focusability change above still
    // applies.
    if (handle() == 0) return;
    // Focus is always reported, because reportState adds STATE_FOCUSED to every node's tracked
    // mask.
    reportState(id, STATE_FOCUSED, gained);
    if (wants(id, gained ? Native.FOCUS : Native.BLUR)) event(id, gained ? Native.FOCUS : Native.BLUR);
  };

  private final View.OnTouchListener pointerFocus = (view, motion) -> {
    // Only the down of a touch decides pointer focus; later events of the gesture pass through
    // untouched.
    if (motion.getActionMasked() == MotionEvent.ACTION_DOWN && view instanceof Node) {
      int id = ((Node) view).nodeId();
      // The second argument is true when the current focus sits inside an InputBox, WidgetBox or
      // ComponentBox, since keyNode returns 0 only there and 1 for focus outside any node.
      if (Focusable.pointer(focusProps.get(id, -1),
              keyNode(view.getRootView().findFocus(), 1) == 0,
              view.getRootView().isInTouchMode()) && focusStop(id)
          && !view.isFocused()) {
        // Tells the native core the coming focus change was driven by a pointer.
        if (handle() != 0) Native.pointerInput(handle());
        view.requestFocus();
      }
    }
    // Returning false leaves the touch to the view's normal handling, so pointer focus never
    // swallows a press.
    return false;
  };
    /** Retained dynamic layer (transform/opacity/background) by node id. */
    private final SparseArray<Dynamic> statics = new SparseArray<>();
  // Event bitmasks by node id: bits 0-63 here, bits 64-127 in eventsHigh.
  private final SparseLongArray events = new SparseLongArray();
    /** High-word host event bits, parallel to {@link #events}. */
    private final SparseLongArray eventsHigh = new SparseLongArray();
  /**
   * One tracker per touch surface; modals add theirs and delete() removes a modal's tracker.
   */
  final ArrayList<TouchTracker> touchTrackers = new ArrayList<>();
  private final SparseArray<SelectableView> selectableViews = new SparseArray<>();
    // Scroll boxes blocked while a JS responder holds the touch.
    private final ArrayList<ScrollBox> blockedScrolls = new ArrayList<>();
  /**
   * Hit slop in px per node, ordered top, right, bottom, left; present only when at least one side
   * is nonzero.
   */
  private final SparseArray<float[]> slops = new SparseArray<>();
  // Accessibility state by node id; bit 0 of state marks the node disabled.
  private final SparseArray<A11y> a11y = new SparseArray<>();
    /** Refs created in the current batch — reset at the end of the batch. */
    private final HashSet<Integer> created = new HashSet<>();
    /** Inputs whose value push reported a pending value in this batch; reset at the end of the batch. */
    private final HashSet<Integer> staleValues = new HashSet<>();
    // Animations the layout mounter started itself.
    private final SparseArray<Animator> layoutAnimators = new SparseArray<>();
    private final SparseArray<ModalHost> modals = new SparseArray<>();
  private final SparseArray<ScreenOptions> screenOptions = new SparseArray<>();
    /** Node ids flagged by the nav-shader opcode. */
    final SparseBooleanArray navShaders = new SparseBooleanArray();
    /**
     * Filled by insertHosted for screens, modals and header items; removeHosted uses it to undo
     * that routing.
     */
    private final SparseIntArray hosts = new SparseIntArray(); // view id -> hosting container id
    // The dirty sets coalesce deferred work per host: stacks, screens and modals.
    private final LinkedHashSet<Integer> dirtyStacks = new LinkedHashSet<>();
  private final LinkedHashSet<Integer> dirtyScreens = new LinkedHashSet<>();
  private final LinkedHashSet<Integer> dirtyModals = new LinkedHashSet<>();
  /**
   * In creation order; backStack() walks it from the end so the newest stack answers back first.
   */
  private final ArrayList<StackBox> stacks = new ArrayList<>();
    /**
     * Ordered by when each modal was last shown, so the last entry is the topmost modal.
     */
    private final ArrayList<ModalHost> shownModals = new ArrayList<>();
    /**
     * Shared by layout transitions with curve 5 and by revealFocused, so both follow the
     * keyboard's motion.
     */
    private TimeInterpolator keyboardInterpolator = new AccelerateDecelerateInterpolator();
  private long keyboardDuration = 250L;
    /**
     * Long.MIN_VALUE until keyboardMotion() runs; keyboardAligned then sees a huge elapsed time
     * and does not seek.
     */
    private long keyboardStart = Long.MIN_VALUE;
  final Map<String, NshComponent.Factory> components = new HashMap<>();
  /**
   * Names already warned about, so a missing component logs once rather than on every mount.
   */
  private final Set<String> missingComponents = new HashSet<>();
  private final Map<String, NshView.ScrollWatcher> scrollWatchers = new HashMap<>();
  /** Scroll targets by key. */
  private final Map<String, ScrollBox> keyedScrolls = new HashMap<>();
    /** Per-node effects, handed to text boxes when they recolor. */
    private final SparseArray<Effects> effects = new SparseArray<>();
  /**
   * At most one style transition per node; a newer style cancels and replaces it.
   */
  private final SparseArray<ValueAnimator> transitions = new SparseArray<>();
  private final SparseArray<ValueAnimator> keyframeAnimators = new SparseArray<>();
    // Per-node current keyframes outputs, captured from the animator and read back in applyDynamic.
    private final SparseArray<Effects.Motion> motions = new SparseArray<>();
    // Which states each node reports: bit 1 pressed, bit 2 hovered.
    private final SparseIntArray trackedStates = new SparseIntArray();
    // Current state bits per node, so a change is reported once instead of once per motion event.
    private final SparseIntArray currentStates = new SparseIntArray();
    // RTL mirrors keyed by node id: 1 for a mirrored scroll box, 2 for its counter-mirrored children.
    private final SparseIntArray mirrors = new SparseIntArray();
  private final SparseArray<Feedback> feedback = new SparseArray<>();
  /**
   * Sticky offsets in px by node, written by slot 15 in animated().
   */
  private final HashMap<Integer, Float> stickyOffsets = new HashMap<>();
    // Sticky hosts keyed by node id; re-pinned whenever that node's dynamic values are applied.
    final HashMap<Integer, ScrollBox> stickyHosts = new HashMap<>();
  /**
   * Views queued by holdsReport during transform() for one deferred accessibility notification
   * each.
   */
  private final ArrayList<View> moved = new ArrayList<>();
    /** Slot values held back while their view is out of sight. */
    private final SparseArray<Held> held = new SparseArray<>();
  /**
   * Scratch rect reused by inSight() to avoid allocating on every output.
   */
  private final Rect sight = new Rect();
  /**
   * Node ids created with type 8; their frames are recorded in headerSizes instead of being
   * placed.
   */
  private final HashSet<Integer> headerItems = new HashSet<>();
  /**
   * Laid-out px width and height of each header item, as {width, height}.
   */
  final SparseArray<int[]> headerSizes = new SparseArray<>();
  /**
   * Restore runnables collected by leaveWindows and run once by enterWindows.
   */
  private final ArrayList<Runnable> movedDialogs = new ArrayList<>();
  /**
   * Node id of the scroll box currently padded for the keyboard, or -1.
   */
  private int avoided = -1;
  /**
   * Node id of a scroll box in another window that is waiting to shrink before revealing the
   * field, or -1.
   */
  private int shrinking = -1;
  /**
   * Screen y of the keyboard top; Integer.MAX_VALUE means the keyboard is hidden.
   */
  private int keyboardTop = Integer.MAX_VALUE;
    /** A focus request that could not be applied yet; retried after each batch. */
    private final PendingFocus pendingFocus = new PendingFocus();
  // Retries pending focus every frame until its target is an InputBox.
  private final Choreographer.FrameCallback pendingFocusFrame = frame -> {
    // A field wait is handled by InputBox itself, so the frame callback reposts only while the
    // target is not an InputBox.
    retryFocus();
    int id = pendingFocus.id();
    if (id != 0 && !(views.get(id) instanceof InputBox)) {
      Choreographer.getInstance().postFrameCallback(this.pendingFocusFrame);
    }
  };
  /**
   * Pan activation values per node: four floats followed by two ints stored as floats.
   */
  private final SparseArray<float[]> panActivations = new SparseArray<>();
  /**
   * Scroll boxes blocked by gateBlock, remembered so gateRelease can unblock exactly those.
   */
  private final ArrayList<ScrollBox> gatedScrolls = new ArrayList<>();
    /** The host view. */
    final NshView host;
  /**
   * The host's context, used for resources, system services and the theme.
   */
  final Context context;
    /** Display density (px per dp). */
    float density;
  /**
   * Shared image loader; the constructor wires its native redirect, inline and disk-cache hooks.
   */
  final Images images;
  /**
   * Node id 1 is the root box, created here and never delivered by a CREATE opcode.
   */
  final Box root;

  Mounter(NshView host, Images images) {
    // Field setup comes before the component registrations because their lambdas capture context.
    this.host = host;
    context = host.getContext();
    density = host.getResources().getDisplayMetrics().density;
    this.images = images;
    // Built-in components are registered under fixed names; each gets night() as a supplier so it
    // can follow appearance changes.
    components.put("nsh/tab-bar", parameters -> new TabBarComponent(
        context, parameters, this::night));
    components.put("nsh/menu-button", parameters -> new MenuButtonComponent(
        context, parameters, this::night));
    components.put("nsh/context-menu", parameters -> new ContextMenuComponent(
        context, parameters, this::night));
    // Every image hook reads handle() on each call and, except for redirects, answers null once
    // the handle is 0, so the loader never passes a stale handle to native code.
    images.redirects = (oldUrl, newUrl) -> Native.mediaRedirect(handle(), oldUrl, newUrl);
    images.inline = url -> { var h = handle(); return h == 0 ? null : Native.imageBytes(h, url); };
    images.disk = new Images.DiskCache() {
      @Override
      public Object lookup(String url) { var h = handle(); return h == 0 ? null : Native.imageCacheLookup(h, url); }
      @Override
      public byte[] complete(String url, int status, String[] names, byte[] values, String[] tags) {
        var h = handle(); return h == 0 ? null : Native.imageCacheComplete(h, url, status, names, values, tags);
      }
    };
    // The root is registered by hand because apply() never creates node 1.
    root = new Box(context, this, 1);
    views.put(1, root);
  }

  /** Applies the status bar style and night mode to the activity and shown modals. */
  void applySystemBars() {
    // barStyle is -1 until the screen sets one; clamping to 0 gives the value passed to the bars.
    int background = Math.max(barStyle, 0);
    boolean night = night();
    if (ownsSystemBars) DevActivity.systemBars(SystemUi.activity(context), night);
    // The status bar is left alone until a style arrives, unless component previews own the bars.
    if (barStyle >= 0 || ownsSystemBars) {
      SystemUi.statusBar(context, background, barHidden, night);
    }
    // Modals have their own windows, so each needs the bar state pushed to it too.
    for (ModalHost modal : shownModals) modal.systemBars(background, barHidden, night);
  }

  /** A nonzero `appearance` wins. Zero follows the context configuration. */
  boolean night() {
    // appearance 2 means night and any other nonzero value means day; only zero reads the system
    // night mode.
    if (appearance != 0) return appearance == 2;
    Configuration settings = context.getResources().getConfiguration();
    return (settings.uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
  }

  /**
   * True while either a text selection or a selectable-area selection is active.
   */
  boolean hasSelection() {
    return selectedText != null || selectedArea != null;
  }

  /**
   * Clears the area selection first and reports whether anything was cleared, which lets
   * handleBack consume the back press.
   */
  private boolean endSelection() {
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
    // && binds tighter than ||, so the tap ends the selection when the down lands outside
    // whichever selection is active.
    tapEndsSelection = selectedText != null && !selectedText.selectionContains(x, y)
        || selectedArea != null && !selectedArea.selectionContains(x, y);
    tapX = x; tapY = y;
  }

  void touchMoved(float x, float y, float slop) {
    // Once the finger travels beyond the slop the gesture is a drag and must not clear the
    // selection.
    if (tapEndsSelection && Math.hypot(x - tapX, y - tapY) > slop) tapEndsSelection = false;
  }

  void touchUp(boolean tap) {
    // The flag is cleared before the tap check, so a drag also disarms it for the next gesture.
    if (!tapEndsSelection) return;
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
    // Most screens have no selectable views, so the walk is skipped entirely.
    if (selectableViews.size() == 0) return null;
    SelectableView result = null;
    // The walk continues to the top and overwrites result, so the outermost selectable ancestor
    // wins over an inner one.
    for (Object current = view; current instanceof View; current = ((View) current).getParent()) {
      if (current instanceof Node) {
        SelectableView candidate = selectableViews.get(((Node) current).nodeId());
        // The identity check skips entries whose node id now maps to a different view.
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

  /**
   * 0 means no native core is attached; most senders check it before calling into Native.
   */
  long handle() {
    return host.handle;
  }

  View view(int nodeId) {
    return views.get(nodeId);
  }

  /** Converts logical pixels to device pixels. */
  private int px(float logical) {
    // Rounds to the nearest device pixel; at density 2.625 a value of 10 becomes 26.
    return Math.round(logical * density);
  }

  /**
   * Scroll boxes get the ratio of new to old density, so going from 2.0 to 3.0 rescales their
   * offsets by 1.5.
   */
  void setDensity(float scale) {
    float factor = scale / density;
    // Stored before the loops, so anything they trigger that calls px() already uses the new
    // density.
    density = scale;
    for (int i = 0; i < views.size(); i++) {
      View view = views.valueAt(i);
      if (view instanceof ScrollBox) ((ScrollBox) view).rescale(factor);
    }
    for (int i = 0; i < modals.size(); i++) modals.valueAt(i).densityChanged();
  }

    /**
     * Executes one mount batch, reading little-endian opcodes straight off the bytes and resolving object operands
     * through {@code strings}.
     */
    void apply(byte[] bytes, Object[] strings, long stamp) {
        // The wrap shares the batch array without copying it; the byte order must match the
        // writer.
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Every case reads all of its operands even when the target view is missing, since a short
        // read would misalign every later opcode in the batch.
        while (buf.hasRemaining()) {
            int opcode = buf.getInt();
            switch (opcode) {
                case CREATE -> create(buf.getInt(), buf.getInt());
                case INSERT -> insert(buf.getInt(), buf.getInt(), buf.getInt());
                case REMOVE -> {
                    int removed = buf.getInt();
                    // The keyboard state of a focused field in the removed subtree is captured
                    // before it detaches, for settleKeyboardLeaving at the end of the batch.
                    noteKeyboardLeaving(views.get(removed));
                    // Hosted children (screens, modals, header items) are removed through their
                    // host; other views detach, possibly behind an exit animation.
                    if (!removeHosted(removed)) remove(removed);
                }
                case DELETE -> delete(buf.getInt());
                case FRAME -> frame(buf.getInt(), buf.getFloat(), buf.getFloat(), buf.getFloat(), buf.getFloat());
                case VIEW_STYLE -> style(buf);
                case TEXT -> {
                    View textView = views.get(buf.getInt());
                    Object paragraph = strings[buf.getInt()];
                    // Text geometry arrives in dp and is scaled when it is handed to the layout.
                    float x = buf.getFloat(), y = buf.getFloat(), width = buf.getFloat(), height = buf.getFloat();
                    int linkCount = buf.getInt();
                    // Each link takes seven words: three ints, a 64-bit event mask split into low and
                    // high words, and two skipped words.
                    int[] links = new int[linkCount * 3];
                    long[] linkEvents = new long[linkCount];
                    for (int k = 0; k < linkCount; k++) {
                        links[k * 3] = buf.getInt(); links[k * 3 + 1] = buf.getInt(); links[k * 3 + 2] = buf.getInt();
                        // The low word is masked to 32 bits, because a negative int would
                        // otherwise sign-extend over the high word.
                        linkEvents[k] = (((long) buf.getInt()) & 0xFFFFFFFFL) | (((long) buf.getInt()) << 32);
                        buf.getInt(); buf.getInt(); // two further words per link, unused here
                    }
                    int select = buf.getInt();
                    Integer tint = optColor(buf);
                    boolean uniform = buf.getInt() != 0;
                    int uniformColor = buf.getInt(), runCount = buf.getInt();
                    // Copy-text runs: an offset and a string-table entry each.
                    int[] runIndices = runCount == 0 ? TextLayouts.NO_COPIES : new int[runCount];
                    String[] runTexts = runCount == 0 ? TextLayouts.NO_COPY_TEXTS : new String[runCount];
                    for (int k = 0; k < runCount; k++) { runIndices[k] = buf.getInt(); runTexts[k] = (String) strings[buf.getInt()]; }
                    if (textView instanceof TextBox text) {
                        // Copy texts and selectability are set before the layout, and colours
                        // after it, because recolor works on the layout just set.
                        text.setCopyTexts(runIndices, runTexts);
                        text.setSelectable(select == 1, select == 0, tint);
                        text.setLayout((Layout) paragraph, x * density, y * density, width * density, height * density);
                        text.recolor(uniform, uniformColor, effects.get(text.id));
                        text.setLinks(links, linkEvents);
                        // Links need a Pressable even when the node has no press events of its
                        // own.
                        if (linkCount > 0 && text.press == null) text.press = new Pressable(text, this, text.id);
                        // The text stays clickable while it has links or its pressable wants
                        // presses for itself.
                        text.setClickable(linkCount > 0 || (text.press != null && text.press.ownWanted()));
                    }
                }
                case EVENTS -> {
                    int eventsId = buf.getInt();
                    // Both words are rebuilt the same way as link masks: low 32 bits masked, high
                    // 32 bits shifted.
                    long low = (((long) buf.getInt()) & 0xFFFFFFFFL) | (((long) buf.getInt()) << 32);
                    long high = (((long) buf.getInt()) & 0xFFFFFFFFL) | (((long) buf.getInt()) << 32);
                    // A zero high word is deleted rather than stored, so wants() on bits 64 and up
                    // reads 0 from the missing entry.
                    if (high != 0) eventsHigh.put(eventsId, high); else eventsHigh.delete(eventsId);
                    // touchListeners counts nodes with this bit set and changes only on a
                    // transition: unset to set adds 1, set to unset subtracts 1, and set to set
                    // leaves it alone.
                    long hadTouch = events.get(eventsId) & 0x8000_0000_00L, nowTouch = low & 0x8000_0000_00L;
                    if (hadTouch != nowTouch) touchListeners += nowTouch != 0 ? 1 : -1;
                    events.put(eventsId, low);
                    View eventView = views.get(eventsId);
                    if (eventView != null) updateHover(eventsId, eventView);
                    // Bit 0 alone decides whether a Box is clickable.
                    if (eventView instanceof Box box) { box.events = low; box.setClickable((low & 1) != 0); }
                    if (eventView instanceof ScrollBox scroll) scroll.events = low;
                    // Any bit of 0x6003 counts as listening for taps.
                    boolean tapListening = (low & 0x6003) != 0;
                    // Pressables are created lazily on the first tap-listening mask and are not
                    // removed here when the mask later clears.
                    if ((eventView instanceof TextBox text) && tapListening && text.press == null) text.press = new Pressable(eventView, this, eventsId);
                    if ((eventView instanceof ImageBox image) && tapListening && image.press == null) image.press = new Pressable(eventView, this, eventsId);
                    if ((eventView instanceof InputBox input) && tapListening && input.press == null) input.press = new Pressable(eventView, this, eventsId, false, true);
                    // Text and image views follow the tap mask, and text also stays clickable
                    // while it has links.
                    if ((eventView instanceof TextBox) || (eventView instanceof ImageBox)) eventView.setClickable(tapListening || (eventView instanceof TextBox text && text.hasLinks()));
                    updateFocusable(eventsId, eventView);
                }
                case IMAGE -> {
                    int imageId = buf.getInt();
                    int uriIndex = buf.getInt();
                    int resizeMode = buf.getInt();
                    String placeholder = optString(buf, strings);
                    float blur = buf.getFloat();
                    float fade = buf.getFloat();
                    int xFlags = buf.getInt();
                    float positionX = buf.getFloat();
                    int yFlags = buf.getInt();
                    float positionY = buf.getFloat();
                    int flags = buf.getInt();
                    // A negative index means no source; image() then clears the box.
                    String uri = uriIndex >= 0 ? (String) strings[uriIndex] : null;
                    // Blur arrives in dp and is loaded in px.
                    int blurPx = px(blur);
                    // A negative fade means none was given.
                    int fadeMs = fade < 0.0F ? -1 : Math.round(fade);
                    // Bit 0 of flags selects the pool for the source and bit 1 the pool for the
                    // placeholder.
                    image(imageId, uri, resizeMode, placeholder, blurPx, fadeMs, (flags & 1) != 0, (flags & 2) != 0);
                    View imageView = views.get(imageId);
                    if (imageView instanceof ImageBox image) {
                        // Bit 2 marks a value that is not scaled by density.
                        if ((xFlags & 2) == 0) positionX *= density;
                        image.positionX = positionX;
                        if ((yFlags & 2) == 0) positionY *= density;
                        image.positionY = positionY;
                        // Packs both 2-bit flag sets: x in bits 0-1 and y in bits 2-3, so xFlags 2
                        // and yFlags 1 give 2 | 4 = 6.
                        image.positionFlags = xFlags & 3 | (yFlags & 3) << 2;
                    }
                }
                case SCROLL_CONFIG -> {
                    View target = views.get(buf.getInt());
                    boolean horizontal = buf.getInt() != 0;
                    boolean showBars = buf.getInt() != 0;
                    int dismissMode = buf.getInt();
                    boolean mirrored = buf.getInt() != 0;
                    if (target instanceof ScrollBox scrollView) {
                        // configure runs before the mirror, so setMirrored re-applies transforms
                        // to the reconfigured box.
                        scrollView.configure(horizontal, showBars, dismissMode);
                        setMirrored(scrollView, mirrored);
                    }
                }
                case SCROLL_CONTENT -> {
                    View target = views.get(buf.getInt());
                    float width = buf.getFloat(), height = buf.getFloat();
                    // Content size arrives in dp and is stored in px.
                    if (target instanceof ScrollBox scrollView) scrollView.setContentSize(px(width), px(height));
                }
                case SCROLL_BY -> {
                    View target = views.get(buf.getInt());
                    float x = buf.getFloat(), y = buf.getFloat();
                    if (target instanceof ScrollBox scroll) scroll.scrollByPx(px(x), px(y));
                }
                case REFRESHING -> {
                    View target = views.get(buf.getInt());
                    boolean enabled = buf.getInt() != 0;
                    if (target instanceof ScrollBox scroll) scroll.setRefreshing(enabled);
                }
                case DYNAMIC -> {
                    int key = buf.getInt();
                    View effectHost = views.get(key);
                    Dynamic dynamic = statics.get(key);
                    // Re-applies the retained statics, which also folds in any keyframe motion the
                    // node carries.
                    if (effectHost != null && dynamic != null) applyDynamic(effectHost, dynamic);
                    if (effectHost instanceof ComponentBox component) {
                        NshComponent behavior = component.component;
                        // A Rust component advances to the batch stamp; other components drop
                        // their animated overrides.
                        if (behavior instanceof RustComponent rust) rust.step(stamp);
                        else component.forgetAnimated();
                    }
                }
                case GESTURES -> {
                    View target = views.get(buf.getInt());
                    // The word after the node id is skipped.
                    buf.getInt();
                    int panAxis = buf.getInt();
                    boolean pinchable = buf.getInt() != 0;
                    boolean rotatable = buf.getInt() != 0;
                    if (target instanceof Box box) {
                        box.panAxis = panAxis;
                        box.pinchable = pinchable;
                        box.rotatable = rotatable;
                    }
                }
                case INPUT -> input(buf, strings);
                case INPUT_VALUE -> {
                    int nodeId = buf.getInt();
                    View target = views.get(nodeId);
                    String text = (String) strings[buf.getInt()];
                    int sequence = buf.getInt();
                    // setValue returns true when the push left a value pending, and staleValues
                    // then makes a selection command later in the same batch skip this input.
                    if (target instanceof InputBox input && input.setValue(text, sequence)) staleValues.add(nodeId);
                }
                case INPUT_CONTENT -> {
                    View target = views.get(buf.getInt());
                    float x = buf.getFloat(), y = buf.getFloat(), width = buf.getFloat(), height = buf.getFloat();
                    // Right and bottom edges are rounded on their own before subtracting, so
                    // adjacent rects share edges. At density 1.5 with x 1 and width 1 this gives
                    // px(2) - px(1) = 3 - 2 = 1 px rather than px(1) = 2.
                    if (target instanceof InputBox input) input.setContent(px(x), px(y), px(x + width) - px(x), px(y + height) - px(y));
                }
                case COMMAND -> command(buf, strings, stamp);
                case VIEW_PROPS -> viewProps(buf, strings);
                // The three transitions: [0] fades or scales in, at the end of the batch (appear()),
                // the views created after this opcode that have a parent by then; [1] is used by
                // frame() to animate the new frame of a view that already had one and was not
                // created in this batch; [2] is the exit that remove() plays before detaching a
                // view. A later opcode 20 in the same batch replaces all three.
                case LAYOUT_ANIMATION -> layoutAnimation = new Transition[]{transition(buf), transition(buf), transition(buf)};
                case SCREEN_CONFIG -> screenConfig(buf, strings);
                case MODAL_CONFIG -> {
                    ModalHost modal = modals.get(buf.getInt());
                    int animation = buf.getInt();
                    // The word after the animation is skipped.
                    buf.getInt();
                    boolean statusBar = buf.getInt() != 0;
                    boolean escape = buf.getInt() != 0;
                    // A missing modal still had all of its words read above.
                    if (modal != null) { modal.animation = animation; modal.closeOnEscape = escape; modal.setStatusBarTranslucent(statusBar); }
                }
                case NATIVE_PROPS -> nativeProps(buf, strings);
                case STICKY_CELLS -> {
                    View target = views.get(buf.getInt());
                    int count = buf.getInt();
                    int[] ids = new int[count];
                    float[] pins = new float[count], leaves = new float[count];
                    // Pin and leave distances are scaled to px here; ids are node ids of the
                    // sticky cells.
                    for (int k = 0; k < count; k++) { ids[k] = buf.getInt(); pins[k] = buf.getFloat() * density; leaves[k] = buf.getFloat() * density; }
                    if (target instanceof ScrollBox scroll) scroll.setSticky(ids, pins, leaves);
                }
                case SCROLL_BEHAVIOR -> {
                    // All twenty-plus fields are read before the type check so the buffer stays
                    // aligned.
                    View target = views.get(buf.getInt());
                    boolean paging = buf.getInt() != 0;
                    float snapInterval = buf.getFloat();
                    int offsetCount = buf.getInt();
                    float[] snapOffsets = new float[offsetCount];
                    for (int k = 0; k < offsetCount; k++) snapOffsets[k] = buf.getFloat();
                    int snapAlignment = buf.getInt();
                    float deceleration = buf.getFloat();
                    boolean enabled = buf.getInt() != 0;
                    boolean bounces = buf.getInt() != 0;
                    float insetTop = buf.getFloat();
                    float insetRight = buf.getFloat();
                    float insetBottom = buf.getFloat();
                    float insetLeft = buf.getFloat();
                    int keyboardTaps = buf.getInt();
                    boolean oneStep = buf.getInt() != 0;
                    boolean zoomEnabled = buf.getInt() != 0;
                    float minZoom = buf.getFloat();
                    float maxZoom = buf.getFloat();
                    boolean bouncesZoom = buf.getInt() != 0;
                    boolean pinch = buf.getInt() != 0;
                    boolean centerContent = buf.getInt() != 0;
                    boolean customRefresh = buf.getInt() != 0;
                    float refreshOffset = buf.getFloat();
                    float top = buf.getFloat(), right = buf.getFloat(), bottom = buf.getFloat(), left = buf.getFloat();
                    if (target instanceof ScrollBox scrollView) {
                        scrollView.setBehavior(paging, snapInterval, snapOffsets, snapAlignment, deceleration, enabled, bounces, insetTop, insetRight, insetBottom, insetLeft, keyboardTaps, oneStep);
                        scrollView.setZoom(zoomEnabled, minZoom, maxZoom, bouncesZoom, pinch, centerContent);
                        scrollView.setRefresh(customRefresh, refreshOffset);
                        scrollView.setBarInset(top, right, bottom, left);
                    }
                }
                // Modals mirror separately because they live in their own windows.
                case LAYOUT_DIRECTION -> { rtl = buf.getInt() != 0; host.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR); for (int k = 0; k < modals.size(); k++) modals.valueAt(k).mirror(rtl); }
                case TRACK_STATES -> trackStates(buf.getInt(), buf.getInt());
                case CANVAS -> {
                    View target = views.get(buf.getInt());
                    // asIntBuffer is a view with its own position, so the byte buffer is advanced
                    // by hand past the ints it copied.
                    int[] offsets = new int[buf.getInt()]; buf.asIntBuffer().get(offsets);
                    ((Buffer) buf).position(buf.position() + offsets.length * 4);
                    if (target instanceof CanvasBox canvas) drawing(canvas, offsets, strings);
                }
                // A negative name index yields null, which finds no factory and logs once.
                case COMPONENT -> component(buf.getInt(), string(strings, buf.getInt()));
                case COMPONENT_PROPS -> {
                    View target = views.get(buf.getInt());
                    int count = buf.getInt();
                    NshComponent behavior = target instanceof ComponentBox component ? component.component : null;
                    if (behavior instanceof RustComponent rust) {
                        // Rust components take their props natively; the key and value indices are
                        // skipped and the component steps to the stamp.
                        for (int k = 0; k < count; k++) { buf.getInt(); buf.getInt(); }
                        rust.step(stamp);
                    } else {
                        for (int k = 0; k < count; k++) {
                            String key = string(strings, buf.getInt());
                            String json = string(strings, buf.getInt());
                            // Props reach a component only once it exists; values are parsed from
                            // JSON.
                            if (behavior != null) behavior.setProp(key, Json.parse(json));
                        }
                    }
                }
                // Records the overflow rect in px when visible and clears it otherwise.
                case OVERFLOW -> { View target = views.get(buf.getInt()); boolean visible = buf.getInt() != 0; float x = buf.getFloat(), y = buf.getFloat(), width = buf.getFloat(), height = buf.getFloat(); if (target instanceof Box box) box.overflow = visible ? new RectF(x * density, y * density, (x + width) * density, (y + height) * density) : null; }
                case ACCESSIBILITY_LABEL -> {
                    int accessibilityId = buf.getInt();
                    String label = string(strings, buf.getInt());
                    View accessibilityView = views.get(accessibilityId);
                    A11y access = a11y.get(accessibilityId);
                    // The label changes only when viewProps has already registered accessibility
                    // for the node.
                    if (accessibilityView != null && access != null) { access.label = label; access.apply(accessibilityView); }
                }
                case APPEARANCE -> {
                    appearance = buf.getInt();
                    // Every tab bar and screen is told, because each reads night() when it
                    // restyles.
                    for (int k = 0; k < views.size(); k++) {
                        View view = views.valueAt(k);
                        if (view instanceof ComponentBox box && box.component instanceof TabBarComponent tabs) tabs.appearanceChanged();
                        if (view instanceof StackBox.ScreenBox screen) screen.appearanceChanged();
                    }
                    // System bars follow the new appearance at once.
                    applySystemBars();
                }
                case COMPONENT_PROP_SLOTS -> {
                    View target = views.get(buf.getInt());
                    int count = buf.getInt();
                    String[] ids = new String[count];
                    for (int k = 0; k < count; k++) ids[k] = string(strings, buf.getInt());
                    if (target instanceof ComponentBox component) {
                        NshComponent behavior = component.component;
                        // Slot ids are read in full; Rust components ignore them and step, others
                        // keep them.
                        if (behavior instanceof RustComponent rust) rust.step(stamp);
                        else component.slots = ids;
                    }
                }
                // Operands are read in order before the type check.
                case SHADER -> { View shaderView = views.get(buf.getInt()); boolean locked = buf.getInt() != 0; int profile = buf.getInt(); float scale = buf.getFloat(); int freeze = buf.getInt(); if (shaderView instanceof Box box) box.setShader(locked, profile, scale, freeze); }
                case SHADER_TRANSITION -> { View transitionView = views.get(buf.getInt()); float strength = buf.getFloat(); if (transitionView instanceof Box box) box.startTransition(strength); }
                case SHADER_INPUT -> { View snapshotView = views.get(buf.getInt()); if (snapshotView instanceof Box box) box.picturesChanged(); }
                case NAV_SHADER -> {
                    int shaderId = buf.getInt();
                    // A zero flag deletes the node from the set rather than storing false.
                    if (buf.getInt() != 0) navShaders.put(shaderId, true); else navShaders.delete(shaderId);
                }
                // An unknown opcode has an unknown operand layout, so nothing after it could be
                // read safely.
                default -> throw new IllegalStateException("nsh: unknown mount opcode " + opcode);
            }
        }
        // Appear animations run after all opcodes so every new view has its parent and its initial
        // style.
        if (layoutAnimation != null) {
            appear(layoutAnimation[0]);
            layoutAnimation = null;
        }
        // Both per-batch sets are cleared before navigation and focus run, since those steps must
        // not see this batch's leftovers.
        created.clear();
        staleValues.clear();
        finishNavigation();
        // A request for a view created in this batch may now be satisfiable.
        if (pendingFocus.id() != 0) retryFocus();
        settleKeyboardLeaving();
        // Flushes accessibility notifications queued during this batch before native outputs
        // arrive.
        reportMoves();
        // afterBatch can return animated values, which are applied like any other outputs.
        outputs(Native.afterBatch(handle(), stamp));
    }

    /** The flowing keyboard inset begins from this resolved curve instead of snapping at settle. */
    void keyboardMotion(TimeInterpolator curve, long duration) {
        // A null curve falls back to ease-in-out rather than leaving the old curve in place.
        keyboardInterpolator = curve != null ? curve : new AccelerateDecelerateInterpolator();
        keyboardDuration = duration;
        // Marks the start of the keyboard timeline that keyboardAligned seeks into.
        keyboardStart = AnimationUtils.currentAnimationTimeMillis();
    }

    // Curve 5 follows the keyboard's own motion.
    private TimeInterpolator interpolator(Transition t) {
        // Any other curve builds a fresh interpolator from the transition's own fields.
        return t.curve == 5 ? keyboardInterpolator : t.interpolator();
    }

    /**
     * The animator starts first so that keyboardAligned can seek a running animator.
     */
    private void start(ValueAnimator animator, Transition t) {
        animator.start();
        if (t.curve == 5) keyboardAligned(animator);
    }

    /** Seeks an already-running animator to the shared keyboard timeline. */
    private void keyboardAligned(ValueAnimator animator) {
        // Keyboard-relative time minus the animator's own delay: with the keyboard started 100 ms
        // ago and no delay, a 250 ms animator is moved to 100 ms.
        long elapsed = AnimationUtils.currentAnimationTimeMillis() - keyboardStart - animator.getStartDelay();
        // Outside the animator's range nothing is seeked, so a late start plays from the beginning
        // rather than jumping to its end.
        if (elapsed > 0 && elapsed < animator.getDuration()) animator.setCurrentPlayTime(elapsed);
    }

    /**
     * type picks the view class; any type without its own case, including 0, becomes a plain Box.
     */
    private void create(int id, int type) {
        View view;
        switch (type) {
            case 1:
                view = new TextBox(context, this, id);
                break;
            case 2: {
                // The callback needs the box it belongs to, which exists only after construction.
                ImageBox[] self = new ImageBox[1];
                self[0] = new ImageBox(context, id, new Images.Callback() {
                    @Override
                    public void done(Images.Image image, String error) {
                        // Resolved through the array at call time, when the box has been built.
                        Mounter.this.imageDone(self[0], image, error);
                    }

                    @Override
                    public void progress(long loaded, long total) {
                        // Progress events are sent only to nodes listening for them, as numbers in
                        // a map.
                        if (Mounter.this.wants(id, Native.PROGRESS)) {
                            Mounter.this.eventMap(id, Native.PROGRESS, new String[]{"loaded", "total"},
                                    new Object[]{(double) loaded, (double) total});
                        }
                    }
                }, (image, error) -> placeholderDone(self[0], image));
                view = self[0];
                break;
            }
            case 3:
                view = new ScrollBox(context, this, id);
                break;
            case 4:
                view = new InputBox(context, this, id);
                break;
            case 5: {
                StackBox stack = new StackBox(context, this, id);
                // Stacks also join the ordered list used by back handling and bottom bar sync.
                stacks.add(stack);
                view = stack;
                break;
            }
            case 6:
                view = new StackBox.ScreenBox(context, this, id);
                break;
            case 7: {
                ModalHost modal = new ModalHost(context, this, id);
                modals.put(id, modal);
                // A modal's node maps to the modal's root view, not to a window.
                view = modal.root;
                break;
            }
            case 8: {
                // Header items are plain boxes whose frames are recorded rather than placed.
                headerItems.add(id);
                view = new Box(context, this, id);
                break;
            }
            case 12:
                view = WebBox.make(context, this, id);
                break;
            case 13:
                view = new VideoBox(context, this, host, id);
                break;
            case 14:
                view = new CanvasBox(context, this, id);
                break;
            case 15:
                view = new ComponentBox(context, this, id);
                break;
            default:
                view = new Box(context, this, id);
                break;
        }
        views.put(id, view);
        // Focusability is decided at creation from any props already stored for this id.
        updateFocusable(id, view);
        // Only views created after a LAYOUT_ANIMATION opcode in this batch are animated in.
        if (layoutAnimation != null) {
            created.add(id);
        }
    }

    void destroyComponents() {
        // Tears down everything owned outside the view tree: notifications, orientation, pending
        // focus and audio.
        Notifications.forget(this);
        // Mask 0 restores the activity's own orientation.
        orientations(0);
        dropPendingFocus();
        if (audio != null) {
            audio.release();
            audio = null;
        }
        // Components, web and video boxes hold resources of their own and are destroyed; scroll
        // boxes are unmounted and lose their keys.
        for (int i = 0; i < views.size(); i++) {
            View view = views.valueAt(i);
            if (view instanceof ComponentBox) {
                ((ComponentBox) view).destroy();
            }
            if (view instanceof WebBox) {
                ((WebBox) view).destroy();
            }
            if (view instanceof VideoBox) {
                ((VideoBox) view).destroy();
            }
            if (view instanceof ScrollBox) {
                ScrollBox scroll = (ScrollBox) view;
                scroll.unmounted = true;
                unkeyScroll(scroll);
            }
        }
    }

    void watchScroll(String key, NshView.ScrollWatcher watcher) {
        // A null watcher unregisters the key.
        if (watcher == null) {
            scrollWatchers.remove(key);
            return;
        }
        scrollWatchers.put(key, watcher);
        ScrollBox attached = keyedScrolls.get(key);
        // A watcher registered after its scroll box already exists is attached immediately.
        if (attached != null) {
            watcher.onAttached(new NshScrollHandle(attached, key));
        }
    }

    private void keyScroll(ScrollBox scroll, String key) {
        // Re-keying with the same key (including null to null) is a no-op.
        if (Objects.equals(scroll.hostKey, key)) {
            return;
        }
        // The old key is released first so each scroll holds at most one key.
        unkeyScroll(scroll);
        if (key == null) {
            return;
        }
        ScrollBox taken = keyedScrolls.get(key);
        // Each key maps to at most one scroll box; a new claimant evicts the previous holder,
        // whose watcher sees a detach before the new attach.
        if (taken != null) {
            unkeyScroll(taken);
        }
        scroll.hostKey = key;
        keyedScrolls.put(key, scroll);
        NshView.ScrollWatcher watcher = scrollWatchers.get(key);
        if (watcher != null) {
            watcher.onAttached(new NshScrollHandle(scroll, key));
        }
    }

    private void unkeyScroll(ScrollBox scroll) {
        String key = scroll.hostKey;
        if (key == null) {
            return;
        }
        scroll.hostKey = null;
        scroll.hostListeners.clear();
        // If another box took the key meanwhile, only this box's fields are cleared and the
        // watcher keeps its current box.
        if (keyedScrolls.get(key) != scroll) {
            return;
        }
        keyedScrolls.remove(key);
        NshView.ScrollWatcher watcher = scrollWatchers.get(key);
        if (watcher != null) {
            watcher.onDetached();
        }
    }

    private Audio audio() {
        // Audio is created on first use and released in destroyComponents.
        if (audio == null) {
            audio = new Audio(this);
        }
        return audio;
    }

    void dropShaders() {
        for (int i = 0; i < views.size(); i++) {
            View view = views.valueAt(i);
            if (view instanceof Box) {
                ((Box) view).dropShader();
            }
        }
        // Nav shader flags are dropped along with the shaders themselves.
        navShaders.clear();
    }

    private void component(int node, String name) {
        View box = views.get(node);
        // A COMPONENT opcode for a node that is not a ComponentBox is ignored.
        if (!(box instanceof ComponentBox)) {
            return;
        }
        NshComponent.Factory factory = components.get(name);
        if (factory == null) {
            // Set.add returns false for a name already seen, so each missing name warns once.
            if (missingComponents.add(name)) {
                Log.w("nsh", "no native component is registered as `" + name
                        + "`: it renders an empty view");
            }
            return;
        }
        ComponentBox comp = (ComponentBox) box;
        // The factory gets a context naming the host and the node id.
        comp.attach(factory.create(new NshComponentContext(host, node)));
        if (comp.component instanceof TabBarComponent) {
            // A tab bar affects the bottom bar, which is re-synced at the end of the batch.
            bottomBarDirty = true;
        }
    }

    /**
     * Decides which ViewGroup receives a node's children; a TextBox hosts inline children itself,
     * and null makes insert() ignore the child.
     */
    private static ViewGroup container(View view) {
        if (view instanceof StackBox.ScreenBox) {
            return ((StackBox.ScreenBox) view).root;
        }
        if (view instanceof ScrollBox) {
            return ((ScrollBox) view).content;
        }
        if (view instanceof Box) {
            return ((Box) view).container();
        }
        if (view instanceof TextBox) {
            return (TextBox) view;
        }
        return null;
    }

    private void insert(int parent, int child, int before) {
        // A focused field that is re-inserted in the same batch keeps its keyboard, so the pending
        // hide is forgotten.
        if (keyboardLeaving != null && views.get(child) == keyboardLeaving) {
            forgetKeyboardLeaving();
        }
        // Screens, modals and header items are routed through their host instead of being added as
        // plain children.
        if (insertHosted(parent, child, before)) {
            return;
        }
        View parentView = views.get(parent);
        View childView = views.get(child);
        ViewGroup to = container(parentView);
        if (to == null || childView == null) {
            return;
        }
        // A node still animating an exit or a frame is snapped: the animator is cancelled and its
        // statics re-applied, so it reappears with its styled alpha and scale.
        Animator finishing = layoutAnimators.get(child);
        if (finishing != null) {
            finishing.cancel();
            Dynamic settled = statics.get(child);
            if (settled != null) {
                applyDynamic(childView, settled);
            }
        }
        // addView throws for a child that still has a parent, so the child is detached first,
        // which also turns a move into remove plus add.
        detach(childView);
        int index = -1;
        if (before >= 0) {
            View beforeView = views.get(before);
            if (beforeView != null) {
                // A missing or foreign before view leaves index at -1, which appends.
                index = to.indexOfChild(beforeView);
            }
        }
        to.addView(childView, index);
        Box.place(childView);
        // Children of a mirrored scroll box (mirror 1) are counter-mirrored (2); anywhere else the
        // mirror is 0.
        int mirrored =
                parentView instanceof ScrollBox && mirrors.get(parent) == 1 ? 2 : 0;
        // Transforms are re-applied only when the mirror changed, using default values for a view
        // that has never had a style.
        if (mirrors.get(child) != mirrored) {
            if (mirrored == 0) {
                mirrors.delete(child);
            } else {
                mirrors.put(child, mirrored);
            }
            Dynamic dyn = statics.get(child);
            if (dyn == null) dyn = new Dynamic();
            applyDynamic(childView, dyn);
        }
        // Keep sticky headers in front of newly inserted children.
        if (parentView instanceof ScrollBox) {
            ScrollBox scroll = (ScrollBox) parentView;
            if (scroll.hasSticky()) {
                scroll.frontSticky();
            }
        }
    }

    private static void detach(View view) {
        if (view == null) {
            // A null view is ignored, so callers can pass the result of views.get directly.
            return;
        }
        ViewParent parent = view.getParent();
        // A parent that is not a ViewGroup is left alone.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    private void remove(int node) {
        View view = views.get(node);
        Transition exit = layoutAnimation != null ? layoutAnimation[2] : null;
        // Without a declared exit, or for a view that is not attached, removal is immediate.
        if (view == null || exit == null || view.getParent() == null) {
            detach(view);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(exit.duration);
        animator.setStartDelay(exit.delay);
        animator.setInterpolator(interpolator(exit));
        // The starting alpha and scale are captured so the exit scales down from what is painted
        // now.
        float alpha = view.getAlpha();
        float scaleX = view.getScaleX();
        float scaleY = view.getScaleY();
        animator.addUpdateListener(a -> {
            // Runs from 1 down to 0; at an animated value of 0.25 a view at alpha 0.8 shows 0.6.
            float amount = 1 - (float) a.getAnimatedValue();
            if (exit.property == 1) {
                view.setScaleX(scaleX * amount);
                view.setScaleY(scaleY * amount);
            } else {
                view.setAlpha(alpha * amount);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // onAnimationEnd also runs after a cancel, so this flag tells the two apart.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator a) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                // Only this animator's own entry is removed; a newer animator for the node keeps
                // its slot.
                if (layoutAnimators.get(node) == a) {
                    layoutAnimators.remove(node);
                }
                // A cancelled exit leaves the view attached, as when insert() takes the node back.
                if (!cancelled) {
                    detach(view);
                    // The statics are re-applied after detaching so a view reused later does not
                    // keep the faded or shrunk values.
                    Dynamic dynamic = statics.get(node);
                    if (dynamic != null) {
                        applyDynamic(view, dynamic);
                    }
                }
            }
        });
        // Registered so insert(), frame() and delete() can cancel the exit.
        layoutAnimators.put(node, animator);
        start(animator, exit);
    }

    private void appear(Transition change) {
        if (change == null) {
            return;
        }
        for (int id : created) {
            View view = views.get(id);
            // Created views that were never inserted, or were already removed, are skipped.
            if (view == null || view.getParent() == null) {
                continue;
            }
            // The animation ends on the values style() already applied, not on 1.
            float alpha = view.getAlpha();
            float scaleX = view.getScaleX();
            float scaleY = view.getScaleY();
            // Property 1 scales the view in; any other property fades it.
            if (change.property == 1) {
                view.setScaleX(0);
                view.setScaleY(0);
            } else {
                view.setAlpha(0);
            }
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(change.duration);
            animator.setStartDelay(change.delay);
            animator.setInterpolator(interpolator(change));
            animator.addUpdateListener(a -> {
                float value = (float) a.getAnimatedValue();
                if (change.property == 1) {
                    view.setScaleX(scaleX * value);
                    view.setScaleY(scaleY * value);
                } else {
                    view.setAlpha(alpha * value);
                }
            });
            start(animator, change);
        }
    }

    private void delete(int node) {
        View view = views.get(node);
        // The keyboard is noted only for a deleted view that is still attached.
        if (view != null && view.getParent() != null) {
            noteKeyboardLeaving(view);
        }
        // A pending focus on the deleted node can never land, so it is dropped with a warning.
        if (node == pendingFocus.id()) {
            dropPendingFocus();
            Log.w("nsh", "focus(): view " + node + " was removed before it was shown; "
                    + "the request is dropped");
        }
        // A focused managed view needs focusChange attached before releasing, so the blur that
        // follows is still reported.
        if (view != null && managed(view) && view.isFocused()) {
            view.setOnFocusChangeListener(focusChange);
            releaseFocus(view);
        }
        // Hosted children leave their host's lists and mark it dirty.
        removeHosted(node);
        ModalHost modal = modals.get(node);
        if (modal != null) {
            modal.dismiss();
            shownModals.remove(modal);
            modals.remove(node);
            // The modal's touch tracker goes away with it, so cancelTouches no longer reaches it.
            touchTrackers.remove(modal.touches());
        }
        if (view instanceof StackBox) {
            stacks.remove(view);
        }
        SelectableView sel = selectableViews.get(node);
        if (sel != null) {
            sel.remove();
            selectableViews.remove(node);
        }
        screenOptions.remove(node);
        navShaders.delete(node);
        if (view instanceof Box) {
            ((Box) view).dropShader();
        }
        Animator running = layoutAnimators.get(node);
        if (running != null) {
            running.cancel();
        }
        // Style transitions and keyframes for the node are cancelled along with its layout
        // animator.
        stopEffects(node);
        detach(view);
        if (view instanceof ImageBox) {
            ImageBox image = (ImageBox) view;
            // In-flight image requests are cancelled before the image is cleared, so late
            // callbacks find nothing to load.
            cancelImage(image);
            image.setImage(null, 0);
        }
        if (view instanceof WebBox) {
            ((WebBox) view).destroy();
        }
        if (view instanceof VideoBox) {
            ((VideoBox) view).destroy();
        }
        if (view instanceof ComponentBox) {
            ((ComponentBox) view).destroy();
        }
        if (view instanceof ScrollBox) {
            ScrollBox gone = (ScrollBox) view;
            gone.unmounted = true;
            unkeyScroll(gone);
        }
        if (view == focused) {
            focused = null;
        }
        // Each per-node table is cleared, so a recycled node id starts clean.
        views.remove(node);
        headerItems.remove(node);
        headerSizes.remove(node);
        statics.remove(node);
        feedback.remove(node);
        mirrors.delete(node);
        // The touch listener count drops only when this node had the touch bit set.
        if ((events.get(node) & 0x8000000000L) != 0L) {
            touchListeners--;
        }
        events.delete(node);
        eventsHigh.delete(node);
        keyCaptures.remove(node);
        focusProps.delete(node);
        keyParents.delete(node);
        slops.remove(node);
        a11y.remove(node);
        held.remove(node);
        if (accessibilityClicked == view) accessibilityClicked = null;
    }

    private void frame(int node, float x, float y, float width, float height) {
        View view = views.get(node);
        // The root is sized by the host through rootSize, never by a frame opcode.
        if (view == null || node == 1) {
            return;
        }
        // A screen places its inner root at the origin with the given size, whatever position the
        // frame carries.
        if (view instanceof StackBox.ScreenBox) {
            Box screen = ((StackBox.ScreenBox) view).root;
            Box.Frame f = Box.frame(screen);
            f.left = 0;
            f.top = 0;
            f.right = px(width);
            f.bottom = px(height);
            Box.place(screen);
            return;
        }
        if (headerItems.contains(node)) {
            // Record the laid-out size; a header already mounted in a toolbar or header row
            // also gets it as its layout size.
            headerSizes.put(node, new int[]{px(width), px(height)});
            if (view.getParent() instanceof Toolbar || view.getParent() instanceof StackBox.ScreenBox.HeaderRow) {
                ViewGroup.LayoutParams slot = view.getLayoutParams();
                // Layout params are kept at least 1 px, so a zero-sized header item stays
                // measurable.
                slot.width = Math.max(1, px(width));
                slot.height = Math.max(1, px(height));
                view.setLayoutParams(slot);
            }
            return;
        }
        Box.Frame f = Box.frame(view);
        // No non-empty prior frame means this node is mounting.
        boolean mount = f.right <= f.left || f.bottom <= f.top;
        // The frame-change transition applies only in a batch that declared layout animations.
        Transition change = layoutAnimation != null ? layoutAnimation[1] : null;
        // Only nodes that existed before this transaction and already had some extent animate.
        boolean animate = change != null && !created.contains(node)
                && (f.right > f.left || f.bottom > f.top);
        // The current frame is the start point, so a frame interrupted by another frame animates
        // from where it visibly is.
        int[] from = new int[] {
                f.left, f.top, f.right, f.bottom };
        // Every edge is rounded on its own, as in INPUT_CONTENT, so adjacent frames meet without
        // gaps.
        int[] to = new int[] { px(x), px(y), px(x + width), px(y + height) };
        Animator running = layoutAnimators.get(node);
        // With no animation the running layout animator, including an exit started by remove(), is
        // cancelled and the frame lands directly.
        if (running != null && !animate) {
            running.cancel();
        }
        if (animate) {
            ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
            anim.setDuration(change.duration);
            anim.setStartDelay(change.delay);
            anim.setInterpolator(interpolator(change));
            anim.addUpdateListener(a -> {
                float value = (float) a.getAnimatedValue();
                // Straight linear blend per edge: going from left 0 to left 100, a value of 0.25
                // places the left edge at 25.
                f.left = Math.round(from[0] + (to[0] - from[0]) * value);
                f.top = Math.round(from[1] + (to[1] - from[1]) * value);
                f.right = Math.round(from[2] + (to[2] - from[2]) * value);
                f.bottom = Math.round(from[3] + (to[3] - from[3]) * value);
                Box.place(view);
            });
            // A frame animator already running is cancelled only after the new one is built, so
            // the new run starts from the values painted last.
            if (running != null) {
                running.cancel();
            }
            layoutAnimators.put(node, anim);
            // The mover stamp and its targets let laidOutOffset and laidOutHeight use where the
            // frame is going rather than where it is now.
            f.mover = anim;
            f.toTop = to[1];
            f.toBottom = to[3];
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) {
                    // Only our own end clears the mover stamp; a replaced run must not
                    // erase the stamp the newer run set.
                    if (f.mover == a) {
                        f.mover = null;
                    }
                }
            });
            start(anim, change);
        } else {
            // Retire any in-flight mover and place the final frame directly.
            f.mover = null;
            f.left = to[0];
            f.top = to[1];
            f.right = to[2];
            f.bottom = to[3];
            Box.place(view);
        }
        // Only a stack cares whether a view gained or lost a non-empty frame, and then its bottom
        // bar is re-synced.
        if (!stacks.isEmpty()) {
            boolean wasLaidOut = !mount;
            boolean nowLaidOut = to[2] > to[0] && to[3] > to[1];
            if (wasLaidOut != nowLaidOut) {
                bottomBarDirty = true;
            }
        }
        if (view instanceof ImageBox) {
            // An image waits for a size, so each new frame may start its load.
            loadImage((ImageBox) view);
        }
    }

    private Decor decor(View view) {
        return Decor.of(view);
    }

    private static Transition transition(ByteBuffer b) {
        // A zero flag means no transition, and only that word is consumed.
        if (b.getInt() == 0) {
            return null;
        }
        Transition t = new Transition();
        t.curve = b.getInt();
        t.damping = b.getFloat();
        // Curve 6 carries a count and that many samples, curve 7 four bezier control values; other
        // curves carry neither.
        if (t.curve == 6) {
            t.samples = new float[b.getInt()];
            for (int i = 0; i < t.samples.length; i++) {
                t.samples[i] = b.getFloat();
            }
        }
        if (t.curve == 7) {
            t.bezier = new float[4];
            for (int i = 0; i < 4; i++) {
                t.bezier[i] = b.getFloat();
            }
        }
        t.property = b.getInt();
        // Duration and delay arrive as floats and are truncated to whole milliseconds.
        t.duration = (long) b.getFloat();
        t.delay = (long) b.getFloat();
        return t;
    }

    private void style(ByteBuffer b) {
        // The operand layout is fixed and ends with Effects.read, and every part is read before
        // the view is looked up.
        int id = b.getInt();
        View v = views.get(id);

        int background = b.getInt();
        float[] radii = { b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat() };
        boolean continuous = b.getInt() != 0;
        float[] borderWidths = { b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat() };
        int[] borderColors = { b.getInt(), b.getInt(), b.getInt(), b.getInt() };
        int borderStyle = b.getInt();
        float opacity = b.getFloat();
        boolean clipsChildren = b.getInt() != 0;

        Dynamic dynamic = new Dynamic();
        dynamic.tx = b.getFloat();
        dynamic.ty = b.getFloat();
        dynamic.sx = b.getFloat();
        dynamic.sy = b.getFloat();
        dynamic.rotate = b.getFloat();
        dynamic.rotateX = b.getFloat();
        dynamic.rotateY = b.getFloat();
        dynamic.perspective = b.getFloat();

        boolean hasTint = b.getInt() != 0;
        int tint = b.getInt();

        float elevation = b.getFloat();
        boolean originXFraction = b.getInt() == 1;
        float originX = b.getFloat();
        boolean originYFraction = b.getInt() == 1;
        float originY = b.getFloat();
        boolean backfaceHidden = b.getInt() != 0;
        boolean hasClipPath = b.getInt() != 0;
        float[] clipPath = new float[12];
        // Twelve values are always read whether or not a clip path is present.
        for (int i = 0; i < clipPath.length; i++) clipPath[i] = b.getFloat();
        // The first four values and the last four arrive in dp; scale them to pixels.
        for (int i = 0; i < 4; i++) {
            clipPath[i] *= density;
            clipPath[i + 8] *= density;
        }
        // Effects.read consumes the rest of the operand, scaling its own dp values.
        Effects fx = Effects.read(b, density);

        dynamic.opacity = opacity;
        dynamic.background = background;
        dynamic.borderColors = borderColors;

        // A style for a missing view returns only after every operand was read.
        if (v == null) return;

        Dynamic prevStatic = statics.get(id);
        // The new statics replace the old before the snapshot is taken, but the snapshot reads the
        // previous Dynamic passed in explicitly.
        statics.put(id, dynamic);

        // Snapshot the currently-painted values before they're overwritten, so each animator can
        // tween from "what the user sees right now" to the just-applied target.
        Decor d = decor(v);
        // No snapshot, and so no transition, for a view's first style, a view that is not
        // attached, or a style with no transition properties; the first style simply lands.
        Snapshot snap = (fx.transitionProps != 0 && prevStatic != null && v.isAttachedToWindow())
                ? new Snapshot(v, d, prevStatic) : null;

        if (d != null) {
            for (int i = 0; i < 4; i++) {
                // Radii and border widths arrive in dp; colours are copied as is.
                d.radii[i] = radii[i] * density;
                d.borderWidths[i] = borderWidths[i] * density;
                d.borderColors[i] = borderColors[i];
            }
            // The ripple mask reads the decor's radii, so it has to redraw after they change.
            rippleMaskDirty(id);
            d.borderStyle = borderStyle;
            d.continuous = continuous;
            // A fractional origin stays a fraction of the size; an absolute one is scaled to px.
            d.originX = originXFraction ? originX : originX * density;
            d.originXFraction = originXFraction;
            d.originY = originYFraction ? originY : originY * density;
            d.originYFraction = originYFraction;
            d.backfaceHidden = backfaceHidden;
            d.clipPath = hasClipPath ? clipPath : null;
            // Only a stack cares about `hidden`, so a change elsewhere needs no extra work.
            if (!stacks.isEmpty() && d.hidden != fx.hidden) bottomBarDirty = true;
            d.hidden = fx.hidden;
            d.boxShadows = fx.shadows;
            d.boxShadowColors = fx.shadowColors;
            d.gradients = fx.gradients;
            d.masks = fx.masks;
            d.outlineWidth = fx.outlineWidth;
            d.outlineColor = fx.outlineColor;
            d.outlineStyle = fx.outlineStyle;
            d.outlineOffset = fx.outlineOffset;
            d.setBackdrop(v, fx.backdrop.blur);
            d.applyPivot(v);
        }
        Effects lastFx = effects.get(id);
        // Filters and blend are re-applied only when they changed, which avoids redoing a costly
        // effect on every style.
        if (lastFx == null || !lastFx.filters.same(fx.filters) || lastFx.blend != fx.blend) {
            Effects.apply(v, fx);
        }
        // On the first style the cursor is set only when it is nonzero; afterwards only when it
        // changed.
        if (lastFx == null ? fx.cursor != 0 : lastFx.cursor != fx.cursor) Effects.cursor(v, fx.cursor);
        effects.put(id, fx);

        // The style cascade may re-send unchanged keyframes on every style(); restarting them
        // then would jerk the element forward.
        boolean keyframesChanged;
        // With no previous effects any nonzero keyframes id counts as a change; otherwise the id
        // or the duration must differ.
        if (lastFx == null) keyframesChanged = fx.keyframes != 0;
        else keyframesChanged = lastFx.keyframes != fx.keyframes || lastFx.animationDuration != fx.animationDuration;

        // Elevation arrives in dp.
        v.setElevation(elevation * density);

        // Elevated views other than boxes, text and input views get their decor clip set here.
        if (elevation > 0f && d != null
                && !(v instanceof Box) && !(v instanceof TextBox) && !(v instanceof InputBox)) {
            d.clip(v, false);
        }

        if (v instanceof Box) {
            Box box = (Box) v;
            // A Box keeps the flag and derives its own clipping from it.
            box.clip = clipsChildren;
            box.updateClip();
        } else if (v instanceof ScrollBox) {
            // A scroll box always clips to its decor.
            d.clip(v, true);
        } else if (v instanceof TextBox || v instanceof InputBox) {
            d.clip(v, clipsChildren);
        }

        if (v instanceof ImageBox) {
            ((ImageBox) v).setTint(hasTint ? tint : 0);
        }

        // Statics are applied before the transition starts, so the decor holds the targets that
        // transition() captures.
        applyDynamic(v, dynamic);

        // Kick transitions AFTER the target is applied so the animator reads the element's
        // current styles as the end value.
        if (snap != null) {
            transition(v, id, d, snap, dynamic, fx);
        } else {
            // An earlier transition would otherwise tick on towards its old target.
            ValueAnimator running = transitions.get(id);
            if (running != null) running.cancel();
        }

        // Drive after everything else is set up — keyframes may own alpha/scale for its lifetime.
        if (keyframesChanged) keyframes(v, id, fx);

        // One invalidate covers all of the decor changes above.
        v.invalidate();
    }

    /**
     * Interpolates between two serialized colours. Alpha interpolates on its own and each channel
     * in premultiplied space so that fading a colour to transparent does not pass through its own
     * hue. `progress` is clamped.
     */
    static int lerpColor(int from, int to, float progress) {
        if (from == to) return from; // skip the work for unchanged props (most lerps)
        // Out-of-range progress is clamped, so an overshooting interpolator cannot leave the two
        // colours' range.
        float p = Math.max(0f, Math.min(1f, progress));
        // Alpha is kept as a float so the channel arithmetic below sees the exact interpolated
        // value.
        float fromA = (from >>> 24) & 0xff;
        float toA = (to >>> 24) & 0xff;
        float alpha = fromA + (toA - fromA) * p;
        int a = Math.round(Math.max(0f, Math.min(255f, alpha)));
        // A fully transparent result returns alpha alone, which also avoids dividing by zero
        // below.
        if (alpha <= 0f) return a << 24;
        int result = a << 24;
        for (int shift = 16; shift >= 0; shift -= 8) {
            float fc = ((from >>> shift) & 0xff) * fromA;
            float tc = ((to >>> shift) & 0xff) * toA;
            // Each channel was premultiplied by its own alpha, so dividing by the interpolated
            // alpha undoes exactly that.
            float premul = fc + (tc - fc) * p;
            // For opaque red (0xFFFF0000) to transparent blue (0x000000FF) at 0.5: alpha is 127.5
            // (rounded to 128), red premultiplies to 65025 and 0 and blends to 32512.5, and
            // divided by 127.5 gives 255, while blue stays 0. The result is 0x80FF0000, a
            // half-transparent red with no purple in between.
            int c = Math.round(Math.max(0f, Math.min(255f, premul / alpha)));
            result |= c << shift;
        }
        return result;
    }

    private void transition(View v, int id, Decor d, Snapshot snap, Dynamic target, Effects fx) {
        ValueAnimator existing = transitions.get(id);
        // The earlier transition is cancelled first, so its listener cannot write old values over
        // the new run.
        if (existing != null) existing.cancel();

        // Targets are cloned from the decor after style() applied them, because the update
        // listener writes the decor arrays on every tick.
        final int fillTarget = d != null ? d.fill : 0;
        final int[] borderTarget = d != null ? d.borderColors.clone() : new int[4];
        final float[] radiiTarget = d != null ? d.radii.clone() : new float[4];
        final float[] bwTarget = d != null ? d.borderWidths.clone() : new float[4];

        // Bits 0, 1, 2, 4 and 5 of transitionProps select fill and border colour, opacity,
        // transform, radius with border width, and clip path.
        final boolean tFill = (fx.transitionProps & (1 << 0)) != 0;
        final boolean tOpacity = (fx.transitionProps & (1 << 1)) != 0;
        final boolean tTransform = (fx.transitionProps & (1 << 2)) != 0;
        final boolean tRadius = (fx.transitionProps & (1 << 4)) != 0;
        final float[] clipTarget = d != null ? d.clipPath : null;
        // The clip animates only when both ends exist and actually differ; otherwise the new clip
        // is already in place.
        final boolean tClip = (fx.transitionProps & (1 << 5)) != 0 && clipTarget != null
                && snap.clipPath != null && !Arrays.equals(clipTarget, snap.clipPath);
        // One buffer is reused on every tick and installed as the decor's clip path.
        final float[] clipBuf = tClip ? snap.clipPath.clone() : null;

        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration((long) fx.transitionDuration);
        va.setStartDelay((long) fx.transitionDelay);
        va.setInterpolator(fx.transitionInterpolator());

        // Reused across update ticks so the interpolator doesn't churn the heap.
        final Dynamic current = new Dynamic();

        va.addUpdateListener(a -> {
            // The animated value passes straight into the lerps, so an overshooting interpolator
            // can carry radii and translations past their targets.
            float t = (Float) a.getAnimatedValue();
            if (d != null) {
                if (tFill) {
                    d.fill = lerpColor(snap.fill, fillTarget, t);
                    for (int i = 0; i < 4; i++) {
                        d.borderColors[i] = lerpColor(snap.borderColors[i], borderTarget[i], t);
                    }
                }
                if (tRadius) {
                    for (int i = 0; i < 4; i++) {
                        d.radii[i] = snap.radii[i] + (radiiTarget[i] - snap.radii[i]) * t;
                        d.borderWidths[i] = snap.borderWidths[i] + (bwTarget[i] - snap.borderWidths[i]) * t;
                    }
                    // d.radii was just updated, so the mask has to follow along every tick.
                    rippleMaskDirty(id);
                }
                if (tClip) {
                    for (int i = 0; i < 12; i++) {
                        clipBuf[i] = snap.clipPath[i] + (clipTarget[i] - snap.clipPath[i]) * t;
                    }
                    // The last four values never go below zero.
                    for (int i = 8; i < 12; i++) {
                        // Values that overshoot below zero are clamped to 0.
                        clipBuf[i] = Math.max(0f, clipBuf[i]);
                    }
                    d.clipPath = clipBuf;
                }
            }

            // Properties not transitioning take their target at once, so a transform-only
            // transition does not hold opacity at its old value.
            current.opacity = tOpacity
                    ? snap.opacity + (target.opacity - snap.opacity) * t
                    : target.opacity;
            current.tx = tTransform ? snap.tx + (target.tx - snap.tx) * t : target.tx;
            current.ty = tTransform ? snap.ty + (target.ty - snap.ty) * t : target.ty;
            current.sx = tTransform ? snap.sx + (target.sx - snap.sx) * t : target.sx;
            current.sy = tTransform ? snap.sy + (target.sy - snap.sy) * t : target.sy;
            current.rotate = tTransform ? snap.rotate + (target.rotate - snap.rotate) * t : target.rotate;
            // 3D rotation and perspective never transition; they take their target each tick.
            current.rotateX = target.rotateX;
            current.rotateY = target.rotateY;
            current.perspective = target.perspective;

            // The fill and border colours are taken from the decor, so the colours interpolated
            // above pass through applyDynamic unchanged.
            current.background = d != null ? d.fill : target.background;
            if (d != null) System.arraycopy(d.borderColors, 0, current.borderColors, 0, 4);

            applyDynamic(v, current);
            v.invalidate();
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // Only this animator's own entry is removed, so a replacement is not forgotten.
                if (transitions.get(id) == animation) transitions.remove(id);
            }
        });
        transitions.put(id, va);

        // Re-pin d to the snapshot so the first tick's lerp math reads the OLD as the start value.
        // The animator's listener then overrides on every frame anyway.
        if (d != null && tFill) {
            // Only fill and border colours are rewound here; radius and transform values take
            // effect from the first tick.
            d.fill = snap.fill;
            System.arraycopy(snap.borderColors, 0, d.borderColors, 0, 4);
        }
        if (tClip) d.clipPath = clipBuf;
        va.start();
    }

    /**
     * Stops an element's transition and keyframe animators and drops its keyframe motion.
     */
    private void stopEffects(int id) {
        // Map entries are removed before cancelling, so end listeners find no entry of theirs to
        // clean up.
        ValueAnimator animation = transitions.get(id);
        transitions.remove(id);
        if (animation != null) animation.cancel();
        animation = keyframeAnimators.get(id);
        keyframeAnimators.remove(id);
        motions.remove(id);
        if (animation != null) animation.cancel();
    }

    /**
     * Cancels every running animation the mounter owns: layout animators, transitions and
     * keyframes. The maps are cleared before cancelling so no listener finds a stale entry.
     */
    void cancelAnimations() {
        // Copies are taken before clearing because cancel() runs listeners that read and remove
        // entries.
        ArrayList<Animator> running = new ArrayList<>();
        for (int i = 0; i < layoutAnimators.size(); i++) running.add(layoutAnimators.valueAt(i));
        for (int i = 0; i < transitions.size(); i++) running.add(transitions.valueAt(i));
        for (int i = 0; i < keyframeAnimators.size(); i++) running.add(keyframeAnimators.valueAt(i));
        layoutAnimators.clear();
        transitions.clear();
        keyframeAnimators.clear();
        motions.clear();
        for (Animator a : running) a.cancel();
    }

    /**
     * Starts a Keyframes drive for the element. Replaces any in-flight one.
     */
    private void keyframes(View v, int id, Effects fx) {
        // A new keyframes id or duration restarts from the start; the old motion is dropped first.
        ValueAnimator existing = keyframeAnimators.get(id);
        if (existing != null) existing.cancel();
        keyframeAnimators.remove(id);
        motions.remove(id);
        // Zero keyframes means none: the statics are re-applied without motion, which resets any
        // alpha or scale the old keyframes held.
        if (fx.keyframes == 0) {
            Dynamic d = statics.get(id);
            if (d != null) applyDynamic(v, d);
            return;
        }
        final Effects.Motion out = new Effects.Motion();
        // The motion is registered before the animator starts, so applyDynamic picks it up from
        // the first tick.
        motions.put(id, out);
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration((long) fx.animationDuration);
        va.setStartDelay((long) fx.animationDelay);
        va.setInterpolator(new LinearInterpolator());
        // A negative count repeats forever, and n iterations become n - 1 repeats, so 3 plays
        // three times while 0 or 1 play once.
        va.setRepeatCount(fx.iterations < 0 ? ValueAnimator.INFINITE : Math.max(0, fx.iterations - 1));
        final int kf = fx.keyframes;
        // The easing is copied so later changes to the effects do not alter a running drive.
        final float[] easing = fx.animationEasing.clone();
        va.addUpdateListener(a -> {
            // Writes the keyframe outputs for this fraction into out, passing the view height for
            // keyframes that depend on it.
            Effects.keyframes(kf, (Float) a.getAnimatedValue(), v.getHeight(), easing, out);
            Dynamic d = statics.get(id);
            // The retained statics are composed with the fresh motion each tick.
            if (d != null) applyDynamic(v, d); // recompose statics + the freshly-written motion
        });
        keyframeAnimators.put(id, va);
        va.start();
    }

    /** Whether the view tracks its pressed state (bit 1). */
    boolean tracksPress(int id) {
        return (trackedStates.get(id) & STATE_PRESSED) != 0;
    }

    /**
     * Declares which states a view reports, and installs hover only if asked for it.
     */
    private void trackStates(int id, int mask) {
        // The mask is stored even before the view exists, so a later view picks it up through
        // EVENTS.
        trackedStates.put(id, mask);
        View v = views.get(id);
        if (v == null) return;
        updateHover(id, v);
    }

    /** (Re)decides whether this view needs a hover listener at all, and installs or drops it. */
    private void updateHover(int id, View v) {
        // Hovered state (bit 2) or pointer enter (51), leave (52) or move (56) events.
        boolean hover = (trackedStates.get(id) & STATE_HOVERED) != 0
                || (events.get(id) & MOUSE_EVENTS) != 0L;
        // A view with neither hover state nor mouse events gets no hover listener, so hovering
        // costs nothing there.
        if (!hover) {
            v.setOnHoverListener(null);
            return;
        }
        v.setOnHoverListener((hv, e) -> {
            int action = e.getActionMasked();
            int kind;
            if (action == MotionEvent.ACTION_HOVER_ENTER) {
                reportState(id, STATE_HOVERED, true);
                kind = Native.MOUSE_ENTER;
            } else if (action == MotionEvent.ACTION_HOVER_EXIT) {
                reportState(id, STATE_HOVERED, false);
                kind = Native.MOUSE_LEAVE;
            } else if (action == MotionEvent.ACTION_HOVER_MOVE) {
                kind = Native.MOUSE_MOVE;
            } else {
                // Other hover actions are ignored and not consumed.
                return false;
            }
            if (wants(id, kind)) mouse(id, kind, hv, e);
            // An enter is also a move to where the pointer now is.
            if (kind == Native.MOUSE_ENTER && wants(id, Native.MOUSE_MOVE)) {
                mouse(id, Native.MOUSE_MOVE, hv, e);
            }
            // Returning false leaves the hover event to the view's default handling.
            return false;
        });
    }

    /** Reports one hover gesture, coordinates in dp relative to the target and to the root. */
    private void mouse(int id, int kind, View v, MotionEvent e) {
        // A view in the host's window measures against the host; a view in another window, such as
        // a modal, measures against that window's root.
        View root = v.getRootView() == host.getRootView() ? host : v.getRootView();
        int[] at = new int[2];
        int[] rootAt = new int[2];
        v.getLocationOnScreen(at);
        root.getLocationOnScreen(rootAt);
        float d = density;
        // Window-relative coordinates add the view's offset from the root: with the view at screen
        // x 300, the root at 100 and the pointer at local 10, that gives 210 px, or 105 at density
        // 2.
        Native.mouse(handle(), id, kind,
                e.getX() / d, e.getY() / d,
                (e.getX() + at[0] - rootAt[0]) / d, (e.getY() + at[1] - rootAt[1]) / d,
                modifiers(e.getMetaState()));
    }

    /**
     * Sets or clears one state bit and reports it when the view tracks that state or the bit is 4.
     */
    void reportState(int id, int state, boolean active) {
        // Bits are stored even for states not tracked, so later reports carry the full current
        // combination.
        int prev = currentStates.get(id);
        int next = active ? (prev | state) : (prev & ~state);
        // An unchanged bit reports nothing, so repeated motion events cost nothing.
        if (next == prev) return;
        currentStates.put(id, next);
        // Focus is tracked for every node.
        int tracked = trackedStates.get(id) | STATE_FOCUSED;
        if ((state & tracked) != 0) {
            // Only tracked bits are sent: with pressed and focus tracked and a hover entering
            // while pressed, the stored bits become 3 but nothing is sent; a later press change
            // sends next & tracked.
            Native.states(handle(), id, next & tracked);
        }
    }

    /** Applies or clears a scroll box's RTL mirror and re-applies its and its children's transforms. */
    private void setMirrored(ScrollBox view, boolean mirrored) {
        int key = view.id;
        boolean current = mirrors.get(key) == 1;
        // Unchanged mirroring skips the re-application below.
        if (current == mirrored) return;

        if (mirrored) {
            mirrors.put(key, 1);
        } else {
            mirrors.delete(key);
        }

        Dynamic dynamic = statics.get(key);
        if (dynamic == null) dynamic = new Dynamic();
        // The box itself is flipped through applyDynamic, with defaults for a box that has never
        // had a style.
        applyDynamic(view, dynamic);

        ViewGroup content = view.content;
        // Only direct content children are counter-mirrored; their descendants inherit the result
        // visually.
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (!(child instanceof Node)) continue;

            int childKey = ((Node) child).nodeId();
            if (mirrored) {
                mirrors.put(childKey, 2);
            } else {
                mirrors.delete(childKey);
            }

            Dynamic childDynamic = statics.get(childKey);
            if (childDynamic == null) childDynamic = new Dynamic();
            applyDynamic(child, childDynamic);
        }
    }

    private int mirror(View v) {
        // 0 for views that are not nodes or not mirrored, 1 for a mirrored scroll box, 2 for its
        // counter-mirrored children.
        return (v instanceof Node) ? mirrors.get(((Node) v).nodeId()) : 0;
    }

    private void applyDynamic(View v, Dynamic d) {
        // A counter-mirrored child (2) flips its x translation and rotations so it reads as an
        // unmirrored child of a mirrored scroll box.
        int m = mirror(v);
        // The sign s flips x translation and the z and y rotations of a counter-mirrored child.
        float s = m == 2 ? -1f : 1f;
        // -1 matches no motion, so views that are not nodes get none.
        Effects.Motion motion = motions.get(v instanceof Node ? ((Node) v).nodeId() : -1);

        // Keyframe motion multiplies alpha and scale and adds to rotation and y translation.
        v.setAlpha(d.opacity * (motion != null ? motion.alpha : 1f));
        // Translations arrive in dp; keyframe y motion is added as it comes, with no density
        // scaling.
        v.setTranslationX(d.tx * s * density);
        v.setTranslationY(d.ty * density + (motion != null ? motion.ty : 0f));
        float sx = motion != null ? motion.scale : 1f;
        // Both mirror kinds flip scaleX, so a mirrored scroll box and its flipped-back children
        // each get -sx, while translation flips only for kind 2.
        v.setScaleX((m != 0 ? -d.sx : d.sx) * sx);
        v.setScaleY(d.sy * sx);
        v.setRotation((d.rotate + (motion != null ? motion.rotate : 0f)) * s);
        // rotateX keeps its sign; rotateY flips with the counter-mirror.
        v.setRotationX(d.rotateX);
        v.setRotationY(d.rotateY * s);
        setPerspective(v, d.perspective);
        // A sticky host re-pins its headers whenever one of them gets new transforms.
        if (!stickyHosts.isEmpty() && v instanceof Node) {
            ScrollBox host = stickyHosts.get(((Node) v).nodeId());
            if (host != null) host.pinSticky();
        }
        // Re-assert backface-visibility after the transform changed.
        Decor flipDecor = decor(v);
        // Backface visibility depends on the rotation just set.
        if (flipDecor != null) flipDecor.applyBackface(v);

        // Transition ticks pass interpolated fill and border colours through here, so the decor
        // is updated only when they differ.
        Decor fillDecor = decor(v);
        if (fillDecor != null && (fillDecor.fill != d.background
                || !Arrays.equals(fillDecor.borderColors, d.borderColors))) {
            fillDecor.fill = d.background;
            System.arraycopy(d.borderColors, 0, fillDecor.borderColors, 0, 4);
            v.invalidate();
        }
        // A text box re-derives its text colour after its look changes.
        if (v instanceof TextBox) ((TextBox) v).setColor(false, 0);
    }

    private void setPerspective(View v, float requested) {
        // Zero is replaced by a small constant so the division below stays finite.
        float dp = requested == 0f ? 0.00078125F : requested;
        // The distance is density squared times √5 divided by the requested value, taken as
        // positive; at density 2 the zero substitute gives about 11449.
        float distance = Math.abs(density * density * (-1f / dp) * (float) Math.sqrt(5));
        // Skip the call when the distance is effectively unchanged.
        if (Math.abs(Math.abs(v.getCameraDistance()) - distance) <= 1e-5f * distance) return;
        v.setCameraDistance(distance);
    }

    /** Long-press delay for the view, falling back to the system timeout. */
    int longPressDelay(int id) {
        Feedback f = feedback.get(id);
        // A stored delay of 0 is honoured; only negative values fall back.
        return f != null && f.longPressDelay >= 0 ? f.longPressDelay
                : ViewConfiguration.getLongPressTimeout();
    }

    /** Re-render the ripple (its mask shape may have changed). */
    private void rippleMaskDirty(int id) {
        Feedback f = feedback.get(id);
        // Only an installed ripple has a mask to redraw.
        if (f != null && f.ripple != null) f.ripple.invalidateSelf();
    }

    boolean hasPressFeedback(int id) {
        Feedback f = feedback.get(id);
        // A node shows press feedback when it tracks the pressed state or carries a ripple.
        return tracksPress(id) || f != null && f.ripple != null;
    }

    void pressFeedback(View view, int id, boolean pressed, float x, float y) {
        // The state is reported before the ripple lookup, so nodes without Feedback still get
        // pressed states.
        reportState(id, STATE_PRESSED, pressed);
        Feedback f = feedback.get(id);
        if (f == null) return;
        if (f.ripple != null) {
            // The hotspot moves only on press so the release animates from where the finger went
            // down.
            if (pressed) f.ripple.setHotspot(x, y);
            f.ripple.setState(pressed
                    ? new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }
                    : new int[] { android.R.attr.state_enabled });
        }
    }

    /**
     * Install or remove the ripple. Flag 1 enables it, flag 2 leaves it unmasked, flag 4
     * puts it in the foreground; otherwise it is layered above the decor background.
     */
    private void setRipple(View view, Feedback f, int flags, Integer color, float radius) {
        Decor decor;
        // Only boxes, text and image views have a decor; other views get no ripple.
        if (view instanceof Box) decor = ((Box) view).decor;
        else if (view instanceof TextBox) decor = ((TextBox) view).decor;
        else if (view instanceof ImageBox) decor = ((ImageBox) view).decor;
        else decor = null;
        if (decor == null) return;
        // Drop the previous ripple, restoring the plain background.
        if (f.ripple != null) {
            // Any previous ripple is removed first, restoring the decor as background or clearing
            // the foreground.
            if (f.rippleForeground) view.setForeground(null); else view.setBackground(decor);
            f.ripple = null;
        }
        // Without bit 1 the call only removes.
        if ((flags & 1) == 0) return;
        // An absent colour uses the theme highlight.
        int tint = color != null ? color : themeHighlight();
        Drawable mask;
        // Bit 2 asks for an unmasked ripple, which RippleDrawable draws past the view's shape.
        if ((flags & 2) != 0) {
            mask = null;
        } else {
            final Decor shape = decor;
            // The mask follows the decor's outline.
            mask = new Drawable() {
                private final Path path = new Path();
                private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                @Override
                public void draw(Canvas canvas) {
                    // The mask contributes only its shape, so the opaque white paint just marks
                    // the covered area.
                    paint.setColor(0xFFFFFFFF);
                    canvas.drawPath(shape.shape(getBounds(), 0f, path), paint);
                }

                @Override
                public void setAlpha(int alpha) {}

                @Override
                public void setColorFilter(ColorFilter filter) {}

                @Override
                public int getOpacity() {
                    return PixelFormat.TRANSLUCENT;
                }
            };
        }
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(tint), null, mask);
        // A negative radius keeps RippleDrawable's own radius; otherwise dp is scaled to px.
        if (radius >= 0) ripple.setRadius(Math.round(radius * density));
        f.ripple = ripple;
        f.rippleForeground = (flags & 4) != 0;
        if (f.rippleForeground) {
            view.setForeground(ripple);
        } else {
            // In the background the ripple sits over the decor so both paint.
            view.setBackground(new LayerDrawable(new Drawable[] { decor, ripple }));
        }
    }

    /** The theme's colorControlHighlight, or a translucent black when it is not set. */
    private int themeHighlight() {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorControlHighlight, value, true)) {
            // A theme attribute that points at a colour resource resolves through the resource id;
            // an inline colour sits in data.
            return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
        }
        // Fallback when the theme defines no highlight.
        return 0x1F000000;
    }

    /**
     * Lets hit testing skip slop lookups when no node has any.
     */
    boolean hasHitSlop() { return slops.size() > 0; }

    float[] hitSlop(int id) { return slops.get(id); }

    /**
     * Register or update a view's interaction props from the op stream. Everything is
     * parsed before the view is resolved so the buffer stays aligned.
     */
    private void viewProps(ByteBuffer in, Object[] st) {
        int id = in.getInt();
        View view = views.get(id);
        int pointerEvents = in.getInt();
        // Slop arrives in dp and is stored in px.
        float slTop = in.getFloat() * density, slRight = in.getFloat() * density,
                slBottom = in.getFloat() * density, slLeft = in.getFloat() * density;
        // A fresh A11y is built every time; the previous one is kept below for the changed() diff.
        A11y a = new A11y(this, id);
        a.accessible = in.getInt();
        a.label = string(st, in.getInt());
        a.hint = string(st, in.getInt());
        a.role = in.getInt();
        a.state = in.getInt();
        a.hasValue = in.getInt() != 0;
        // The range and value text are present only when the flag is set.
        if (a.hasValue) { a.min = in.getFloat(); a.max = in.getFloat(); a.now = in.getFloat();
            a.valueText = string(st, in.getInt()); }
        a.hidden = in.getInt() != 0;
        a.liveRegion = in.getInt();
        int nAct = in.getInt();
        a.actionNames = new String[nAct];
        a.actionLabels = new String[nAct];
        // Action names and labels are parallel arrays.
        for (int i = 0; i < nAct; i++) {
            // Each action carries its name and its label.
            a.actionNames[i] = string(st, in.getInt());
            a.actionLabels[i] = string(st, in.getInt());
        }
        a.testId = string(st, in.getInt());
        String scrollKey = string(st, in.getInt());
        float longDelay = in.getFloat();
        // Ripple: no color = theme highlight; negative radius = default radius.
        int rFlags = in.getInt();
        Integer rColor = null;
        float rRadius = -1;
        // Colour and radius are present only when bit 1 of the ripple flags is set; otherwise the
        // defaults stay.
        if ((rFlags & 1) != 0) { rColor = optColor(in); rRadius = in.getFloat(); }
        int hasPan = in.getInt();
        if (hasPan != 0) {
            // Four floats then two ints, all stored as floats, in read order.
            panActivations.put(id, new float[] {
                    in.getFloat(), in.getFloat(), in.getFloat(), in.getFloat(), in.getInt(), in.getInt() });
        } else {
            panActivations.remove(id);
        }
        boolean selectable = in.getInt() != 0;
        boolean appendText = in.getInt() != 0;
        int nMenu = in.getInt();
        SelectableView.MenuEntry[] menu = new SelectableView.MenuEntry[nMenu];
        for (int i = 0; i < nMenu; i++) {
            int mId = in.getInt();
            boolean enabled = in.getInt() != 0;
            menu[i] = new SelectableView.MenuEntry(mId, enabled, string(st, in.getInt()));
        }

        // Hardware-key capture: mode 2 carries a list of int pairs, mode 1 captures
        // everything, any other mode clears the capture.
        int capMode = in.getInt();
        // Mode 2 stores {2, count, pairs…}: a list of two pairs becomes an array of length 6.
        if (capMode == 2) {
            int len = in.getInt();
            int[] keyCapture = new int[2 + len * 2];
            keyCapture[0] = 2;
            keyCapture[1] = len;
            for (int i = 0; i < len; i++) {
                keyCapture[2 + i * 2] = in.getInt();
                keyCapture[2 + i * 2 + 1] = in.getInt();
            }
            keyCaptures.put(id, keyCapture);
        } else if (capMode == 1) {
            keyCaptures.put(id, new int[] { 1 });
        } else {
            keyCaptures.remove(id);
        }

        int keyPropsId = in.getInt();
        // Focus props are stored even when the view is missing, so create() and EVENTS can apply
        // them later.
        focusProps.put(id, keyPropsId);
        // Key forwarding parent; -1 = none.
        int keyParentId = in.getInt();
        // A negative parent removes any stored forwarding parent.
        if (keyParentId >= 0) keyParents.put(id, keyParentId); else keyParents.delete(id);

        // Everything above has been read, so an early return keeps the buffer aligned.
        if (view == null) return;
        boolean prose = view instanceof TextBox;
        if (prose) ((TextBox) view).continuesText = appendText;
        SelectableView s = selectableViews.get(id);
        // A SelectableView bound to an older view for this id is cleared and replaced.
        if (selectable && (s == null || s.view != view)) {
            if (s != null) s.clear();
            selectableViews.put(id, new SelectableView(this, view, id));
        } else if (!selectable && s != null) {
            s.clear();
            selectableViews.remove(id);
        }
        s = selectableViews.get(id);
        // The menu is refreshed on every props update while the node is selectable.
        if (s != null) s.menu = menu;

        Feedback f = feedback.get(id);
        // Feedback is created on the first props update and removed only by delete().
        if (f == null) { f = new Feedback(); feedback.put(id, f); }
        // A negative delay means the system default.
        f.longPressDelay = longDelay >= 0 ? Math.round(longDelay) : -1;
        setRipple(view, f, rFlags, rColor, rRadius);

        // All-zero slop removes the entry so hasHitSlop stays false when possible.
        if (slTop == 0 && slRight == 0 && slBottom == 0 && slLeft == 0) {
            slops.remove(id);
        } else {
            slops.put(id, new float[] { slTop, slRight, slBottom, slLeft });
        }
        if (view instanceof Box) ((Box) view).pointerEvents = pointerEvents;
        if (view instanceof InputBox) ((InputBox) view).pointerEvents = pointerEvents;
        if (prose) ((TextBox) view).a11y = a;
        A11y prev = this.a11y.get(id);
        this.a11y.put(id, a);
        // Accessibility is stored before updateFocusable runs, because focusStop reads the
        // disabled bit through keyEnabled.
        a.apply(view);
        updateFocusable(id, view);
        // changed() compares with the previous props to announce only real differences.
        a.changed(view, prev);
        // Scroll keys are processed last, after the box's other props are set.
        if (view instanceof ScrollBox) keyScroll((ScrollBox) view, scrollKey);
    }

    private static String string(Object[] st, int ref) {
        // Negative references mean no string.
        return ref >= 0 ? (String) st[ref] : null;
    }

    /**
     * Hand the drawing to the canvas and request every referenced image it does not
     * have yet; images that arrive later invalidate the canvas.
     */
    private void drawing(CanvasBox box, int[] words, Object[] st) {
        // setDrawing returns the image sources the drawing references.
        for (String src : box.setDrawing(words, st)) {
            // Sources already loaded for this canvas are not requested again.
            if (box.images.containsKey(src)) continue;
            // A size of 0 by 0 asks for the image as is; the callback invalidates the canvas so it
            // redraws with the new image.
            Images.Image img = images.request(src, 0, 0, (bm, uri) -> {
                if (bm != null) { box.images.put(src, bm); box.invalidate(); }
                else Log.w("nsh", "canvas image failed: " + uri);
            });
            // A synchronous hit is stored at once and the canvas needs no extra invalidate.
            if (img != null) box.images.put(src, img);
        }
    }

    float stickyOffset(int id) {
        Float v = stickyOffsets.get(id);
        // A node with no recorded offset reads as 0.
        return v == null ? 0 : v;
    }

    void forgetStickyOffset(int id) {
        stickyOffsets.remove(id);
    }

    /**
     * Apply animated values: a leading flag (non-zero = more frames wanted) followed by
     * triples of (view id as raw float bits, slot, value).
     */
    void outputs(float[] out) {
        // A null or empty array carries not even the flag, so nothing is applied.
        if (out == null || out.length == 0) return;
        // Triples start at index 1 and a trailing partial triple is ignored: seven entries hold
        // triples at 1 and 4.
        for (int i = 1; i + 2 < out.length; i += 3) {
            // Node ids travel as raw float bits, which keeps them exact whatever their size.
            int id = Float.floatToRawIntBits(out[i]);
            View v = views.get(id);
            if (v == null) continue;
            float value = out[i + 2];
            int slot = (int) out[i + 1]; // value slots are small ints; exact in a float
            // Component slots: 70000 and up, 140000 and up for the flagged range.
            if (slot >= COMPONENT_NUMBER) {
                if (v instanceof ComponentBox) {
                    // 140003 selects index 3 in the high range and 70005 selects index 5 in the
                    // low range.
                    boolean high = slot >= COMPONENT_COLOR;
                    ((ComponentBox) v).setAnimated(slot - (high ? COMPONENT_COLOR : COMPONENT_NUMBER), high, value);
                }
                continue;
            }
            // Canvas slots: 1000 and up.
            if (slot >= CANVAS_ARG) {
                if (v instanceof CanvasBox) ((CanvasBox) v).setSlot(slot - CANVAS_ARG, value);
                continue;
            }
            // View slots 0..12 arriving while the view is out of sight are buffered until
            // it becomes visible.
            if (slot <= LAST_LOOK) {
                Held buf = held.get(id);
                // Out-of-sight values are buffered, and the last value per slot wins.
                if (!inSight(v)) {
                    if (buf == null) held.put(id, buf = new Held());
                    buf.put(slot, value);
                    listenForHeld();
                } else {
                    if (buf != null) buf.mask &= ~(1 << slot); // live supersedes buffered
                    animated(v, id, slot, value);
                }
                continue;
            }
            // Other slots such as 15 apply at once whether or not the view is visible.
            animated(v, id, slot, value);
        }
        // Each output pass also flushes held values for views that came back into sight.
        if (held.size() > 0) showHeld();
        // A nonzero flag asks for more frames; the last frame of a run flushes queued
        // accessibility moves instead.
        if (out[0] != 0) host.requestFrames(); else reportMoves();
    }

    /**
     * Called for a view whose position changed; while a transform is being applied the
     * view is queued for a single deferred accessibility notification. Returns whether
     * it was queued.
     */
    boolean holdsReport(View view) {
        // Outside transform() a position change is not queued and the caller reports it itself.
        if (animating == null) return false;
        // A view is queued once per flush even if it moves many times.
        if (!moved.contains(view)) moved.add(view);
        return true;
    }

    /**
     * Fire the deferred notifications: one subtree change per moved view on its parent.
     * Views that have since been detached are skipped.
     */
    void reportMoves() {
        if (moved.isEmpty()) return;
        for (int i = 0; i < moved.size(); i++) {
            View v = moved.get(i);
            // The parent is asked to announce the subtree change on the view's behalf.
            ViewParent p = v.getParent();
            if (p != null && v.isAttachedToWindow())
                p.notifySubtreeAccessibilityStateChanged(v, v, AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE);
        }
        moved.clear();
    }

    /** A view is in sight when its parent is shown and has a visible area on screen. */
    private boolean inSight(View v) {
        // A view whose parent is not a View (a window root or a detached view) counts as in sight,
        // so its values apply at once.
        if (!(v.getParent() instanceof View)) return true;
        View p = (View) v.getParent();
        // getGlobalVisibleRect returns false when none of the parent shows on screen.
        return p.isShown() && p.getGlobalVisibleRect(sight);
    }

    private void listenForHeld() {
        // One listener serves all held views.
        if (heldListener != null) return;
        // Returning true lets the draw go ahead; flushing happens as a side effect.
        heldListener = () -> { showHeld(); return true; };
        // Re-checked on every host pre-draw until nothing is held.
        host.getViewTreeObserver().addOnPreDrawListener(heldListener);
    }

    /** Apply buffered values of views now in sight (or gone) and stop listening once empty. */
    private void showHeld() {
        // The loop runs backwards because removeAt shifts later entries.
        for (int i = held.size() - 1; i >= 0; i--) {
            Held buf = held.valueAt(i);
            int id = held.keyAt(i);
            View v = views.get(id);
            // Entries are dropped when empty, when their view is gone, or when their view is in
            // sight, and only the last case replays values.
            if (buf.mask == 0 || v == null || inSight(v)) {
                held.removeAt(i);
                if (v != null) {
                    for (int slot = 0; slot <= LAST_LOOK; slot++) {
                        // Slots replay in ascending order, which relies on Held.put having cleared
                        // stale per-axis scales.
                        if ((buf.mask & 1 << slot) != 0) animated(v, id, slot, buf.values[slot]);
                    }
                }
            }
        }
        if (held.size() == 0 && heldListener != null) {
            ViewTreeObserver observer = host.getViewTreeObserver();
            // A dead observer can no longer remove the listener, but the field is still reset so a
            // new one can be installed.
            if (observer.isAlive()) observer.removeOnPreDrawListener(heldListener);
            heldListener = null;
        }
    }

    /** Translates are scaled to px at apply. */
    private void transform(View v, int slot, float value) {
        // animating marks moves caused by this call, so holdsReport can queue them.
        animating = v;
        try {
            switch (slot) {
                // Translation flips only for a counter-mirrored child, matching applyDynamic.
                case 1: v.setTranslationX(mirror(v) == 2 ? -value * density : value * density); break;
                case 2: v.setTranslationY(value * density); break;
                // A uniform scale keeps the mirror flip on x, so a mirrored box scaling to 1.2
                // gets scaleX -1.2 and scaleY 1.2.
                case 3: v.setScaleX(mirror(v) != 0 ? -value : value); v.setScaleY(value); break;
                case 4: v.setScaleX(mirror(v) != 0 ? -value : value); break;
                case 5: v.setScaleY(value); break;
                case 6: v.setRotation(mirror(v) == 2 ? -value : value); break;
                case 8: v.setRotationX(value); break;
                case 9: v.setRotationY(mirror(v) == 2 ? -value : value); break;
            }
        } finally {
            // Cleared in finally so an exception cannot leave later moves treated as animated.
            animating = null;
        }
    }

    private void animated(View v, int viewId, int slot, float value) {
        switch (slot) {
            case 0:
                // Opacity is clamped to 0..1 in case an overshooting curve goes past.
                v.setAlpha(Math.max(0f, Math.min(1f, value))); break;
            case 1: case 2: case 3: case 4: case 5: case 6:
                transform(v, slot, value); break;
            case 7: {
                // Fill color, carried as raw int bits.
                Decor c = decor(v);
                // Colours travel as raw int bits inside the float, so no rounding touches them.
                int color = Float.floatToRawIntBits(value);
                // Skipping equal colours avoids redrawing on every frame of a static colour.
                if (c != null && c.fill != color) { c.fill = color; v.invalidate(); }
                break;
            }
            case 8:
            case 9: {
                // 3D rotation: re-evaluate backface visibility.
                transform(v, slot, value);
                Decor depth = decor(v);
                if (depth != null) depth.applyBackface(v);
                break;
            }
            case 10:
                setPerspective(v, value);
                break;
            case 11: {
                // Border color for all four sides, carried as raw int bits.
                Decor c = decor(v);
                int color = Float.floatToRawIntBits(value);
                if (c != null && (c.borderColors[0] != color
                        || c.borderColors[1] != color
                        || c.borderColors[2] != color
                        || c.borderColors[3] != color)) {
                    Arrays.fill(c.borderColors, color);
                    v.invalidate();
                }
                break;
            }
            case 12:
                // Only text boxes take an animated text colour; other views ignore slot 12.
                if (v instanceof TextBox) ((TextBox) v).setColor(true, Float.floatToRawIntBits(value));
                break;
            case 15: {
                // Sticky offset: re-pin the hosting scroll box when it changed.
                Float sticky = stickyOffsets.put(viewId, value * density);
                ScrollBox sb = stickyHosts.get(viewId);
                // The boxed previous offset is unboxed for the comparison, and a first offset
                // always re-pins.
                if (sb != null && (sticky == null || sticky != value * density)) sb.pinSticky();
                break;
            }
        }
    }

    private boolean insertHosted(int parent, int child, int before) {
        View pv = views.get(parent), cv = views.get(child);
        // A screen in a stack is kept in the stack's ordered screen list instead of the view tree.
        if (cv instanceof StackBox.ScreenBox && pv instanceof StackBox) {
            StackBox s = (StackBox) pv;
            // The screen is removed first so a move leaves one entry.
            s.screens.remove((Integer) child);
            // Screens [5, 7, 9] with 11 inserted before 7 become [5, 11, 7, 9]; an unknown anchor
            // appends.
            int at = before >= 0 ? s.screens.indexOf((Integer) before) : -1;
            s.screens.add(at < 0 ? s.screens.size() : at, child); // no anchor = append
            dirtyStacks.add(parent);
        } else if (modals.get(child) != null) {
            // A modal shows through finishNavigation whatever its parent is.
            dirtyModals.add(child);
        } else if (pv instanceof StackBox.ScreenBox && cv instanceof Box
                && headerItem(child)) {
            dirtyScreens.add(parent);
        } else return false;
        // The host mapping is recorded for all three routes so removeHosted can undo it.
        hosts.put(child, parent);
        return true;
    }

    private boolean headerItem(int child) {
        // True for nodes created with type 8.
        return headerItems.contains(child);
    }

    private boolean removeHosted(int child) {
        // Children never routed through a host are left to the caller's normal removal.
        int parent = hosts.get(child, -1);
        if (parent < 0) return false;
        hosts.delete(child);
        View pv = views.get(parent), cv = views.get(child);
        if (pv instanceof StackBox) {
            StackBox s = (StackBox) pv;
            s.screens.remove((Integer) child);
            // A popped screen is forgotten too, so a removed screen is not kept for a pop
            // animation.
            s.popped.remove((Integer) child);
            dirtyStacks.add(parent);
        } else if (modals.get(child) != null) {
            dirtyModals.add(child);
        } else if (cv != null) {
            detach(cv);
            // A header item is detached from wherever its screen placed it, and its screen
            // rebuilds the header.
            dirtyScreens.add(parent);
        }
        return true;
    }

    // string fields carry an index into the object table
    private void screenConfig(ByteBuffer b, Object[] strings) {
        int id = b.getInt();
        // A fresh options object replaces the previous one wholesale, so a field missing from the
        // opcode is not carried over.
        ScreenOptions o = new ScreenOptions();
        o.title = string(strings, b.getInt());
        o.shown = b.getInt() != 0;
        b.getInt(); // unused field
        // Optional colours carry a flag then a value; skip() consumes an unset value and stores 0.
        o.transparent = b.getInt() != 0; o.tint = b.getInt() != 0 ? b.getInt() : skip(b);
        o.background = b.getInt() != 0 ? b.getInt() : skip(b);
        o.titleColor = b.getInt() != 0 ? b.getInt() : skip(b);
        o.backVisible = b.getInt() != 0; o.gesture = b.getInt() != 0;
        o.preventBack = b.getInt() != 0; o.animation = b.getInt();
        o.left = b.getInt(); o.right = b.getInt(); o.titleView = b.getInt();
        o.headerHeight = b.getFloat(); o.backTitle = string(strings, b.getInt());
        o.centerTitle = b.getInt() == 1; o.hidesBottomBar = b.getInt() != 0;
        screenOptions.put(id, o);
        // The screen is marked dirty, and so is its stack when it is hosted, so both reconcile at
        // the end of the batch.
        dirtyScreens.add(id);
        int sid = hosts.get(id, -1);
        if (sid >= 0) dirtyStacks.add(sid);
        bottomBarDirty = true;
    }

    /**
     * Reads and discards one word.
     */
    private static int skip(ByteBuffer b) { b.getInt(); return 0; } // skips an unset value

    // marked stacks and screens reconcile here, stacks first
    private void finishNavigation() {
        // Stacks go first because their reconcile can change which screens are nested and so how
        // they configure.
        for (int id : dirtyStacks) {
            View v = views.get(id);
            if (!(v instanceof StackBox)) continue;
            StackBox box = (StackBox) v;
            // Every screen of a dirty stack is reconfigured, since its position and the screen
            // below it may have changed.
            for (int sc : box.screens) {
                dirtyScreens.add(sc);
                View sv = views.get(sc); ScreenOptions o = screenOptions.get(sc);
                if (sv instanceof StackBox.ScreenBox && o != null) {
                    ((StackBox.ScreenBox) sv).animation = o.animation;
                    ((StackBox.ScreenBox) sv).hidesBottomBar = o.hidesBottomBar;
                }
            }
            // Reconcile runs after the screens get their animation and bottom bar flags, so push
            // and pop transitions use the new values.
            box.reconcile();
            bottomBarDirty = true;
        }
        dirtyStacks.clear();
        for (int id : dirtyScreens) {
            View v = views.get(id);
            ScreenOptions o = screenOptions.get(id);
            if (!(v instanceof StackBox.ScreenBox) || o == null) continue;
            View h = views.get(hosts.get(id, -1));
            // A screen is nested when it is not the first in its stack, so index 0 and unhosted
            // screens are not.
            int index = h instanceof StackBox ? ((StackBox) h).screens.indexOf(id) : -1;
            boolean nested = index > 0;
            // The back title comes from the screen directly below.
            ScreenOptions below = nested ? screenOptions.get(((StackBox) h).screens.get(index - 1)) : null;
            ((StackBox.ScreenBox) v).configure(this, o.title, o.shown, o.transparent, o.tint,
                    o.background, o.titleColor, o.backVisible, o.gesture, o.preventBack, o.animation,
                    o.left, o.right, o.titleView, o.headerHeight, o.centerTitle, o.hidesBottomBar,
                    nested, below != null ? below.backTitle : null);
            reportScreenInsets(id, o);
        }
        dirtyScreens.clear();
        for (int id : dirtyModals) {
            ModalHost modal = modals.get(id);
            if (modal == null) continue;
            // A modal hosted anywhere is shown; an unhosted one is dismissed.
            if (hosts.get(id, -1) >= 0) {
                modal.show();
                shownModals.remove(modal);
                // Removing then adding moves a modal shown again to the top.
                shownModals.add(modal);
                // push the current status bar state to the shown modal
                modal.statusBar(Math.max(barStyle, 0), barHidden, night());
            } else {
                modal.dismiss();
                shownModals.remove(modal);
            }
        }
        dirtyModals.clear();
        if (bottomBarDirty) {
            bottomBarDirty = false;
            // Bottom bars are synced once per batch however many changes marked them.
            for (StackBox sb : stacks) sb.syncBottomBar(false);
        }
        // Back handling is refreshed after stacks and modals settle, since both feed wantsBack().
        updateBack();
    }

    void reportAllScreenInsets() {
        for (int i = 0; i < screenOptions.size(); i++) {
            int id = screenOptions.keyAt(i);
            View v = views.get(id);
            if (v instanceof StackBox.ScreenBox) {
                ((StackBox.ScreenBox) v).padToolbar();
                reportScreenInsets(id, screenOptions.valueAt(i));
            }
        }
    }

    // the top inset tracks the rendered header: a hidden or transparent header lets the content reach the screen top.
    private void reportScreenInsets(int id, ScreenOptions o) {
        // A shown, opaque header covers the top inset, so the content gets 0 there.
        float top = o.shown && !o.transparent ? 0 : host.safeTop();
        insets(id, top, host.safeRight(), host.safeBottom(), host.safeLeft());
    }

    // safe area delivered as a view event — left/right pack into one int payload
    void insets(int id, float top, float right, float bottom, float left) {
        // Left takes the upper 16 bits and right the lower 16 bits: left 24 and right 0 give 24 <<
        // 16 = 1572864.
        int payload = (Math.round(left) << 16) | (Math.round(right) & 0xffff);
        Native.event(handle(), id, Native.INSETS, null, payload, top, bottom);
    }

    void rootSize(int viewport, float w, float h, float top, float right, float bottom, float left) {
        // The viewport is sized first, then gets its insets.
        Native.rootSize(handle(), viewport, w, h, top, right, bottom, left);
        insets(viewport, top, right, bottom, left);
    }

    boolean wantsBack() {
        // Back is claimed while anything could consume it: a modal, a selection, a stack that can
        // pop or prevents back, or a root listener.
        return !shownModals.isEmpty() || hasSelection()
                || backStack() != null || wants(1, Native.BACK_PRESS);
    }

    void updateBack() {
        host.setBackHandling(wantsBack());
    }

    boolean hasShownModal() { return !shownModals.isEmpty(); }

    List<Window> modalWindows() {
        List<Window> out = new ArrayList<>();
        for (ModalHost h : shownModals) {
            // Modals with no window yet are skipped.
            Window w = h.dialogWindow();
            if (w != null) out.add(w);
        }
        return out;
    }

    View componentControl(String testID, String label) {
        for (int i = 0; i < views.size(); i++) {
            View v = views.valueAt(i);
            if (!(v instanceof ComponentBox) || ((ComponentBox) v).component == null) continue;
            View control = ((ComponentBox) v).component.view();
            // Only clickable, visible controls are candidates.
            if (!control.isClickable() || !control.isShown()) continue;
            // match by label when one is given, otherwise by an ancestor carrying the test id
            if (label != null) {
                CharSequence description = control.getContentDescription();
                // When a label is given only an exact content description counts, and test ids are
                // not consulted.
                if (description != null && label.contentEquals(description)) return control;
                continue;
            }
            // Otherwise any node with the test id matches when it is the component box itself or
            // one of its ancestors.
            for (int j = 0; j < a11y.size(); j++) {
                if (!testID.equals(a11y.valueAt(j).testId)) continue;
                View labeled = views.get(a11y.keyAt(j));
                for (View w = v; labeled != null && w != null; w = w.getParent() instanceof View ? (View) w.getParent() : null) {
                    if (w == labeled) return control;
                }
            }
        }
        return null;
    }

    View topModalWindow() {
        for (int i = shownModals.size() - 1; i >= 0; i--) {
            // Searches from the topmost modal down to the first one with a window.
            View w = shownModals.get(i).window();
            if (w != null) return w;
        }
        return null;
    }

    // topmost stack that prevents back or can pop
    StackBox backStack() {
        for (int i = stacks.size() - 1; i >= 0; i--) {
            StackBox box = stacks.get(i);
            // A stack qualifies when it prevents back or has a screen to pop.
            if (box.preventsBack() || box.canPop()) return box;
        }
        return null;
    }


    void modalClosed(ModalHost host) {
        // Removing the modal may release the back callback.
        shownModals.remove(host);
        updateBack();
    }

    // detach dialogs and modals from the current window, remembering focus and keyboard
    void leaveWindows() {
        // moving stops focusChange from reacting while views detach.
        moving = true;
        // Keyboard and focus are captured before anything is detached.
        movedKeyboard = fieldWithKeyboard();
        movedFocus = host.findFocus();
        // system menus are dismissed rather than moved
        SystemMenus.dismissOf(context);
        // iterate over a safe-copy of content
        ArrayList<Supplier<Runnable>> pending = new ArrayList<>();
        for (int i = 0; i < dialogMoves.size(); i++) pending.add(dialogMoves.valueAt(i));
        // Each supplier detaches its dialog and returns how to restore it.
        for (Supplier<Runnable> f : pending) movedDialogs.add(f.get());
        // Every modal leaves, whether or not it is shown; only shown ones enter again.
        for (int i = 0; i < modals.size(); i++) modals.valueAt(i).leaveWindow();
    }

    void enterWindows() {
        // Modals come back before dialogs and focus, so refocusing finds their windows.
        for (ModalHost h : shownModals) h.enterWindow();
        for (Runnable f : movedDialogs) f.run();
        movedDialogs.clear();
        View focus = movedFocus;
        movedFocus = null;
        // refocus only if the view is still in the host's window
        if (focus != null && focus.getRootView() == host.getRootView()) focus.requestFocus();
        applySystemBars();
        // moving is cleared only after refocus, so the refocus is not reported as a focus change.
        moving = false;
        View field = movedKeyboard;
        movedKeyboard = null;
        // The saved field may be a child of the input, so the walk climbs to the first InputBox.
        while (field != null) {
            if (field instanceof InputBox) { ((InputBox) field).focus(); break; }
            field = field.getParent() instanceof View ? (View) field.getParent() : null;
        }
    }

    // the focused text field of the topmost modal, or of the host, while the keyboard shows
    private View fieldWithKeyboard() {
        // The topmost modal's focus wins over the host's.
        View focus = shownModals.isEmpty() ? host.findFocus()
                : shownModals.get(shownModals.size() - 1).focus();
        if (focus == null || !focus.onCheckIsTextEditor()) return null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return focus; // IME visibility can't be queried
        WindowInsets root = focus.getRootWindowInsets();
        // Only a field whose window currently shows the IME counts.
        return root != null && root.isVisible(WindowInsets.Type.ime()) ? focus : null;
    }

    boolean listensToBack() { return wants(1, Native.BACK_PRESS); }

    boolean followsBack() {
        // Back progress follows a root listener only while no modal is shown.
        return shownModals.isEmpty() && wants(1, Native.BACK_PROGRESS);
    }

    void backProgress(String phase, float progress, String edge) {
        // The edge key is sent only when an edge is known.
        if (edge == null) eventMap(1, Native.BACK_PROGRESS, new String[]{"phase", "progress"},
                new Object[]{phase, (double) progress});
        else eventMap(1, Native.BACK_PROGRESS, new String[]{"phase", "progress", "edge"},
                new Object[]{phase, (double) progress, edge});
    }

    // selection first, then the top modal, then a back listener, then the stack.
    boolean handleBack() {
        if (endSelection()) return true;
        if (!shownModals.isEmpty()) { shownModals.get(shownModals.size() - 1).backPressed(); return true; }
        if (listensToBack()) { event(1, Native.BACK_PRESS); return true; }
        StackBox back = backStack();
        if (back != null) { back.back(); return true; }
        return false;
    }

    private void defaultBack() {
        // A default back pops the same way handleBack would, skipping selection and listeners.
        if (!shownModals.isEmpty()) shownModals.get(shownModals.size() - 1).backPressed();
        else {
            StackBox back = backStack();
            if (back != null) back.back();
            else host.exitApp(); // nothing left to go back to
        }
    }

    private void image(int id, String uri, int mode, String placeholder, int blur, int fade,
                       boolean usePool, boolean usePlaceholderPool) {
        View v = views.get(id);
        if (!(v instanceof ImageBox)) return;
        ImageBox box = (ImageBox) v;
        // Mode and fade apply even when the source is unchanged.
        box.resizeMode = mode;
        box.fadeMs = fade;
        // an unchanged source only redraws the box
        boolean same = (uri == null ? box.uri == null : uri.equals(box.uri))
                && (placeholder == null ? box.placeholderUri == null : placeholder.equals(box.placeholderUri))
                && blur == box.blurPx && usePool == box.transientSource
                && usePlaceholderPool == box.transientPlaceholder;
        if (same) { box.invalidate(); return; }
        // drop the old requests and image before loading the new source
        cancelImage(box);
        box.setImage(null, 0);
        // Shown and settled flags are reset so loadImage treats the new source as fresh.
        box.imageShown = false;
        box.imageSettled = false;
        box.placeholderSettled = false;
        box.uri = uri;
        box.placeholderUri = placeholder;
        box.blurPx = blur;
        box.transientSource = usePool;
        box.transientPlaceholder = usePlaceholderPool;
        loadImage(box);
    }

    // requests need the laid-out size; nothing is loaded before the box has one
    private void loadImage(ImageBox box) {
        Box.Frame f = Box.frame(box);
        // Requests are sized by the longer side: a 100 by 300 box asks for 300 px.
        int px = Math.max(f.right - f.left, f.bottom - f.top);
        if (px <= 0) return;
        // requestedPx 0 means no request in flight, so a second frame does not request twice.
        if (box.uri != null && !box.imageSettled && box.requestedPx == 0) {
            box.requestedPx = px;
            // A source not marked transient is kept in the image pool.
            Images.Image now = images.request(box.uri, px, box.blurPx, !box.transientSource, box.callback);
            if (now != null) {
                // A synchronous hit shows at once without a fade and settles both the image and
                // its placeholder.
                box.requestedPx = 0;
                box.setImage(now, 0);
                box.imageShown = true;
                box.imageSettled = true;
                box.placeholderSettled = true; // a stale loader would fade the placeholder in later
                loaded(box, now);
            } else if (wants(box.id, Native.LOAD_START)) event(box.id, Native.LOAD_START);
        }
        // The placeholder loads only while the main image is not shown and no placeholder request
        // is in flight.
        if (box.placeholderUri != null && !box.imageShown && !box.placeholderSettled && box.placeholderPx == 0) {
            box.placeholderPx = px;
            Images.Image now = images.request(box.placeholderUri, px, 0, // placeholders ignore blur
                    !box.transientPlaceholder, box.placeholderCallback);
            // A synchronous placeholder shows at once and is settled.
            if (now != null) { box.placeholderPx = 0; box.setImage(now, 0); box.placeholderSettled = true; }
        }
    }

    private void cancelImage(ImageBox box) {
        // Only requests still in flight (positive size) are cancelled, with the same key they were
        // made with.
        if (box.uri != null && box.requestedPx > 0) images.cancel(box.uri, box.requestedPx, box.blurPx, box.callback);
        if (box.placeholderUri != null && box.placeholderPx > 0)
            images.cancel(box.placeholderUri, box.placeholderPx, 0, box.placeholderCallback);
        box.requestedPx = 0;
        box.placeholderPx = 0;
        // re-arm the settle flags for the next request
        box.imageSettled = false;
        box.placeholderSettled = false;
    }

    private void imageDone(ImageBox box, Images.Image bm, String error) {
        // The request is over whether it succeeded or not.
        box.requestedPx = 0;
        box.imageSettled = true; // the request is finished
        int id = box.id;
        // A box removed or replaced while loading keeps its cleared state.
        if (views.get(id) != box) return; // removed or replaced while in flight
        if (bm != null) {
            // A negative fade means none was given, which fades over 300 ms; 0 shows at once.
            box.setImage(bm, box.fadeMs < 0 ? 300 : box.fadeMs);
            box.imageShown = true;
            box.placeholderSettled = true; // a still-decoding placeholder must not fade in later
            loaded(box, bm);
        } else {
            if (wants(id, Native.ERROR)) event(id, Native.ERROR, error, 0, 0, 0);
            if (wants(id, Native.LOAD_END)) event(id, Native.LOAD_END); // the placeholder, if present, stays visible
        }
    }

    private void placeholderDone(ImageBox box, Images.Image bm) {
        box.placeholderPx = 0;
        box.placeholderSettled = true;
        // A placeholder arriving after the main image, or for a replaced box, is not shown.
        if (views.get(box.id) != box || box.imageShown || bm == null) return;
        box.setImage(bm, 0);
    }

    private void loaded(ImageBox box, Images.Image bm) {
        // Load carries the decoded size in the event's x and y.
        if (wants(box.id, Native.LOAD)) event(box.id, Native.LOAD, null, 0, bm.width, bm.height);
        if (wants(box.id, Native.LOAD_END)) {
            event(box.id, Native.LOAD_END);
        }
    }

    private void input(ByteBuffer b, Object[] strings) {
        int id = b.getInt();
        float fontSize = b.getFloat();
        int weight = b.getInt();
        boolean italic = b.getInt() != 0;
        int color = b.getInt();
        int fontFamilyIndex = b.getInt();
        float letterSpacing = b.getFloat();
        int align = b.getInt();
        // Unlike the font family index, the placeholder index has no "none" value and must point
        // at a String in the table.
        String placeholder = (String) strings[b.getInt()];
        boolean hasPlaceholderColor = b.getInt() != 0;
        int placeholderColor = b.getInt();
        boolean secure = b.getInt() != 0;
        int keyboard = b.getInt();
        int returnKey = b.getInt();
        int autocapitalize = b.getInt();
        boolean autocorrect = b.getInt() != 0;
        boolean multiline = b.getInt() != 0;
        int maxLength = b.getInt();
        boolean editable = b.getInt() != 0;
        boolean autoFocus = b.getInt() != 0;
        boolean selectOnFocus = b.getInt() != 0;
        boolean hasSelectionColor = b.getInt() != 0;
        int selectionColor = b.getInt();
        boolean hasCursorColor = b.getInt() != 0;
        int cursorColor = b.getInt();
        int submit = b.getInt();
        String autofill = optString(b, strings);
        boolean rtl = b.getInt() != 0;
        boolean caretHidden = b.getInt() != 0;
        boolean pasteInserts = b.getInt() != 0;
        int pasteMaxSize = b.getInt();
        boolean scrollbar = b.getInt() != 0, reportScroll = b.getInt() != 0;
        int fontFeatures = b.getInt();
        View v = views.get(id);
        // Every operand has been read, so an early return is safe for the stream.
        if (!(v instanceof InputBox)) return;
        // a re-commit must not claim focus twice
        if (autoFocus && !((InputBox) v).isConfigured()) focusAsked = true;
        InputBox box = (InputBox) v;
        box.pasteInserts = pasteInserts;
        box.pasteMaxSize = pasteMaxSize;
        // Scroll bar and reporting are set before configure.
        box.setScrollbar(scrollbar, reportScroll);
        box.edit.setCursorVisible(!caretHidden);
        box.setAutofill(autofill);
        box.edit.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
        box.configure(fontSize, weight, italic, color,
                fontFamilyIndex >= 0 ? (String) strings[fontFamilyIndex] : null, letterSpacing, align, placeholder,
                hasPlaceholderColor, placeholderColor, secure, keyboard, returnKey, autocapitalize, autocorrect, multiline,
                maxLength, editable, autoFocus, selectOnFocus, hasSelectionColor,
                selectionColor, hasCursorColor, cursorColor, submit,
                rtl, fontFeatures);
    }

    // remember the window whose focused text field is about to lose the keyboard
    private void noteKeyboardLeaving(View window) {
        // Only a focused text editor within the view can own the keyboard.
        View focus = window == null ? null : window.findFocus();
        if (focus == null || !focus.onCheckIsTextEditor()) return; // no text field focused
        keyboardLeaving = window;
        // The root and token are kept because the view may be detached by the time the batch ends.
        keyboardWindow = focus.getRootView();
        keyboardToken = focus.getWindowToken();
    }

    private void forgetKeyboardLeaving() {
        keyboardLeaving = null;
        keyboardWindow = null;
        keyboardToken = null;
    }

    private void settleKeyboardLeaving() {
        View window = keyboardWindow;
        IBinder token = keyboardToken;
        // The state is consumed and cleared before any return, so it never leaks into the next
        // batch.
        boolean asked = focusAsked;
        focusAsked = false;
        forgetKeyboardLeaving();
        // An autofocus or focus command in this batch means the keyboard is wanted, so it is not
        // hidden.
        if (window == null || asked) return;
        // hide the keyboard unless something else took text focus meanwhile
        host.post(() -> {
            if (pendingFocus.id() != 0) return; // a focus request is pending
            View now = window.findFocus();
            if (now != null && now.onCheckIsTextEditor()) return; // focus already moved
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(token, 0);
            // Focus moves to the window root so the removed field does not leave focus dangling.
            focusWindowRoot(window);
        });
    }

    // Puts focus on the root of the window that holds the given root view.
    private void focusWindowRoot(View root) {
        // The host window refocuses the host; a modal window refocuses its own root.
        if (root == host.getRootView()) host.requestFocus();
        else for (int i = 0; i < modals.size(); i++) {
            ModalHost m = modals.valueAt(i);
            if (m.window() == root) { m.focusRoot(); return; }
        }
    }

    // Dismisses the keyboard of a focused text editor inside the given root.
    void hideKeyboardIn(View root) {
        View f = root.findFocus();
        if (f != null && f.onCheckIsTextEditor()) {
            InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(f.getWindowToken(), 0);
            // Only the host window moves focus to the host afterwards.
            if (f.getRootView() == host.getRootView()) host.requestFocus();
        }
    }

    // Applies an orientation mask (1 portrait, 2 upside down, 4 and 8 the two
    // landscapes); 0 restores the activity's own orientation.
    private void orientations(int mask) {
        Activity a = SystemUi.activity(context);
        // Without an activity nothing changes.
        if (a == null) return;
        if (mask == 0) {
            // Mask 0 restores only if an orientation was saved, then forgets it.
            if (ownOrientation != null) {
                a.setRequestedOrientation(ownOrientation);
            }
            ownOrientation = null;
            return;
        }
        // The activity's own orientation is saved only once, before the first change.
        if (ownOrientation == null) {
            ownOrientation = a.getRequestedOrientation();
        }
        boolean p = (mask & 1) != 0;
        boolean u = (mask & 2) != 0;
        boolean l = (mask & 4) != 0;
        boolean r = (mask & 8) != 0;
        int req = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        // Masks that mix portrait and landscape choose sensor orientations: mask 5 gives USER and
        // mask 15 gives FULL_USER.
        if ((p || u) && (l || r)) {
            req = p && u && l && r
                ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                : ActivityInfo.SCREEN_ORIENTATION_USER;
        } else if (p && u) req = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
        else if (p) req = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        else if (u) req = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        else if (l && r) req = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
        else if (l) req = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        // A lone landscape bit 8 keeps the LANDSCAPE default, while bit 4 alone selects
        // REVERSE_LANDSCAPE.
        a.setRequestedOrientation(req);
    }

    // Plays a haptic effect of the given kind on the view.
    private static void haptic(View source, int kind) {
        boolean atLeastR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        int effect = HapticFeedbackConstants.VIRTUAL_KEY;
        switch (kind) {
            case 0:
                // Kind 0 uses SEGMENT_TICK on API 34 and later and CLOCK_TICK before.
                effect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? HapticFeedbackConstants.SEGMENT_TICK : HapticFeedbackConstants.CLOCK_TICK;
                break;
            case 1:
                effect = HapticFeedbackConstants.KEYBOARD_TAP;
                break;
            case 2:
                // Kind 2 keeps the default VIRTUAL_KEY effect.
                break;
            case 3:
                effect = HapticFeedbackConstants.LONG_PRESS;
                break;
            case 4:
                effect = HapticFeedbackConstants.CLOCK_TICK;
                break;
            case 5:
                effect = HapticFeedbackConstants.CONTEXT_CLICK;
                break;
            case 6:
                if (atLeastR) {
                    effect = HapticFeedbackConstants.CONFIRM;
                }
                break;
            case 7:
                effect = HapticFeedbackConstants.LONG_PRESS;
                break;
            case 8:
                effect = atLeastR ? HapticFeedbackConstants.REJECT : HapticFeedbackConstants.LONG_PRESS;
                break;
            default:
                // Unknown kinds play nothing.
                return;
        }
        source.performHapticFeedback(effect);
    }

    // Whether ancestor is the descendant itself or one of its parents.
    private static boolean within(View descendant, View ancestor) {
        // A walk from the descendant up through its parents.
        for (Object v = descendant; v instanceof View; v = ((View) v).getParent()) {
            if (v == ancestor) return true;
        }
        return false;
    }

    // Runs one view command read from the buffer; strings come from s.
    private void command(ByteBuffer b, Object[] s, long stamp) {
        // Each command reads only its own operands; the default case reads nothing further.
        int id = b.getInt();
        int cmd = b.getInt();
        View view = views.get(id);
        switch (cmd) {
            case 0: {
                focus(id, view);
                break;
            }

            case 2: {
                // Scroll to a point.
                float x = b.getFloat();
                float y = b.getFloat();
                int smooth = b.getInt();
                if (view instanceof ScrollBox) {
                    ((ScrollBox) view).scrollToPx(px(x), px(y), smooth != 0);
                    return;
                }
                else if (view instanceof InputBox)
                    ((InputBox) view).scrollTextTo(y);
                break;
            }

            case 14: {
                // A JS responder takes the touch.
                boolean cancelSel = b.getInt() != 0;
                // A previous responder's blocks are released before new ones are set.
                clearJsResponder();
                if (cancelSel && view != null) {
                    // Cancel presses in the ancestors and block their scrolling.
                    for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
                        // Every pressable ancestor loses its press, so only the responder reacts.
                        if (p instanceof Box) ((Box) p).cancelPress();
                        else if (p instanceof TextBox
                            && ((TextBox) p).press != null) ((TextBox) p).press.cancel();
                        if (p instanceof ScrollBox) {
                            ScrollBox sb = (ScrollBox) p;
                            sb.jsBlocked = true;
                            // Blocked scrolls are remembered for clearJsResponder.
                            blockedScrolls.add(sb);
                        }
                    }
                    // Intercepting parents stop stealing the gesture from here on.
                    if (view.getParent() != null) view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            }

            case 15: {
                clearJsResponder();
                break;
            }

            case 16: {
                // Set the text selection.
                int start = b.getInt();
                int end = b.getInt();
                // A selection aimed at a value pushed in this same batch is skipped while that
                // value is still pending.
                if (view instanceof InputBox && !staleValues.contains(id))
                    ((InputBox) view).select(start, end);
                break;
            }

            case 17: {
                // Announce text to the screen reader.
                String text = (String) s[b.getInt()];
                (view == null ? host : view).announceForAccessibility(text);
                break;
            }

            case 18: {
                // Move accessibility focus to the view.
                if (view != null) view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                break;
            }

            case 19: {
                // Image size lookup.
                int rid = b.getInt();
                String src = (String) s[b.getInt()];
                // The answer comes back asynchronously as an image info event on the root node,
                // tagged with the request id.
                images.info(src, (w, h, error) -> {
                    if (error != null) {
                        eventMap(1, Native.IMAGE_INFO, new String[] {"id", "error"}, new Object[]{(double) rid, error});
                    } else {
                        eventMap(1, Native.IMAGE_INFO, new String[] {"id", "width", "height"},
                            new Object[]{(double) rid, (double) w, (double) h});
                    }
                });
                break;
            }

            case 65: {
                // Insert text at the caret.
                String text = (String) s[b.getInt()];
                if (view instanceof InputBox) ((InputBox) view).insertText(text);
                break;
            }

            case 69: {
                // Select all text of the view.
                SelectableView sel = null;
                // Select all acts on the outermost selectable ancestor of the view.
                if (view != null) sel = selectableViewOf(view);
                if (sel != null) sel.selectAll();
                break;
            }

            case 1: {
                // Blur.
                blurPending(id, view);
                if (view instanceof InputBox) {
                    ((InputBox) view).blur();
                } else if (view != null && managed(view) && view.isFocused()) {
                    releaseFocus(view);
                } else if (modals.get(id) != null) {
                    // A modal: blur whatever holds focus in its window and hide its keyboard.
                    View root = view != null ? view.getRootView() : null;
                    if (root != null) {
                        View f = root.findFocus();
                        // Focus held by the window root itself is left alone.
                        if (f != null && f != root) {
                            InputBox ib = inputOf(f);
                            if (ib != null) ib.blur();
                            else releaseFocus(f);
                        }
                        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(root.getWindowToken(), 0);
                    }
                } else if (id == 1) {
                    // The host itself.
                    InputBox fin = focusedInput();
                    if (fin != null) fin.blur();
                    else {
                        View f = host.findFocus();
                        if (f == null) {
                            // With nothing focused in the host, focus inside the topmost modal is
                            // tried next.
                            View root = topModalWindow();
                            if (root != null) f = root.findFocus();
                        }
                        InputMethodManager imm = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (f != null) {
                            imm.hideSoftInputFromWindow(f.getWindowToken(), 0);
                            // The host keeps its own focus; anything else releases to a window
                            // root.
                            if (f != host) releaseFocus(f);
                        } else {
                            // Leave the keyboard of an active native text field alone.
                            View frozen = host.getRootView().findFocus();
                            boolean nativeField =
                                frozen != null
                                && frozen.onCheckIsTextEditor()
                                && imm.isActive(frozen);
                            if (!nativeField) {
                                imm.hideSoftInputFromWindow(host.getWindowToken(), 0);
                            }
                        }
                    }
                }
                break;
            }

            case 3: {
                host.exitApp();
                break;
            }

            case 20: {
                // Zoom a scroll box.
                float scale = b.getFloat();
                boolean atPoint = b.getInt() != 0;
                float anchorX = b.getFloat();
                float anchorY = b.getFloat();
                boolean animated = b.getInt() != 0;
                if (view instanceof ScrollBox)
                    ((ScrollBox) view).zoomTo(scale, atPoint, anchorX, anchorY, animated);
                break;
            }

            case 21: {
                // A command for the view's component.
                String name = string(s, b.getInt());
                String arg = string(s, b.getInt());
                if (view instanceof ComponentBox) {
                    NshComponent c = ((ComponentBox) view).component;
                    // A RustComponent only steps to stamp; name and arg are still read, but they
                    // are ignored.
                    if (c instanceof RustComponent) {
                        ((RustComponent) c).step(stamp);
                    } else if (c != null) {
                        c.command(name, Json.parse(arg));
                    }
                }
                break;
            }

            case 22: {
                // The text index must point at a string.
                SystemUi.setClipboard(context, (String) s[b.getInt()]);
                break;
            }
            case 23: {
                // Read the clipboard text; a peek answers only whether there is any.
                int rid = b.getInt();
                boolean checkOnly = b.getInt() != 0;
                // A peek asks only whether text exists.
                String t = SystemUi.readClipboard(context, checkOnly);
                boolean has = t != null;
                // With checkOnly set, or with no text, only "has" is sent, so it acts as a peek.
                if (checkOnly || t == null)
                    eventMap(1, Native.CLIPBOARD, new String[] {"id", "has"}, new Object[]{(double) rid, has});
                else
                    eventMap(1, Native.CLIPBOARD, new String[] {"id", "has", "text"}, new Object[]{(double) rid, true, t});
                break;
            }

            case 56: {
                String text = (String) s[b.getInt()];
                String html = (String) s[b.getInt()];
                SystemUi.setClipboardHtml(context, text, html);
                break;
            }

            case 66: {
                int rid = b.getInt();
                // The reads run off the UI thread.
                new Thread(() -> {
                    List<String> files = ClipboardReads.readFiles(context);
                    StringBuilder uris = new StringBuilder();
                    // Files become newline-separated file URIs; no files gives an empty string.
                    if (!files.isEmpty()) {
                        for (String f : files) {
                            if (uris.length() > 0) {
                                uris.append('\n');
                            }
                            uris.append(Uri.fromFile(new File(f)));
                        }
                    }
                    String value = uris.toString();
                    // The event is posted back to the UI thread, where the handle is read.
                    host.post(() ->
                        eventMap(1, Native.CLIPBOARD,
                            new String[] {"id", "has", "files"}, new Object[]{(double) rid, !files.isEmpty(), value}));
                }, "nsh-clipboard").start();
                break;
            }

            case 67: {
                // A peek answers boolean only.
                int rid = b.getInt();
                boolean probe = b.getInt() != 0;
                if (probe) {
                    eventMap(1, Native.CLIPBOARD,
                        new String[] {"id", "has"}, new Object[]{(double) rid, ClipboardReads.hasImage(context)});
                    break;
                }
                // Decoding runs off the UI thread.
                new Thread(() -> {
                    Object[] img = ClipboardReads.readImage(context);
                    String[] keys;
                    Object[] vals;
                    if (img == null) {
                        keys = new String[] {"id", "has"};
                        vals = new Object[]{(double) rid, false};
                    } else if (img[1] == null) {
                        keys = new String[] {"id", "has", "tooLarge"};
                        vals = new Object[]{(double) rid, true, (double) ((Integer) img[2])};
                    } else {
                        // The image bytes are sent as a data URI with its MIME type.
                        String uri =
                            "data:" + img[0] + ";base64,"
                                + Base64.encodeToString((byte[]) img[1], Base64.NO_WRAP);
                        keys = new String[] {"id", "has", "uri", "width", "height"};
                        vals = new Object[]{
                            (double) rid, true, uri, (double) ((Integer) img[2]), (double) ((Integer) img[3])
                        };
                    }
                    host.post(() -> eventMap(1, Native.CLIPBOARD, keys, vals));
                }, "nsh-clipboard").start();
                break;
            }

            case 68: {
                // Only a base64 image data: URI is handled.
                String uri = (String) s[b.getInt()];
                // Anything other than a base64 image data URI is logged and skipped.
                if (!ClipboardReads.writeImage(context, uri))
                    Log.w("nsh", "Clipboard.writeImage: not a base64 image data: URI; nothing written");
                break;
            }

            case 11: {
                // Status bar style; remembered and applied to the shown modals too.
                int style = b.getInt();
                boolean hidden = b.getInt() != 0;
                // The third word is read and ignored.
                b.getInt();
                barStyle = style;
                barHidden = hidden;
                SystemUi.statusBar(context, style, hidden, night());
                // Shown modals get the same style, since their windows have their own bars.
                for (ModalHost m : shownModals) m.statusBar(style, hidden, night());
                break;
            }

            case 12: {
                // Show a dialog.
                int dialogId = b.getInt();
                String title = optString(b, s);
                String message = optString(b, s);
                boolean cancelable = b.getInt() != 0;
                boolean listMode = b.getInt() != 0;
                int count = b.getInt();
                String[] labels = new String[count];
                int[] kinds = new int[count];
                for (int i = 0; i < count; i++) {
                    labels[i] = (String) s[b.getInt()];
                    kinds[i] = b.getInt();
                }
                String prefill = null, hint = null;
                boolean selectAll = false, requireInput = false;
                // Fields follow only when this flag is set; the prefill index must point at a
                // string.
                if (b.getInt() != 0) { // withFields
                    prefill = (String) s[b.getInt()];
                    hint = optString(b, s);
                    selectAll = b.getInt() != 0;
                    requireInput = b.getInt() != 0;
                }
                SystemUi.dialog(this, dialogId, title, message, cancelable, listMode, labels, kinds,
                        prefill, hint, selectAll, requireInput);
                break;
            }

            case 27: {
                // Ten colours are read in order into the shared table.
                for (int i = 0; i < dialogColors.length; i++) {
                    dialogColors[i] = b.getInt();
                }
                break;
            }

            case 60: {
                SystemUi.closeDialog(this, b.getInt());
                break;
            }


        case 62: {
                // Clear the selection when it overlaps the view.
                SelectableView sel = selectedArea;
                // A selection containing the view, or held inside it, is cleared.
                if (sel != null && view != null
                    && (within(sel.view, view) || within(view, sel.view))) {
                    sel.clear();
                }
                break;
            }

            case 63: {
                int rid = b.getInt();
                // The result goes back on the root node with the request id.
                boolean opened = SystemUi.openAppSettings(context);
                eventMap(1, Native.OPEN_APP_SETTINGS,
                    new String[] {"id", "opened"}, new Object[]{(double) rid, opened});
                break;
            }

            case 26: {
                int rid = b.getInt();
                String url = (String) s[b.getInt()];
                boolean opened = SystemUi.openUrl(context, url);
                eventMap(1, Native.OPEN_URL,
                    new String[] {"id", "opened"}, new Object[]{(double) rid, opened});
                break;
            }

            case 28: {
                int rid = b.getInt();
                String path = (String) s[b.getInt()];
                // Success sends the id alone; failure adds an error message.
                if (SystemUi.openPath(context, path)) {
                    eventMap(1, Native.FILE_REQUEST, new String[] {"id"}, new Object[]{(double) rid});
                    break;
                }
                eventMap(1, Native.FILE_REQUEST, new String[] {"id", "error"}, new Object[]{(double) rid, "no app opened the file"});
                break;
            }

            case 30: {
                int rid = b.getInt();
                // Android answers every request of this kind with an error.
                eventMap(1, Native.FILE_REQUEST, new String[] {"id", "error"}, new Object[]{(double) rid, "not supported on Android"});
                break;
            }

            case 64: {
                // The text language; a live screen reader gets the words again.
                textLocale = Locale.forLanguageTag((String) s[b.getInt()]);
                AccessibilityManager a11yLive = host.accessibility();
                // Words are re-announced only when a screen reader is live.
                if (a11yLive != null && a11yLive.isEnabled()) {
                    for (int i = 0; i < a11y.size(); i++) {
                        View v = views.get(a11y.keyAt(i));
                        if (v != null) a11y.valueAt(i).wordsChanged(v);
                    }
                }
                break;
            }

            case 24: {
                // Runs the default back without offering it to selections or listeners.
                defaultBack();
                break;
            }

            case 44: {
                Notifications.command(this, b, s);
                break;
            }

            case 25: {
                // Media picker.
                Picker.Request req = new Picker.Request();
                req.id = b.getInt();
                req.limit = b.getInt();
                req.maxDimension = b.getInt();
                req.quality = b.getFloat();
                req.current = b.getInt() != 0;
                req.view = host;
                Picker.show(context, req);
                break;
            }

            case 45: {
                // File picker.
                Picker.Request req = new Picker.Request();
                req.id = b.getInt();
                req.limit = b.getInt();
                String ext = (String) s[b.getInt()];
                // An empty extension list means no filter; otherwise it is split on commas.
                req.extensions = ext.isEmpty() ? new String[0] : ext.split(",");
                req.maxBytes = b.getInt();
                req.files = true;
                req.view = host;
                Picker.show(context, req);
                break;
            }

            case 57: {
                // Path picker.
                Picker.Request req = new Picker.Request();
                req.id = b.getInt();
                // A nonzero flag allows any number of paths, zero exactly one.
                req.limit = b.getInt() != 0 ? Integer.MAX_VALUE : 1;
                req.folders = b.getInt() != 0;
                String ext = (String) s[b.getInt()];
                req.extensions = ext.isEmpty() ? new String[0] : ext.split(",");
                req.files = true;
                // Path picks report back through this mounter.
                req.paths = this;
                req.view = host;
                Picker.show(context, req);
                break;
            }

            case 46: {
                // Load a URL with headers.
                String url = (String) s[b.getInt()];
                int n = b.getInt();
                Map<String, String> headers = new LinkedHashMap<>();
                for (int i = 0; i < n; i++) {
                    // Header order is kept by the linked map.
                    headers.put((String) s[b.getInt()], (String) s[b.getInt()]);
                }
                if (view instanceof WebBox) ((WebBox) view).load(url, headers);
                break;
            }

            case 4:
            case 5:
            case 6:
            case 7: {
                // Commands 4 to 7 pass no argument to the web box.
                if (view instanceof WebBox)
                    ((WebBox) view).command(cmd, null);
                break;
            }

            case 8:
            case 9: {
                String value = (String) s[b.getInt()];
                if (view instanceof WebBox)
                    ((WebBox) view).command(cmd, value);
                break;
            }

            case 47: {
                // Audio reads its own operands from the buffer.
                audio().command(b, s);
                break;
            }

            case 10: {
                float t = b.getFloat();
                if (view instanceof VideoBox) ((VideoBox) view).seek(t);
                break;
            }

            case 48: {
                // Haptics play on the host, whatever the node.
                haptic(host, b.getInt());
                break;
            }

            case 49: {
                // Open the edit menu over a rect.
                float bx = b.getFloat();
                float by = b.getFloat();
                float bw = b.getFloat();
                float bh = b.getFloat();
                int kind = b.getInt();
                if (view instanceof InputBox)
                    ((InputBox) view).openEditMenu(bx, by, bw, bh, kind);
                break;
            }

            case 50: {
                if (view instanceof InputBox)
                    ((InputBox) view).closeEditMenu();
                break;
            }

            case 51: {
                int request = b.getInt();
                String generation = (String) s[b.getInt()];
                String source = (String) s[b.getInt()];
                String poll = (String) s[b.getInt()];
                String cleanup = (String) s[b.getInt()];
                if (view instanceof WebBox)
                    ((WebBox) view).evaluate(request, generation, source, poll, cleanup);
                break;
            }

            case 52: {
                int callId = b.getInt();
                if (view instanceof WebBox)
                    ((WebBox) view).cancelEvaluation(callId);
                break;
            }

            case 55: {
                // Canvas render: header values, then a counted list of ints.
                int request = b.getInt();
                int width = b.getInt();
                int height = b.getInt();
                float scale = b.getFloat();
                int format = b.getInt();
                int n = b.getInt();
                int[] ops = new int[n];
                // As with CANVAS, the int view leaves the byte position alone, so it is advanced
                // by hand.
                b.asIntBuffer().get(ops);
                ((Buffer) b).position(b.position() + n * 4);
                CanvasRender.render(this, request, width, height, scale, format, ops, s);
                break;
            }

            case 54: {
                orientations(b.getInt());
                break;
            }

            default:
                break;
        }
    }

  private static Integer optColor(ByteBuffer buf) {
    // Both words are always read, so an absent colour still keeps the stream aligned.
    boolean present = buf.getInt() != 0;
    int argb = buf.getInt();
    return present ? Integer.valueOf(argb) : null;
  }

  private static String optString(ByteBuffer buf, Object[] strings) {
    // Negative indices mean no string.
    int i = buf.getInt();
    return i >= 0 ? (String) strings[i] : null;
  }

  private void nativeProps(ByteBuffer buf, Object[] strings) {
    int nodeId = buf.getInt();
    View view = views.get(nodeId);
    // The kind word picks the operand layout.
    switch (buf.getInt()) {
      case 3: { // web box
        int hintKind = buf.getInt();
        // Hint kind 1 carries one entry, kind 2 a size plus an optional string, and any other kind
        // none.
        Object[] hint = switch (hintKind) {
          case 1 -> new Object[] {1, strings[buf.getInt()]};
          case 2 -> {
            Object hintSize = strings[buf.getInt()];
            yield new Object[] {2, hintSize, optString(buf, strings)};
          }
          default -> new Object[] {0};
        };
        String initialValue = optString(buf, strings);
        String placeholder = optString(buf, strings);
        String action = optString(buf, strings);
        boolean disabled = buf.getInt() != 0;
        boolean secure = buf.getInt() != 0;
        boolean multiline = buf.getInt() != 0;
        boolean readOnly = buf.getInt() != 0;
        String kind = optString(buf, strings);
        String inputMode = optString(buf, strings);
        if (view instanceof WebBox) {
          ((WebBox) view).configure(hint, initialValue, placeholder, action, disabled, secure, multiline, readOnly, kind, inputMode);
        }
        break;
      }
      case 4: { // video box
        String source = optString(buf, strings);
        String poster = optString(buf, strings);
        boolean autoplay = buf.getInt() != 0;
        boolean loop = buf.getInt() != 0;
        float volume = buf.getFloat();
        float rate = buf.getFloat();
        boolean muted = buf.getInt() != 0;
        int preload = buf.getInt();
        boolean controls = buf.getInt() != 0;
        float aspect = buf.getFloat();
        int fit = buf.getInt();
        if (view instanceof VideoBox) {
          ((VideoBox) view).configure(source, poster, autoplay, loop, volume, rate,
              muted, preload, controls, aspect, fit);
        }
        break;
      }
      // An unknown kind has no known layout, so reading cannot continue.
      default: throw new IllegalStateException("nsh: unknown native props");
    }
  }

  // Called by InputBox on focus/blur.
  void inputFocused(InputBox box, boolean gained) {
    // A field gaining focus cancels any pending request and reveals itself after layout.
    if (gained) {
      dropPendingFocus();
      focused = box;
      host.post(this::revealFocused);
    } else if (focused == box) {
      focused = null;
    }
  }

  // Records the keyboard top. Returns true when the focused scroll view in the host window
  // waits for keyboardSettled() to avoid the keyboard.
  boolean keyboard(int top) {
    // The scroll box around the focused field is the one to pad.
    ScrollBox focusedScroll = focused == null ? null : scrollAround(focused);
    boolean hidden = top == Integer.MAX_VALUE;
    if (avoided >= 0) {
      View previous = views.get(avoided);
      // Old padding is removed when focus moved to another scroll box or the keyboard closed.
      if (previous instanceof ScrollBox && (previous != focusedScroll || hidden)) {
        ((ScrollBox) previous).setContentPaddingBottom(0);
        avoided = -1;
      }
    }
    // Each call restarts the settle state, so a stale keyboardSettled does nothing.
    shrinking = -1;
    keyboardSettling = false;
    keyboardTop = top;
    // With no focused scroll box or no keyboard, nothing waits.
    if (focusedScroll == null || hidden) return false;
    // A scroll view in another window reveals the field once it has shrunk (see scrollShrank).
    if (focusedScroll.getRootView() != host.getRootView()) {
      shrinking = focusedScroll.id;
      return false;
    }
    // The caller signals keyboardSettled once the root geometry settles.
    keyboardSettling = true;
    return true;
  }

  // Continue a root IME transition after its geometry settles.
  void keyboardSettled() {
    // Only the settle that follows a true return from keyboard() acts.
    if (!keyboardSettling) return;
    keyboardSettling = false;
    ScrollBox scroll = focused == null ? null : scrollAround(focused);
    // Focus may have moved to another window since.
    if (scroll == null || scroll.getRootView() != host.getRootView()) return;
    int[] whole = new int[2];
    scroll.getLocationOnScreen(whole);
    // The bottom uses the target frame of any animating ancestor: top 200 plus a 1000 px target
    // height is 1200, and with the keyboard top at 900 the padding is 300.
    int scrollBottom = whole[1] + laidOutOffset(scroll) + laidOutHeight(scroll);
    // Never negative, so a scroll box ending above the keyboard gets no padding.
    scroll.setContentPaddingBottom(Math.max(0, scrollBottom - keyboardTop));
    avoided = scroll.id;
    revealFocused();
  }

  private static int laidOutOffset(View view) {
    int y = 0;
    // The walk includes the view itself and adds each animating frame's remaining shift from
    // current top to target top.
    for (Object parent = view; parent instanceof View; parent = ((View) parent).getParent()) {
      View node = (View) parent;
      if (node.getLayoutParams() instanceof Box.Frame
          && ((Box.Frame) node.getLayoutParams()).mover != null) {
        Box.Frame frame = (Box.Frame) node.getLayoutParams();
        // A frame moving from top 100 to 40 contributes -60.
        y += frame.toTop - frame.top;
      }
    }
    return y;
  }

  private static int laidOutHeight(View view) {
    // An animating frame uses its target height; otherwise the current height.
    if (view.getLayoutParams() instanceof Box.Frame
        && ((Box.Frame) view.getLayoutParams()).mover != null) {
      Box.Frame frame = (Box.Frame) view.getLayoutParams();
      return frame.toBottom - frame.toTop;
    }
    return view.getHeight();
  }

  void scrollShrank(ScrollBox scroll) {
    // Only the box that keyboard() marked as shrinking reveals, and it posts to run after its
    // layout.
    if (scroll.id == shrinking && focused != null) host.post(this::revealFocused);
  }

  private void revealFocused() {
    if (focused == null) return;
    // A 12-unit margin, scaled to px, is kept above and below the field.
    int pad = px(12);
    ScrollBox scroll = scrollAround(focused);
    if (scroll == null) {
      // No scroll parent: ask the ancestors to bring the field on screen.
      Rect rect = new Rect(0, -pad, focused.getWidth(), focused.getHeight() + pad);
      focused.requestRectangleOnScreen(rect, false);
      return;
    }
    ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
    animator.setDuration(keyboardDuration);
    animator.setInterpolator(keyboardInterpolator);
    // The last argument is the height still to come from an animating frame; reveal returns
    // whether it set the animator up.
    if (scroll.reveal(focused, pad, laidOutHeight(scroll) - scroll.getHeight(), animator)) {
      animator.start();
      // Aligned so the reveal moves with the keyboard.
      keyboardAligned(animator);
    }
  }

  private ScrollBox scrollAround(View view) {
    for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent())
      if (parent instanceof ScrollBox) return (ScrollBox) parent;
    return null;
  }

  void startTapOnly(ScrollBox box) {
    // Marks the box whose plain taps dismiss the keyboard.
    tapScroll = box;
  }

  void endTapOnly(ScrollBox box) {
    // Only the box that started tap-only mode can end it.
    if (tapScroll == box) tapScroll = null;
  }

  // A plain tap on the tap-only scroll view hides the keyboard; its up event becomes a cancel.
  MotionEvent keyboardTap(MotionEvent event) {
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      // A down starts fresh: no tap-only box and no long press yet.
      tapScroll = null;
      longPressed = false;
      return event;
    }
    // Only a still tap that ends without a long press qualifies.
    if (action != MotionEvent.ACTION_UP || tapScroll == null || longPressed
        || !tapScroll.stillTap(event)) return event;
    ScrollBox scroll = tapScroll;
    tapScroll = null;
    scroll.hideKeyboard();
    // The returned copy is marked cancel so the views below do not treat the tap as a press.
    MotionEvent inert = MotionEvent.obtain(event);
    inert.setAction(MotionEvent.ACTION_CANCEL);
    return inert;
  }

  // Whether the node listens for the given event bit.
  boolean wants(int nodeId, int bit) {
    // Bits 64 and up read the high word, so bit 70 tests bit 6 of eventsHigh.
    if (bit >= 64) return (eventsHigh.get(nodeId) & 1L << (bit - 64)) != 0;
    return (events.get(nodeId) & 1L << bit) != 0;
  }

  // A node takes file drops when it listens for them and is not disabled.
  boolean takesFileDrops(int nodeId) {
    return wants(nodeId, Native.FILE_DROP) && keyEnabled(nodeId);
  }

  // Nodes without an a11y entry count as enabled.
  private boolean keyEnabled(int nodeId) {
    A11y a11y = this.a11y.get(nodeId);
    // Bit 0 of the state marks a disabled node.
    return a11y == null || (a11y.state & 1) == 0;
  }

  // Nodes whose focus this class manages; inputs and hosted boxes handle their own.
  private static boolean managed(View view) {
    // Inputs, widgets and components are excluded because they manage their own focus.
    return view instanceof Node && !(view instanceof InputBox)
        && !(view instanceof WidgetBox) && !(view instanceof ComponentBox);
  }

  private boolean focusStop(int nodeId) {
    // The root and invalid ids are never focus stops.
    if (nodeId <= 1) return false;
    View view = views.get(nodeId);
    if (view == null) return false;
    return Focusable.stop(focusProps.get(nodeId, -1),
        wants(nodeId, Native.PRESS), keyEnabled(nodeId));
  }

  // Move focus to a safe view in this window instead of only clearing a leaf.
  private void releaseFocus(View leaf) {
    View root = leaf.getRootView();
    // The host window hands focus back to the host.
    if (root == host.getRootView()) {
      host.requestFocus();
      return;
    }
    for (int i = 0; i < modals.size(); i++) {
      ModalHost modal = modals.valueAt(i);
      if (modal.window() == root) {
        modal.focusRoot();
        return;
      }
    }
    // A leaf in an unknown window just clears.
    leaf.clearFocus();
  }

  void releaseFocusOf(View view) {
    releaseFocus(view);
  }

  private static InputBox inputOf(View view) {
    while (view != null) {
      // The walk includes the view itself.
      if (view instanceof InputBox) return (InputBox) view;
      ViewParent parent = view.getParent();
      view = parent instanceof View ? (View) parent : null;
    }
    return null;
  }

  private void updateFocusable(int nodeId, View view) {
    // Only managed nodes other than the root are touched.
    if (view == null || nodeId <= 1 || !managed(view)) return;
    boolean stop = focusStop(nodeId);
    // The focus listener doubles as a record of whether the view was a stop.
    boolean detect = view.getOnFocusChangeListener() == focusChange;
    // Clear a focused view that is no longer a stop before its listener is removed.
    if (!stop && view.isFocused()) {
      if (!detect) {
        view.setOnFocusChangeListener(focusChange);
        detect = true;
      }
      releaseFocus(view);
    }
    if (view.isFocusable() != stop) {
      view.setFocusable(stop);
    }
    // Focusable in touch mode only when the props ask for touch focus.
    boolean keyboardFocus = stop && Focusable.touch(focusProps.get(nodeId, -1));
    if (keyboardFocus) {
      if (!view.isFocusableInTouchMode()) view.setFocusableInTouchMode(true);
    } else if ((!stop || !view.isFocused()) && view.isFocusableInTouchMode()) {
      view.setFocusableInTouchMode(false);
    }
    // The platform's default focus highlight is disabled for every managed node.
    view.setDefaultFocusHighlightEnabled(false);
    // The focus and touch listeners follow the focus stop state.
    if (detect != stop) {
      // Listeners change only when stop status flips.
      view.setOnFocusChangeListener(stop ? focusChange : null);
      view.setOnTouchListener(stop ? pointerFocus : null);
    }
  }

  // Programmatic focus request; inputs focus themselves.
  private void focus(int nodeId, View view) {
    // Explicit focus means the keyboard should not be hidden at the end of the batch.
    focusAsked = true;
    dropPendingFocus();
    // An InputBox handles its own waiting and focusing.
    if (view instanceof InputBox) {
      ((InputBox) view).focus();
      return;
    }
    focusManaged(nodeId);
  }

  // Focuses a shown stop at once; a stop that is not shown yet waits for a frame in which it is.
  private void focusManaged(int nodeId) {
    View view = views.get(nodeId);
    if (view == null) {
      Log.w("nsh", "focus(): no view " + nodeId);
      return;
    }
    boolean stop = focusStop(nodeId);
    // A shown view that is not a stop ignores the request without a warning.
    if (view.isShown()) {
      if (stop) takeFocus(view);
      return;
    }
    if (!stop) {
      Log.w("nsh", "focus(): view " + nodeId + " is neither shown nor a focus stop"
          + " (focusable false, disabled, or no press handler); the request is dropped");
      return;
    }
    // The wait starts now, and the foreign holder at this moment is remembered.
    pendingFocus.start(nodeId, SystemClock.uptimeMillis());
    pendingForeign = foreignFocus(view.getRootView());
    Choreographer.getInstance().postFrameCallback(pendingFocusFrame);
  }

  private boolean takeFocus(View view) {
    // Focusability is forced so requestFocus can succeed in touch mode.
    if (!view.isFocusable()) view.setFocusable(true);
    if (!view.isFocusableInTouchMode()) view.setFocusableInTouchMode(true);
    return view.requestFocus();
  }

  private void retryFocus() {
    int nodeId = pendingFocus.id();
    View view = views.get(nodeId);
    // An InputBox's own wait is not handled here.
    if (nodeId == 0 || view instanceof InputBox) return;
    // The retry result chooses: 2 ends the wait and tries to focus, 3 ends it with a timeout
    // warning, and anything else keeps waiting.
    switch (pendingFocus.retry(view != null && view.isShown(), SystemClock.uptimeMillis())) {
      case 2:
        Choreographer.getInstance().removeFrameCallback(pendingFocusFrame);
        View refused = pendingForeign;
        pendingForeign = null;
        View current = foreignFocus(view.getRootView());
        // A foreign view that took focus after the request keeps it.
        if (current != null && current != refused) break;
        if (!focusStop(nodeId)) {
          Log.w("nsh", "focus(): view " + nodeId
              + " stopped being a focus stop before it was shown; the request is dropped");
        } else if (!takeFocus(view)) {
          Log.w("nsh", "focus(): view " + nodeId + " was shown but did not take the focus");
        }
        break;
      case 3:
        Choreographer.getInstance().removeFrameCallback(pendingFocusFrame);
        pendingForeign = null;
        Log.w("nsh", "focus(): view " + nodeId
            + " was not shown within 3000 ms; the request is dropped");
        break;
      default: break;
    }
  }

  // The focused view of the window when it sits in a WidgetBox/ComponentBox or outside any node;
  // null when it belongs to the host, a modal root or a node.
  private View foreignFocus(View root) {
    View own = (root == null) ? null : root.findFocus();
    // The walk from the focused view stops at the first host, modal root, hosted box or node.
    for (View view = own; view != null; ) {
      if (view == host || ModalHost.isRoot(view)) return null;
      if (view instanceof WidgetBox || view instanceof ComponentBox) return own;
      if (view instanceof Node) return null;
      ViewParent parent = view.getParent();
      view = parent instanceof View ? (View) parent : null;
    }
    // Focus outside any node within the window counts as foreign.
    return own;
  }

  private void dropPendingFocus() {
    // clear() returns the id that was pending, or 0.
    int nodeId = pendingFocus.clear();
    if (nodeId == 0) return;
    pendingForeign = null;
    View view = views.get(nodeId);
    // An InputBox cancels its own wait.
    if (view instanceof InputBox) {
      ((InputBox) view).cancelPendingFocus();
    } else {
      Choreographer.getInstance().removeFrameCallback(pendingFocusFrame);
    }
  }

  // An InputBox starts waiting for focus; any other pending request is dropped.
  void inputFocusWaits(InputBox box) {
    int nodeId = box.nodeId();
    // Repeated waits for the same field are ignored.
    if (pendingFocus.id() == nodeId) return;
    dropPendingFocus();
    pendingFocus.start(nodeId, SystemClock.uptimeMillis());
  }

  // Ends the wait only if it still belongs to this InputBox.
  void inputFocusWaitEnded(InputBox box) {
    // A newer request for another node is left in place.
    if (pendingFocus.id() == box.nodeId()) pendingFocus.clear();
  }

  private void blurPending(int nodeId, View detached) {
    int pending = pendingFocus.id();
    View pendingView = views.get(pending);
    // The pending request is dropped when this blur covers it, including a pending view held
    // inside a detached subtree.
    if (PendingFocus.blurs(nodeId, pending,
        detached != null && pending != 0 && holds(detached, pendingView))) {
      dropPendingFocus();
    }
  }

  // Node id owning the view; 0 inside inputs and hosted boxes, fallback outside any node.
  int keyNode(View view, int fallback) {
    // Null and the host itself give the fallback.
    if (view == null || view == host) return fallback;
    while (view != null && view != host) {
      // Focus inside an input or hosted box belongs to no node's key routing.
      if (view instanceof InputBox || view instanceof WidgetBox
          || view instanceof ComponentBox) return 0;
      if (view instanceof Node) return ((Node) view).nodeId();
      ViewParent parent = view.getParent();
      view = parent instanceof View ? (View) parent : null;
    }
    return fallback;
  }

  boolean control(int nodeId) {
    // A control is an enabled non-root node that wants presses.
    return nodeId > 1
        && keyEnabled(nodeId)
        && wants(nodeId, Native.PRESS);
  }

  // Focus inside a WidgetBox/ComponentBox is hosted state we do not move.
  private boolean hostedFocus(View view) {
    for (; view != null && view != host; ) {
      // The nearest owner decides: a hosted box before any node means hosted focus.
      if (view instanceof WidgetBox || view instanceof ComponentBox) return true;
      if (view instanceof Node) return false;
      ViewParent parent = view.getParent();
      view = parent instanceof View ? (View) parent : null;
    }
    return false;
  }

  // Key-routing parent: the stored parent or host when there is one, else the nearest Node ancestor.
  private int logicalParent(int nodeId) {
    int owner = keyParents.get(nodeId, -1);
    int stored = hosts.get(nodeId, -1);
    // With no stored routing, the nearest node ancestor in the view tree is used.
    if (owner < 0 && stored < 0) return KeyAncestry.parent(-1, -1, nativeParent(nodeId));
    return KeyAncestry.parent(owner, stored, -1);
  }

  private int nativeParent(int nodeId) {
    View view = views.get(nodeId);
    // The walk returns -1 at the host and the first node above.
    for (ViewParent parent = view == null ? null : view.getParent();
        parent != null; parent = parent.getParent()) {
      if (!(parent instanceof View)) continue;
      View candidate = (View) parent;
      if (candidate == host) return -1;
      if (candidate instanceof Node) return ((Node) candidate).nodeId();
    }
    return -1;
  }

  private boolean sameWindow(int first, int second) {
    View a = views.get(first), b = views.get(second);
    // Both views must exist and share a window root.
    return a != null && b != null && a.getRootView() == b.getRootView();
  }

  boolean keyListens(int nodeId, int exclusive) {
    // The walk climbs logical parents and stops at the exclusive node, the root, or a change of
    // window.
    while (nodeId > 0) {
      // A disabled node neither listens nor captures.
      if (keyEnabled(nodeId)
          && (wants(nodeId, Native.KEY_DOWN) || wants(nodeId, Native.KEY_UP)
          || KeyCaptures.capturesAnything(keyCaptures.get(nodeId)))) {
        return true;
      }
      if (nodeId == exclusive || nodeId == 1) break;
      nodeId = logicalParent(nodeId);
      if (nodeId <= 0 || !sameWindow(nodeId, exclusive)) break;
    }
    return false;
  }

  boolean keyCaptured(int nodeId, int exclusive, KeyEvent event) {
    int key = KeyCaptures.eventKey(event.getKeyCode(), event.getUnicodeChar(0));
    int modifiers = KeyCaptures.modifiers(event.getMetaState());
    // Node 1 as the exclusive target with a modal shown is flagged to the capture rules.
    boolean activeModal = exclusive == 1 && hasShownModal();
    while (nodeId > 0) {
      if (keyEnabled(nodeId) && KeyCaptures.captured(keyCaptures.get(nodeId),
          key, modifiers, activeModal)) {
        return true;
      }
      if (nodeId == exclusive || nodeId == 1) break;
      nodeId = logicalParent(nodeId);
      if (nodeId <= 0 || !sameWindow(nodeId, exclusive)) break;
    }
    return false;
  }

  // Moves focus to the next or previous stop under group; a stop holding current counts as its
  // position when current itself is not a stop.
  boolean moveFocus(View group, View current, boolean forward) {
    // Focus inside a hosted box is not moved.
    if (hostedFocus(current)) return false;
    ArrayList<View> stops = new ArrayList<>();
    // Stops are gathered depth first, in view-tree order.
    collectFocusStops(group, stops);
    if (stops.isEmpty()) return false;
    int source = -1;
    if (current != null && current != host) {
      int holder = -1;
      for (int i = 0; i < stops.size(); i++) {
        if (stops.get(i) == current) {
          source = i;
          break;
        }
        // The first stop that holds a non-stop current view gives its position.
        if (holder < 0 && holds(stops.get(i), current)) holder = i;
      }
      if (source < 0) source = holder;
    }
    // A source of -1 lets TabOrder start from an end.
    int target = TabOrder.next(source, stops.size(), forward);
    return target >= 0 && keyFocus(stops.get(target));
  }

  // Enters the stop ArrowEntry picks among those whose visible frame meets the anchor's.
  boolean enterFocus(View anchor) {
    ArrayList<View> stops = new ArrayList<>();
    collectFocusStops(anchor, stops);
    Rect anchorFrame = new Rect();
    Rect frame = new Rect();
    // An anchor that is not visible matches no stop.
    boolean anchorVisible = anchor.getGlobalVisibleRect(anchorFrame);
    int target = ArrowEntry.stop(stops.size(), index ->
        anchorVisible && stops.get(index).getGlobalVisibleRect(frame)
            && Rect.intersects(anchorFrame, frame));
    return target >= 0 && keyFocus(stops.get(target));
  }

  private boolean keyFocus(View target) {
    if (target instanceof InputBox) {
      ((InputBox) target).focus();
      return true;
    }
    // Non-input stops take focus as if touched, so focus shows in touch mode.
    return target.requestFocusFromTouch();
  }

  private void collectFocusStops(View view, ArrayList<View> stops) {
    // Hidden subtrees and the host itself contribute no stops.
    if (view == null || view == host || view.getVisibility() != View.VISIBLE
        || !view.isShown()) return;
    if (view instanceof InputBox) {
      // Disabled inputs are skipped; an input's children are never searched.
      if (keyEnabled(((InputBox) view).nodeId())) stops.add(view);
      return;
    }
    // Hosted boxes keep their own focus order and are not searched.
    if (view instanceof WidgetBox || view instanceof ComponentBox) return;
    if (view instanceof Node) {
      int nodeId = ((Node) view).nodeId();
      // The identity check skips views whose id now maps to another view.
      if (nodeId != 1 && views.get(nodeId) == view
          && managed(view) && focusStop(nodeId)) stops.add(view);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collectFocusStops(group.getChildAt(i), stops);
      }
    }
  }

  // Whether view is root or one of its descendants.
  private static boolean holds(View root, View view) {
    for (; view != null; ) {
      // The walk includes the view itself.
      if (view == root) return true;
      ViewParent parent = view.getParent();
      view = parent instanceof View ? (View) parent : null;
    }
    return false;
  }

  boolean handlesPress(int nodeId) {
    // Long presses count here, unlike handlesTap.
    return wants(nodeId, Native.PRESS)
        || wants(nodeId, Native.LONG_PRESS)
        || wants(nodeId, Native.PRESS_IN)
        || wants(nodeId, Native.PRESS_OUT);
  }

  boolean handlesTap(int nodeId) {
    return wants(nodeId, Native.PRESS)
        || wants(nodeId, Native.PRESS_IN)
        || wants(nodeId, Native.PRESS_OUT);
  }

  boolean hasPan(int nodeId) {
    return Native.hasPan(handle(), nodeId);
  }

    private static final class Snapshot {
        final int fill;
        final float[] clipPath;
        final int[] borderColors = new int[4];
        final float[] radii = new float[4];
        final float[] borderWidths = new float[4];
        final float opacity, tx, ty, sx, sy, rotate;

        Snapshot(View view, Decor decor, Dynamic dynamic) {
            // Colours and geometry come from the decor as painted, with zeros for views without
            // one.
            fill = decor != null ? decor.fill : 0;
            clipPath = decor != null && decor.clipPath != null ? decor.clipPath.clone() : null;
            if (decor != null) {
                System.arraycopy(decor.borderColors, 0, borderColors, 0, 4);
                System.arraycopy(decor.radii, 0, radii, 0, 4);
                System.arraycopy(decor.borderWidths, 0, borderWidths, 0, 4);
            }
            // Opacity is read from the view, so it includes any transition or keyframe alpha in
            // effect, while the transform comes from the previous statics.
            opacity = view.getAlpha();
            tx = dynamic.tx;
            ty = dynamic.ty;
            sx = dynamic.sx;
            sy = dynamic.sy;
            rotate = dynamic.rotate;
        }
    }

    /** Pointer position captured for press callbacks. */
    static final class PressAt { float x, y, rawX, rawY; int meta;
        void track(MotionEvent event) {
            // Modifiers are captured on the down only; coordinates follow every tracked event.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) meta = event.getMetaState();
            x = event.getX();
            y = event.getY();
            rawX = event.getRawX();
            rawY = event.getRawY();
        }
    }

    private void clearJsResponder() {
        // Unblocks every scroll box a responder blocked.
        for (ScrollBox scroll : blockedScrolls) scroll.jsBlocked = false;
        blockedScrolls.clear();
    }

    void cancelTouches() {
        // Each tracker cancels every touch it follows.
        for (TouchTracker tracker : touchTrackers) tracker.cancelAll();
    }

    void touches(int action, int[] touches, int[] origins, int[] paths, int[] nodeIds, float[] data, double[] samples, boolean[] moved, long uptimeMillis, int gate) {
        // Touch arrays pass through unchanged with the gate.
        Native.touch(handle(), action, touches, origins, paths, nodeIds, data, samples, moved, uptimeMillis, gate);
    }

    float[] panActivation(int id) {
        // Null for nodes without pan activation.
        return panActivations.get(id);
    }

    void gateBlock(View target) {
        // Any earlier gate is released first, so only one gate blocks at a time.
        gateRelease();
        activeGate = target;
        for (ViewParent parent = target.getParent(); parent != null; parent = parent.getParent()) {
            // Every scroll ancestor is blocked while the gate holds.
            if (parent instanceof ScrollBox scroll) { scroll.gateBlocked = true; gatedScrolls.add(scroll); }
        }
        if (target.getParent() != null) target.getParent().requestDisallowInterceptTouchEvent(true);
    }

    void gateRelease() {
        activeGate = null;
        // Releases exactly the scroll boxes the last gate blocked.
        for (ScrollBox scroll : gatedScrolls) scroll.gateBlocked = false;
        gatedScrolls.clear();
    }

    View activeGate() {
        return activeGate;
    }

    void event(int id, int phase) {
        // A plain event with no type, pointer or coordinates.
        event(id, phase, null, 0, 0, 0);
    }

    void press(int id, int phase, View target, PressAt coords) {
        // Phase 1 is a long press, which keyboardTap checks.
        if (phase == 1) longPressed = true;
        // A press-up (phase 0) is dropped while a tap-only scroll is pending, because that tap
        // dismisses the keyboard instead.
        if (phase == 0 && tapScroll != null) return;
        // Coordinates are made relative to the host or the other window's root, then turned into
        // dp.
        View container = target.getRootView() == host.getRootView() ? host : target.getRootView();
        int at[] = new int[2];
        container.getLocationOnScreen(at);
        float displayScale = density;
        Native.press(handle(), id, phase, coords.x / displayScale, coords.y / displayScale, (coords.rawX - at[0]) / displayScale, (coords.rawY - at[1]) / displayScale, modifiers(coords.meta), 1);
    }

    /** Maps Android key-event modifier bits to native modifier bits. */
    private static int modifiers(int meta) {
        int value = 0;
        // Ctrl and shift together give 1 | 4 = 5.
        if ((meta & KeyEvent.META_CTRL_ON) != 0) value |= 1;
        if ((meta & KeyEvent.META_ALT_ON) != 0) value |= 2;
        if ((meta & KeyEvent.META_SHIFT_ON) != 0) value |= 4;
        if ((meta & KeyEvent.META_META_ON) != 0) value |= 8;
        return value;
    }

    void requestClose(int id, String reason) {
        // The reason travels in a one-entry map.
        eventMap(id, Native.REQUEST_CLOSE, new String[] { "reason" }, new Object[] { reason });
    }

    /** Delivers a paste to the native core. */
    void paste(int id, String text, byte[][] inline, String[] files, String[] names, String[] types, long[] lengths) {
        // The paste goes to native code without a handle check.
        Native.paste(handle(), id, text, inline, files, names, types, lengths);
    }

    /** Delivers dropped file paths to the native core. */
    void fileDrop(int id, int phase, String[] paths, float x, float y) {
        long current = handle();
        // With no native core attached the drop is ignored.
        if (current == 0L) return;
        // Drop positions are turned into dp.
        Native.fileDrop(current, id, phase, paths, x / density, y / density);
    }

    /** Delivers an encoded canvas image to the native core. */
    void canvasImage(int id, byte[] encoded, int code, String format) {
        long current = handle();
        if (current == 0L) return;
        Native.canvasImage(current, id, encoded, code, format);
    }

    void eventMap(int id, int phase, String[] names, Object[] values) {
        long current = handle();
        if (current == 0L) return;
        Native.eventMap(current, id, phase, names, values);
    }

    void event(int id, int phase, String type, int pointer, float x, float y) {
        long current = handle();
        if (current == 0L) return;
        Native.event(current, id, phase, type, pointer, x, y);
    }

    void zoom(int id, float value) {
        long current = handle();
        if (current == 0L) return;
        Native.zoom(current, id, value);
    }

    void scroll(int id, float dx, float dy, int phase) {
        long current = handle();
        if (current == 0L) return;
        // Scrolling may return animated values, applied here.
        outputs(Native.scroll(current, id, dx, dy, phase));
    }

    void inputScroll(int id, float scrollY, float contentWidth, float contentHeight, float viewportWidth, float viewportHeight) {
        long current = handle();
        if (current == 0L) return;
        Native.inputScroll(current, id, scrollY, contentWidth, contentHeight, viewportWidth, viewportHeight);
    }

    void pull(int id, float dy) {
        long current = handle();
        if (current == 0L) return;
        outputs(Native.pull(current, id, dy));
    }

    void scrollEnded(int id) {
        long current = handle();
        if (current == 0L) return;
        outputs(Native.scrollEnded(current, id));
    }

    /** Delivers a pan to the native core and applies the returned outputs. */
    void pan(int id, int phase, float dx, float dy, float vx, float vy, View target, float localAnchorX, float localAnchorY) {
        // The start of a pan cancels press feedback on every tracker, so a drag does not leave a
        // ripple pressed.
        if (phase == 0) for (TouchTracker tracker : touchTrackers) tracker.cancelFeedback();
        long current = handle();
        if (current == 0L) return;
        // The anchor is measured against the same container as press coordinates.
        View container = target.getRootView() == host.getRootView() ? host : target.getRootView();
        int at[] = new int[2];
        container.getLocationOnScreen(at);
        outputs(Native.pan(current, id, phase, dx, dy, vx, vy,
            (localAnchorX - at[0]) / density, (localAnchorY - at[1]) / density));
    }

    /** Delivers a transform gesture to the native core and applies the returned outputs. */
    void transformGesture(int id, boolean rotation, int phase, float value, float velocity) {
        // Transform gestures likewise cancel press feedback when they start.
        if (phase == 0) for (TouchTracker tracker : touchTrackers) tracker.cancelFeedback();
        long current = handle();
        if (current == 0L) return;
        outputs(Native.transformGesture(current, id, rotation, phase, value, velocity));
    }

    /** Throws any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so a checked throwable passes through undeclared. The return type
        // lets callers write "throw rethrow(e)" so the compiler sees the path ends.
        throw (T) thrown;
    }

    private static final class Transition {
        /**
         * property 1 means scale and other values alpha; curve picks the timing function.
         */
        int property, curve;
        long duration, delay;
        float[] bezier, samples;
        float damping;
        /** Builds the interpolator for this timing curve. */
        TimeInterpolator interpolator() {
            // Curves 3 and 5 fall to the default here; curve 5 is swapped for the keyboard curve
            // by interpolator(Transition).
            return switch (curve) {
                case 1 -> new AccelerateInterpolator();
                case 2 -> new DecelerateInterpolator();
                case 4 -> {
                    float damping = this.damping;
                    // A damped sine that starts at exactly 0 for any damping, since the sine of
                    // -π/2 is -1, and approaches 1 as 2^-10t fades the wobble.
                    yield input -> (float) (Math.pow(2, -10 * input) * Math.sin((input - damping / 4) * Math.PI * 2 / damping) + 1);
                }
                case 7 -> new PathInterpolator(bezier[0], bezier[1], bezier[2], bezier[3]);
                case 6 -> {
                    float[] samples = this.samples;
                    int last = samples.length - 1;
                    yield input -> {
                        // Inputs of 1 and above return 1 so index + 1 never runs past the end.
                        if (input >= 1) return 1f;
                        float scaled = Math.max(input, 0) * last;
                        int index = (int) scaled;
                        // With 5 samples, an input of 0.3 scales to 1.2 and lands 20% of the way
                        // from samples[1] to samples[2].
                        return samples[index] + (samples[index + 1] - samples[index]) * (scaled - index);
                    };
                }
                case 0 -> new LinearInterpolator();
                default -> new AccelerateDecelerateInterpolator();
            };
        }
    }
}
