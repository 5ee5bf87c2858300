package com.melritec.nsh;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;

import java.util.HashMap;
import java.util.List;

/**
 * The drawing surface behind a {@code <canvas>}: a {@link Box} whose onDraw runs the {@link CanvasPainter}.
 */
final class CanvasBox extends Box {
    private final CanvasPainter painter = new CanvasPainter();
    /** Shared with the painter: loaded images land where the commands find them. */
    final HashMap<String, Images.Image> images = painter.images;
    /** Only used for shadows on hardware canvases before API 28. */
    private Bitmap software;

    CanvasBox(Context context, Mounter mounter, int tag) {
        super(context, mounter, tag);
        // Without this flag, the view's onDraw may be skipped.
        setWillNotDraw(false);
    }

    /** Install a drawing; returns the names of the images it references. */
    List<String> setDrawing(int[] records, Object[] strings) {
        List<String> names = painter.setDrawing(records, strings);
        // Images no longer referenced are dropped.
        images.keySet().retainAll(names);
        invalidate();
        return names;
    }

    void setSlot(int slot, float value) {
        // Redraws only when the painter reports that the slot changed.
        if (painter.setSlot(slot, value)) invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (painter.isEmpty()) return;
        int width = getWidth(), height = getHeight();
        float density = mounter.density;
        // Before API 28, shadows are painted into a software bitmap that is then drawn on the
        // hardware canvas.
        if (painter.hasShadow && Build.VERSION.SDK_INT < Build.VERSION_CODES.P && canvas.isHardwareAccelerated()) {
            // Bitmap.createBitmap throws on a zero size.
            if (width <= 0 || height <= 0) return;
            // The bitmap is reused at the same size and cleared instead of reallocated.
            if (software == null || software.getWidth() != width || software.getHeight() != height)
                software = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            else software.eraseColor(Color.TRANSPARENT);
            painter.paint(new Canvas(software), width, height, density);
            canvas.drawBitmap(software, 0, 0, null);
        } else painter.paint(canvas, width, height, density);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The bitmap is released on detach and allocated again on the next shadowed draw.
        software = null;
    }
}
