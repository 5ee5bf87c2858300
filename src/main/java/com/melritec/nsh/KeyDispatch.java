/*
 * Routes Android key events for one root view to native code through Native calls, and falls back
 * to Tab focus moves and arrow-key focus entry. Per key code, the down records whether focus
 * moved, which native view saw the down, and which native view was cancelled. release reads that
 * state on the up to decide whether the up is consumed and whether that native view must get a
 * synthetic cancelled up instead of the real one. Back is tracked apart through BackRelease and a
 * copy of its down event, so backKey, releaseBack or cancelBack can finish the press later.
 * Nothing is done while mounter.handle() is 0.
 */
package com.melritec.nsh;

import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;

/** Host side of key handling: native key calls, focus motion, and Back key tracking. */
final class KeyDispatch {

    private final Mounter mounter;
    private final View root;
    // Keys whose down moved focus; their release is consumed.
    private final SparseBooleanArray moved = new SparseBooleanArray();
    // Native views that saw a key down; release cancels them unless the key was left to them.
    private final SparseArray<View> nativeDown = new SparseArray<>();
    // Native views whose down was cancelled because the key was taken; the matching up only cancels them.
    private final SparseArray<View> nativeCancelled = new SparseArray<>();
    private final BackRelease back = new BackRelease();
    /**
     * Copy of the first Back down of the current press; endBack builds its synthetic up from it.
     */
    private KeyEvent backDown;
    /**
     * Passed unchanged to every mounter key lookup and Native key call.
     */
    private final int fallback;

    KeyDispatch(Mounter mounter, View root, int fallback) {
        this.mounter = mounter;
        this.root = root;
        this.fallback = fallback;
    }

