package com.melritec.nsh;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

final class Mounter {

    final NshView host;
    final Context context;
    final Images images;
    float density;

    /** The view whose transform is being applied right now; null outside transform(). */
    View animating;

    final SparseArray<View> views = new SparseArray<>();
    private final SparseArray<int[]> keyCaptures = new SparseArray<>();
    private final SparseIntArray focusProps = new SparseIntArray();
    private final SparseIntArray keyParents = new SparseIntArray();
    private final SparseArray<SelectableView> selectableViews = new SparseArray<>();
    private final SparseArray<float[]> slops = new SparseArray<>();
    /** Latest parsed accessibility props per view. */
    private final SparseArray<A11y> a11y = new SparseArray<>();
    /** Modal adapters keyed by component id. */
    private final SparseArray<ModalHost> modals = new SparseArray<>();
    // handled-child-id -> host id.
    private final SparseIntArray hosts = new SparseIntArray();
    // The dirty sets coalesce deferred work per host: stacks, screens and modals.
    private final LinkedHashSet<Integer> dirtyStacks = new LinkedHashSet<>();
    private final LinkedHashSet<Integer> dirtyScreens = new LinkedHashSet<>();
    private final LinkedHashSet<Integer> dirtyModals = new LinkedHashSet<>();
    private final HashMap<Integer, Float> stickyOffsets = new HashMap<>();
    final HashMap<Integer, ScrollBox> stickyHosts = new HashMap<>();
    private final ArrayList<View> moved = new ArrayList<>();
    /** Slot values held back while their view is out of sight. */
    private final SparseArray<Held> held = new SparseArray<>();
    private final SparseArray<float[]> panActivations = new SparseArray<>();

    /** Buffered values for slots 0..12 of one view; bit i of mask marks slot i as set. */
    private static final class Held {
        int mask;
        final float[] values = new float[13];

        void put(int slot, float value) {
            // A uniform scale (slot 3) supersedes buffered per-axis scales (slots 4 and 5).
            if (slot == 3) mask &= ~0x30;
            values[slot] = value;
            mask |= 1 << slot;
        }
    }

    /**
     * Interaction polish for one pressable view: the long-press delay and the platform
     * ripple, which is either the view's foreground or layered over its decor background.
     */
    static final class Feedback {
        RippleDrawable ripple;        // null: no ripple installed
        boolean rippleForeground;     // ripple is the view's foreground rather than background
        int longPressDelay = -1;
    }

    private final SparseArray<Feedback> feedback = new SparseArray<>();

    /** Long-press delay for the view, falling back to the system timeout. */
    int longPressDelay(int id) {
        Feedback f = feedback.get(id);
        // A delay of 0 is kept; only negative values fall back to the system timeout.
        return f != null && f.longPressDelay >= 0 ? f.longPressDelay
                : ViewConfiguration.getLongPressTimeout();
    }

    /** Re-render the ripple (its mask shape may have changed). */
    private void rippleMaskDirty(int id) {
        Feedback f = feedback.get(id);
        if (f != null && f.ripple != null) f.ripple.invalidateSelf();
    }

    boolean hasPressFeedback(int id) {
        Feedback f = feedback.get(id);
        // && binds before ||: press tracking alone is enough, otherwise a feedback entry with a
        // ripple is needed.
        return tracksPress(id) || f != null && f.ripple != null;
    }

