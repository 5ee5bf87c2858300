package com.melritec.nsh;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view that draws an image clipped to its decor's shape, fading it in over the previous one.
 */
final class ImageBox extends View implements Node {
    final int id;
    /** What a press runs, if anything. */
    Pressable press;

    /** Borders, shape and shadows around the image. */
    final Decor decor = new Decor();
    final Images.Callback callback;
    final Images.Callback placeholderCallback;
    String uri;
    String placeholderUri;
    /** Logical size of a vector image in pixels; 0 for a raster. */
    private float intrinsicWidth;
    private float intrinsicHeight;
    /** 1 contains, 2 stretches, 3 draws at natural size, 4 also shrinks that to fit; anything else covers. */
    int resizeMode;
    /** Where the image sits inside its frame; see {@link #place}. */
    float positionX = 0.5f;
    float positionY = 0.5f;
    /**
     * Bits 0-1 hold the x flags and bits 2-3 the y flags. 10 is binary 1010, so both axes read the
     * position as a fraction, and 0.5 centres the image.
     */
    int positionFlags = 10;
    int requestedPx;
    int placeholderPx;
    int blurPx;
    boolean transientPlaceholder;
    boolean transientSource, imageSettled;
    boolean placeholderSettled;
    boolean imageShown;
    int fadeMs = -1;

    /** A {@link Bitmap} or a {@link Drawable}. */
    private Object content;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final Path path = new Path();
    private final RectF dest = new RectF();

    /** The bitmap {@link #content} fades in over; see {@link #onDraw}. */
    private Object previous;
    private float previousWidth, previousHeight;
    private final Paint previousPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private int tint;

    ImageBox(Context context, int id, Images.Callback callback, Images.Callback placeholderCallback) {
        super(context);
        this.id = id;
        this.callback = callback;
        this.placeholderCallback = placeholderCallback;
        decor.bordersAbove = true;
        setBackground(decor);
    }

    @Override public void draw(Canvas canvas) {
        decor.drawClipped(canvas, this, () -> super.draw(canvas));
    }