    /**
     * Returns true when the event is consumed. Only ACTION_DOWN and ACTION_UP are handled, so any
     * other action returns false.
     */
    boolean dispatchKeyEvent(KeyEvent event) {
        if (mounter.handle() == 0) return false;
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            // Only the first down of a press resets the per-key maps. Repeats keep what that first
            // down recorded, so the release still sees it.
            if (event.getRepeatCount() == 0) {
                nativeDown.remove(event.getKeyCode());
                nativeCancelled.remove(event.getKeyCode());
                moved.delete(event.getKeyCode());
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    back.press(event.getDownTime());
                    backDown = new KeyEvent(event);
                }
            }
            // Native code took the down, so a native view that already saw this press gets a
            // cancelled up. cancelNative also records that view so its real up only cancels it.
            if (keyEvent(event)) {
                cancelNative(event);
                return true;
            }
            // Tab moves focus within the root.
            View focus = focus();
            int keyCode = event.getKeyCode();
            // Shift reverses the direction: moveFocus gets false for Shift+Tab. Tab with Ctrl, Alt
            // or Meta is not treated as Tab.
            if (isTab(event) && mounter.moveFocus(root, focus, !event.isShiftPressed())) {
                moved.put(keyCode, true);
                return true;
            }
            // Arrow keys may enter focus into the root when nothing else would take them.
            if (ArrowEntry.enters(keyCode, event.hasNoModifiers(), focus == null || focus == root,
                    () -> elsewhere(ArrowEntry.direction(keyCode)))
                    && mounter.enterFocus(root)) {
                moved.put(keyCode, true);
                return true;
            }
            // This down was not taken. Marks left by an earlier down of the same press are
            // cleared, so the release is not consumed because of them.
            moved.delete(keyCode);
            nativeCancelled.remove(event.getKeyCode());
            // Remembers the focused view when keyNode returns more than 1, keeping only the first
            // such view per press. That lets release or a later taken repeat cancel it.
            if (focus != null && focus != root && mounter.keyNode(focus, fallback) > 1
                    && nativeDown.get(event.getKeyCode()) == null) {
                nativeDown.put(event.getKeyCode(), focus);
            }
            return false;
        }
        if (action == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // The up is handled here only when back.up says it belongs to a tracked press.
                // Otherwise false leaves it to normal dispatch. backDown survives while
                // back.held() stays true.
                boolean backTarget = back.up(event.getDownTime());
                if (!back.held()) backDown = null;
                if (!backTarget) return false;
            }
            return release(event);
        }
        return false;
    }

    /**
     * Native code always sees the up first. A view cancelled on the down gets only a cancel, and
     * the up is consumed. Otherwise the up is consumed if native code took it or the down moved
     * focus.
     */
    private boolean release(KeyEvent event) {
        boolean jsTarget = keyEvent(event);
        View cancelled = nativeCancelled.get(event.getKeyCode());
        if (cancelled != null) {
            nativeCancelled.remove(event.getKeyCode());
            cancelNative(cancelled, event);
            return true;
        }
        boolean moved = this.moved.get(event.getKeyCode());
        this.moved.delete(event.getKeyCode());
        boolean consumed = jsTarget || moved;
        View nativeView = nativeDown.get(event.getKeyCode());
        if (nativeView != null) {
            nativeDown.remove(event.getKeyCode());
            // The native view that saw the down gets the real up only when nothing consumed it and
            // that view still has focus. Otherwise it gets a cancelled up.
            if (!consumed && nativeView == focus()) return consumed;
            cancelNative(nativeView, event);
        }
        return consumed;
    }

    /**
     * Handles Back events that come by another path. Repeats while Back is held re-enter
     * dispatchKeyEvent, and an up finishes the press only when back.take() returns true.
     */
    void backKey(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() > 0 && back.held()) dispatchKeyEvent(event);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (!back.take()) return;
            backDown = null;
            if (mounter.handle() != 0) release(event);
        }
    }

    void releaseBack(long eventTime) {
        endBack(eventTime, false);
    }

    /**
     * Same as releaseBack, but timed at the current uptime and flagged cancelled, so keyEvent
     * routes it to Native.keyCancel.
     */
    void cancelBack() {
        endBack(SystemClock.uptimeMillis(), true);
    }

    private void endBack(long eventTime, boolean cancel) {
        if (!back.take()) return;
        KeyEvent down = backDown;
        backDown = null;
        // Returns without a release when no down was copied or the handle is 0.
        if (down == null || mounter.handle() == 0) return;
        int flags = down.getFlags() | (cancel ? KeyEvent.FLAG_CANCELED : 0);
        // The event time is clamped so it never precedes the down. A down at 500 with eventTime
        // 450 yields an up timed 500.
        release(new KeyEvent(down.getDownTime(), Math.max(eventTime, down.getDownTime()),
                KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, down.getMetaState(),
                down.getDeviceId(), down.getScanCode(), flags, down.getSource()));
    }

    /** Offers key-down shortcuts to native code for the focused node. */
    boolean dispatchKeyShortcutEvent(KeyEvent event) {
        if (mounter.handle() == 0 || event.getAction() != KeyEvent.ACTION_DOWN) return false;
        View focus = focus();
        // A tag of 0 is passed as the last argument, the same test keyEvent uses for its captured
        // flag.
        int tag = mounter.keyNode(focus, fallback);
        return Native.keyShortcut(mounter.handle(), event.getKeyCode(), event.getUnicodeChar(0),
                event.getMetaState(), fallback, mounter.control(tag), event.getRepeatCount() > 0, tag == 0);
    }

    // Drops all per-key state when focus leaves.
    void focusLost() {
        moved.clear();
        nativeDown.clear();
        nativeCancelled.clear();
        back.reset();
        backDown = null;
    }

    private View focus() {
        return root.findFocus();
    }

    /**
     * True when focus anywhere in the window would move to a view outside the focused one in that
     * direction, or when any ancestor of the focused view can still scroll that way.
     */
    private boolean elsewhere(int direction) {
        View pane = root.getRootView();
        View focus = pane.findFocus();
        if (focus == null) return false;
        View next = focus.focusSearch(direction);
        // A target that is a descendant of the current focus does not count as elsewhere.
        if (next != null && next != focus && !inside(next, focus)) return true;
        for (ViewParent p = focus.getParent(); p instanceof View r; p = p.getParent()) {
            if (scrolls(r, direction)) return true;
        }
        return false;
    }

    private static boolean inside(View next, View focus) {
        for (ViewParent p = next.getParent(); p != null; p = p.getParent()) if (p == focus) return true;
        return false;
    }

    private static boolean scrolls(View r, int direction) {
        return switch (direction) {
            // -1 checks up or left, 1 checks down or right.
            case View.FOCUS_UP -> r.canScrollVertically(-1);
            case View.FOCUS_DOWN -> r.canScrollVertically(1);
            case View.FOCUS_LEFT -> r.canScrollHorizontally(-1);
            case View.FOCUS_RIGHT -> r.canScrollHorizontally(1);
            default -> false;
        };
    }

    // Sends the key to native code for the focused node.
    private boolean keyEvent(KeyEvent event) {
        View focus = focus();
        int tag = mounter.keyNode(focus, fallback);
        // A tag of 0 is reported as captured. listens and captures are only ever true for positive
        // tags, and captures also requires listens.
        boolean captured = tag == 0;
        int code = event.getKeyCode();
        int meta = event.getMetaState();
        int unicode = event.getUnicodeChar(0);
        int text = sourceText(event);
        int scan = event.getScanCode();
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // Cancelled ups, including the synthetic ones built here, go to keyCancel with only
            // the key code.
            if (event.isCanceled()) return Native.keyCancel(mounter.handle(), code);
            boolean listens = tag > 0 && mounter.keyListens(tag, fallback);
            boolean captures = listens && mounter.keyCaptured(tag, fallback, event);
            return Native.keyUp(
                    mounter.handle(), code, unicode, text, meta, scan, tag, captures, listens);
        } else {
            boolean listens = tag > 0 && mounter.keyListens(tag, fallback);
            boolean captures = listens && mounter.keyCaptured(tag, fallback, event);
            return Native.keyDown(
                    mounter.handle(), code, unicode, text, meta, scan, event.getRepeatCount() > 0,
                    captured, tag, fallback, mounter.control(tag), captures, listens);
        }
    }

    private static boolean isTab(KeyEvent event) {
        return event.getKeyCode() == KeyEvent.KEYCODE_TAB
                && !event.isCtrlPressed() && !event.isAltPressed() && !event.isMetaPressed();
    }

    /**
     * Tries the full meta state first. Then it drops Ctrl and Meta, then keeps only Shift and Caps
     * Lock, then uses no meta. It stops at the first result that is non-zero and, except for the
     * last try, not an ISO control char. The result can still be 0 when the key has no character.
     */
    private static int sourceText(KeyEvent event) {
        int meta = event.getMetaState();
        int text = event.getUnicodeChar(meta);
        if (text == 0 || Character.isISOControl(text))
            text = event.getUnicodeChar(meta & ~(KeyEvent.META_CTRL_ON | KeyEvent.META_META_ON));
        if (text == 0 || Character.isISOControl(text))
            text = event.getUnicodeChar(meta & (KeyEvent.META_SHIFT_ON | KeyEvent.META_CAPS_LOCK_ON));
        if (text == 0) text = event.getUnicodeChar(0);
        return text;
    }

    private void cancelNative(KeyEvent event) {
        View nativeView = nativeDown.get(event.getKeyCode());
        if (nativeView != null) {
            nativeDown.remove(event.getKeyCode());
            // Only a taken down records the view, because its later real up must then only cancel.
            // A taken up has nothing left to pair with.
            if (event.getAction() == KeyEvent.ACTION_DOWN) nativeCancelled.put(event.getKeyCode(), nativeView);
            cancelNative(nativeView, event);
        }
    }

    private static void cancelNative(View view, KeyEvent event) {
        // A view no longer attached to a window (null token) is skipped.
        if (view.getWindowToken() == null) return;
        view.dispatchKeyEvent(new KeyEvent(event.getDownTime(), event.getEventTime(),
                KeyEvent.ACTION_UP, event.getKeyCode(), 0, event.getMetaState(),
                event.getDeviceId(), event.getScanCode(),
                event.getFlags() | KeyEvent.FLAG_CANCELED, event.getSource()));
    }
}
