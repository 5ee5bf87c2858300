package com.melritec.nsh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.SparseLongArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Translates the host-emitted ops into the native view tree, and back again.
 *
 * <p>Views are identified by the int wire id the ops carry.</p>
 */
final class Mounter {

    // Set when a style op changes a view's hidden state while a stack is present.
    private boolean bottomBarDirty;

    final NshView host;
    float density;

    final SparseArray<View> views = new SparseArray<>();
    private final SparseArray<Dynamic> statics = new SparseArray<>();
    private final SparseLongArray events = new SparseLongArray();
    // Animations the layout mounter started itself.
    private final SparseArray<Animator> layoutAnimators = new SparseArray<>();
    private final ArrayList<StackBox> stacks = new ArrayList<>();
    private final SparseArray<Effects> effects = new SparseArray<>();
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
    // Sticky hosts keyed by node id; re-pinned whenever that node's dynamic values are applied.
    final HashMap<Integer, ScrollBox> stickyHosts = new HashMap<>();

    /**
     * The cascaded values applied to a view on top of its laid-out frame, carried between style
     * ops for the animated ones. Defaults are identity, so the first style of a view simply lands
     * rather than tweening up from zero.
     */
    private static final class Dynamic {
        float opacity = 1f;
        float sx = 1f;
        float sy = 1f;
        float tx;
        float ty;
        float rotate;
        float rotateX, rotateY, perspective;
        int background;
        int[] borderColors = new int[4];
    }

