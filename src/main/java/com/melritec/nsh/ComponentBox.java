/*
 * Hosts one NshComponent's view inside a layout box and keeps it covering the box at every size.
 * attach swaps components, destroying the old one and placing the new view at the current bounds.
 * Mounter fills slots with prop keys and calls setAnimated; a per-slot cache of raw float bits
 * drops repeats. Clearing that cache, on attach or through forgetAnimated, lets the next values
 * through again.
 */
package com.melritec.nsh;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;

/**
 * The view of a host component node. The component's own view fills the box; the node's children
 * are laid out over it like any box's.
 */
final class ComponentBox extends Box {
    /** The attached component, or null while none is registered under the node's name. */
    NshComponent component;
    /** The prop key of each animated slot, by slot index. */
    String[] slots;
    /** The raw bits last handed to each slot, so an unchanged value is not handed again. */
    private final SparseIntArray animated = new SparseIntArray();

    /**
     * No component is attached yet; every method that uses one checks for null first.
     */
    ComponentBox(Context context, Mounter mounter, int id) {
        super(context, mounter, id);
    }

    /**
     * Destroys the earlier component, if any, and shows the new one's view in its place.
     */
    void attach(NshComponent component) {
        if (this.component != null) {
            this.component.destroy();
            // The old view is removed only after its component has been destroyed.
            removeView(this.component.view());
        }
        this.component = component;
        // The new component has been handed nothing yet.
        animated.clear();
        addView(component.view());
        // onSizeChanged does not fire for a new child, so it is sized to the current bounds here.
        fill(getWidth(), getHeight());
    }

    /**
     * Hands an animated value to the component under the key of slot {@code index}: raw colour
     * bits through setAnimatedColor when {@code high}, otherwise a number. A RustComponent is left
     * alone, since Mounter steps it.
     */
    void setAnimated(int index, boolean high, float value) {
        // index is used directly to read slots, so it must lie within the array Mounter installed.
        if (component == null || component instanceof RustComponent || slots == null) return;
        // Compared as raw bits, because colour bits can read as NaN, which equals nothing.
        int bits = Float.floatToRawIntBits(value);
        int at = animated.indexOfKey(index);
        // indexOfKey is negative for a slot never handed a value, so a slot's first value always
        // goes through.
        if (at >= 0 && animated.valueAt(at) == bits) return;
        animated.put(index, bits);
        if (high) component.setAnimatedColor(slots[index], bits);
        else component.setAnimatedNumber(slots[index], value);
    }

    /** Forgets the values last handed, so the next ones go to the component even if unchanged. */
    void forgetAnimated() {
        animated.clear();
    }

    /** Destroys the component. It may run more than once. */
    void destroy() {
        // component is not cleared, so a second call reaches component.destroy again.
        if (component != null) component.destroy();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Guarded because fill reads component.view().
        if (component != null) fill(w, h);
    }

    /**
     * The component's view always covers the whole box.
     */
    private void fill(int width, int height) {
        View view = component.view();
        // frame returns the view's bounds held by Box. The edits below take effect only when place
        // applies them.
        var f = frame(view);
        f.left = 0; f.top = 0; f.right = width; f.bottom = height;
        place(view);
    }
}
