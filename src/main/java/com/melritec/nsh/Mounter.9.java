package com.melritec.nsh;
import android.animation.TimeInterpolator;
import android.graphics.drawable.RippleDrawable;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import java.util.ArrayList;
import java.util.Iterator;

final class Mounter {
    final NshView host;
    float density;

    final ArrayList<TouchTracker> touchTrackers = new ArrayList<>();
    private final ArrayList<ScrollBox> blockedScrolls = new ArrayList<>();
    private final SparseArray<float[]> panActivations = new SparseArray<>();
    private final ArrayList<ScrollBox> gatedScrolls = new ArrayList<>();
    private View activeGate;
    private boolean longPressed;
    private ScrollBox tapScroll;

    private static final class Snapshot {
        final int fill;
        final float[] clipPath;
        final int[] borderColors = new int[4];
        final float[] radii = new float[4];
        final float[] borderWidths = new float[4];
        final float opacity, tx, ty, sx, sy, rotate;

        Snapshot(View view, Decor decor, Dynamic dynamic) {
            fill = decor != null ? decor.fill : 0;
            // The arrays are copied so that later edits to the decor leave the snapshot unchanged.
            // A null decor gives fill 0, no clip path and zeroed arrays.
            clipPath = decor != null && decor.clipPath != null ? decor.clipPath.clone() : null;
            if (decor != null) {
                System.arraycopy(decor.borderColors, 0, borderColors, 0, 4);
                System.arraycopy(decor.radii, 0, radii, 0, 4);
                System.arraycopy(decor.borderWidths, 0, borderWidths, 0, 4);
            }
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
            // Modifiers are latched only at ACTION_DOWN and apply for the whole press. Positions
            // update on every event.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) meta = event.getMetaState();
            x = event.getX();
            y = event.getY();
            rawX = event.getRawX();
            rawY = event.getRawY();
        }
    }

    /** Header and navigation options of a screen. */
    static final class ScreenOptions {
        boolean shown = true, backVisible = true, gesture = true, centerTitle, hidesBottomBar, preventBack;
        int background, tint, titleColor, animation, left = -1, right = -1, titleView = -1;
        float headerHeight;
        boolean transparent;
        String title, backTitle;
    }

    /** Touch feedback settings: ripple and long-press delay. */
    static final class Feedback { int longPressDelay = -1;  RippleDrawable ripple; boolean rippleForeground; }


    private void clearJsResponder() {
        // Unblocks every scroll blocked for the JS responder, then forgets them.
        for (ScrollBox scroll : blockedScrolls) scroll.jsBlocked = false;
        blockedScrolls.clear();
    }

    void cancelTouches() {
        for (TouchTracker tracker : touchTrackers) tracker.cancelAll();
    }

    void touches(int id, int[] identifiers, int[] xs, int[] ys, int[] actions, float[] forces, double[] ratios, boolean[] stylus, long nanos, int changed) {
        Native.touch(handle(), id, identifiers, xs, ys, actions, forces, ratios, stylus, nanos, changed);
    }

    float[] panActivation(int id) {
        return panActivations.get(id);
    }

