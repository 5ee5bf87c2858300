package com.melritec.nsh;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.SparseLongArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import java.util.ArrayList;

final class Mounter {
  final NshView host;
  // Mounted views by node id.
  final SparseArray<View> views = new SparseArray<>();
  // Key capture specs by node id.
  private final SparseArray<int[]> keyCaptures = new SparseArray<>();
  // Focusable props by node id; -1 when absent.
  private final SparseIntArray focusProps = new SparseIntArray();
  // Key-routing parents by node id.
  private final SparseIntArray keyParents = new SparseIntArray();
  // Event bitmasks by node id: bits 0-63 here, bits 64-127 in eventsHigh.
  private final SparseLongArray events = new SparseLongArray();
  private final SparseLongArray eventsHigh = new SparseLongArray();
  // Accessibility state by node id; bit 0 of state marks the node disabled.
  private final SparseArray<A11y> a11y = new SparseArray<>();
  private final SparseArray<ModalHost> modals = new SparseArray<>();
  private final SparseIntArray hosts = new SparseIntArray();
  private InputBox focused;
  private boolean keyboardSettling;
  private TimeInterpolator keyboardInterpolator = new AccelerateDecelerateInterpolator();
  private long keyboardDuration = 250L;
  private int avoided = -1;
  private int shrinking = -1;
  private int keyboardTop = Integer.MAX_VALUE;
  private ScrollBox tapScroll;
  private boolean longPressed;
  private final PendingFocus pendingFocus = new PendingFocus();
  private boolean focusAsked;
  private View pendingForeign;
  // Retries the pending focus on every frame while a non-input view waits for it.
  private final android.view.Choreographer.FrameCallback pendingFocusFrame = now -> {
    retryFocus();
    if (pendingFocus.id() != 0 && !(views.get(pendingFocus.id()) instanceof InputBox)) {
      android.view.Choreographer.getInstance().postFrameCallback(this.pendingFocusFrame);
    }
  };

  /**
   * Always consumes two ints, a presence flag and then the ARGB value, so the buffer advances 8
   * bytes even when the color is absent.
   */
  private static java.lang.Integer optColor(java.nio.ByteBuffer buf) {
    boolean present = buf.getInt() != 0;
    int argb = buf.getInt();
    return present ? java.lang.Integer.valueOf(argb) : null;
  }

  /**
   * A negative index into the string table means null; any other value must be a valid index.
   */
  private static String optString(java.nio.ByteBuffer buf, Object[] strings) {
    int i = buf.getInt();
    return i >= 0 ? (String) strings[i] : null;
  }

