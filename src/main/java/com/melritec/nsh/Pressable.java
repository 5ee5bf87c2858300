package com.melritec.nsh;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

/**
 * Press tracking for one view: deferred press-in inside scrollers, long
 * press, and dropping the press when the finger moves too far. A link span
 * in a {@code TextBox} takes precedence over the view and carries its own
 * event set.
 */
final class Pressable {

    private final View view;
    private final Mounter mounter;
    private final int id;
    private final boolean feedbackOnly, field;
    private final Box.LongOnly longOnly;
    private final Mounter.PressAt at = new Mounter.PressAt();

    private float downX, downY;
    private int node;
    private long nodeEvents;
    private boolean span;
    private boolean tracking;
    private boolean pressedIn;
    private boolean longPressed;

    private final Runnable pressIn = this::pressIn;
    private final Runnable longPress = this::longPress;
    private final Runnable held = this::held;

    Pressable(View view, Mounter mounter, int id) {
        this(view, mounter, id, false);
    }

    /**
     * @param feedbackOnly dispatches no events, only press feedback.
     * @param field drops the press once the finger moves past touch slop or
     *     is held for the long-press timeout.
     */
    Pressable(View view, Mounter mounter, int id, boolean feedbackOnly) {
        this(view, mounter, id, feedbackOnly, false);
    }

    Pressable(View view, Mounter mounter, int id, boolean feedbackOnly, boolean field) {
        this.view = view;
        this.mounter = mounter;
        this.id = id;
        this.feedbackOnly = feedbackOnly;
        this.field = field;
        this.longOnly = new Box.LongOnly(view);
    }

    /** Whether the view itself handles presses. */
    boolean ownWanted() { return mounter.handlesPress(id); }

    private boolean wants(int event) {
        if (feedbackOnly) return false;
        // For a link, each event number is a bit in the link's mask; event 13 tests bit 13.
        return span ? (nodeEvents & (1L << event)) != 0
                    : mounter.wants(id, event);
    }

    private void event(int event) {
        if (wants(event)) mounter.press(node, event, view, at);
    }

    /** Feeds a touch gesture; true while this view owns it. */
    boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The link is looked up only on ACTION_DOWN. span and node stay fixed for the rest of
            // the gesture.
            int idx = (feedbackOnly || !(view instanceof TextBox))
                    ? -1 : ((TextBox) view).linkAt(ev.getX(), ev.getY());
            span = idx >= 0;
            if (span) {
                node = ((TextBox) view).linkNode(idx);
                nodeEvents = ((TextBox) view).linkEvents(idx);
            } else if (!feedbackOnly && !ownWanted()) {
                // Returning false on ACTION_DOWN declines the gesture, so the view gets no further
                // events from it.
                return false;
            } else {
                node = id;
            }
        }
        if (!feedbackOnly) at.track(ev);
        // The long-only helper sees only view-wide presses on non-field views.
        if (!feedbackOnly && !span && !field)
            longOnly.forward(ev, mounter.handlesTap(id), mounter);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = ev.getX();
                downY = ev.getY();
                tracking = true;
                pressedIn = false;
                longPressed = false;
                // Inside scrollers, defer press-in past the tap timeout so a
                // scroll never flashes a press
                if (insideScrollView()) {
                    view.postDelayed(pressIn, ViewConfiguration.getTapTimeout());
                } else {
                    pressIn();
                }
                // Event 1 is the long press. A link uses the system timeout, while the view uses
                // the mounter's delay.
                if (wants(Native.LONG_PRESS)) {
                    long delay = span ? ViewConfiguration.getLongPressTimeout()
                                      : mounter.longPressDelay(id);
                    view.postDelayed(longPress, delay);
                } else if (field) {
                    view.postDelayed(held, ViewConfiguration.getLongPressTimeout());
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                ViewConfiguration vc = ViewConfiguration.get(view.getContext());
                float slop = vc.getScaledTouchSlop();
                // 20dp leniency outside the view's edges
                float lenient = 20f * mounter.density;
                // The check is in view-local coordinates. For example, a density of 2.0 gives a 40
                // px margin on each side.
                boolean inside = ev.getX() >= -lenient && ev.getY() >= -lenient
                        && ev.getX() <= view.getWidth() + lenient
                        && ev.getY() <= view.getHeight() + lenient;
                double moved = Math.hypot(ev.getX() - downX, ev.getY() - downY);
                // a field drops past slop; others only before press-in, past
                // four times slop
                boolean exceeded = field ? moved > slop
                                         : !pressedIn && moved > 4f * slop;
                // Clearing tracking makes this fire once and suppresses the tap on ACTION_UP.
                if (tracking && (!inside || exceeded)) {
                    tracking = false;
                    pressOut();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (tracking) {
                    // A tap released before the deferred press-in still gets press-in first, so
                    // press-in always precedes press-out and the tap.
                    if (!pressedIn) pressIn();
                    boolean held = longPressed;
                    pressOut();
                    // a long press already fired; no tap on its release
                    if (!held) event(Native.PRESS);
                }
                tracking = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                pressOut();
                return true;
        }
        return true;
    }

    /** Stops tracking silently, deferred posts included — no click, no long
     *  press. */
    void cancel() {
        if (!tracking) return;
        tracking = false;
        pressOut();
    }

    /** Synthetic activation: fires the primary event when the view wants it. */
    void click() {
        // This always uses the view's own id, never a link node.
        if (mounter.wants(id, Native.PRESS))
            mounter.event(id, Native.PRESS);
    }

    private void pressIn() {
        // Press-in runs at most once per gesture, and never after tracking has stopped.
        if (pressedIn || !tracking) return;
        pressedIn = true;
        event(Native.PRESS_IN);
        // span presses give no view-wide feedback
        if (!span) mounter.pressFeedback(view, id, true, downX, downY);
    }

    private void pressOut() {
        // Posts are removed before the early return, so a pending press-in, long press or hold
        // never fires after tracking ends.
        view.removeCallbacks(pressIn);
        view.removeCallbacks(longPress);
        view.removeCallbacks(held);
        // Press-out (event 14) is sent only to pair a press-in (event 13) that was sent.
        if (!pressedIn) return;
        pressedIn = false;
        event(Native.PRESS_OUT);
        if (!span) mounter.pressFeedback(view, id, false, downX, downY);
    }

    private void longPress() {
        // A long press arriving after the gesture was dropped does nothing.
        if (!tracking) return;
        if (!pressedIn) pressIn();
        longPressed = true;
        longOnly.longPressed();
        event(Native.LONG_PRESS);
    }

    private void held() {
        // a field held past the long-press timeout drops its press
        if (!tracking) return;
        tracking = false;
        pressOut();
    }

    private boolean insideScrollView() {
        // Every ancestor is checked, not only the direct parent.
        for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
            if (p instanceof ScrollView || p instanceof HorizontalScrollView) return true;
        }
        return false;
    }
}