    void pressFeedback(View view, int id, boolean pressed, float x, float y) {
        // Press state is reported even for views with no feedback entry.
        reportState(id, 1, pressed);
        Feedback f = feedback.get(id);
        if (f == null) return;
        if (f.ripple != null) {
            // The hotspot moves only on press, so the release fades from the last press point.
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
        if (view instanceof Box) decor = ((Box) view).decor;
        else if (view instanceof TextBox) decor = ((TextBox) view).decor;
        else if (view instanceof ImageBox) decor = ((ImageBox) view).decor;
        else decor = null;
        if (decor == null) return;
        // Drop the previous ripple, restoring the plain background.
        if (f.ripple != null) {
            // The old ripple is always removed first, so a flags value without bit 1 just clears
            // it.
            if (f.rippleForeground) view.setForeground(null); else view.setBackground(decor);
            f.ripple = null;
        }
        if ((flags & 1) == 0) return;
        int tint = color != null ? color : themeHighlight();
        Drawable mask;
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
                    // Only the mask's coverage matters to the ripple, so it is painted opaque.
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
        // The radius is converted to px; 20 at density 3 gives 60.
        if (radius >= 0) ripple.setRadius(Math.round(radius * density));
        f.ripple = ripple;
        f.rippleForeground = (flags & 4) != 0;
        if (f.rippleForeground) {
            view.setForeground(ripple);
        } else {
            // The decor stays below the ripple so the background still draws.
            view.setBackground(new LayerDrawable(new Drawable[] { decor, ripple }));
        }
    }

    /** The theme's colorControlHighlight, or a translucent black when it is not set. */
    private int themeHighlight() {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorControlHighlight, value, true)) {
            // A resource reference is resolved through the context; otherwise the attribute holds
            // the colour directly.
            return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
        }
        // About 12% black (alpha 0x1F = 31 of 255).
        return 0x1F000000;
    }

    boolean hasHitSlop() { return slops.size() > 0; }

    float[] hitSlop(int id) { return slops.get(id); }

    /**
     * Register or update a view's interaction props from the op stream. Everything is
     * parsed before the view is resolved so the buffer stays aligned.
     */
    private void viewProps(ByteBuffer in, Object[] st) {
        // The fields are read strictly in stream order. The optional groups (value range, ripple
        // colour and radius, pan, capture pairs) must be read exactly when their flag is set, or
        // every later read is misaligned.
        int id = in.getInt();
        View view = views.get(id);
        int pe = in.getInt();
        // Hit slop is converted to px here; 8 at density 2.5 gives 20 px.
        float slTop = in.getFloat() * density, slRight = in.getFloat() * density,
                slBottom = in.getFloat() * density, slLeft = in.getFloat() * density;
        A11y a = new A11y(this, id);
        a.accessible = in.getInt();
        a.label = string(st, in.getInt());
        a.hint = string(st, in.getInt());
        a.role = in.getInt();
        a.state = in.getInt();
        a.hasValue = in.getInt() != 0;
        if (a.hasValue) { a.min = in.getFloat(); a.max = in.getFloat(); a.now = in.getFloat();
            a.valueText = string(st, in.getInt()); }
        a.hidden = in.getInt() != 0;
        a.liveRegion = in.getInt();
        int nAct = in.getInt();
        a.actionNames = new String[nAct];
        a.actionLabels = new String[nAct];
        for (int i = 0; i < nAct; i++) {
            // Each action carries its name and its label.
            a.actionNames[i] = string(st, in.getInt());
            a.actionLabels[i] = string(st, in.getInt());
        }
        a.testId = string(st, in.getInt());
        // Ripple: no color = theme highlight; negative radius = default radius.
        String lifted = string(st, in.getInt());
        float longDelay = in.getFloat();
        int rFlags = in.getInt();
        Integer rColor = null;
        float rRadius = -1;
        if ((rFlags & 1) != 0) { rColor = optColor(in); rRadius = in.getFloat(); }
        int hasPan = in.getInt();
        if (hasPan != 0) {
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
            boolean vested = in.getInt() != 0;
            menu[i] = new SelectableView.MenuEntry(mId, vested, string(st, in.getInt()));
        }

        // Hardware-key capture: mode 2 carries a list of int pairs, mode 1 captures
        // everything, any other mode clears the capture.
        int capMode = in.getInt();
        if (capMode == 2) {
            int len = in.getInt();
            // Layout is [2, len, a0, b0, a1, b1, ...]; len 2 gives an array of 6.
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
        focusProps.put(id, keyPropsId);
        // Key forwarding parent; -1 = none.
        int keyParentId = in.getInt();
        if (keyParentId >= 0) keyParents.put(id, keyParentId); else keyParents.delete(id);

        // Pan, key capture, focus and key-parent tables are updated even when the view does not
        // exist yet. Only view-bound state is skipped.
        if (view == null) return;
        boolean prose = view instanceof TextBox;
        if (prose) ((TextBox) view).continuesText = appendText;
        SelectableView s = selectableViews.get(id);
        // A new SelectableView is made when selection turns on or the id now maps to a different
        // view instance; the old one is cleared first.
        if (selectable && (s == null || s.view != view)) {
            if (s != null) s.clear();
            selectableViews.put(id, new SelectableView(this, view, id));
        } else if (!selectable && s != null) {
            s.clear();
            selectableViews.remove(id);
        }
        s = selectableViews.get(id);
        // The menu is assigned after any re-creation so the current instance gets it.
        if (s != null) s.menu = menu;

        Feedback f = feedback.get(id);
        if (f == null) { f = new Feedback(); feedback.put(id, f); }
        // Rounded to whole ms; 350.6 becomes 351. A negative value stores -1, which falls back to
        // the system timeout.
        f.longPressDelay = longDelay >= 0 ? Math.round(longDelay) : -1;
        setRipple(view, f, rFlags, rColor, rRadius);

        // An all-zero slop removes the entry, so hasHitSlop only reports views that have a slop.
        if (slTop == 0 && slRight == 0 && slBottom == 0 && slLeft == 0) {
            slops.remove(id);
        } else {
            slops.put(id, new float[] { slTop, slRight, slBottom, slLeft });
        }
        final int fPe = pe;
        if (view instanceof Box) ((Box) view).pointerEvents = fPe;
        if (view instanceof InputBox) ((InputBox) view).pointerEvents = fPe;
        if (prose) ((TextBox) view).a11y = a;
        // The previous props are fetched before being replaced so changed() can compare old and
        // new.
        A11y prev = this.a11y.get(id);
        this.a11y.put(id, a);
        a.apply(view);
        updateFocusable(id, view);
        a.changed(view, prev);
        if (view instanceof ScrollBox) keyScroll((ScrollBox) view, lifted);
    }

    private static String string(Object[] st, int ref) {
        // A negative reference means no string and yields null.
        return ref >= 0 ? (String) st[ref] : null;
    }

    /**
     * Hand the drawing to the canvas and request every referenced image it does not
     * have yet; images that arrive later invalidate the canvas.
     */
    private void drawing(CanvasBox box, int[] words, Object[] st) {
        for (String src : box.setDrawing(words, st)) {
            // Images already held by the canvas are not requested again.
            if (box.images.containsKey(src)) continue;
            Images.Image img = images.request(src, 0, 0, (bm, uri) -> {
                if (bm != null) { box.images.put(src, bm); box.invalidate(); }
                else Log.w("nsh", "canvas image failed: " + uri);
            });
            // A non-null result is stored at once; a later callback overwrites it with the loaded
            // bitmap. A failure is only logged.
            if (img != null) box.images.put(src, img);
        }
    }

    float stickyOffset(int id) {
        Float v = stickyOffsets.get(id);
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
        if (out == null || out.length == 0) return;
        // Slot 0 is the more-frames flag. The condition only visits complete triples, so a
        // trailing partial triple is ignored. A length of 7 gives triples at 1 and 4.
        for (int i = 1; i + 2 < out.length; i += 3) {
            // The raw bits carry the id unchanged; a numeric cast would lose ids above 2^24.
            int id = Float.floatToRawIntBits(out[i]);
            View v = views.get(id);
            if (v == null) continue;
            float value = out[i + 2];
            int slot = (int) out[i + 1]; // value slots are small ints; exact in a float
            // Component slots: 70000 and up, 140000 and up for the flagged range.
            if (slot >= 70000) {
                if (v instanceof ComponentBox) {
                    boolean high = slot >= 140000;
                    ((ComponentBox) v).setAnimated(slot - (high ? 140000 : 70000), high, value);
                }
                continue;
            }
            // Canvas slots: 1000 and up.
            if (slot >= 1000) {
                if (v instanceof CanvasBox) ((CanvasBox) v).setSlot(slot - 1000, value);
                continue;
            }
            // View slots 0..12 arriving while the view is out of sight are buffered until
            // it becomes visible.
            if (slot <= 12) {
                Held buf = held.get(id);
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
            // Slots above 12, such as the sticky offset (15), are never buffered and apply even
            // out of sight.
            animated(v, id, slot, value);
        }
        // Also flushes views that came back into sight since the last pre-draw.
        if (held.size() > 0) showHeld();
        // Accessibility move reports wait until the driver asks for no more frames, so one
        // animation sends one batch.
        if (out[0] != 0) host.requestFrames(); else reportMoves();
    }

    /**
     * Called for a view whose position changed; while a transform is being applied the
     * view is queued for a single deferred accessibility notification. Returns whether
     * it was queued.
     */
    boolean holdsReport(View view) {
        if (animating == null) return false;
        // Each view is queued at most once per batch.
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
            ViewParent p = v.getParent();
            if (p != null && v.isAttachedToWindow())
                p.notifySubtreeAccessibilityStateChanged(v, v, AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE);
        }
        // Cleared even when every queued view was skipped.
        moved.clear();
    }

    private final Rect sight = new Rect();
    private final HashSet<Integer> headerItems = new HashSet<>();
    private ViewTreeObserver.OnPreDrawListener heldListener;

    /** A view is in sight when its parent is shown and has a visible area on screen. */
    private boolean inSight(View v) {
        // A view whose parent is not a View, such as a root or detached view, counts as in sight,
        // so its values apply at once.
        if (!(v.getParent() instanceof View)) return true;
        View p = (View) v.getParent();
        return p.isShown() && p.getGlobalVisibleRect(sight);
    }

    private void listenForHeld() {
        if (heldListener != null) return;
        // Returning true lets the draw proceed.
        heldListener = () -> { showHeld(); return true; };
        // Re-checked on every host pre-draw until nothing is held.
        host.getViewTreeObserver().addOnPreDrawListener(heldListener);
    }

    /** Apply buffered values of views now in sight (or gone) and stop listening once empty. */
    private void showHeld() {
        // Walks backwards because removeAt shifts every later entry down one place.
        for (int i = held.size() - 1; i >= 0; i--) {
            Held buf = held.valueAt(i);
            int id = held.keyAt(i);
            View v = views.get(id);
            // An entry is dropped when all its slots were superseded (mask 0), when its view is
            // gone (values are discarded) or when the view is back in sight.
            if (buf.mask == 0 || v == null || inSight(v)) {
                held.removeAt(i);
                if (v != null) {
                    // Slots are replayed in ascending order, so a uniform scale (3) lands before a
                    // later per-axis scale (4, 5). put() has already cleared 4 and 5 if 3 arrived
                    // after them.
                    for (int slot = 0; slot <= 12; slot++) {
                        if ((buf.mask & 1 << slot) != 0) animated(v, id, slot, buf.values[slot]);
                    }
                }
            }
        }
        if (held.size() == 0 && heldListener != null) {
            ViewTreeObserver observer = host.getViewTreeObserver();
            // Removing a listener from a dead observer throws, so this is checked first. The field
            // is still cleared so the next hold registers on the current observer.
            if (observer.isAlive()) observer.removeOnPreDrawListener(heldListener);
            heldListener = null;
        }
    }

    /** Translates are scaled to px at apply. */
    private void transform(View v, int slot, float value) {
        // While this is set, holdsReport queues position changes from the setters below. The
        // finally clears it even if a setter throws.
        animating = v;
        try {
            switch (slot) {
                // Translation is converted to px here; 10 at density 2 gives 20 px. A mirror value
                // of 2 also negates X translation, rotation and Y-rotation; any non-zero mirror
                // negates scaleX.
                case 1: v.setTranslationX(mirror(v) == 2 ? -value * density : value * density); break;
                case 2: v.setTranslationY(value * density); break;
                case 3: v.setScaleX(mirror(v) != 0 ? -value : value); v.setScaleY(value); break;
                case 4: v.setScaleX(mirror(v) != 0 ? -value : value); break;
                case 5: v.setScaleY(value); break;
                case 6: v.setRotation(mirror(v) == 2 ? -value : value); break;
                case 8: v.setRotationX(value); break;
                case 9: v.setRotationY(mirror(v) == 2 ? -value : value); break;
            }
        } finally {
            animating = null;
        }
    }

    private void animated(View v, int viewId, int slot, float value) {
        switch (slot) {
            case 0:
                // Alpha is clamped to 0..1.
                v.setAlpha(Math.max(0f, Math.min(1f, value))); break;
            case 1: case 2: case 3: case 4: case 5: case 6:
                transform(v, slot, value); break;
            case 7: {
                // Fill color, carried as raw int bits.
                Decor c = decor(v);
                int keep = Float.floatToRawIntBits(value);
                // Invalidates only when the colour really changes, which avoids redrawing on every
                // frame of a constant value.
                if (c != null && c.fill != keep) { c.fill = keep; v.invalidate(); }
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
                int keep = Float.floatToRawIntBits(value);
                if (c != null && (c.borderColors[0] != keep
                        || c.borderColors[1] != keep
                        || c.borderColors[2] != keep
                        || c.borderColors[3] != keep)) {
                    Arrays.fill(c.borderColors, keep);
                    v.invalidate();
                }
                break;
            }
            case 12:
                if (v instanceof TextBox) ((TextBox) v).setColor(true, Float.floatToRawIntBits(value));
                break;
            case 15: {
                // Sticky offset: re-pin the hosting scroll box when it changed.
                Float sticky = stickyOffsets.put(viewId, value * density);
                ScrollBox sb = stickyHosts.get(viewId);
                if (sb != null && (sticky == null || sticky != value * density)) sb.pinSticky();
                break;
            }
        }
    }

    private boolean insertHosted(int parent, int child, int before) {
        View pv = views.get(parent), cv = views.get(child);
        if (cv instanceof StackBox.ScreenBox && pv instanceof StackBox) {
            StackBox s = (StackBox) pv;
            // The cast makes this List.remove(Object), which removes the id; with a plain int it
            // would remove by index. The child is taken out before the anchor is looked up, so a
            // move within the same stack reorders it instead of duplicating it.
            s.screens.remove((Integer) child);
            int at = before >= 0 ? s.screens.indexOf((Integer) before) : -1;
            s.screens.add(at < 0 ? s.screens.size() : at, child); // no anchor = append
            dirtyStacks.add(parent);
        } else if (modals.get(child) != null) {
            dirtyModals.add(child);
        } else if (pv instanceof StackBox.ScreenBox && cv instanceof Box
                && headerItem(child)) {
            dirtyScreens.add(parent);
        } else return false;
        // Recorded only for the hosted kinds, so removeHosted can find the host later.
        hosts.put(child, parent);
        return true;
    }

    private boolean headerItem(int child) {
        return headerItems.contains(child);
    }

    private boolean removeHosted(int child) {
        int parent = hosts.get(child, -1);
        // A negative parent means the child was never hosted; the caller gets false and nothing
        // changes.
        if (parent < 0) return false;
        hosts.delete(child);
        View pv = views.get(parent), cv = views.get(child);
        if (pv instanceof StackBox) {
            StackBox s = (StackBox) pv;
            // Same cast as in insertHosted: remove by value, not by index. The child is dropped
            // from both the live and the popped lists.
            s.screens.remove((Integer) child);
            s.popped.remove((Integer) child);
            dirtyStacks.add(parent);
        } else if (modals.get(child) != null) {
            dirtyModals.add(child);
        } else if (cv != null) {
            detach(cv);
            dirtyScreens.add(parent);
        }
        return true;
    }

}