  /**
   * Reads every field of a kind before checking the view type, so the buffer position stays
   * aligned for whatever follows even when the node has no matching view. An unknown kind throws
   * because its field layout cannot be skipped.
   */
  private void nativeProps(java.nio.ByteBuffer buf, Object[] strings) {
    int nodeId = buf.getInt();
    View view = views.get(nodeId);
    switch (buf.getInt()) {
      case 3: { // web box
        int hintKind = buf.getInt();
        // Kind 1 carries one string, kind 2 a size string plus an optional string, and any other
        // kind carries no fields.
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
      default: throw new IllegalStateException("nsh: unknown native props");
    }
  }

  // Called by InputBox on focus/blur.
  void inputFocused(InputBox box, boolean gained) {
    // Blur clears only when this box is the recorded one, so a late blur of an earlier box cannot
    // clear a newer focus.
    if (gained) {
      dropPendingFocus();
      focused = box;
      // Posted so the reveal runs after the current message rather than inside the focus change.
      host.post(this::revealFocused);
    } else if (focused == box) {
      focused = null;
    }
  }

  // Records the keyboard top. Returns true when the focused scroll view in the host window
  // waits for keyboardSettled() to avoid the keyboard.
  boolean keyboard(int top) {
    // A top of Integer.MAX_VALUE means the keyboard is hidden. Padding from an earlier call is
    // kept only while the same scroll keeps focus and the keyboard is shown, so keyboardSettled
    // can recompute it.
    ScrollBox focusedScroll = focused == null ? null : scrollAround(focused);
    boolean hidden = top == Integer.MAX_VALUE;
    if (avoided >= 0) {
      View previous = views.get(avoided);
      if (previous instanceof ScrollBox && (previous != focusedScroll || hidden)) {
        ((ScrollBox) previous).setContentPaddingBottom(0);
        avoided = -1;
      }
    }
    // Each call cancels any wait left by the previous one.
    shrinking = -1;
    keyboardSettling = false;
    keyboardTop = top;
    if (focusedScroll == null || hidden) return false;
    // A scroll view in another window reveals the field once it has shrunk (see scrollShrank).
    if (focusedScroll.getRootView() != host.getRootView()) {
      shrinking = focusedScroll.id;
      return false;
    }
    keyboardSettling = true;
    return true;
  }

  // Continue a root IME transition after its geometry settles.
  void keyboardSettled() {
    if (!keyboardSettling) return;
    keyboardSettling = false;
    ScrollBox scroll = focused == null ? null : scrollAround(focused);
    if (scroll == null || scroll.getRootView() != host.getRootView()) return;
    // Padding is the overlap of the settled scroll bottom with the keyboard top. A scroll at
    // screen y 400 with laid-out offset 0 and height 1200 ends at 1600; with the keyboard top at
    // 1100 the padding is 500. A keyboard below the scroll gives 0.
    int[] whole = new int[2];
    scroll.getLocationOnScreen(whole);
    int scrollBottom = whole[1] + laidOutOffset(scroll) + laidOutHeight(scroll);
    scroll.setContentPaddingBottom(Math.max(0, scrollBottom - keyboardTop));
    avoided = scroll.id;
    revealFocused();
  }

  /**
   * Sums toTop - top over the view and every ancestor whose frame has a mover, giving where it
   * ends up once the moves finish; a frame at top 100 moving to 40 adds -60.
   */
  private static int laidOutOffset(View view) {
    int y = 0;
    for (Object parent = view; parent instanceof View; parent = ((View) parent).getParent()) {
      View node = (View) parent;
      if (node.getLayoutParams() instanceof Box.Frame
          && ((Box.Frame) node.getLayoutParams()).mover != null) {
        Box.Frame frame = (Box.Frame) node.getLayoutParams();
        y += frame.toTop - frame.top;
      }
    }
    return y;
  }

  /**
   * A moving view counts at its target height, any other view at its current height.
   */
  private static int laidOutHeight(View view) {
    if (view.getLayoutParams() instanceof Box.Frame
        && ((Box.Frame) view.getLayoutParams()).mover != null) {
      Box.Frame frame = (Box.Frame) view.getLayoutParams();
      return frame.toBottom - frame.toTop;
    }
    return view.getHeight();
  }

  void scrollShrank(ScrollBox scroll) {
    // Only the scroll that keyboard() recorded for another window triggers a reveal.
    if (scroll.id == shrinking && focused != null) host.post(this::revealFocused);
  }

  private void revealFocused() {
    if (focused == null) return;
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
    // The height difference tells reveal how far the scroll is still to change size; the animation
    // runs only when reveal returns true.
    if (scroll.reveal(focused, pad, laidOutHeight(scroll) - scroll.getHeight(), animator)) {
      animator.start();
      keyboardAligned(animator);
    }
  }

  private ScrollBox scrollAround(View view) {
    for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent())
      if (parent instanceof ScrollBox) return (ScrollBox) parent;
    return null;
  }

  void startTapOnly(ScrollBox box) {
    tapScroll = box;
  }

  void endTapOnly(ScrollBox box) {
    if (tapScroll == box) tapScroll = null;
  }

  // A plain tap on the tap-only scroll view hides the keyboard; its up event becomes a cancel.
  MotionEvent keyboardTap(MotionEvent event) {
    int action = event.getActionMasked();
    // Down resets the tap-only mark and the long-press flag, so startTapOnly has to arrive after
    // the down of the same gesture.
    if (action == MotionEvent.ACTION_DOWN) {
      tapScroll = null;
      longPressed = false;
      return event;
    }
    if (action != MotionEvent.ACTION_UP || tapScroll == null || longPressed
        || !tapScroll.stillTap(event)) return event;
    ScrollBox scroll = tapScroll;
    tapScroll = null;
    scroll.hideKeyboard();
    // Only here does the caller get a new event; the one passed in is left unchanged.
    MotionEvent inert = MotionEvent.obtain(event);
    inert.setAction(MotionEvent.ACTION_CANCEL);
    return inert;
  }

