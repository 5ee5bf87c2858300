/*
 * Hosts one child view that is resized to the box's bounds on each size change and can be swapped
 * for another view.
 */
package com.melritec.nsh;

import android.content.Context;
import android.view.View;

class WidgetBox extends Box {
    View widget;

    WidgetBox(Context context, Mounter mounter, int id, View widget) {
        super(context, mounter, id);
        this.widget = widget;
        addView(widget);
    }

    void replaceWidget(View widget) {
        removeView(this.widget);
        this.widget = widget;
        addView(widget);
        // Lays out the new view at once, since no size change may follow.
        fill(getWidth(), getHeight());
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        fill(w, h);
    }

    private void fill(int width, int height) {
        var f = frame(widget);
        f.left = 0; f.top = 0; f.right = width; f.bottom = height;
        place(widget);
    }
}