    void gateBlock(View target) {
        // Only one gate is active at a time. Every ScrollBox ancestor is recorded so that
        // gateRelease clears exactly those.
        gateRelease();
        activeGate = target;
        for (ViewParent parent = target.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof ScrollBox scroll) { scroll.gateBlocked = true; gatedScrolls.add(scroll); }
        }
        // The framework passes this request up through every ancestor, so only the direct parent
        // is asked.
        if (target.getParent() != null) target.getParent().requestDisallowInterceptTouchEvent(true);
    }

    void gateRelease() {
        activeGate = null;
        for (ScrollBox scroll : gatedScrolls) scroll.gateBlocked = false;
        gatedScrolls.clear();
    }

    View activeGate() {
        return activeGate;
    }

    void event(int id, int phase) {
        event(id, phase, null, 0, 0, 0);
    }

    void press(int id, int phase, View target, PressAt coords) {
        // Phase 1 marks a long press. Phase 0 is dropped while a scroll owns the tap.
        if (phase == 1) longPressed = true;
        if (phase == 0 && tapScroll != null) return;
        // Views in another window, such as a popup, are measured against their own root. Views in
        // the host's window are measured against the host. Example: rawX 500, container at x 100,
        // density 2.5 gives 160.
        View container = target.getRootView() == host.getRootView() ? host : target.getRootView();
        int at[] = new int[2];
        container.getLocationOnScreen(at);
        float displayScale = density;
        Native.press(handle(), id, phase, coords.x / displayScale, coords.y / displayScale, (coords.rawX - at[0]) / displayScale, (coords.rawY - at[1]) / displayScale, modifiers(coords.meta), 1);
    }

    /** Maps Android key-event modifier bits to native modifier bits. */
    private static int modifiers(int meta) {
        int value = 0;
        // Example: Ctrl plus Shift gives 1 | 4 = 5.
        if ((meta & android.view.KeyEvent.META_CTRL_ON) != 0) value |= 1;
        if ((meta & android.view.KeyEvent.META_ALT_ON) != 0) value |= 2;
        if ((meta & android.view.KeyEvent.META_SHIFT_ON) != 0) value |= 4;
        if ((meta & android.view.KeyEvent.META_META_ON) != 0) value |= 8;
        return value;
    }

    void requestClose(int id, String reason) {
        eventMap(id, 22, new String[] { "reason" }, new Object[] { reason });
    }

    /** Delivers a paste to the native core. */
    void paste(int id, String text, byte[][] itemMedia, String[] itemMimes, String[] mimes, String[] names, long[] sizes) {
        Native.paste(handle(), id, text, itemMedia, itemMimes, mimes, names, sizes);
    }

    /** Delivers dropped file paths to the native core. */
    void fileDrop(int id, int phase, String[] paths, float x, float y) {
        long current = handle();
        // A zero handle means there is no native instance, so the call is dropped.
        if (current == 0L) return;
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
        outputs(Native.scroll(current, id, dx, dy, phase));
    }

    void inputScroll(int id, float dy, float dx, float previousDx, float previousDy, float vx) {
        long current = handle();
        if (current == 0L) return;
        Native.inputScroll(current, id, dy, dx, previousDx, previousDy, vx);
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
        // Feedback is cancelled when a pan starts, even if no native handle exists.
        if (phase == 0) for (TouchTracker tracker : touchTrackers) tracker.cancelFeedback();
        long current = handle();
        if (current == 0L) return;
        View container = target.getRootView() == host.getRootView() ? host : target.getRootView();
        int at[] = new int[2];
        container.getLocationOnScreen(at);
        float[] updates = Native.pan(current, id, phase, dx, dy, vx, vy,
            (localAnchorX - at[0]) / density, (localAnchorY - at[1]) / density);
        outputs(updates);
    }

    /** Delivers a transform gesture to the native core and applies the returned outputs. */
    void transformGesture(int id, boolean rotateOnly, int phase, float scaleChange, float rotationChange) {
        if (phase == 0) for (TouchTracker tracker : touchTrackers) tracker.cancelFeedback();
        long current = handle();
        if (current == 0L) return;
        float[] updates = Native.transformGesture(current, id, rotateOnly, phase, scaleChange, rotationChange);
        outputs(updates);
    }

    /** Throws any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast is unchecked, so a checked throwable passes through undeclared. The return type
        // lets callers write "throw rethrow$(e)" so the compiler sees the path ends.
        throw (T) thrown;
    }

    private static final class Dynamic {
        float opacity = 1, tx, ty, sx = 1, sy = 1, rotate, rotateX, rotateY, perspective;
        int background;
        int[] borderColors = new int[4];
    }

    private static final class Held {
        final float[] values = new float[13];
        int mask;
        void put(int offset, float value) {
            // Writing slot 3 drops slots 4 and 5 (mask bits 0x30) from the mask, though their
            // values stay in the array. The array store runs for every offset, not only 3.
            if (offset == 3) mask &= ~0x30; values[offset] = value;
            mask |= 1 << offset;
        }
    }

    private static final class Transition {
        int property, curve;
        long duration, delay;
        float[] bezier, samples;
        float damping;
        /** Builds the interpolator for this timing curve. */
        TimeInterpolator interpolator() {
            // Curve codes: 0 linear, 1 accelerate, 2 decelerate, 4 elastic, 6 sampled, 7 cubic
            // bezier. Any other code falls back to accelerate-decelerate.
            return switch (curve) {
                case 1 -> new AccelerateInterpolator();
                case 2 -> new DecelerateInterpolator();
                case 4 -> {
                    // Copies the field so that later writes to damping do not change an
                    // interpolator already built.
                    float damping = this.damping;
                    // Decaying sine with damping as its period. At input 0 the sine is sin(−π/2),
                    // so the curve starts at exactly 0. At input 1 the envelope is 2^−10, so it
                    // ends within about 0.001 of 1.
                    yield input -> (float) (Math.pow(2, -10 * input) * Math.sin((input - damping / 4) * Math.PI * 2 / damping) + 1);
                }
                // The bezier array must hold at least four control values.
                case 7 -> new PathInterpolator(bezier[0], bezier[1], bezier[2], bezier[3]);
                case 6 -> {
                    float[] samples = this.samples;
                    int last = samples.length - 1;
                    yield input -> {
                        if (input >= 1) return 1f;
                        float scaled = Math.max(input, 0) * last;
                        int index = (int) scaled;
                        // Linear interpolation between evenly spaced samples. With 5 samples (last
                        // = 4), input 0.3 gives scaled 1.2 and index 1, so the result is
                        // samples[1] + 0.2 × (samples[2] − samples[1]). Because inputs of 1 or
                        // more return early, index + 1 never exceeds last. This needs at least two
                        // samples.
                        return samples[index] + (samples[index + 1] - samples[index]) * (scaled - index);
                    };
                }
                case 0 -> new LinearInterpolator();
                default -> new AccelerateDecelerateInterpolator();
            };
        }
    }
}