  // Whether the node listens for the given event bit.
  boolean wants(int nodeId, int bit) {
    // Bits 0-63 read events and bits 64-127 read eventsHigh, so bit 83 is bit 19 of the high word.
    // A node with no entry reads 0 and wants nothing.
    if (bit >= 64) return (eventsHigh.get(nodeId) & 1L << (bit - 64)) != 0;
    return (events.get(nodeId) & 1L << bit) != 0;
  }

  // A node takes file drops when it listens for them and is not disabled.
  boolean takesFileDrops(int nodeId) {
    return wants(nodeId, 55) && keyEnabled(nodeId);
  }

  // Nodes without an a11y entry count as enabled.
  private boolean keyEnabled(int nodeId) {
    A11y a11y = this.a11y.get(nodeId);
    return a11y == null || (a11y.state & 1) == 0;
  }

  // Nodes whose focus this class manages; inputs and hosted boxes handle their own.
  private static boolean managed(View view) {
    return view instanceof Node && !(view instanceof InputBox)
        && !(view instanceof WidgetBox) && !(view instanceof ComponentBox);
  }

  private boolean focusStop(int nodeId) {
    // Ids 0 and 1 are never stops.
    if (nodeId <= 1) return false;
    View view = views.get(nodeId);
    if (view == null) return false;
    return Focusable.stop(focusProps.get(nodeId, -1),
        wants(nodeId, 0), keyEnabled(nodeId));
  }

  // Move focus to a safe view in this window instead of only clearing a leaf.
  private void releaseFocus(View leaf) {
    View root = leaf.getRootView();
    if (root == host.getRootView()) {
      host.requestFocus();
      return;
    }
    // A modal window gets its own focus root; a window that is neither the host's nor a modal's
    // only clears the leaf.
    for (int i = 0; i < modals.size(); i++) {
      ModalHost modal = modals.valueAt(i);
      if (modal.window() == root) {
        modal.focusRoot();
        return;
      }
    }
    leaf.clearFocus();
  }

  void releaseFocusOf(View view) {
    releaseFocus(view);
  }

  private static InputBox inputOf(View view) {
    while (view != null) {
      if (view instanceof InputBox) return (InputBox) view;
      ViewParent parent = view.getParent();
      view = parent instanceof View ? (View) parent : null;
    }
    return null;
  }

  /**
   * Order matters: the focus listener is attached before focus is released so the loss is still
   * observed, and only then are focusability and listeners switched off.
   */
  private void updateFocusable(int nodeId, View view) {
    if (view == null || nodeId <= 1 || !managed(view)) return;
    boolean stop = focusStop(nodeId);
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
    // A stop that is focused keeps touch-mode focusability, since clearing it would drop the focus
    // it holds.
    if (keyboardFocus) {
      if (!view.isFocusableInTouchMode()) view.setFocusableInTouchMode(true);
    } else if ((!stop || !view.isFocused()) && view.isFocusableInTouchMode()) {
      view.setFocusableInTouchMode(false);
    }
    view.setDefaultFocusHighlightEnabled(false);
    // The focus and touch listeners follow the focus stop state.
    if (detect != stop) {
      view.setOnFocusChangeListener(stop ? focusChange : null);
      view.setOnTouchListener(stop ? pointerFocus : null);
    }
  }

