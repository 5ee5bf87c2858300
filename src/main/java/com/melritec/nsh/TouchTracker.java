package com.melritec.nsh;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;

/// Intercepts raw touch events, reports down, move and up together with the active touch path
/// of each event, and carries out press feedback and scroll gating.
final class TouchTracker {
    /// Width in dp of the edge band a pan may be required to start in.
    private static final float EDGE_WIDTH = 20.0F;

    /// Default pan distance in dp when no threshold is declared.
    private static final float MIN_PAN_DISTANCE = 10.0F;

    /// Size of one history sample: x, y, pressure, tiltX, tiltY and timestamp.
    private static final int SAMPLE = 6;

    /// The shared empty history, used to mark touches without a history event.
    private static final double[] NO_HISTORY = new double[]{};

    /// One active touch delivered to the guest.
    private static final class Tracked {
        View view;
        int pointer;
        int target;
        int[] path;
        float x;
        float y;
        /// The pen pressure, tilt, kind and button state of the latest event.
        float pressure = 0.5F;
        float tiltX;
        float tiltY;
        float kind;
        boolean eraser;
        boolean barrel;
        /// The pending move history in px, SAMPLE values per entry.
        double[] history = NO_HISTORY;
        int id;
    }

    /// A node under a press which has press feedback.
    private static final class Feedback {
        View view;
        Pressable press;
    }

    private final Mounter mounter;
    private final View root;

    private final ArrayList<Tracked> tracked = new ArrayList<>();
    private final ArrayList<Feedback> feedback = new ArrayList<>();
    private final Matrix toView = new Matrix();
    private final float[] point = new float[2];

    /// The scroll gating decision of the current touch, resolved on the first moves.
    private static final int GATE_UNDECIDED = 0, GATE_DRAG = 1, GATE_PASS = 2;
    private int gateState = GATE_PASS;
    /// The view of the gated touch, the x and y at the start and the pointer.
    private View gate;
    private float gateX;
    private float gateY;
    private int gatePointer;
    private int gateId;
    private float[] gateOffsets;

    /// The touch id sequence.
    private static int nextId;

    TouchTracker(final Mounter mounter, final View root) {
        this.mounter = mounter;
        this.root = root;
    }

