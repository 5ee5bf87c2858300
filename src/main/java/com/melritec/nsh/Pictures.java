package com.melritec.nsh;

import android.graphics.Canvas;
import android.graphics.HardwareRenderer;
import android.graphics.PixelFormat;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Shader picture backend.
 *
 * <p>Records a drawing into a `RenderNode` and snapshots it through a
 * `HardwareRenderer` into an `ImageReader`, one frame at a time, handing the
 * pixels to a {@link Sink}.
 */
final class Pictures {

    /** Draws the picture's content into the node's canvas. */
    interface Drawing {
        void draw(Canvas c);
    }

    private final RenderNode node = new RenderNode("nsh-picture");
    private ImageReader reader;
    private HardwareRenderer renderer;
    private int width, height;

    /** Snapshot support (API 29). */
    static boolean supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** Receives one frame: RGBA8 pixels, possibly with row padding. The
     *  buffer is ImageReader-owned and valid only during the call. */
    interface Sink {
        void take(ByteBuffer rgba, int width, int height, int rowBytes);
    }

    /** Captures `draw` at `w`×`h` and hands the pixels to `sink` on the
     *  calling thread. False when empty or the snapshot didn't happen;
     *  nothing reaches the sink then. A failing renderer is torn down so the
     *  next take rebuilds it. */
    boolean take(int w, int h, Drawing draw, Sink sink) {
        // A non-positive size returns before anything is recorded or allocated, because
        // ImageReader.newInstance rejects sizes below 1.
        if (w <= 0 || h <= 0) return false;
        node.setPosition(0, 0, w, h);
        RecordingCanvas rc = node.beginRecording(w, h);
        // endRecording sits in a finally so the node never stays open for recording. An exception
        // from draw still propagates out of take, since it is thrown before the catch below.
        try { draw.draw(rc); } finally { node.endRecording(); }
        try {
            // The reader and renderer are reused while the size stays the same. They are rebuilt
            // on a size change or after release() has nulled them.
            if (reader == null || width != w || height != h) {
                release();
                // The reader holds up to two images. The usage flags let the GPU render into the
                // buffer and the CPU read its plane.
                reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2,
                        HardwareBuffer.USAGE_GPU_COLOR_OUTPUT | HardwareBuffer.USAGE_CPU_READ_OFTEN);
                renderer = new HardwareRenderer();
                // A non-opaque renderer keeps the alpha of undrawn pixels instead of filling them.
                renderer.setOpaque(false);
                renderer.setSurface(reader.getSurface());
                renderer.setContentRoot(node);
                width = w;
                height = h;
            }
            // Waiting for present makes the frame reach the reader before acquireLatestImage,
            // which otherwise may find no image and return false.
            renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw();
            Image image = reader.acquireLatestImage();
            if (image == null) return false;
            try {
                Image.Plane plane = image.getPlanes()[0];
                sink.take(plane.getBuffer(), w, h, plane.getRowStride());
                return true;
            } finally {
                // Closing returns the buffer to the reader. With only two images, unclosed ones
                // would stop later frames from arriving.
                image.close();
            }
        } catch (RuntimeException e) {
            Log.w("nsh", "shader: no picture: " + e.getMessage());
            // width and height are kept, but the null reader forces a rebuild on the next call.
            release();
            return false;
        }
    }

    /** Tears the renderer and its surface down. */
    void release() {
        if (renderer != null) renderer.destroy();
        if (reader != null) reader.close();
        renderer = null;
        reader = null;
    }

    /** Draws what lies behind `view`, from the window root down along the
     *  view's ancestor chain, translated into the view's coordinates. Does
     *  nothing unless the view is attached under its root view. */
    static void drawBehind(Canvas c, View view) {
        View root = view.getRootView();
        // A view that is its own root has nothing behind it.
        if (!(root instanceof ViewGroup) || root == view) return;
        List<View> chain = new ArrayList<>();
        View cur = view;
        while (cur != null) {
            // Inserting at the front orders the chain root first and the view last.
            chain.add(0, cur);
            cur = cur.getParent() instanceof View ? (View) cur.getParent() : null;
        }
        // The walk stops at the first non-View parent. If that top isn't the root, the view is
        // outside the root's tree.
        if (chain.get(0) != root) return;
        int[] origin = new int[2], rootOrigin = new int[2];
        view.getLocationInWindow(origin);
        root.getLocationInWindow(rootOrigin);
        int save = c.save();
        // For example, root at (0,0) and view at (40,100) translate by (-40,-100), so root content
        // lands in the view's coordinates.
        c.translate(rootOrigin[0] - origin[0], rootOrigin[1] - origin[1]);
        Backdrop.behind(c, chain, 0);
        c.restoreToCount(save);
    }

    /** Draws each laid-out view at its screen position relative to
     *  {@code origin}. */
    static void drawViews(Canvas c, View origin, View... views) {
        int[] o = new int[2], v = new int[2];
        origin.getLocationOnScreen(o);
        for (View view : views) {
            // Null views and views with zero width are skipped. Height is not checked.
            if (view == null || view.getWidth() <= 0) continue;
            view.getLocationOnScreen(v);
            int save = c.save();
            // For example, origin on screen at (0,200) and view at (16,260) draw the view at
            // (16,60).
            c.translate(v[0] - o[0], v[1] - o[1]);
            view.draw(c);
            c.restoreToCount(save);
        }
    }
}