  // Programmatic focus request; inputs focus themselves.
  private void focus(int nodeId, View view) {
    focusAsked = true;
    dropPendingFocus();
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
      android.util.Log.w("nsh", "focus(): no view " + nodeId);
      return;
    }
    boolean stop = focusStop(nodeId);
    if (view.isShown()) {
      if (stop) takeFocus(view);
      return;
    }
    if (!stop) {
      android.util.Log.w("nsh", "focus(): view " + nodeId + " is neither shown nor a focus stop"
          + " (focusable false, disabled, or no press handler); the request is dropped");
      return;
    }
    pendingFocus.start(nodeId, android.os.SystemClock.uptimeMillis());
    // Records the foreign focus at request time so retryFocus can tell it apart from one taken
    // later.
    pendingForeign = foreignFocus(view.getRootView());
    android.view.Choreographer.getInstance().postFrameCallback(pendingFocusFrame);
  }

  private boolean takeFocus(View view) {
    // Touch-mode focusability is forced because requestFocus fails in touch mode without it.
    if (!view.isFocusable()) view.setFocusable(true);
    if (!view.isFocusableInTouchMode()) view.setFocusableInTouchMode(true);
    return view.requestFocus();
  }

  private void retryFocus() {
    int nodeId = pendingFocus.id();
    View view = views.get(nodeId);
    if (nodeId == 0 || view instanceof InputBox) return;
    // Going by the log messages, 2 means the view was shown and 3 that the wait passed 3000 ms.
    switch (pendingFocus.retry(view != null && view.isShown(), android.os.SystemClock.uptimeMillis())) {
      case 2:
        android.view.Choreographer.getInstance().removeFrameCallback(pendingFocusFrame);
        View refused = pendingForeign;
        pendingForeign = null;
        View current = foreignFocus(view.getRootView());
        // A foreign view that took focus after the request keeps it.
        if (current != null && current != refused) break;
        if (!focusStop(nodeId)) {
          android.util.Log.w("nsh", "focus(): view " + nodeId
              + " stopped being a focus stop before it was shown; the request is dropped");
        } else if (!takeFocus(view)) {
          android.util.Log.w("nsh", "focus(): view " + nodeId + " was shown but did not take the focus");
        }
        break;
      case 3:
        android.view.Choreographer.getInstance().removeFrameCallback(pendingFocusFrame);
        pendingForeign = null;
        android.util.Log.w("nsh", "focus(): view " + nodeId
            + " was not shown within 3000 ms; the request is dropped");
        break;
      default: break;
    }
  }

  // The focused view of the window when it sits in a WidgetBox/ComponentBox or outside any node;
  // null when it belongs to the host, a modal root or a node.
  private View foreignFocus(View root) {
    View own = (root == null) ? null : root.findFocus();
    for (View view = own; view != null; ) {
      // The host or a modal root ends the walk with null before any Node is reached.
      if (view == host || ModalHost.isRoot(view)) return null;
      if (view instanceof WidgetBox || view instanceof ComponentBox) return own;
      if (view instanceof Node) return null;
      ViewParent parent = view.getParent();
      view = parent instanceof View ? (View) parent : null;
    }
    return own;
  }

  private void dropPendingFocus() {
    // Id 0 means nothing was pending.
    int nodeId = pendingFocus.clear();
    if (nodeId == 0) return;
    pendingForeign = null;
    View view = views.get(nodeId);
    // An InputBox cancels its own wait.
    if (view instanceof InputBox) {
      ((InputBox) view).cancelPendingFocus();
    } else {
      android.view.Choreographer.getInstance().removeFrameCallback(pendingFocusFrame);
    }
  }

  // An InputBox starts waiting for focus; any other pending request is dropped.
  void inputFocusWaits(InputBox box) {
    int nodeId = box.nodeId();
    // A repeated wait for the same box keeps its original start time.
    if (pendingFocus.id() == nodeId) return;
    dropPendingFocus();
    pendingFocus.start(nodeId, android.os.SystemClock.uptimeMillis());
  }

  // Ends the wait only if it still belongs to this InputBox.
  void inputFocusWaitEnded(InputBox box) {
    if (pendingFocus.id() == box.nodeId()) pendingFocus.clear();
  }

  private void blurPending(int nodeId, View detached) {
    int pending = pendingFocus.id();
    View pendingView = views.get(pending);
    if (PendingFocus.blurs(nodeId, pending,
        detached != null && pending != 0 && holds(detached, pendingView))) {
      dropPendingFocus();
    }
  }

  // Node id owning the view; 0 inside inputs and hosted boxes, fallback outside any node.
  int keyNode(View view, int fallback) {
    if (view == null || view == host) return fallback;
    // Stops at the host; the first InputBox, WidgetBox, ComponentBox or Node met decides the
    // result.
    while (view != null && view != host) {
      if (view instanceof InputBox || view instanceof WidgetBox
          || view instanceof ComponentBox) return 0;
      if (view instanceof Node) return ((Node) view).nodeId();
      ViewParent parent = view.getParent();
      view = parent instanceof View ? (View) parent : null;
    }
    return fallback;
  }

  boolean control(int nodeId) {
    return nodeId > 1
        && keyEnabled(nodeId)
        && wants(nodeId, 0);
  }

  // Focus inside a WidgetBox/ComponentBox is hosted state we do not move.
  private boolean hostedFocus(View view) {
    for (; view != null && view != host; ) {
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
    if (owner < 0 && stored < 0) return KeyAncestry.parent(-1, -1, nativeParent(nodeId));
    return KeyAncestry.parent(owner, stored, -1);
  }

  private int nativeParent(int nodeId) {
    View view = views.get(nodeId);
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
    return a != null && b != null && a.getRootView() == b.getRootView();
  }

  boolean keyListens(int nodeId, int exclusive) {
    // Walks up the key-routing parents until a listener is found, the exclusive node or root node
    // 1 has been checked, or the parent lies in another window.
    while (nodeId > 0) {
      if (keyEnabled(nodeId)
          && (wants(nodeId, 83) || wants(nodeId, 84)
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
    boolean activeModal = event.isSystem();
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
  boolean moveFocus(View group, View current, boolean backward) {
    if (hostedFocus(current)) return false;
    ArrayList<View> stops = new ArrayList<>();
    collectFocusStops(group, stops);
    if (stops.isEmpty()) return false;
    // Source stays -1 when current is null, the host, or outside every stop, and TabOrder.next
    // receives that -1.
    int source = -1;
    if (current != null && current != host) {
      int unmounted = -1;
      for (int i = 0; i < stops.size(); i++) {
        if (stops.get(i) == current) {
          source = i;
          break;
        }
        // The first stop holding current stands in for it when current itself is not a stop.
        if (unmounted < 0 && holds(stops.get(i), current)) unmounted = i;
      }
      if (source < 0) source = unmounted;
    }
    int target = TabOrder.next(source, stops.size(), backward);
    return target >= 0 && keyFocus(stops.get(target));
  }

  // Enters the stop ArrowEntry picks among those whose visible frame meets the anchor's.
  boolean enterFocus(View anchor) {
    ArrayList<View> stops = new ArrayList<>();
    collectFocusStops(anchor, stops);
    Rect anchorFrame = new Rect();
    Rect frame = new Rect();
    // An anchor with no visible area matches no stop.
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
    // requestFocusFromTouch leaves touch mode, so the focus shows as key focus.
    return target.requestFocusFromTouch();
  }

  private void collectFocusStops(View view, ArrayList<View> stops) {
    // Depth-first in child order. Hidden subtrees, the host and hosted boxes are skipped entirely,
    // and an InputBox is added without visiting its children.
    if (view == null || view == host || view.getVisibility() != View.VISIBLE
        || !view.isShown()) return;
    if (view instanceof InputBox) {
      if (keyEnabled(((InputBox) view).nodeId())) stops.add(view);
      return;
    }
    if (view instanceof WidgetBox || view instanceof ComponentBox) return;
    if (view instanceof Node) {
      int nodeId = ((Node) view).nodeId();
      // The views.get check admits only the view currently mounted for the id; node 1 is never
      // collected.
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
      if (view == root) return true;
      ViewParent parent = view.getParent();
      view = parent instanceof View ? (View) parent : null;
    }
    return false;
  }

  boolean handlesPress(int nodeId) {
    return wants(nodeId, 0)
        || wants(nodeId, 1)
        || wants(nodeId, 13)
        || wants(nodeId, 14);
  }

  boolean handlesTap(int nodeId) {
    return wants(nodeId, 0)
        || wants(nodeId, 13)
        || wants(nodeId, 14);
  }

  boolean hasPan(int nodeId) {
    return Native.hasPan(handle(), nodeId);
  }
}