    boolean onTouch(final MotionEvent event) {
        final int action = event.getActionMasked();
        final boolean pressing = observeFeedback(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (action == MotionEvent.ACTION_DOWN) {
                    // Drops touches left over from a sequence that ended without UP or CANCEL.
                    tracked.clear();
                    mounter.touchDown(event.getRawX(), event.getRawY());
                }
                // With no listeners nothing is tracked, and the result depends on press feedback
                // alone.
                if (mounter.touchListeners == 0) return pressing;
                final int index = event.getActionIndex();
                final Tracked touch = hit(event.getX(index), event.getY(index));
                if (touch == null) return pressing;
                touch.pointer = event.getPointerId(index);
                // The sequence is static, so ids stay distinct across trackers until the int
                // wraps.
                touch.id = nextId++;
                tracked.add(touch);
                if (action == MotionEvent.ACTION_DOWN) {
                    // Only the first pointer of a gesture can start a gate.
                    findGate(touch, event.getX(index), event.getY(index), event.getRawX(), event.getRawY());
                }
                // Fills the position and pen data of the new touch; a DOWN never carries history.
                update(event);
                /// Report codes: 0 down, 1 move, 2 up, 3 cancel.
                report(MotionEvent.ACTION_DOWN, new int[]{touch.id}, true, -1);
                /// The pointer is swallowed so the views below do not handle the touch either.
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                mounter.touchMoved(event.getRawX(), event.getRawY(), ViewConfiguration.get(root.getContext()).getScaledTouchSlop());
                if (tracked.isEmpty()) return false;
                // A move in which no tracked pointer changed position is not reported, even if its
                // pressure changed.
                if (!update(event)) return false;
                final int[] ids = new int[tracked.size()];
                for (int i = 0; i < ids.length; i++) ids[i] = tracked.get(i).id;
                report(1, ids, false, decideGate(event));
                return false;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                if (action == MotionEvent.ACTION_UP) mounter.touchUp(true);
                final int pointer = event.getPointerId(event.getActionIndex());
                for (int i = 0; i < tracked.size(); i++) {
                    final Tracked touch = tracked.get(i);
                    if (touch.pointer != pointer) continue;
                    update(event);
                    report(2, new int[]{touch.id}, false, -1);
                    // Removed only after the report, so the lifting touch is still listed in its
                    // own up report.
                    tracked.remove(i);
                    break;
                }
                // The gate lasts until the last tracked touch lifts, and a block taken on a drag
                // is released here.
                if (tracked.isEmpty()) endGate();
                return false;
            }
            case MotionEvent.ACTION_CANCEL: {
                mounter.touchUp(false);
                cancelAll();
                return false;
            }
            default:
                return false;
        }
    }

    /// Forwards the raw gesture to the press feedback of the nodes under the touch. DOWN
    /// collects a new stack from the touched view up to the root, POINTER_DOWN and CANCEL
    /// cancel it. A view the event cannot be mapped into gets a cancel and is dropped.
    /// Returns whether any feedback was active.
    private boolean observeFeedback(final MotionEvent event) {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            cancelFeedback();
            for (View view = deepest(root, event.getX(), event.getY()); view != null; ) {
                if (view instanceof Node) {
                    final int nodeId = ((Node) view).nodeId();
                    /// A node handling the press itself, or a link under the touch, ends the stack.
                    if (mounter.handlesPress(nodeId) || onLink(view, event)) break;
                    if (mounter.hasPressFeedback(nodeId)) {
                        /// A box with pointer events 2 gets no feedback.
                        if (!(view instanceof Box && ((Box) view).pointerEvents == 2)) {
                            final Feedback fed = new Feedback();
                            fed.view = view;
                            fed.press = new Pressable(view, mounter, nodeId, true);
                            feedback.add(fed);
                        }
                    }
                }
                if (view == root) break;
                final ViewParent parent = view.getParent();
                view = parent instanceof View ? (View) parent : null;
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_CANCEL) {
            cancelFeedback();
            return false;
        }
        // Taken before the loop, so feedback dropped during this event still counts as active.
        final boolean any = !feedback.isEmpty();
        // Walking backwards lets remove(i) drop an entry without skipping the next one.
        for (int i = feedback.size() - 1; i >= 0; i--) {
            final Feedback fed = feedback.get(i);
            // A copy is mapped so the original keeps root coordinates for the other entries and
            // for the rest of onTouch.
            final MotionEvent local = MotionEvent.obtain(event);
            if (toView(fed.view, local)) {
                fed.press.onTouchEvent(local);
            } else {
                local.setAction(MotionEvent.ACTION_CANCEL);
                fed.press.onTouchEvent(local);
                feedback.remove(i);
            }
            local.recycle();
        }
        // After UP the stack is emptied, so the next gesture starts from a fresh DOWN.
        if (action == MotionEvent.ACTION_UP) feedback.clear();
        return any;
    }

    /// Whether the touch lies on a link of a text box.
    private boolean onLink(final View view, final MotionEvent event) {
        if (!(view instanceof TextBox) || !((TextBox) view).hasLinks()) return false;
        final MotionEvent local = MotionEvent.obtain(event);
        final boolean link = toView(view, local) && ((TextBox) view).linkAt(local.getX(), local.getY()) >= 0;
        local.recycle();
        return link;
    }

    /// Maps the event from root space into the local space of the view. Returns whether the
    /// mapping succeeded.
    private boolean toView(final View view, final MotionEvent event) {
        toView.reset();
        // toRoot pre-multiplies onto the matrix, so it must start from identity. Inverting turns
        // view-to-root into root-to-view; a non-invertible transform, such as a zero scale, fails
        // the mapping.
        if (!toRoot(view, toView) || !toView.invert(toView)) return false;
        point[0] = event.getX();
        point[1] = event.getY();
        toView.mapPoints(point);
        event.offsetLocation(point[0] - event.getX(), point[1] - event.getY());
        return true;
    }

    /// Builds the matrix from the view space into root space. Returns false when the view is
    /// not attached below the root.
    private boolean toRoot(final View view, final Matrix matrix) {
        if (view == root) return true;
        final ViewParent parent = view.getParent();
        if (!(parent instanceof View)) return false;
        final View above = (View) parent;
        if (!toRoot(above, matrix)) return false;
        // Pre-concatenation applies the view's own transform first, then its offset inside the
        // scrolled parent, then the parent's mapping.
        matrix.preTranslate(view.getLeft() - above.getScrollX(), view.getTop() - above.getScrollY());
        if (!view.getMatrix().isIdentity()) matrix.preConcat(view.getMatrix());
        return true;
    }

    void cancelFeedback() {
        if (feedback.isEmpty()) return;
        final MotionEvent cancel = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
        for (final Feedback fed : feedback) fed.press.onTouchEvent(cancel);
        cancel.recycle();
        feedback.clear();
    }

    /// Ends every running sequence with a touch cancel.
    void cancelAll() {
        cancelFeedback();
        if (tracked.isEmpty()) return;
        final int[] ids = new int[tracked.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = tracked.get(i).id;
        report(MotionEvent.ACTION_CANCEL, ids, false, -1);
        tracked.clear();
        endGate();
    }

    /// Finds the innermost node of the hit that declared a pan activation and whose edge rule
    /// accepts the start position, at the start of a touch.
    private void findGate(final Tracked touch, final float x, final float y, final float rawX, final float rawY) {
        // Releases any block left by an earlier gate before a new one is chosen.
        endGate();
        // Walks from the target outwards, so the innermost accepting node wins.
        for (View view = touch.view; view != null; ) {
            if (view instanceof Node) {
                final float[] offsets = mounter.panActivation(((Node) view).nodeId());
                if (offsets != null && startsAt(offsets, view, rawX, rawY, mounter.density)) {
                    gate = view;
                    gateId = ((Node) view).nodeId();
                    gateOffsets = offsets;
                    gatePointer = touch.pointer;
                    // The start is kept in root px; decideGate converts the offset to dp.
                    gateX = x;
                    gateY = y;
                    gateState = GATE_UNDECIDED;
                    return;
                }
            }
            if (view == root) break;
            final ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
    }

    /// Evaluates the gate recognition on a move. Returns the gate id once the activation is
    /// accepted, otherwise -1.
    private int decideGate(final MotionEvent event) {
        if (gateState != GATE_UNDECIDED) return -1;
        // Once the gate pointer has lifted, moves no longer decide and the state stays undecided.
        final int index = event.findPointerIndex(gatePointer);
        if (index < 0) return -1;
        // A null decision keeps the gate undecided so the next move tests again; TRUE blocks
        // scrolling and FALSE lets it pass, both for the rest of the touch.
        switch (decideActivation(gateOffsets, (event.getX(index) - gateX) / mounter.density, (event.getY(index) - gateY) / mounter.density) != null ? (decideActivation(gateOffsets, (event.getX(index) - gateX) / mounter.density, (event.getY(index) - gateY) / mounter.density) ? GATE_DRAG : GATE_PASS) : GATE_UNDECIDED) {
            case GATE_DRAG: {
                gateState = GATE_DRAG;
                // The block is taken once, and the id is returned only on this move, since later
                // moves see a decided state.
                mounter.gateBlock(gate);
                return gateId;
            }
            case GATE_PASS:
                gateState = GATE_PASS;
                return -1;
            default:
                return -1;
        }
    }

    /// The recognition decision for the offset in dp since the gate start. Null waits for more
    /// movement, TRUE activates, FALSE rejects.
    static Boolean decideActivation(final float[] offsets, final float dx, final float dy) {
        // Offsets hold the x and y thresholds, the x and y bounds, the axis and the edge, with
        // thresholds and bounds in dp. A NaN bound never compares greater, so an undeclared bound
        // never rejects.
        if (Math.abs(dx) > offsets[2] || Math.abs(dy) > offsets[3])
            return Boolean.FALSE; // leaving the bounds cancels.
        // Axis 0 and 1 are horizontal, 2 and 3 vertical; 1 and 3 point to positive x or y, 0 and 2
        // to negative. A negative axis means none.
        final int axis = (int) offsets[4];
        if (axis >= 0) {
            final boolean horizontal = axis <= 1;
            // Example: axis 1 with no x threshold uses 10 dp; dx 12, dy 3 gives along 12, above 10
            // and at least 3, so TRUE. With axis 0 the same move gives along -12 and rejects.
            final float along = (axis == 1 || axis == 3 ? 1 : -1) * (horizontal ? dx : dy);
            final float across = Math.abs(horizontal ? dy : dx);
            final float threshold = horizontal ? offsets[0] : offsets[1];
            final float slop = Float.isNaN(threshold) ? MIN_PAN_DISTANCE : threshold;
            if (along > slop && along >= across) return Boolean.TRUE;
            // Crossing movement rejects only when the bound on the crossing axis is undeclared.
            final boolean opposite = Float.isNaN(horizontal ? offsets[3] : offsets[2]) && across > slop && across > along;
            return -along > slop || opposite ? Boolean.FALSE : null;
        }
        final boolean hasX = !Float.isNaN(offsets[0]);
        final boolean hasY = !Float.isNaN(offsets[1]);
        // A NaN threshold never compares greater, so only declared thresholds count. With neither
        // declared, the distance must exceed 10 dp: dx 6, dy 8 gives exactly 10 and still waits.
        // Without an axis, FALSE comes only from the bounds.
        final boolean activated = hasX || hasY ? (Math.abs(dx) > offsets[0] || Math.abs(dy) > offsets[1]) : Math.hypot(dx, dy) > MIN_PAN_DISTANCE;
        return activated ? Boolean.TRUE : null;
    }

    /// Whether the movement may lead to activation. An undecided movement without an axis
    /// may; with an axis it must point along the axis direction.
    static boolean mayActivate(final float[] offsets, final float dx, final float dy) {
        final Boolean decision = decideActivation(offsets, dx, dy);
        if (decision != null) return decision;
        final int axis = (int) offsets[4];
        if (axis < 0) return true;
        final boolean horizontal = axis <= 1;
        final float along = (axis == 1 || axis == 3 ? 1 : -1) * (horizontal ? dx : dy);
        // A still undecided movement may activate only while it points along the axis direction
        // and outweighs the crossing component.
        return along > 0 && along >= Math.abs(horizontal ? dy : dx);
    }

    /// Whether the start position lies within the declared edge band. A negative edge accepts
    /// any position.
    static boolean startsAt(final float[] offsets, final View view, final float rawX, final float rawY, final float density) {
        // Edge 0 is left, 1 right, 2 top and any other value bottom, measured in dp within the
        // root view. Example: density 3, root at screen x 0 and rawX 54 give x 18 dp, inside the
        // 20 dp left band.
        final int edge = (int) offsets[5];
        if (edge < 0) return true;
        final View root = view.getRootView();
        final int[] origin = new int[2];
        root.getLocationOnScreen(origin);
        final float x = (rawX - origin[0]) / density;
        final float y = (rawY - origin[1]) / density;
        final float width = root.getWidth() / density;
        final float height = root.getHeight() / density;
        return switch (edge) {
            case 0 -> x <= EDGE_WIDTH;
            case 1 -> x >= width - EDGE_WIDTH;
            case 2 -> y <= EDGE_WIDTH;
            default -> y >= height - EDGE_WIDTH;
        };
    }

    private void endGate() {
        // Only a drag holds a block to release; PASS makes decideGate idle until the next
        // findGate.
        if (gateState == GATE_DRAG) mounter.gateRelease();
        gate = null;
        gateOffsets = null;
        gateState = GATE_PASS;
    }

    /// Stores the tool kind, pressure, tilt and button state of a pointer.
    private static void pointer(final Tracked touch, final MotionEvent event, final int index) {
        final int type = event.getToolType(index);
        final boolean pen = type == MotionEvent.TOOL_TYPE_STYLUS || type == MotionEvent.TOOL_TYPE_ERASER;
        // Kind 1 is a stylus or eraser, 2 a mouse, 0 any other tool.
        touch.kind = pen ? 1 : type == MotionEvent.TOOL_TYPE_MOUSE ? 2 : 0;
        touch.eraser = type == MotionEvent.TOOL_TYPE_ERASER;
        touch.barrel = pen && (event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) != 0;
        touch.pressure = pressure(event.getPressure(index));
        touch.tiltX = pen ? tilt(event, index, -1, false) : 0;
        touch.tiltY = pen ? tilt(event, index, -1, true) : 0;
    }

    /// Projects the Android pen tilt and orientation onto the x or y axis, in degrees. A
    /// negative historical index reads the current values.
    private static float tilt(final MotionEvent event, final int index, final int historical, final boolean isY) {
        // Example: tilt π/4 with orientation 0 (toward the top) gives tan 1, so tiltX is 0 and
        // tiltY -45 degrees.
        final double away = Math.tan(historical < 0 ? event.getAxisValue(MotionEvent.AXIS_TILT, index) : event.getHistoricalAxisValue(MotionEvent.AXIS_TILT, index, historical));
        final double orientation = historical < 0 ? event.getAxisValue(MotionEvent.AXIS_ORIENTATION, index) : event.getHistoricalAxisValue(MotionEvent.AXIS_ORIENTATION, index, historical);
        return (float) Math.toDegrees(Math.atan(away * (isY ? -Math.cos(orientation) : Math.sin(orientation))));
    }

    private static float pressure(float value) {
        return Math.max(0, Math.min(1, value));
    }

    /// Updates the tracked touches from the event. Returns whether any of them moved.
    private boolean update(final MotionEvent event) {
        boolean moved = false;
        for (final Tracked touch : tracked) {
            final int index = event.findPointerIndex(touch.pointer);
            if (index < 0) continue;
            final float x = event.getX(index);
            final float y = event.getY(index);
            // A fresh touch starts at 0, 0, so its first update counts as moved unless it lies at
            // the root origin.
            boolean movedNow = x != touch.x || y != touch.y;
            moved |= movedNow;
            touch.x = x;
            touch.y = y;
            pointer(touch, event, index);
            // History is kept only for a MOVE that changed position; otherwise it is reset so that
            // old samples are not sent again.
            touch.history = movedNow && event.getActionMasked() == MotionEvent.ACTION_MOVE ? history(touch, event, index) : NO_HISTORY;
        }
        return moved;
    }

    /// The move history of a pointer, oldest first, as x, y, pressure, tiltX, tiltY and time
    /// per sample, positions in px.
    private static double[] history(final Tracked touch, final MotionEvent event, final int index) {
        final int size = event.getHistorySize();
        if (size == 0) return NO_HISTORY;
        final boolean pen = touch.kind == 1;
        final double[] history = new double[size * SAMPLE];
        for (int i = 0; i < size; i++) {
            final int offset = i * SAMPLE;
            history[offset] = event.getHistoricalX(index, i);
            history[offset + 1] = event.getHistoricalY(index, i);
            history[offset + 2] = pressure(event.getHistoricalPressure(index, i));
            history[offset + 3] = pen ? tilt(event, index, i, false) : 0;
            history[offset + 4] = pen ? tilt(event, index, i, true) : 0;
            history[offset + 5] = event.getHistoricalEventTime(i);
        }
        return history;
    }

    /// Forwards one touch event to the guest, with all active touches, the paths of the
    /// changed touches when requested and their move history.
    private void report(final int action, final int[] ids, final boolean trail, final int gate) {
        final int size = tracked.size();
        final int[] touches = new int[size];
        final int[] origins = new int[size];
        final int[] paths = new int[size];
        final boolean[] moved = new boolean[size];
        // Ten floats per touch: root x and y, target x and y, pressure, tiltX, tiltY, kind, eraser
        // and barrel.
        final float[] data = new float[size * 10];
        final float density = mounter.density;
        final int[] window = new int[2];
        final int[] itsOrigin = new int[2];
        root.getLocationInWindow(window);
        int history = 0;
        int nodes = 0;
        for (int i = 0; i < size; i++) {
            final Tracked touch = tracked.get(i);
            touches[i] = touch.id;
            origins[i] = touch.target;
            for (final int id : ids) moved[i] |= id == touch.id;
            // Paths are sent only when trail is set, as on a down.
            if (trail && moved[i]) {
                paths[i] = touch.path.length;
                nodes += touch.path.length;
            }
            /// Root-relative and target-relative positions in dp, then the pen data.
            touch.view.getLocationInWindow(itsOrigin);
            final int offset = i * 10;
            data[offset] = touch.x / density;
            data[offset + 1] = touch.y / density;
            // Root-local px shifted by the window offsets of root and target. Example: root at
            // window y 100, target at 300 and touch y 220 give 20 px, which is 10 dp at density 2.
            data[offset + 2] = (touch.x + window[0] - itsOrigin[0]) / density;
            data[offset + 3] = (touch.y + window[1] - itsOrigin[1]) / density;
            data[offset + 4] = touch.pressure;
            data[offset + 5] = touch.tiltX;
            data[offset + 6] = touch.tiltY;
            data[offset + 7] = touch.kind;
            data[offset + 8] = touch.eraser ? 1 : 0;
            data[offset + 9] = touch.barrel ? 1 : 0;
            if (moved[i]) history += touch.history.length / SAMPLE;
        }
        /// Only the changed touches carry move history; each sample is prefixed with the
        /// touch index.
        final double[] samples = new double[history * 7];
        int sample = 0;
        for (int i = 0; i < size; i++) {
            final Tracked touch = tracked.get(i);
            if (moved[i])
                for (int j = 0; j < touch.history.length; j += SAMPLE) {
                    samples[sample] = i;
                    samples[sample + 1] = touch.history[j] / density;
                    samples[sample + 2] = touch.history[j + 1] / density;
                    samples[sample + 3] = touch.history[j + 2];
                    samples[sample + 4] = touch.history[j + 3];
                    samples[sample + 5] = touch.history[j + 4];
                    samples[sample + 6] = touch.history[j + 5];
                    sample += 7;
                }
            // The history of every touch is cleared, so each sample is sent at most once.
            touch.history = NO_HISTORY;
        }
        // Paths of the changed touches are concatenated in tracked order, and paths[i] gives each
        // length, 0 for none.
        final int[] nodeIds = new int[nodes];
        int offset = 0;
        for (int i = 0; i < size; i++) {
            if (paths[i] == 0) continue;
            System.arraycopy(tracked.get(i).path, 0, nodeIds, offset, paths[i]);
            offset += paths[i];
        }
        mounter.touches(action, touches, origins, paths, nodeIds, data, samples, moved, SystemClock.uptimeMillis(), gate);
    }

    /// Builds the event path of the touch point, or null when no listening node is hit.
    /// The innermost node is the target; every listening node up to and including the root
    /// joins the path.
    private Tracked hit(final float x, final float y) {
        final View view = deepest(root, x, y);
        if (view == null) return null;
        final ArrayList<Integer> path = new ArrayList<>();
        View origin = null;
        for (View node = view; node != null; ) {
            if (node instanceof Node) {
                final int id = ((Node) node).nodeId();
                // The innermost node is the origin even when it does not listen; the path runs
                // innermost first.
                if (origin == null) origin = node;
                if (mounter.wants(id, Native.TOUCH)) path.add(id);
            }
            if (node == root) break;
            final ViewParent parent = node.getParent();
            node = parent instanceof View ? (View) parent : null;
        }
        if (origin == null || path.isEmpty()) return null;
        final Tracked touch = new Tracked();
        touch.view = origin;
        touch.target = ((Node) origin).nodeId();
        touch.path = new int[path.size()];
        for (int i = 0; i < touch.path.length; i++) touch.path[i] = path.get(i);
        return touch;
    }

    /// Finds the deepest visible node view under the coordinates, topmost child first.
    /// Pointer events 1 excludes the view and its children, 3 excludes only the children,
    /// 2 excludes only the view itself.
    static View deepest(final View view, final float x, final float y) {
        final int events = view instanceof Box ? ((Box) view).pointerEvents : view instanceof InputBox ? ((InputBox) view).pointerEvents : 0;
        if (events == 1 || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof ViewGroup && events != 3) {
            final ViewGroup group = (ViewGroup) view;
            // Children are tried last first, because later children are drawn on top.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                final float[] point = new float[]{x + group.getScrollX() - child.getLeft(), y + group.getScrollY() - child.getTop()};
                /// A transformed child maps the touch through its inverse matrix.
                final Matrix matrix = child.getMatrix();
                if (!matrix.isIdentity()) {
                    final Matrix inverse = new Matrix();
                    // With a non-invertible matrix the point stays only translated.
                    if (matrix.invert(inverse)) inverse.mapPoints(point);
                }
                final boolean inside = point[0] >= 0 && point[1] >= 0 && point[0] < child.getWidth() && point[1] < child.getHeight();
                // An unclipped box with overflow also takes hits on content painted outside its
                // bounds.
                final boolean painted = !inside && child instanceof Box && ((Box) child).overflow != null && !((Box) child).clip && ((Box) child).overflow.contains(point[0], point[1]);
                if (!inside && !painted) continue;
                final View hit = deepest(child, point[0], point[1]);
                if (hit != null) return hit;
                /// A visible non-node child of a component box makes the box the hit.
                if (inside && view instanceof ComponentBox && !(child instanceof Node) && child.getVisibility() == View.VISIBLE) return view;
            }
        }
        // Pointer events 2 still lets the children above take the hit, but never the view itself.
        if (events == 2) return null;
        if (x < 0 || y < 0 || x >= view.getWidth() || y >= view.getHeight()) return null;
        return view instanceof Node ? view : null;
    }
}
