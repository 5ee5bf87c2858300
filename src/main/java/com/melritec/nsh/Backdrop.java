package com.melritec.nsh;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * The blurred backdrop of a view: before each draw, the views painted behind it are recorded into
 * {@link #node}, which carries a blur {@link RenderEffect} and is drawn by the view itself.
 */
final class Backdrop implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {

    // The largest radius the capture is blurred at full scale; bigger blurs record at a reduced
    // scale and are stretched back.
    private static final float SIGMA = 4f;

    final RenderNode node = new RenderNode("nsh-backdrop");
    private final View view;
    private float blurPx;
    // the capture-to-live scale (≤ 1); see SIGMA.
    private float scale = 1f;

    private final int[] viewLocation = new int[2];
    private final int[] rootLocation = new int[2];
    private final Rect visible = new Rect();
    private Set<WebBox> webViews = Collections.newSetFromMap(new IdentityHashMap<>());
    private Set<WebBox> sampledWebViews = Collections.newSetFromMap(new IdentityHashMap<>());
    // Set while a capture is being recorded, so a nested pre-draw doesn't record again.
    private static boolean recording;

    Backdrop(View view) {
        this.view = view;
        // Pivots at the origin so the scale set in onPreDraw stretches the capture from the view's
        // top-left corner, keeping it aligned with the view.
        node.setPivotX(0);
        node.setPivotY(0);
        view.addOnAttachStateChangeListener(this);
        // A view that is already attached gets no attach callback, so the pre-draw listener is
        // registered here.
        if (view.isAttachedToWindow()) onViewAttachedToWindow(view);
    }

    /** The blur radius in view pixels; zero removes the effect. */
    void setBlur(float blurPx) {
        // Also skips the first call with zero, because blurPx starts at zero and no effect is set
        // yet.
        if (blurPx == this.blurPx) return;
        this.blurPx = blurPx;
        float radius = blurPx * 0.57735F + 0.5F;
        // For example, blurPx 10 gives radius 6.27 and scale 4 / 6.27 ≈ 0.64. blurPx 6 gives
        // radius 3.96 and scale 1.
        scale = blurPx > 0 && radius > SIGMA ? SIGMA / radius : 1f;
        // A reduced-scale capture is blurred with the sigma that fits SIGMA.
        float sigma = scale < 1f ? 6.0621805F : blurPx;
        node.setRenderEffect(blurPx > 0 ? RenderEffect.createBlurEffect(sigma, sigma, Shader.TileMode.CLAMP) : null);
        view.invalidate();
    }

    /** Stops capturing and drops the capture and the web views it retained. */
    void release() {
        view.removeOnAttachStateChangeListener(this);
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        node.discardDisplayList();
        releaseWebViews();
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        view.getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        node.discardDisplayList();
        releaseWebViews();
    }

    @Override
    public boolean onPreDraw() {
        View root = view.getRootView();
        int width = view.getWidth(), height = view.getHeight();
        // The flag is static, so a backdrop drawn inside another backdrop's capture does not start
        // a recording of its own.
        if (recording) return true;
        // With no parent group, or with the view as the root, nothing lies behind the view.
        if (!(root instanceof ViewGroup) || root == view || width == 0 || height == 0) {
            releaseWebViews();
            return true;
        }
        // The path from the root down to the view.
        ArrayList<View> path = new ArrayList<>();
        for (View ancestor = view; ancestor != null;
                ancestor = ancestor.getParent() instanceof View a ? a : null) path.add(0, ancestor);
        // The topmost ancestor is not the root, so the view hangs outside the root's tree.
        if (path.get(0) != root) {
            releaseWebViews();
            return true;
        }
        if (!view.isShown() || !view.getGlobalVisibleRect(visible)) {
            // Dropped so a hidden or fully clipped view doesn't later draw a stale capture.
            node.discardDisplayList();
            releaseWebViews();
            return true;
        }
        view.getLocationInWindow(viewLocation);
        root.getLocationInWindow(rootLocation);
        // Record at the reduced scale and stretch the capture back over the live view.
        int rw = Math.max(1, (int) Math.ceil(width * scale)), rh = Math.max(1, (int) Math.ceil(height * scale));
        node.setPosition(0, 0, rw, rh);
        node.setScaleX(width / (float) rw);
        node.setScaleY(height / (float) rh);
        // Read before recording, because after endRecording the node always has a display list.
        boolean cold = !node.hasDisplayList();
        Canvas c = node.beginRecording(rw, rh);
        // This is the inverse of the node's scale, so the children are drawn in live view pixels.
        c.scale(rw / (float) width, rh / (float) height);
        // Moves the origin to the view's top-left, so the root draws at its offset from the view.
        c.translate(rootLocation[0] - viewLocation[0], rootLocation[1] - viewLocation[1]);
        recording = true;
        try {
            behind(c, path, 0, this, coveredFrom(path));
        } finally {
            // Reset in finally so beginRecording is always paired with endRecording, and a failed
            // draw doesn't block later captures.
            recording = false;
            node.endRecording();
        }
        // Web views no longer reached by the capture give up their capture layers.
        for (WebBox web : webViews)
            if (!sampledWebViews.contains(web)) web.releaseCaptureLayer();
        // The two sets are swapped, so webViews holds this frame's samples and the other set
        // starts empty for the next frame.
        Set<WebBox> kept = webViews;
        webViews = sampledWebViews;
        sampledWebViews = kept;
        sampledWebViews.clear();
        // The first capture needs the view drawn again to show it.
        if (cold) view.invalidate();
        return true;
    }

    /** Notes the visible web views under a drawn child, retaining a capture layer for new ones. */
    private void sampleWebViews(View child) {
        if (child.getVisibility() != View.VISIBLE) return;
        if (child instanceof WebBox web) {
            // add is true only on the first sighting in this frame. A web view still held from the
            // previous frame is not retained twice.
            if (sampledWebViews.add(web) && !webViews.contains(web)) web.retainCaptureLayer();
        } else if (child instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++)
                sampleWebViews(group.getChildAt(index));
        }
    }

    private void releaseWebViews() {
        for (WebBox web : webViews) web.releaseCaptureLayer();
        webViews.clear();
    }

    /** Paints what lies behind the last view of the path, starting at list[a]: each ancestor's
     *  background and the children below the path, down to (and excluding) the last view. */
    static void behind(Canvas c, List<View> list, int a) {
        behind(c, list, a, null, 0);
    }

    private static void behind(Canvas c, List<View> list, int a, Backdrop capturing, int covered) {
        // Requires at least a + 2 entries, with list[a] a ViewGroup.
        View next = list.get(a + 1);
        ViewGroup parent = (ViewGroup) list.get(a);
        // Ancestors below the covering one are hidden by it and need no drawing.
        Drawable background = a >= covered ? parent.getBackground() : null;
        if (background != null) {
            Rect bounds = background.getBounds();
            // Each background is drawn at its owner's full size, and setBounds is called only when
            // the bounds differ.
            if (bounds.left != 0 || bounds.top != 0 || bounds.width() != parent.getWidth() || bounds.height() != parent.getHeight())
                background.setBounds(0, 0, parent.getWidth(), parent.getHeight());
            background.draw(c);
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Children are painted in index order. Below the covering ancestor only the path child
            // is entered, and views that are not VISIBLE are skipped.
            if (child != next && (a < covered || child.getVisibility() != View.VISIBLE)) continue;
            int save = c.save();
            c.translate(child.getLeft() - parent.getScrollX(), child.getTop() - parent.getScrollY());
            if (!child.getMatrix().isIdentity()) c.concat(child.getMatrix());
            // Restored by restoreToCount(save), since save was taken before the layer. Alpha 0.5
            // becomes 128.
            if (child.getAlpha() < 1) c.saveLayerAlpha(null, Math.round(255 * child.getAlpha()));
            if (child == next) {
                // Children after the path's view are drawn above it, so the walk stops here.
                if (a + 2 < list.size()) behind(c, list, a + 1, capturing, covered);
                c.restoreToCount(save);
                return;
            } else if (onlyBlurs(child)) {
                // A pure backdrop layer paints nothing of its own into the capture.
            } else {
                // Sampled before drawing, so the web view's capture layer is retained for this
                // draw.
                if (capturing != null) capturing.sampleWebViews(child);
                child.draw(c);
            }
            c.restoreToCount(save);
        }
    }

    /** The deepest index of the path whose opaque ancestor wholly covers the view, or 0; views
     *  before it are hidden and need not be drawn. */
    private int coveredFrom(List<View> list) {
        int deepest = list.size() - 1;
        // The bounds below are only offset, so any scale, skew or perspective on the path disables
        // the shortcut.
        for (View v : list) if (!movesOnly(v.getMatrix())) return 0;
        RectF bounds = new RectF(0, 0, view.getWidth(), view.getHeight());
        int covered = 0;
        // Walks upward from the view's parent, carrying the view's rectangle into each ancestor's
        // coordinates. The first opaque ancestor that contains it is the deepest, and the root is
        // never chosen.
        for (int i = deepest - 1; i >= 1; i--) {
            View child = list.get(i + 1);
            ViewGroup ancestor = (ViewGroup) list.get(i);
            bounds.offset(child.getLeft() - ancestor.getScrollX() + child.getTranslationX(),
                child.getTop() - ancestor.getScrollY() + child.getTranslationY());
            if (bounds.left >= 0 && bounds.top >= 0 && bounds.right <= ancestor.getWidth()
                    && bounds.bottom <= ancestor.getHeight() && opaque(ancestor)) {
                covered = i;
                break;
            }
        }
        // A translucent view up to the covering one lets what's behind it show through.
        for (int i = 0; i <= covered; i++) if (list.get(i).getAlpha() < 1) return 0;
        return covered;
    }

    /** Whether the matrix only translates. */
    private static boolean movesOnly(Matrix m) {
        if (m.isIdentity()) return true;
        float[] v = new float[9];
        m.getValues(v);
        // This is true only for unit scale, zero skew and no perspective, whatever the
        // translation.
        return v[Matrix.MSCALE_X] == 1 && v[Matrix.MSCALE_Y] == 1
            && v[Matrix.MSKEW_X] == 0 && v[Matrix.MSKEW_Y] == 0
            && v[Matrix.MPERSP_0] == 0 && v[Matrix.MPERSP_1] == 0 && v[Matrix.MPERSP_2] == 1;
    }

    /** Whether this view's background paints its entire rectangle opaque. */
    private static boolean opaque(View view) {
        Drawable bg = view.getBackground();
        if (bg instanceof ColorDrawable color)
            return Color.alpha(color.getColor()) == 0xFF && color.getColorFilter() == null;
        // A Decor counts only on a Box, and only with a solid fill, square corners, no masks and
        // no clip path.
        if (bg instanceof Decor decor && view instanceof Box) {
            return Color.alpha(decor.fill) == 0xFF && !decor.rounded()
                && decor.masks.length == 0 && decor.clipPath == null;
        }
        return false;
    }

    /** Whether the view is a plain Box that paints nothing but its backdrop. */
    private static boolean onlyBlurs(View view) {
        // The class must be exactly Box, because a subclass may paint in other ways.
        return view.getClass() == Box.class
            && view.getBackground() instanceof Decor decor && decor.onlyBackdrop()
            && ((Box) view).getChildCount() == 0 && !((Box) view).hasShader()
            && view.getForeground() == null;
    }

    /** Draws the blurred capture, if there is one, on a hardware canvas. */
    void draw(Canvas canvas) {
        // A RenderNode can only be drawn on a hardware canvas, so software draws show no backdrop.
        if (canvas.isHardwareAccelerated() && node.hasDisplayList()) canvas.drawRenderNode(node);
    }
}