    private void style(ByteBuffer b) {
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

        Mounter.Dynamic dynamic = new Mounter.Dynamic();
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
        // All twelve floats are always read, even when hasClipPath is false, to keep the buffer
        // aligned.
        float[] clipPath = new float[12];
        for (int i = 0; i < clipPath.length; i++) clipPath[i] = b.getFloat();
        // The first four values and the last four arrive in dp; scale them to pixels.
        for (int i = 0; i < 4; i++) {
            clipPath[i] *= density;
            clipPath[i + 8] *= density;
        }
        Effects fx = Effects.read(b, density);

        dynamic.opacity = opacity;
        dynamic.background = background;
        dynamic.borderColors = borderColors;

        // Every field, including the effects block, is read before this return. The buffer
        // therefore ends past this op even when the view is gone, and the next op still parses
        // from its own start.
        if (v == null) return;

        Mounter.Dynamic prevStatic = statics.get(id);
        statics.put(id, dynamic);

        // Snapshot the currently-painted values before they're overwritten, so each animator can
        // tween from "what the user sees right now" to the just-applied target.
        Decor d = decor(v);
        // There is no snapshot for a view's first style or while it is detached; those cases land
        // directly on the target.
        Snapshot snap = (fx.transitionProps != 0 && prevStatic != null && v.isAttachedToWindow())
                ? new Snapshot(v, d, prevStatic) : null;

        if (d != null) {
            for (int i = 0; i < 4; i++) {
                d.radii[i] = radii[i] * density;
                d.borderWidths[i] = borderWidths[i] * density;
                d.borderColors[i] = borderColors[i];
            }
            rippleMaskDirty(id);
            d.borderStyle = borderStyle;
            d.continuous = continuous;
            // Fractional origins stay as fractions; absolute ones are scaled from dp to pixels.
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
        // Filters and blend are re-applied only when they changed or on the view's first style.
        if (lastFx == null || !lastFx.filters.same(fx.filters) || lastFx.blend != fx.blend) {
            Effects.apply(v, fx);
        }
        // On the first style, the cursor is set only when it is non-zero.
        if (lastFx == null ? fx.cursor != 0 : lastFx.cursor != fx.cursor) Effects.cursor(v, fx.cursor);
        effects.put(id, fx);

        // The style cascade may re-send unchanged keyframes on every style(); restarting them
        // then would jerk the element forward.
        boolean keyframesChanged;
        // On a view's first style, keyframes start only when there are any to run.
        if (lastFx == null) keyframesChanged = fx.keyframes != 0;
        else keyframesChanged = lastFx.keyframes != fx.keyframes || lastFx.animationDuration != fx.animationDuration;

        // The elevation arrives in dp.
        v.setElevation(elevation * density);

        // Elevated views other than boxes, text and input views get their decor clip set here.
        if (elevation > 0f && d != null
                && !(v instanceof Box) && !(v instanceof TextBox) && !(v instanceof InputBox)) {
            d.clip(v, false);
        }

        if (v instanceof Box) {
            Box box = (Box) v;
            box.clip = clipsChildren;
            box.updateClip();
        } else if (v instanceof ScrollBox) {
            // A scroll box always clips to its decor, whatever clipsChildren says.
            d.clip(v, true);
        } else if (v instanceof TextBox || v instanceof InputBox) {
            d.clip(v, clipsChildren);
        }

        if (v instanceof ImageBox) {
            ((ImageBox) v).setTint(hasTint ? tint : 0);
        }

        // The target is applied first; transition() then re-pins the animated fill and clip to the
        // snapshot, so no frame shows the end value early.
        applyDynamic(v, dynamic);

        // Kick transitions AFTER the target is applied so the animator reads the element's
        // current styles as the end value.
        if (snap != null) {
            transition(v, id, d, snap, dynamic, fx);
        }

        // Drive after everything else is set up — keyframes may own alpha/scale for its lifetime.
        if (keyframesChanged) keyframes(v, id, fx);

        v.invalidate();
    }

    /**
     * Interpolates between two serialized colours. Alpha interpolates on its own and each channel
     * in premultiplied space so that fading a colour to transparent does not pass through its own
     * hue. `progress` is clamped.
     */
    static int lerpColor(int from, int to, float progress) {
        if (from == to) return from; // skip the work for unchanged props (most lerps)
        float p = Math.max(0f, Math.min(1f, progress));
        // Example: fading opaque red 0xFFFF0000 halfway to 0x00000000 gives alpha 127.5, which
        // rounds to 128. Red becomes (65025 + (0 - 65025) * 0.5) / 127.5 = 255, so the result is
        // 0x80FF0000 rather than a darkened red.
        float fromA = (from >>> 24) & 0xff;
        float toA = (to >>> 24) & 0xff;
        float alpha = fromA + (toA - fromA) * p;
        int a = Math.round(Math.max(0f, Math.min(255f, alpha)));
        // A zero interpolated alpha returns a fully transparent colour with zero channels, which
        // also keeps the division below from seeing zero.
        if (alpha <= 0f) return a << 24;
        int result = a << 24;
        for (int shift = 16; shift >= 0; shift -= 8) {
            float fc = ((from >>> shift) & 0xff) * fromA;
            float tc = ((to >>> shift) & 0xff) * toA;
            // Each channel was premultiplied by its own alpha, so dividing by the interpolated
            // alpha undoes exactly that.
            float premul = fc + (tc - fc) * p;
            int c = Math.round(Math.max(0f, Math.min(255f, premul / alpha)));
            result |= c << shift;
        }
        return result;
    }

    private void transition(View v, int id, Decor d, Snapshot snap, Dynamic target, Effects fx) {
        ValueAnimator existing = transitions.get(id);
        if (existing != null) existing.cancel();

        // The targets are cloned because the ticks below, and the re-pin just before start,
        // overwrite d's own arrays in place.
        final int fillTarget = d != null ? d.fill : 0;
        final int[] borderTarget = d != null ? d.borderColors.clone() : new int[4];
        final float[] radiiTarget = d != null ? d.radii.clone() : new float[4];
        final float[] bwTarget = d != null ? d.borderWidths.clone() : new float[4];

        final boolean tFill = (fx.transitionProps & (1 << 0)) != 0;
        final boolean tOpacity = (fx.transitionProps & (1 << 1)) != 0;
        final boolean tTransform = (fx.transitionProps & (1 << 2)) != 0;
        final boolean tRadius = (fx.transitionProps & (1 << 4)) != 0;
        // This is not cloned because ticks replace d.clipPath with clipBuf rather than writing
        // into it, so this array keeps the target.
        final float[] clipTarget = d != null ? d.clipPath : null;
        final boolean tClip = (fx.transitionProps & (1 << 5)) != 0 && clipTarget != null
                && snap.clipPath != null && !Arrays.equals(clipTarget, snap.clipPath);
        final float[] clipBuf = tClip ? snap.clipPath.clone() : null;

        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration((long) fx.transitionDuration);
        va.setStartDelay((long) fx.transitionDelay);
        va.setInterpolator(fx.transitionInterpolator());

        // Reused across update ticks so the interpolator doesn't churn the heap.
        final Dynamic current = new Dynamic();

        va.addUpdateListener(a -> {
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
                        clipBuf[i] = Math.max(0f, clipBuf[i]);
                    }
                    d.clipPath = clipBuf;
                }
            }

            current.opacity = tOpacity
                    ? snap.opacity + (target.opacity - snap.opacity) * t
                    : target.opacity;
            current.tx = tTransform ? snap.tx + (target.tx - snap.tx) * t : target.tx;
            current.ty = tTransform ? snap.ty + (target.ty - snap.ty) * t : target.ty;
            current.sx = tTransform ? snap.sx + (target.sx - snap.sx) * t : target.sx;
            current.sy = tTransform ? snap.sy + (target.sy - snap.sy) * t : target.sy;
            current.rotate = tTransform ? snap.rotate + (target.rotate - snap.rotate) * t : target.rotate;
            // These three jump straight to the target and are never tweened.
            current.rotateX = target.rotateX;
            current.rotateY = target.rotateY;
            current.perspective = target.perspective;

            // The interpolated fill has to travel in background. applyDynamic writes background
            // into the decor whenever the two differ, so passing the target here would snap the
            // fill to its end value on every tick.
            current.background = d != null ? d.fill : target.background;
            // Same for the borders: without this copy, applyDynamic would overwrite the lerped
            // border colours with the zeros of the fresh array.
            if (d != null) System.arraycopy(d.borderColors, 0, current.borderColors, 0, 4);

            applyDynamic(v, current);
            v.invalidate();
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // Cancelling also lands here. The identity check keeps a newer animator that is
                // already in the map from being dropped.
                if (transitions.get(id) == animation) transitions.remove(id);
            }
        });
        transitions.put(id, va);

        // Re-pin d to the snapshot so the first tick's lerp math reads the OLD as the start value.
        // The animator's listener then overrides on every frame anyway.
        if (d != null && tFill) {
            d.fill = snap.fill;
            System.arraycopy(snap.borderColors, 0, d.borderColors, 0, 4);
        }
        // tClip implies d is non-null, since clipTarget comes from d. The view starts from the old
        // clip until the first tick.
        if (tClip) d.clipPath = clipBuf;
        va.start();
    }

    /**
     * Stops an element's transition and keyframe animators and drops its keyframe motion.
     */
    private void stopEffects(int id) {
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
        ValueAnimator existing = keyframeAnimators.get(id);
        if (existing != null) existing.cancel();
        // The map entry is removed after cancelling; keyframe animators have no end listener to do
        // it.
        keyframeAnimators.remove(id);
        motions.remove(id);
        // motions was just cleared, so re-applying the statics removes the last keyframe
        // contribution from alpha, scale, rotation and y.
        if (fx.keyframes == 0) {
            Dynamic d = statics.get(id);
            if (d != null) applyDynamic(v, d);
            return;
        }
        final Effects.Motion out = new Effects.Motion();
        motions.put(id, out);
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration((long) fx.animationDuration);
        va.setStartDelay((long) fx.animationDelay);
        va.setInterpolator(new LinearInterpolator());
        // A negative count repeats forever. Otherwise three iterations give two repeats, and zero
        // or one plays once.
        va.setRepeatCount(fx.iterations < 0 ? ValueAnimator.INFINITE : Math.max(0, fx.iterations - 1));
        final int kf = fx.keyframes;
        // The easing is cloned so the running drive keeps the curve it started with.
        final float[] easing = fx.animationEasing.clone();
        va.addUpdateListener(a -> {
            // The view's height is read again on each tick.
            Effects.keyframes(kf, (Float) a.getAnimatedValue(), v.getHeight(), easing, out);
            Dynamic d = statics.get(id);
            if (d != null) applyDynamic(v, d); // recompose statics + the freshly-written motion
        });
        keyframeAnimators.put(id, va);
        va.start();
    }

    /** Whether the view tracks its pressed state (bit 1). */
    boolean tracksPress(int id) {
        return (trackedStates.get(id) & 1) != 0;
    }

    /**
     * Declares which states a view reports, and installs hover only if asked for it.
     */
    private void trackStates(int id, int mask) {
        trackedStates.put(id, mask);
        View v = views.get(id);
        if (v == null) return;
        updateHover(id, v);
    }

    /** (Re)decides whether this view needs a hover listener at all, and installs or drops it. */
    private void updateHover(int id, View v) {
        // Hovered state (bit 2) or pointer enter (51), leave (52) or move (56) events.
        boolean hover = (trackedStates.get(id) & 2) != 0
                || (events.get(id) & 0x118000000000000L) != 0L;
        if (!hover) {
            v.setOnHoverListener(null);
            return;
        }
        v.setOnHoverListener((hv, e) -> {
            int action = e.getActionMasked();
            int kind;
            if (action == MotionEvent.ACTION_HOVER_ENTER) {
                reportState(id, 2, true);
                kind = 51;
            } else if (action == MotionEvent.ACTION_HOVER_EXIT) {
                reportState(id, 2, false);
                kind = 52;
            } else if (action == MotionEvent.ACTION_HOVER_MOVE) {
                kind = 56;
            } else {
                return false;
            }
            if (wants(id, kind)) mouse(id, kind, hv, e);
            // An enter is also a move to where the pointer now is.
            if (kind == 51 && wants(id, 56)) {
                mouse(id, 56, hv, e);
            }
            // Returning false leaves the hover event to the view's own handling.
            return false;
        });
    }

    /** Reports one hover gesture, coordinates in dp relative to the target and to the root. */
    private void mouse(int id, int kind, View v, MotionEvent e) {
        // A view in another window reports against its own root; everything else reports against
        // the host.
        View root = v.getRootView() == host.getRootView() ? host : v.getRootView();
        int[] at = new int[2];
        int[] rootAt = new int[2];
        v.getLocationOnScreen(at);
        root.getLocationOnScreen(rootAt);
        float d = density;
        // Example: at density 2, x 20 px, view at screen x 300 and root at 100 give a local x of
        // 10 dp and a root x of (20 + 300 - 100) / 2 = 110 dp.
        Native.mouse(handle(), id, kind,
                e.getX() / d, e.getY() / d,
                (e.getX() + at[0] - rootAt[0]) / d, (e.getY() + at[1] - rootAt[1]) / d,
                modifiers(e.getMetaState()));
    }

    /**
     * Sets or clears one state bit and reports it when the view tracks that state or the bit is 4.
     */
    void reportState(int id, int state, boolean active) {
        int prev = currentStates.get(id);
        int next = active ? (prev | state) : (prev & ~state);
        if (next == prev) return;
        // The current bits are stored even when nothing is reported, so a later tracked change
        // sends the full set.
        currentStates.put(id, next);
        // Bit 4 is always reported, whether or not the view asked for it. Only the tracked bits
        // are sent.
        int tracked = trackedStates.get(id) | 4;
        if ((state & tracked) != 0) {
            Native.states(handle(), id, next & tracked);
        }
    }

    /** Applies or clears a scroll box's RTL mirror and re-applies its and its children's transforms. */
    private void setMirrored(ScrollBox view, boolean mirrored) {
        int key = view.id;
        boolean current = mirrors.get(key) == 1;
        if (current == mirrored) return;

        if (mirrored) {
            mirrors.put(key, 1);
        } else {
            mirrors.delete(key);
        }

        Mounter.Dynamic dynamic = statics.get(key);
        // A node with no style yet gets identity values, so the mirror flip still lands on it.
        if (dynamic == null) dynamic = new Mounter.Dynamic();
        applyDynamic(view, dynamic);

        ViewGroup content = view.content;
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // Only Node children are counter-mirrored.
            if (!(child instanceof Node)) continue;

            int childKey = ((Node) child).nodeId();
            if (mirrored) {
                mirrors.put(childKey, 2);
            } else {
                mirrors.delete(childKey);
            }

            Mounter.Dynamic childDynamic = statics.get(childKey);
            if (childDynamic == null) childDynamic = new Mounter.Dynamic();
            applyDynamic(child, childDynamic);
        }
    }

    private int mirror(View v) {
        return (v instanceof Node) ? mirrors.get(((Node) v).nodeId()) : 0;
    }

    private void applyDynamic(View v, Dynamic d) {
        // A counter-mirrored child (2) flips its x translation and rotations so it reads as an
        // unmirrored child of a mirrored scroll box.
        int m = mirror(v);
        // Only counter-mirrored children negate x translation and rotations; the mirrored box
        // keeps its own.
        float s = m == 2 ? -1f : 1f;
        // A view that is not a Node looks up -1, so it never picks up a motion.
        Effects.Motion motion = motions.get(v instanceof Node ? ((Node) v).nodeId() : -1);

        // Keyframe motion multiplies alpha and scale and adds to rotation and y translation.
        v.setAlpha(d.opacity * (motion != null ? motion.alpha : 1f));
        v.setTranslationX(d.tx * s * density);
        // Only the styled ty is scaled by density; motion.ty is added as it is.
        v.setTranslationY(d.ty * density + (motion != null ? motion.ty : 0f));
        // The keyframe scale applies equally to both axes.
        float sx = motion != null ? motion.scale : 1f;
        // Both the mirrored box (1) and its children (2) negate x scale; the child's flip undoes
        // its parent's.
        v.setScaleX((m != 0 ? -d.sx : d.sx) * sx);
        v.setScaleY(d.sy * sx);
        v.setRotation((d.rotate + (motion != null ? motion.rotate : 0f)) * s);
        // rotateX keeps its sign; rotateY flips with the counter-mirror.
        v.setRotationX(d.rotateX);
        v.setRotationY(d.rotateY * s);
        setPerspective(v, d.perspective);
        if (!stickyHosts.isEmpty() && v instanceof Node) {
            ScrollBox host = stickyHosts.get(((Node) v).nodeId());
            if (host != null) host.pinSticky();
        }
        // Re-assert backface-visibility after the transform changed.
        Decor flipDecor = decor(v);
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
        if (v instanceof TextBox) ((TextBox) v).setColor(false, 0);
    }

    private void setPerspective(View v, float requested) {
        // A zero perspective is replaced by a fixed value so the division below never sees zero.
        float dp = requested == 0f ? 0.00078125F : requested;
        // Example: for a zero perspective at density 2, this is |4 * -1280 * 2.236|, about 11449.
        // A negative result is made positive.
        float distance = Math.abs(density * density * (-1f / dp) * (float) Math.sqrt(5));
        // Skip the call when the distance is effectively unchanged.
        if (Math.abs(Math.abs(v.getCameraDistance()) - distance) <= 1e-5f * distance) return;
        v.setCameraDistance(distance);
    }

}