    /** A press going down where the view is covered or clipped away is not taken. */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && Box.covered(this))
            return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && decor.clipsOut(this, event.getX(), event.getY()))
            return false;
        return super.dispatchTouchEvent(event);
    }

    @Override public boolean hasOverlappingRendering() {
        // An outer shadow paints outside the frame.
        if (decor.hasOuterShadows()) return false;
        // During a fade the new image is drawn over the previous one.
        return previous != null || decor.hasAnyDecoration() || getForeground() != null
                || getBackground() != null && getBackground() != decor;
    }

    @Override public int nodeId() { return id; }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        decor.applyPivot(this);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        return press != null && press.onTouchEvent(event);
    }

    @Override public boolean performClick() {
        super.performClick();
        if (press != null) press.click();
        return true;
    }

    /** A fully transparent colour means no tint. */
    void setTint(int color) {
        tint = color;
        // A colour whose alpha byte is zero, such as 0x00FF0000, means no tint. SRC_IN replaces
        // the image's colour and keeps its alpha.
        PorterDuffColorFilter filter = color >>> 24 == 0 ? null : new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(filter);
        previousPaint.setColorFilter(filter);
        // Bitmaps are drawn with the paints; a drawable carries its own filter.
        if (content instanceof Drawable) ((Drawable) content).setColorFilter(filter);
        invalidate();
    }

    /** A {@code null} image clears the box. */
    void setImage(Images.Image image, int fadeMs) {
        Object next = image == null ? null : image.content;
        // A drawable that is leaving is stopped and loses its callback.
        if (content instanceof Drawable && content != next) {
            var old = (Drawable) content;
            if (old instanceof Animatable) ((Animatable) old).stop();
            old.setCallback(null);
        }
        // Only a bitmap is faded out from, and only when there is a fade to a new image.
        previous = fadeMs > 0 && next != null && content instanceof Bitmap ? content : null;
        previousWidth = intrinsicWidth;
        previousHeight = intrinsicHeight;
        // draw() reads the shader back from the paint, so a bitmap being faded from needs one.
        previousPaint.setShader(previous == null ? null : shader((Bitmap) previous));
        content = next;
        // A vector image brings its logical size; a raster's own pixels are its size.
        boolean vector = image != null && image.vector;
        float density = getResources().getDisplayMetrics().density;
        // The vector's logical size is scaled by density: 24 at density 2.75 gives 66 px.
        intrinsicWidth = vector ? image.intrinsicWidth * density : 0;
        intrinsicHeight = vector ? image.intrinsicHeight * density : 0;
        paint.setShader(next instanceof Bitmap ? shader((Bitmap) next) : null);
        if (next instanceof Drawable) {
            Drawable drawable = (Drawable) next;
            drawable.setCallback(this);
            // A new drawable picks up the current tint.
            drawable.setColorFilter(paint.getColorFilter());
            if (drawable instanceof Animatable) ((Animatable) drawable).start();
        }
        // With no image there is nothing to fade in.
        fading = next == null ? 0 : fadeMs;
        fadeStart = SystemClock.uptimeMillis();
        invalidate();
    }

    private static BitmapShader shader(Bitmap bitmap) {
        return new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }

    @Override protected boolean verifyDrawable(Drawable drawable) {
        // This lets an animating drawable invalidate the view.
        return drawable == content || super.verifyDrawable(drawable);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (content instanceof Animatable) ((Animatable) content).stop();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (content instanceof Animatable) ((Animatable) content).start();
    }

    /** When the incoming image arrived, so {@link #onDraw} can read how far the fade has come. */
    private long fadeStart;

    @Override protected void onDraw(Canvas canvas) {
        // Returning early also skips the fade check, so the previous image is kept until the view
        // has a size.
        if (getWidth() == 0 || getHeight() == 0) return;
        // The outgoing image goes first, so the incoming one is drawn over it at the fade's alpha.
        float incoming = 1f;
        if (fading > 0) {
            // For example, with a 300 ms fade and 150 ms elapsed, incoming is 0.5, which becomes
            // alpha 128.
            incoming = Math.min(1f, (SystemClock.uptimeMillis() - fadeStart) / (float) fading);
            // Once the fade completes, the outgoing bitmap is released and later draws paint only
            // the new image.
            if (incoming < 1f) postInvalidateOnAnimation(); else { previous = null; previousPaint.setShader(null); }
        }
        if (previous != null) draw(canvas, previous, previousWidth, previousHeight, previousPaint, 0xFF);
        if (content != null) draw(canvas, content, intrinsicWidth, intrinsicHeight, paint, Math.round(incoming * 0xFF));
        decor.drawBorders(canvas);
    }

    private int fading;

    /**
     * Where one axis puts its slack. Flag 2 reads the position as a fraction of the slack; flag 1
     * measures it from the far end.
     */
    private static float place(float slack, float position, int flags) {
        if ((flags & 2) != 0) position *= slack;
        // place(100, 0.5, 2) gives 50, and place(100, 0.25, 3) gives 75. With flags 0 the position
        // is taken as pixels from the near edge.
        return (flags & 1) != 0 ? slack - position : position;
    }

    private void draw(Canvas canvas, Object content, float intrinsicWidth, float intrinsicHeight, Paint paint, int alpha) {
        float width = getWidth(), height = getHeight();
        boolean bitmap = content instanceof Bitmap;
        // A drawable with no intrinsic size reports -1. Clamping to 1 keeps the scale divisions
        // finite.
        float sourceWidth = bitmap ? ((Bitmap) content).getWidth() : Math.max(1, ((Drawable) content).getIntrinsicWidth());
        float sourceHeight = bitmap ? ((Bitmap) content).getHeight() : Math.max(1, ((Drawable) content).getIntrinsicHeight());

        matrix.reset();
        switch (resizeMode) {
            case 2 /* stretch */ -> matrix.setScale(width / sourceWidth, height / sourceHeight);
            case 3 /* center */, 4 /* fit */ -> {
                /* Natural size, shrunk (never enlarged) to the intrinsic size where one is known; `fit`
                   also shrinks the result to fit the frame. */
                float fitWidth = intrinsicWidth > 0 ? Math.min(1f, intrinsicWidth / sourceWidth) : 1f;
                float fitHeight = intrinsicHeight > 0 ? Math.min(1f, intrinsicHeight / sourceHeight) : 1f;
                if (resizeMode == 4) {
                    // For a 100x100 frame and a 400x200 source with no intrinsic size, contain is
                    // 0.25, giving 100x50. The min with 1 below keeps it from ever enlarging.
                    float contain = Math.min(width / (sourceWidth * fitWidth), height / (sourceHeight * fitHeight));
                    contain = Math.min(1f, contain);
                    fitWidth *= contain; fitHeight *= contain;
                }
                matrix.setScale(fitWidth, fitHeight);
                matrix.postTranslate(
                        place(width - fitWidth * sourceWidth, positionX, positionFlags),
                        place(height - fitHeight * sourceHeight, positionY, positionFlags >> 2));
            }
            default /* 1 contain, otherwise cover */ -> {
                // For a 100x100 frame and a 200x100 source, contain scales by 0.5 and cover by 1.
                // Cover's slack is then -100, so centring shifts the image left by 50.
                float scale = resizeMode == 1
                        ? Math.min(width / sourceWidth, height / sourceHeight)
                        : Math.max(width / sourceWidth, height / sourceHeight);
                matrix.setScale(scale, scale);
                matrix.postTranslate(
                        place(width - sourceWidth * scale, positionX, positionFlags),
                        place(height - sourceHeight * scale, positionY, positionFlags >> 2));
            }
        }

        dest.set(0, 0, sourceWidth, sourceHeight);
        matrix.mapRect(dest);
        canvas.save();
        // The shader clamps and repeats edge pixels beyond the bitmap. This clip keeps that smear
        // out of the letterbox area.
        canvas.clipRect(dest);     // only where the image lands
        Path clip = decor.shape(new Rect(0, 0, getWidth(), getHeight()), 0, path);
        if (bitmap) {
            // Filling the decor's shape with the mapped shader clips the bitmap to that shape.
            paint.getShader().setLocalMatrix(matrix);
            paint.setAlpha(alpha);
            canvas.drawPath(clip, paint);
        } else {
            /* A drawable is clipped to the shape and drawn through the matrix. */
            canvas.clipPath(clip);
            canvas.concat(matrix);
            Drawable drawable = (Drawable) content;
            // Bounds are set at source size because the matrix already carries the scale.
            drawable.setBounds(0, 0, (int) sourceWidth, (int) sourceHeight);
            // A drawable keeps the alpha it was given, so it is set on every draw.
            drawable.setAlpha(alpha);
            drawable.draw(canvas);
        }
        canvas.restore();
    }
}
