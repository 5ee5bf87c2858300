/*
 * The drawing is decoded up front, and each image it names is requested from the mounter. Once
 * every request has completed, successfully or not, a single background thread paints into a fresh
 * bitmap and encodes it. Bytes, or a failure code with a message, are then posted to the host for
 * canvasImage.
 */
package com.melritec.nsh;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Renders a canvas drawing off screen into encoded image bytes on a background thread, and posts
 * the result back to the mounter.
 */
final class CanvasRender {
    private static final int PNG = 0;
    static final int RENDER_FAILED = 0;
    static final int RENDER_TOO_LARGE = 1;
    /**
     * A single daemon thread runs renders one at a time in submission order and does not keep the
     * process alive.
     */
    private static final ExecutorService RENDERS = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "nsh-canvas-render");
        thread.setDaemon(true);
        return thread;
    });

    private CanvasRender() {}

    /** Renders the drawing once all the images it references are loaded. */
    static void render(Mounter mounter, int id, int width, int height, float density, int format,
                       int[] records, Object[] strings) {
        CanvasPainter painter = new CanvasPainter();
        List<String> names = painter.setDrawing(records, strings);
        Runnable start = () -> RENDERS.execute(() -> {
            byte[] bytes = null;
            // Failures stay RENDER_FAILED unless the bitmap allocation fails or memory runs out.
            int reason = RENDER_FAILED;
            String error = null;
            Bitmap bitmap;
            try {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError | IllegalArgumentException e) {
                error = "the system could not allocate a " + width + "\u00d7" + height + " bitmap: " + e;
                reason = RENDER_TOO_LARGE;
                bitmap = null;
            }
            if (bitmap != null) {
                try {
                    paint(painter, bitmap, width, height, density);
                    bytes = encode(bitmap, format);
                    if (bytes == null) error = "the image could not be encoded";
                } catch (OutOfMemoryError e) {
                    error = "the system ran out of memory for a " + width + "\u00d7" + height + " image: " + e;
                    reason = RENDER_TOO_LARGE;
                } catch (RuntimeException e) {
                    error = "the canvas could not be drawn: " + e;
                } finally {
                    // The bitmap is recycled whether or not painting and encoding succeeded.
                    bitmap.recycle();
                }
            }
            // These copies give the posted lambda effectively final values.
            byte[] result = bytes;
            int code = reason;
            String message = error;
            mounter.host.post(() -> mounter.canvasImage(id, result, code, message));
        });
        // Duplicate names are collapsed, so each image is requested once and the counter matches
        // the number of requests.
        LinkedHashSet<String> pending = new LinkedHashSet<>(names);
        if (pending.isEmpty()) {
            start.run();
            return;
        }
        // Counts down the images still loading; the render starts when it reaches zero.
        int[] remaining = {pending.size()};
        for (String name : pending) {
            Images.Image image = mounter.images.request(name, 0, 0, (loaded, failure) -> {
                if (loaded != null) {
                    painter.images.put(name, loaded);
                } else {
                    // A failed image is only logged; the render still goes ahead without it.
                    Log.w("nsh", "offscreen canvas image failed: " + failure);
                }
                if (--remaining[0] == 0) start.run();
            });
            // An image that is already available is stored and counted immediately.
            if (image != null) {
                painter.images.put(name, image);
                if (--remaining[0] == 0) start.run();
            }
        }
    }

    static void paint(CanvasPainter painter, Bitmap bitmap, int width, int height, float density) {
        painter.paint(new Canvas(bitmap), width, height, density);
    }

    /** The bitmap in the given format, or null if it is unsupported or encoding fails. */
    private static byte[] encode(Bitmap bitmap, int format) {
        // Only PNG is supported, so any other format yields null and the "could not be encoded"
        // error.
        if (format != PNG) return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        return bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream) ? stream.toByteArray() : null;
    }
}
