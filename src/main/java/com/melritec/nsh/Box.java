/*
 * Implements a node's view group: it places children at absolute pixel rects, draws the node's
 * decoration, clip and shader output, and routes its hover and touch input. Layout reads each
 * child's Frame. Drawing passes through draw (decor clip and masks), onDraw (fill shader frame)
 * and dispatchDraw, which either shows a replacing shader frame or draws the children, erasing
 * rounded corners quadrant by quadrant where needed. Shader inputs are rasterized from a pre-draw
 * listener that is held only while inputs are needed, passed to Native, and results come back
 * through shaderFrame. Touch goes through dispatchTouchEvent (overflow and hit-slop retargeting),
 * then onInterceptTouchEvent and onTouchEvent, which turn gestures into press, pan and pinch or
 * rotation calls on the Mounter; most gesture fields are reset on each DOWN.
 */
package com.melritec.nsh;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.nio.Buffer;
import java.util.ArrayList;

/**
 * A node's view. Children are laid out at absolute pixel rects; decorations, clipping, shader
 * output and touch/hover routing for the node live here.
 */
class Box extends ViewGroup implements Node, NshView.ShaderFrames {
    // Shader roles.
    static final int FILL = 0;
    static final int EFFECT = 1;
    static final int TRANSITION = 2;
    static final int SCREEN = 3;
    /**
     * SCREEN and SCREEN_TRANSITION make screen() true, so the output is shown on the host rather
     * than on this box. TRANSITION and SCREEN_TRANSITION are the one-shot roles that
     * startTransition accepts.
     */
    static final int SCREEN_TRANSITION = 4;
    // Shader input slots.
    static final int CONTENT = 0;
    /**
     * Slots are bit positions in shaderInputs, tested by reads as 1 << slot, and are also the role
     * passed to Native.shaderInput; for example inputs 0b101 reads CONTENT and FROM.
     */
    static final int BACKDROP = 1;
    static final int FROM = 2;
    static final int TO = 3;

    /**
     * Node id passed to the Mounter and Native calls here; a content wrapper is created with its
     * outer box's id.
     */
    final int id;
    final Mounter mounter;
    /**
     * The constructor installs this as the background, so several checks count any background
     * other than decor as extra drawing.
     */
    final Decor decor = new Decor();
    /**
     * Reused as the output path of decor.shape in drawChildren, so drawing allocates no new path
     * per frame.
     */
    private final Path clipPath = new Path();

    /** Inner wrapper that takes the children when the box clips and has outer shadows. */
    private Box content;
    /** True for the inner wrapper itself. */
    private boolean contentWrapper;

    private boolean shader;
    private int shaderRole;
    /** Overflow beyond the box rect, in px. */
    private int shaderOverflow;
    /**
     * Latest frame from shaderFrame, reallocated only when its size changes; onDraw paints it
     * under the children for FILL, and drawFrame paints it instead of them when replaced.
     */
    private Bitmap shaderBitmap;
    /**
     * Set whenever the captured content may be out of date; takePictures re-captures the CONTENT
     * or TO input only while it is true and then clears it.
     */
    private boolean stale;
    /**
     * Holders for the non-backdrop inputs and for the backdrop input, created lazily in picture
     * and released on detach or when the shader is turned off.
     */
    private Pictures pictures;
    private Pictures backdropPictures;
    /** Bit set of the input slots the shader reads. */
    private int shaderInputs;
    /**
     * True when the latest frame replaces the children rather than lying under them;
     * transitioning() also stays true while it holds.
     */
    private boolean replaced;
    /** The "from" side of a running transition. */
    private Bitmap fromBitmap;
    /**
     * Uptime in milliseconds until which a started transition counts as running; 0 means none.
     */
    private long transitionEnd;
    /**
     * Whether picturing is registered on the view tree observer; watch keeps it in line with
     * needsPictures.
     */
    private boolean watching;
    /**
     * Returning true lets the draw pass go on; the inputs are captured just before each draw.
     */
    private final android.view.ViewTreeObserver.OnPreDrawListener picturing = () -> {
        takePictures();
        return true;
    };
    private final Path shaderPath = new Path();
    private final Rect shaderBounds = new Rect();
    private final Paint shaderPaint =
        new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Bit set of event codes; wants(code) tests bit 1L << code.
     */
    long events;
    boolean clip;
    /**
     * Checked by value: 1 makes touch dispatch and hover routing refuse the box and its subtree, 2
     * keeps touches and hover from the box itself while children still get them, 3 makes the box
     * intercept every touch and hover; other values route normally.
     */
    int pointerEvents;
    /**
     * Read only when no pan activation is set: 1 starts a pan only on mostly horizontal moves, 2
     * only on mostly vertical ones, any other value on any direction.
     */
    int panAxis;
    boolean pinchable;
    boolean rotatable;
    /**
     * Rect in this box's own coordinates that may take DOWNs past its bounds through the parent's
     * overflowChild; null when there is none.
     */
    RectF overflow;

    /**
     * Fed every event of a pressable box in onTouchEvent and handed to mounter.press with each
     * press event.
     */
    private final Mounter.PressAt at = new Mounter.PressAt();
    private final Runnable longPress = this::onLongPress;
    /**
     * Relays this box's press gestures to an ancestor that handles taps when this box does not.
     */
    private final LongOnly longOnly = new LongOnly(this);
    private final Runnable pressIn = this::onPressIn;

    /**
     * True from a DOWN until the press ends by UP, CANCEL, leaving the box, a pan or a second
     * finger; the delayed press-in and long-press callbacks check it.
     */
    private boolean tracking;
    private boolean pressedIn;
    private boolean longPressed;
    private boolean panning;
    private boolean panRefused;
    private boolean transforming;
    /**
     * Screen coordinates of the DOWN; pan deltas are measured from here in raw coordinates because
     * the box may move during the gesture.
     */
    private float downRawX, downRawY;
    private float pressX, pressY;
    private VelocityTracker velocity;
    private Box tapTarget;
    // What dispatchTouch overflow-retargeted this gesture's remainder to.
    private View overflowTarget;
    // The topmost child under the current DOWN, while it is being dispatched.
    private View downCover;
    // Down time of the last DOWN this box handled, or -1.
    private long tookDown = -1L;
    /**
     * Two-finger reference taken when a transform starts; scale and rotation are reported relative
     * to these.
     */
    private float startSpan, startAngle;
    private float lastScale, lastAngle;
    /**
     * Time of the last transform move, used with lastScale and lastAngle to derive per-second
     * velocities.
     */
    private long lastTime;
    private float scaleVelocity, angleVelocity;

    /**
     * Children may sit at frames that reach past the box, so child clipping is off;
     * setWillNotDraw(false) lets onDraw paint a fill shader frame.
     */
    Box(Context context, Mounter mounter, int id) {
        super(context);
        this.mounter = mounter;
        this.id = id;
        setClipChildren(false);
        setClipToPadding(false);
        setBackground(decor);
        setWillNotDraw(false);
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false lets alpha apply per draw call without an offscreen layer. Outer shadows
        // always force false; a plain Box returns false only when it has no children, shader,
        // foreground or other background and draws a single decoration, while subclasses always
        // report overlap.
        if (decor.hasOuterShadows()) return false;
        return getClass() != Box.class
            || getChildCount() != 0
            || hasShader()
            || getForeground() != null
            || (getBackground() != null && getBackground() != decor)
            || !decor.hasSingleDecoration();
    }

    @Override
    public void notifySubtreeAccessibilityStateChanged(
        View changedView, View source, int changeType
    ) {
        // Reports whose source the mounter holds are not passed up the tree.
        if (!mounter.holdsReport(source)) super.notifySubtreeAccessibilityStateChanged(
            changedView, source, changeType
        );
    }

    @Override
    public ViewParent getParentForAccessibility() {
        // While the mounter animates this box it has no accessibility parent.
        return mounter.animating == this ? null : super.getParentForAccessibility();
    }

    @Override
    public int nodeId() {
        return id;
    }

    /**
     * Where children actually live: the content wrapper when there is one, else self.
     */
    ViewGroup container() {
        return content != null ? content : this;
    }

    // A menu button child exposes its own children for accessibility instead of this box's.
    @Override
    public void addChildrenForAccessibility(ArrayList<View> children) {
        // With a content wrapper the children live inside it, so the menu button search runs only
        // when children are direct.
        if (content == null) {
            for (int i = 0; i < getChildCount(); i++) {
                var child = getChildAt(i);
                // The first such child found supplies the whole list; its siblings and this box's
                // own default children are not added.
                if (child instanceof ComponentBox p && p.component instanceof MenuButtonComponent) {
                    child.addChildrenForAccessibility(children);
                    return;
                }
            }
        }
        super.addChildrenForAccessibility(children);
    }

    /**
     * Layout rect in pixels, relative to the parent.
     */
    static final class Frame extends ViewGroup.MarginLayoutParams {
        /**
         * Pixel rect in the parent's coordinates, read by place, onMeasure and onLayout.
         */
        int left, top, right, bottom;
        int toTop, toBottom;
        Animator mover;

        Frame() {
            // Width and height start at 0; place copies the frame's size into them.
            super(0, 0);
        }
    }

    /**
     * Returns the child's Frame, replacing any other params with a zeroed Frame, so a child
     * measured before its frame is set gets size 0 at (0,0).
     */
    static Frame frame(View child) {
        var params = child.getLayoutParams();
        if (params instanceof Frame frame) return frame;
        var frame = new Frame();
        child.setLayoutParams(frame);
        return frame;
    }

    /**
     * Measures and lays out a child at its frame rect.
     */
    static void place(View child) {
        // Measures with EXACTLY specs taken from the frame, then lays out at the same rect; for
        // example a frame of 10,20,110,70 gives a 100x50 child at (10,20).
        var params = frame(child);
        var width = params.right - params.left;
        var height = params.bottom - params.top;
        params.width = width;
        params.height = height;
        child.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
        child.layout(params.left, params.top, params.right, params.bottom);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Takes whatever size the parent offers and measures each child to its frame size; the
        // content wrapper gets the box's own specs so it matches the box.
        setMeasuredDimension(
            MeasureSpec.getSize(widthSpec),
            MeasureSpec.getSize(heightSpec)
        );
        for (int i = 0; i < getChildCount(); i++) {
            var child = getChildAt(i);
            if (child == content) {
                child.measure(widthSpec, heightSpec);
                continue;
            }
            var params = frame(child);
            child.measure(
                MeasureSpec.makeMeasureSpec(params.right - params.left, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(params.bottom - params.top, MeasureSpec.EXACTLY)
            );
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            var child = getChildAt(i);
            if (child == content) {
                // The content wrapper always fills the box.
                child.layout(0, 0, right - left, bottom - top);
                continue;
            }
            var params = frame(child);
            child.layout(params.left, params.top, params.right, params.bottom);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Outline, pivot and the wrapper follow the new size. A box shader resizes its native
        // output and marks inputs stale so the next pre-draw re-captures; screen shaders size to
        // the host instead, so a box resize leaves them alone.
        invalidateOutline();
        decor.applyPivot(this);
        if (content != null) content.layout(0, 0, width, height);
        if (shader && !screen()) {
            shaderSize();
            stale = true;
        }
    }

    /**
     * Overflow arrives in density-independent units and is stored in px, e.g. 4 at density 2.5
     * gives 10. Turning the shader off or to a box role gives up the host's screen slot; a screen
     * role claims it only when attached, else onAttachedToWindow claims it later. Turning off
     * clears the frame, the transition and both picture holders, then repaints this box.
     */
    void setShader(boolean enabled, int role, float overflow, int inputs) {
        shader = enabled;
        shaderRole = enabled ? role : FILL;
        shaderInputs = enabled ? inputs : 0;
        shaderOverflow = Math.round(Math.max(0, overflow) * mounter.density);
        stale = true;
        if (enabled && screen()) {
            if (isAttachedToWindow()) takeScreen();
        } else {
            giveUpScreen();
        }
        if (enabled) shaderSize(); else {
            shaderBitmap = null;
            replaced = false;
            transitionEnd = 0;
            fromBitmap = null;
            if (pictures != null) pictures.release();
            if (backdropPictures != null) backdropPictures.release();
            backdropPictures = null;
            pictures = null;
            shown().invalidate();
        }
        // Runs last because needsPictures reads the fields just set.
        watch();
    }

    void dropShader() {
        // Does nothing when the shader is already off.
        if (shader) setShader(false, FILL, 0, 0);
    }

    boolean hasShader() {
        // A kept from picture counts, so a box still showing a transition's from image reports a
        // shader.
        return shader || fromBitmap != null;
    }

    /**
     * Whether the shader renders the host's whole surface rather than this box.
     */
    boolean screen() {
        return shaderRole == SCREEN || shaderRole == SCREEN_TRANSITION;
    }

    private void takeScreen() {
        var host = mounter.host;
        // Only one box holds the host's screen slot; takeScreen replaces any other holder without
        // telling it, while onAttachedToWindow claims only an empty slot.
        if (host.screen == this) return;
        host.screen = this;
        stale = true;
        host.invalidate();
    }

    private void giveUpScreen() {
        var host = mounter.host;
        if (host.screen != this) return;
        host.screen = null;
        host.invalidate();
    }

    private boolean reads(int input) {
        // Example: inputs 0b0010 reads only BACKDROP.
        return (shaderInputs & (1 << input)) != 0;
    }

    /**
     * The view that displays the shader output: the host for a screen shader, self otherwise.
     */
    private View shown() {
        return screen() ? mounter.host : this;
    }

    void shaderSize() {
        // Skipped when the mounter has no native handle (0); a true result from Native.shaderSize
        // asks the host for frames.
        var handle = mounter.handle();
        var displayed = shown();
        if (handle != 0L && Native.shaderSize(handle, id, displayed.getWidth(), displayed.getHeight())) {
            mounter.host.requestFrames();
        }
    }

    void picturesChanged() {
        // Repaints only while watching, since a draw without the listener would capture nothing.
        stale = true;
        if (watching) shown().invalidate();
    }

    void surfaceChanged() {
        stale = true;
    }

    @Override
    public void onDescendantInvalidated(View child, View target) {
        super.onDescendantInvalidated(child, target);
        // Any child repaint makes the captured content stale. When the last pass skipped some
        // corners, the whole box repaints, because which corners hold drawing may now be
        // different.
        stale = true;
        if (culledCorners) invalidate();
    }

    private boolean transitioning() {
        // A replacing frame counts as transitioning, so drawFrame and the TO input keep going
        // after transitionEnd.
        return replaced || SystemClock.uptimeMillis() < transitionEnd;
    }

    private boolean needsPictures() {
        // CONTENT matters for EFFECT and SCREEN, TO only for the transition roles while one runs,
        // and BACKDROP for any role. FROM is never captured here; startTransition takes it once.
        if (!shader || !Pictures.supported()) return false;
        var primary = shaderRole == EFFECT || shaderRole == SCREEN;
        var transition = shaderRole == TRANSITION || shaderRole == SCREEN_TRANSITION;
        return (primary && reads(CONTENT))
            || (transition && reads(TO) && transitioning())
            || reads(BACKDROP);
    }

    /**
     * Holds the pre-draw listener exactly while pictures are needed.
     */
    private void watch() {
        // Returns early when the wanted state already holds, so it may be called after any state
        // change; a detached box never holds the listener.
        var want = needsPictures() && isAttachedToWindow();
        if (want == watching) return;
        watching = want;
        if (want) getViewTreeObserver().addOnPreDrawListener(picturing);
        else getViewTreeObserver().removeOnPreDrawListener(picturing);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reclaims the host's slot only when no other box holds it.
        if (shader && screen() && mounter.host.screen == null) takeScreen();
        watch();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Gives up the screen slot, the listener and both picture holders; stale is set so the
        // first pre-draw after reattaching re-captures.
        giveUpScreen();
        if (watching) {
            getViewTreeObserver().removeOnPreDrawListener(picturing);
            watching = false;
        }
        if (pictures != null) pictures.release();
        if (backdropPictures != null) backdropPictures.release();
        backdropPictures = null; pictures = null;
        stale = true;
        super.onDetachedFromWindow();
    }

    /**
     * Captures the shader inputs from the pre-draw traversal and requests a frame when any was fed.
     */
    private void takePictures() {
        // Without a handle or a need, watch drops the listener. The CONTENT or TO input is
        // captured only when stale, whereas BACKDROP is captured on every pre-draw with no stale
        // check.
        var handle = mounter.handle();
        if (handle == 0L || !needsPictures()) {
            watch();
            return;
        }
        var drawn = false;
        if (stale) {
            // EFFECT and SCREEN capture CONTENT, other roles TO. stale is cleared even when that
            // input is not read or the capture fails, so the next try waits for the next change.
            var role = shaderRole == EFFECT || shaderRole == SCREEN ? CONTENT : TO;
            if (reads(role)) drawn |= picture(role, false);
            stale = false;
        }
        if (reads(BACKDROP)) drawn |= picture(BACKDROP, false);
        if (drawn) mounter.host.requestFrames();
    }

    /**
     * Rasterizes one shader input and passes it to the native side.
     *
     * @param withFrame whether a held shader frame is drawn instead of the children
     */
    private boolean picture(int role, boolean withFrame) {
        // The picture is the displayed view's size plus the overflow on each side, e.g. 200x100
        // with 10 px gives 220x120, and the canvas is translated so the view's origin lands at
        // (10,10). Screen shaders use no overflow. The result is true only when the take succeeds
        // and Native accepted the buffer; fed is an array so the callback can write it.
        var displayed = shown();
        var overflow = screen() ? 0 : shaderOverflow;
        var width = displayed.getWidth() + 2 * overflow;
        var height = displayed.getHeight() + 2 * overflow;
        var backdrop = role == BACKDROP;
        if (backdrop && backdropPictures == null) backdropPictures = new Pictures();
        if (!backdrop && pictures == null) pictures = new Pictures();
        var fed = new boolean[]{false};
        var handle = mounter.handle();
        return (backdrop ? backdropPictures : pictures).take(
            width,
            height,
            canvas -> {
                canvas.translate(overflow, overflow);
                // Source order: the backdrop draws what lies behind; withFrame draws the frame now
                // on screen, which startTransition uses for FROM; a screen shader draws the host
                // surface; otherwise the children.
                if (backdrop) Pictures.drawBehind(canvas, displayed);
                else if (withFrame && (replaced || fromBitmap != null)) drawFrame(canvas);
                else if (screen()) mounter.host.drawSurface(canvas);
                else drawChildren(canvas);
            },
            (buffer, w, h, stride) -> {
                // The FROM buffer is copied into fromBitmap before Native gets it, so drawFrame
                // can show it while the transition runs.
                if (role == FROM) keepFrom(buffer, w, h, stride);
                fed[0] = Native.shaderInput(handle, id, role, buffer, w, h, stride);
            }
        ) && fed[0];
    }

    /**
     * Keeps a copy of the "from" picture, repacking rows when the stride has padding.
     */
    private void keepFrom(java.nio.ByteBuffer buffer, int width, int height, int stride) {
        // Reuses fromBitmap while its size matches. ARGB_8888 has 4 bytes per pixel, so a stride
        // of width*4 means packed rows; otherwise each row is copied by setting the limit first
        // and then the position, since moving the position past the previous row's limit would
        // throw. Example: width 100, stride 416 copies bytes 0 to 399, then 416 to 815.
        if (fromBitmap == null || fromBitmap.getWidth() != width || fromBitmap.getHeight() != height) {
            fromBitmap = Bitmap.createBitmap(
                width, height, Bitmap.Config.ARGB_8888
            );
        }
        if (stride == width * 4) fromBitmap.copyPixelsFromBuffer(buffer);
        else {
            // Holds exactly width*height*4 bytes; rewound before copying because
            // copyPixelsFromBuffer reads from the current position.
            var packed = java.nio.ByteBuffer.allocateDirect(width * height * 4);
            for (var y = 0; y < height; y++) {
                var start = y * stride;
                ((Buffer) buffer).limit(start + width * 4);
                ((Buffer) buffer).position(start);
                packed.put(buffer);
            }
            ((Buffer) packed).rewind();
            fromBitmap.copyPixelsFromBuffer(packed);
        }
    }

    /**
     * Works only for one-shot roles with a handle, Pictures support and a non-empty displayed
     * view. The frame now on screen becomes FROM, then Native starts the transition; duration is
     * in milliseconds added to uptime, e.g. 300 ends 300 ms later. On failure the from picture is
     * dropped unless an earlier transition is still running. On success stale forces a TO capture
     * and watch registers the listener, since transitioning() now makes needsPictures true.
     */
    void startTransition(float duration) {
        var handle = mounter.handle();
        var oneShot = shaderRole == TRANSITION || shaderRole == SCREEN_TRANSITION;
        if (!shader || !oneShot || handle == 0L || !Pictures.supported()) return;
        if (shown().getWidth() <= 0 || shown().getHeight() <= 0) return;
        if (!picture(FROM, true) || !Native.shaderTransition(handle, id, duration)) {
            if (!transitioning()) fromBitmap = null;
            return;
        }
        transitionEnd = SystemClock.uptimeMillis() + Math.round(duration);
        stale = true;
        shown().invalidate();
        mounter.host.requestFrames();
        watch();
    }

    // ── frame replacement ───────────────────────────────────────────────────────────────────────

    @Override
    public void shaderFrame(
        java.nio.ByteBuffer primary, int width, int height, boolean replace, float overflow
    ) {
        // Frames arriving after the shader is off are ignored; a null or empty primary clears the
        // frame. Pixels go into a bitmap reused while its size matches, and copyPixelsFromBuffer
        // needs at least width*height*4 bytes from the buffer's position.
        if (!shader) return;
        if (primary != null && width > 0 && height > 0) {
            if (shaderBitmap == null
                || shaderBitmap.getWidth() != width
                || shaderBitmap.getHeight() != height) {
                shaderBitmap = Bitmap.createBitmap(
                    width, height, Bitmap.Config.ARGB_8888
                );
            }
            shaderBitmap.copyPixelsFromBuffer(primary);
        } else shaderBitmap = null;
        // Replaces the overflow set by setShader, with the same dp-to-px rounding.
        shaderOverflow = Math.round(Math.max(0, overflow) * mounter.density);
        // A replace flag without a bitmap does not count. Once a replacing frame arrives or the
        // transition time has passed, the from picture is dropped.
        replaced = replace && shaderBitmap != null;
        if (replaced || !transitioning()) fromBitmap = null;
        shown().invalidate();
        // watch runs because transitioning() and with it needsPictures may have changed.
        watch();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A fill shader paints its frame under the children, clipped to the box shape.
        if (shaderRole != FILL || shaderBitmap == null) return;
        // The clip uses the box rect, then the bounds grow by the overflow, so the frame is drawn
        // larger than the box but cut to its shape; e.g. 100x80 with 6 px overflow maps the bitmap
        // to (-6,-6,106,86).
        var width = getWidth();
        var height = getHeight();
        if (width <= 0 || height <= 0) return;
        shaderBounds.set(0, 0, width, height);
        canvas.save();
        if (decor.rounded()) canvas.clipPath(decor.shape(shaderBounds, 0, shaderPath));
        else canvas.clipRect(shaderBounds);
        shaderBounds.inset(-shaderOverflow, -shaderOverflow);
        canvas.drawBitmap(shaderBitmap, null, shaderBounds, shaderPaint);
        canvas.restore();
    }

    /**
     * Draws the frame that replaces the children, if any: false when there is none.
     */
    private boolean drawFrame(Canvas canvas) {
        // A replacing frame wins over the from picture, and the from picture shows only until
        // transitionEnd. Bounds include the overflow for box shaders and are the host's size for
        // screen shaders.
        Bitmap frame;
        if (replaced) frame = shaderBitmap;
        else if (transitioning()) frame = fromBitmap;
        else frame = null;
        if (frame == null) return false;
        var overflow = screen() ? 0 : shaderOverflow;
        var shown = shown();
        shaderBounds.set(-overflow, -overflow,
            shown.getWidth() + overflow, shown.getHeight() + overflow);
        canvas.drawBitmap(frame, null, shaderBounds, shaderPaint);
        return true;
    }

    /**
     * Entry to drawFrame for screen shaders, whose frame dispatchDraw does not draw on this box;
     * false means nothing was drawn.
     */
    boolean drawScreen(Canvas canvas) {
        return drawFrame(canvas);
    }

    // ── clipping ────────────────────────────────────────────────────────────────────────────────

    /**
     * Moves the children into (or out of) the content wrapper and applies the clip.
     */
    void updateClip() {
        // A clipping box with outer shadows clips its children in a wrapper so the shadows survive.
        var wrapped = clip && decor.hasOuterShadows();
        // Moving children in or out always takes index 0, so their order is kept. The wrapper is a
        // Box with the same id, no background, not clickable, and contentWrapper makes it refuse
        // touches; it is laid out at once so children have geometry before the next layout pass.
        if (wrapped && content == null) {
            content = new Box(getContext(), mounter, id);
            content.setBackground(null);
            content.setClickable(false);
            content.contentWrapper = true;
            while (getChildCount() > 0) {
                var child = getChildAt(0);
                removeViewAt(0);
                content.addView(child);
            }
            addView(content);
            content.layout(0, 0, getWidth(), getHeight());
        } else if (!wrapped && content != null) {
            var inner = content;
            content = null;
            removeView(inner);
            while (inner.getChildCount() > 0) {
                var child = inner.getChildAt(0);
                inner.removeViewAt(0);
                addView(child);
            }
        }
        // The wrapper copies the radii and corner style and does the clipping while the outer box
        // clips nothing.
        if (content != null) {
            System.arraycopy(decor.radii, 0, content.decor.radii, 0, 4);
            content.decor.continuous = decor.continuous;
            content.clip = true;
            content.decor.clip(content, true);
            decor.clip(this, false);
        } else decor.clip(this, clip);
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Everything super.draw paints, the decor background included, runs inside the decor's
        // clip, and inside its masks when there are any.
        decor.drawClipped(canvas, this, () -> {
            if (decor.masks.length == 0) super.draw(canvas);
            else decor.drawMasked(canvas, this, () -> super.draw(canvas));
        });
    }

    // True when the last pass drew only parts of the children near the rounded corners.
    private boolean culledCorners;
    /**
     * DST_OUT paint that erases the corner paths from a layer; being non-null also marks the
     * outside cache as valid.
     */
    private Paint eraser;
    // The inputs the outside paths and edges were last computed for.
    private final float[] outsideFor = new float[7];
    // Box rect (left, top, right, bottom) followed by the inner rect free of corner cuts.
    private final float[] edges = new float[8];
    /**
     * Parts of the box outside the shape, one per quadrant: 0 top-left, 1 top-right, 2
     * bottom-right, 3 bottom-left, matching drawCornerSquare's index.
     */
    private final Path[] outside = {
        new Path(), new Path(),
        new Path(), new Path()
    };

    /**
     * Recurses through layers, so a layer-less ripple nested at any depth counts.
     */
    private static boolean hasUnboundedDrawable(Drawable base) {
        if (base instanceof RippleDrawable ripple) {
            // A ripple without layers draws unbounded.
            return ripple.getNumberOfLayers() == 0;
        }
        if (base instanceof LayerDrawable layers) {
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                if (hasUnboundedDrawable(layers.getDrawable(i))) return true;
            }
        }
        return false;
    }

    /**
     * Whether anything in this subtree may draw inside (left, top, right, bottom), given in the
     * parent's coordinates. Errs on the side of true.
     */
    private static boolean hasDrawingInRect(
        ViewGroup parent, float left, float top, float right, float bottom
    ) {
        // The rect moves into each child's space by subtracting its scrolled left and top, e.g.
        // rect (0,0,20,20) against a child at (10,5) becomes (-10,-5,10,15) inside it. Children
        // that are transformed, layered, elevated, or have shadows, outlines or unbounded ripples
        // answer true at once, since their drawing may leave their bounds.
        var sx = parent.getScrollX();
        var sy = parent.getScrollY();
        for (int i = 0; i < parent.getChildCount(); i++) {
            var child = parent.getChildAt(i);
            if (child.getVisibility() != VISIBLE || child.getAlpha() <= 0) continue;
            if (!child.getMatrix().isIdentity()
                || Effects.layered(child)
                || child.getElevation() > 0 || child.getTranslationZ() > 0
                || hasUnboundedDrawable(child.getForeground())
                || hasUnboundedDrawable(child.getBackground())) return true;
            var sub = Decor.of(child);
            if (sub != null && (sub.hasOuterShadows() || sub.outlineWidth > 0)) return true;
            var cl = child.getLeft() - sx;   var ct = child.getTop() - sy;
            var cr = child.getRight() - sx;  var cb = child.getBottom() - sy;
            var hit = cr > left && cl < right && cb > top && ct < bottom;
            // An exact Box with an overflowing shader always counts. On a hit it counts when it
            // paints anything itself, otherwise its children are checked; a missed clipping box is
            // skipped because it cannot draw outside itself.
            if (child.getClass() == Box.class) {
                var box = (Box) child;
                if (box.hasShader() && box.shaderOverflow > 0) return true;
                if (hit) {
                    if (box.hasShader() || box.decor.hasAnyDecoration()
                        || box.getForeground() != null) return true;
                    if (box.getBackground() != null && box.getBackground() != box.decor) return true;
                    if (hasDrawingInRect(
                        box, left - cl, top - ct, right - cl, bottom - ct
                    )) return true;
                } else if (!box.clip) {
                    // An unclipped child may have descendants reaching into the rect.
                    if (hasDrawingInRect(
                        box, left - cl, top - ct, right - cl, bottom - ct
                    )) return true;
                }
            } else if (child instanceof ViewGroup group) {
                if (hit) {
                    // Box subclasses and groups that draw count on any hit.
                    if (!child.willNotDraw() || child instanceof Box) return true;
                    if (child.getForeground() != null) return true;
                    if (sub != null) {
                        if (sub.hasAnyDecoration() || (child.getBackground() != null
                            && child.getBackground() != sub)) return true;
                    } else if (child.getBackground() != null) return true;
                    if (hasDrawingInRect(
                        group, left - cl, top - ct, right - cl, bottom - ct
                    )) return true;
                } else if (child instanceof TextBox text
                    && text.textIntersects(left - cl, top - ct, right - cl, bottom - ct)) {
                    // Text can draw past its view's bounds.
                    return true;
                } else if (!group.getClipChildren()) {
                    if (hasDrawingInRect(
                        group, left - cl, top - ct, right - cl, bottom - ct
                    )) return true;
                }
            } else if (hit) return true;
        }
        return false;
    }

    /**
     * A child with its own layer makes drawInCorners draw one full-box layer instead of splitting
     * the children across bands and squares.
     */
    private boolean layeredChild() {
        for (int i = 0; i < getChildCount(); i++) {
            if (Effects.layered(getChildAt(i))) return true;
        }
        return false;
    }

    /**
     * Computes, per quadrant, the part of the box outside the shape, and the inner rect those
     * parts leave free. False when a path operation fails.
     */
    private boolean outside(Path shape, float inset) {
        // Results are cached on width, height, inset and the four radii; a null eraser means no
        // valid cache. Each quadrant is its quarter rect minus the shape, and its bounds give that
        // corner's cut. The inner rect takes, per side, the deeper of the two cuts, rounded
        // inward, or the box edge when a cut is empty; e.g. 100x100 with 12x12 cuts gives
        // 12,12,88,88.
        var width = getWidth();
        var height = getHeight();
        var key = new float[]{
            width, height, inset, decor.radii[0], decor.radii[1], decor.radii[2], decor.radii[3]
        };
        if (eraser != null && java.util.Arrays.equals(key, outsideFor)) return true;
        var right = width - inset;
        var bottom = height - inset;
        var midX = (inset + right) / 2;
        var midY = (inset + bottom) / 2;
        var bounds = new float[][]{
            {inset, inset, midX, midY},
            {midX, inset, right, midY},
            {midX, midY, right, bottom},
            {inset, midY, midX, bottom}
        };
        var spans = new RectF[4];
        for (var i = 0; i < 4; i++) {
            var corner = outside[i];
            corner.reset();
            corner.addRect(
                bounds[i][0], bounds[i][1], bounds[i][2], bounds[i][3],
                Path.Direction.CW
            );
            if (!corner.op(shape, Path.Op.DIFFERENCE)) {
                eraser = null; // makes the cache check fail until a run succeeds
                return false;
            }
            spans[i] = new RectF();
            if (!corner.isEmpty()) {
                corner.computeBounds(spans[i], true);
            }
        }
        edges[0] = inset;
        edges[1] = inset;
        edges[2] = right;
        edges[3] = bottom;
        edges[4] = (float) Math.ceil(Math.max(
            spans[0].isEmpty() ? inset : spans[0].right,
            spans[3].isEmpty() ? inset : spans[3].right
        ));
        edges[5] = (float) Math.ceil(Math.max(
            spans[0].isEmpty() ? inset : spans[0].bottom,
            spans[1].isEmpty() ? inset : spans[1].bottom
        ));
        edges[6] = (float) Math.floor(Math.min(
            spans[1].isEmpty() ? right : spans[1].left,
            spans[2].isEmpty() ? right : spans[2].left
        ));
        edges[7] = (float) Math.floor(Math.min(
            spans[2].isEmpty() ? bottom : spans[2].top,
            spans[3].isEmpty() ? bottom : spans[3].top
        ));
        if (eraser == null) {
            eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
            eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }
        // The key is stored only after every path operation succeeded.
        System.arraycopy(key, 0, outsideFor, 0, 7);
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A replacing or from frame is shown instead of the children; screen shaders draw theirs
        // through drawScreen.
        if (!screen() && drawFrame(canvas)) return;
        drawChildren(canvas);
    }

    private void drawChildren(Canvas canvas) {
        // A uniform border on a rounded clipping box insets the clip shape by the border width, so
        // children stay inside the border.
        var inset = clip && decor.rounded() && decor.hasBorder() && decor.uniformBorder()
            ? decor.borderWidths[0] : 0f;
        // With a wrapper the wrapper clips, so this box draws its children plainly.
        if ((!decor.needsPathClip(clip) && !(inset > 0)) || content != null) {
            culledCorners = false;
            super.dispatchDraw(canvas);
            return;
        }
        var shape = decor.shape(new Rect(0, 0, getWidth(), getHeight()), inset, clipPath);
        // Continuous corners on hardware: erase outside the shape only where something draws.
        if (decor.continuous && canvas.isHardwareAccelerated() && outside(shape, inset)) {
            drawInCorners(canvas);
            return;
        }
        // Reached on canvases without hardware acceleration, without continuous corners, or when a
        // path operation fails.
        culledCorners = false;
        canvas.save();
        canvas.clipPath(shape);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    /**
     * Draws the children with the corners erased by layer only where a corner has drawing.
     */
    private void drawInCorners(Canvas canvas) {
        // Reads edges as outside just filled them.
        var left = edges[0];
        var top = edges[1];
        var right = edges[2];
        var bottom = edges[3];
        var innerLeft = edges[4];
        var innerTop = edges[5];
        var innerRight = edges[6];
        var innerBottom = edges[7];
        // When the cuts leave no free inner rect, either nothing draws anywhere and nothing is
        // drawn, or one layer covers the whole box.
        if (innerLeft >= innerRight || innerTop >= innerBottom) {
            if (!hasDrawingInRect(this, left, top, right, bottom)) {
                culledCorners = true;
                return;
            }
            culledCorners = false;
            drawFullCornerLayer(canvas, left, top, right, bottom);
            return;
        }
        // Bit per corner with drawing: 1 top-left, 2 top-right, 4 bottom-right, 8 bottom-left.
        var corners = 0;
        // Each corner square is tested only when it has area; the bits then decide which corners
        // get a layer.
        if (innerLeft > left && innerTop > top
            && hasDrawingInRect(this, left, top, innerLeft, innerTop)) corners |= 1;
        if (right > innerRight && innerTop > top
            && hasDrawingInRect(this, innerRight, top, right, innerTop)) corners |= 2;
        if (right > innerRight && bottom > innerBottom
            && hasDrawingInRect(this, innerRight, innerBottom, right, bottom)) corners |= 4;
        if (innerLeft > left && bottom > innerBottom
            && hasDrawingInRect(this, left, innerBottom, innerLeft, bottom)) corners |= 8;
        // No corner holds drawing, so the children are drawn once, clipped to the box rect, with
        // no layer; culledCorners makes a later child repaint redraw the whole box.
        if (corners == 0) {
            culledCorners = true;
            canvas.save();
            canvas.clipRect(left, top, right, bottom);
            super.dispatchDraw(canvas);
            canvas.restore();
            return;
        }
        if (layeredChild()) {
            culledCorners = false;
            drawFullCornerLayer(canvas, left, top, right, bottom);
            return;
        }
        // Three bands cover the middle row and the strips between the corners; each corner with
        // drawing then gets its own small layer, and corners without are left out. Every band and
        // square replays all children clipped to its rect. culledCorners is false only when all
        // four bits (1|2|4|8 = 15) are set.
        culledCorners = corners != 15;
        drawCornerBand(canvas, left, innerTop, right, innerBottom);
        drawCornerBand(canvas, innerLeft, top, innerRight, innerTop);
        drawCornerBand(canvas, innerLeft, innerBottom, innerRight, bottom);
        if ((corners & 1) != 0) drawCornerSquare(canvas, 0, left, top, innerLeft, innerTop);
        if ((corners & 2) != 0) drawCornerSquare(canvas, 1, innerRight, top, right, innerTop);
        if ((corners & 4) != 0) drawCornerSquare(canvas, 2, innerRight, innerBottom, right, bottom);
        if ((corners & 8) != 0) drawCornerSquare(canvas, 3, left, innerBottom, innerLeft, bottom);
    }

    private void drawFullCornerLayer(
        Canvas canvas, float left, float top, float right, float bottom
    ) {
        // The offscreen layer keeps DST_OUT erasing only the children's pixels, not what was drawn
        // below the box.
        var save = canvas.saveLayer(left, top, right, bottom, null);
        canvas.clipRect(left, top, right, bottom);
        super.dispatchDraw(canvas);
        for (var part : outside) canvas.drawPath(part, eraser);
        canvas.restoreToCount(save);
    }

    private void drawCornerBand(
        Canvas canvas, float left, float top, float right, float bottom
    ) {
        // Empty bands are skipped.
        if (right <= left || bottom <= top) return;
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    private void drawCornerSquare(
        Canvas canvas,
        int corner,
        float left,
        float top,
        float right,
        float bottom
    ) {
        // A layer bounded to the corner square keeps the offscreen area small.
        var save = canvas.saveLayer(left, top, right, bottom, null);
        canvas.clipRect(left, top, right, bottom);
        super.dispatchDraw(canvas);
        canvas.drawPath(outside[corner], eraser);
        canvas.restoreToCount(save);
    }

    // ── hover ───────────────────────────────────────────────────────────────────────────────────

    private View.OnHoverListener hoverListener;
    // Whether the listener has been told the pointer is inside.
    private boolean hoverListenerInside;
    // A hover move held until it is known whether the listener should see an enter.
    private MotionEvent hoverEnterHeld;
    /**
     * Whether a hover sequence was passed on to children and not yet closed; lets mode 1 end it
     * with an exit.
     */
    private boolean hoverPassed;
    /**
     * Whether this box's own onHoverEvent has seen the pointer inside.
     */
    private boolean hoverSelf;

    @Override
    public void setOnHoverListener(View.OnHoverListener l) {
        dropHeldHoverEnter();
        hoverListener = l;
        if (l == null) {
            hoverListenerInside = false;
            super.setOnHoverListener(null);
            return;
        }
        super.setOnHoverListener((view, event) -> {
            int action = event.getActionMasked();
            if (pointerEvents != 1 && pointerEvents != 2) {
                if (!hoverListenerInside && action == MotionEvent.ACTION_HOVER_MOVE) {
                    dropHeldHoverEnter();
                    hoverEnterHeld = MotionEvent.obtainNoHistory(event);
                    return false;
                }
                if (action == MotionEvent.ACTION_HOVER_ENTER) {
                    dropHeldHoverEnter();
                    hoverListenerInside = true;
                }
                if (action == MotionEvent.ACTION_HOVER_EXIT) {
                    if (hoverEnterHeld != null) {
                        dropHeldHoverEnter();
                        return false;
                    }
                    if (!hoverListenerInside) return false;
                    hoverListenerInside = false;
                }
                return l.onHover(view, event);
            }
            dropHeldHoverEnter();
            if (hoverListenerInside) {
                hoverListenerInside = false;
                listenerAs(l, event, MotionEvent.ACTION_HOVER_EXIT);
            }
            return false;
        });
    }

    private boolean listenerAs(View.OnHoverListener listener, MotionEvent event, int action) {
        // A copy keeps the original event's action untouched; it is recycled even if the listener
        // throws.
        var copy = MotionEvent.obtainNoHistory(event);
        copy.setAction(action);
        try {
            return listener.onHover(this, copy);
        } finally {
            copy.recycle();
        }
    }

    private void dropHeldHoverEnter() {
        if (hoverEnterHeld == null) return;
        hoverEnterHeld.recycle();
        hoverEnterHeld = null;
    }

    /**
     * Delivers a held hover move to the listener as an enter followed by the move itself.
     */
    private void sendHeldHoverEnter() {
        // The field is cleared before delivery, so a dispatch re-entered from the listener cannot
        // deliver the same move twice.
        var held = hoverEnterHeld;
        var listener = hoverListener;
        if (held == null) return;
        hoverEnterHeld = null;
        if (listener == null) {
            held.recycle();
            return;
        }
        try {
            hoverListenerInside = true;
            listenerAs(listener, held, MotionEvent.ACTION_HOVER_ENTER);
            listener.onHover(this, held);
        } finally {
            held.recycle();
        }
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        // Held enters are flushed after routing, so the listener gets them after children have
        // seen the event.
        var handled = dispatchHoverRouted(event);
        sendHeldHoverEnter();
        return handled;
    }

    private boolean dispatchHoverRouted(MotionEvent event) {
        var exit = event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT;
        if (pointerEvents == 1) {
            // Pointer events off: only close a hover that was already passed on.
            if (!hoverPassed) return false;
            hoverPassed = false;
            if (exit) return super.dispatchHoverEvent(event);
            // A move or enter arriving after the mode changed is dispatched as an exit so children
            // see their hover end; the event itself is refused.
            hoverAs(event, MotionEvent.ACTION_HOVER_EXIT, true);
            return false;
        }
        // Anything but an exit marks the sequence as passed on.
        hoverPassed = !exit;
        return super.dispatchHoverEvent(event);
    }

    @Override
    public boolean onInterceptHoverEvent(MotionEvent event) {
        // Mode 3 takes every hover event for this box's own onHoverEvent rather than its children.
        return pointerEvents == 3 || super.onInterceptHoverEvent(event);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        int action = event.getActionMasked();
        var exit = action == MotionEvent.ACTION_HOVER_EXIT;
        if (pointerEvents == 2) {
            // Children only: close a hover this box had already started.
            if (!hoverSelf) return false;
            hoverSelf = false;
            if (exit) return super.onHoverEvent(event);
            hoverAs(event, MotionEvent.ACTION_HOVER_EXIT, false);
            return false;
        }
        // A move without a prior enter gets a synthetic enter first, so this box's own handler
        // always sees an enter before moves.
        if (!hoverSelf && action == MotionEvent.ACTION_HOVER_MOVE) {
            hoverAs(event, MotionEvent.ACTION_HOVER_ENTER, false);
        }
        hoverSelf = !exit;
        return super.onHoverEvent(event);
    }

    /**
     * dispatch true goes through the group dispatch and reaches children, false only through this
     * view's own handler; both call the parent class methods, so the overrides here are skipped.
     */
    private void hoverAs(MotionEvent event, int action, boolean dispatch) {
        var copy = MotionEvent.obtainNoHistory(event);
        copy.setAction(action);
        if (dispatch) super.dispatchHoverEvent(copy);
        else super.onHoverEvent(copy);
        copy.recycle();
    }

    // ── touch ───────────────────────────────────────────────────────────────────────────────────

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Records the DOWN's time only when handled, so took(downTime) tells later code whether
        // this box is part of the gesture; an unhandled DOWN resets it to -1.
        var handled = dispatchTouch(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            tookDown = handled ? event.getDownTime() : -1L;
        }
        return handled;
    }

    /**
     * Whether this box handled the DOWN of the gesture with the given down time.
     */
    boolean took(long downTime) {
        return tookDown == downTime;
    }

    private boolean dispatchTouch(MotionEvent event) {
        if (pointerEvents == 1) return false;
        int action = event.getActionMasked();
        // A sibling found topmost at the point by the parent takes the DOWN, so this box refuses
        // it.
        if (action == MotionEvent.ACTION_DOWN && covered(this)) return false;
        // Points clipped out by the decor's shape, such as rounded corners, are refused.
        if (action == MotionEvent.ACTION_DOWN && decor.clipsOut(this, event.getX(), event.getY())) {
            overflowTarget = null;
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            overflowTarget = null;
            var x = event.getX();
            var y = event.getY();
            // A DOWN outside the box can still reach a child that extends past it, and inside, an
            // unclipped child's overflow rect may claim it first. Mode 3 skips child retargeting
            // so the box handles touches itself.
            var outsideSelf = x < 0 || y < 0 || x >= getWidth() || y >= getHeight();
            if (outsideSelf || hasOverflowingChild()) {
                var target = pointerEvents == 3 ? null : overflowChild(x, y, outsideSelf);
                // When the retargeted child takes the DOWN, the rest of the gesture goes straight
                // to it until UP or CANCEL, bypassing normal dispatch.
                if (target != null && dispatchTo(target, event)) {
                    overflowTarget = target;
                    return true;
                }
                // Outside the box, hit slop around a child is the last chance; otherwise the DOWN
                // is refused.
                if (outsideSelf && pointerEvents != 3 && mounter.hasHitSlop()) {
                    var slopped = slopTarget(x, y);
                    if (slopped != null && dispatchInside(slopped, event)) return true;
                }
                if (outsideSelf) return false;
            }
        } else if (overflowTarget != null) {
            var handled = dispatchTo(overflowTarget, event);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                overflowTarget = null;
            }
            return handled;
        }
        // Inside the box, hit slop applies only when no child directly holds the point, and the
        // copy is clamped into the slopped child.
        if (action == MotionEvent.ACTION_DOWN && mounter.hasHitSlop()) {
            var slopped = slopTarget(event.getX(), event.getY());
            if (slopped != null) return dispatchInside(slopped, event);
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // downCover is set only while super dispatches, so covered() in children compares
            // against it; finally clears it even if dispatch throws.
            downCover = coverAt(event.getX(), event.getY());
            try {
                return super.dispatchTouchEvent(event);
            } finally {
                downCover = null;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Whether a sibling above the view covers the DOWN being dispatched by its parent box.
     */
    static boolean covered(View view) {
        // Only DOWNs dispatched by a Box parent are checked; a view is covered when another child
        // was found topmost at the point.
        if (!(view.getParent() instanceof Box parent)) return false;
        var cover = parent.downCover;
        return cover != null && cover != view;
    }

    /**
     * The topmost node child that draws under the point, or null.
     */
    private View coverAt(float x, float y) {
        // Children are listed in reverse drawing order, then stable-sorted by descending Z, so the
        // topmost drawn child comes first and ties keep reverse order. The first visible child
        // holding the point decides: a non-node or content wrapper means no cover, while a nearly
        // transparent child or one with nothing hit under the point passes to the next. Fewer than
        // two children cannot cover each other.
        int count = getChildCount();
        if (count < 2) return null;
        var children = new ArrayList<View>(count);
        for (int i = count - 1; i >= 0; i--) children.add(getChildAt(i));
        children.sort((first, second) -> Float.compare(second.getZ(), first.getZ()));
        for (var child : children) {
            if (child.getVisibility() != VISIBLE) continue;
            // The point moves into child coordinates by adding scroll and subtracting position,
            // then the child's transform is undone; a non-invertible matrix leaves the point as
            // is.
            var point = new float[]{getScrollX() + x - child.getLeft(), getScrollY() + y - child.getTop()};
            var matrix = child.getMatrix();
            if (!matrix.isIdentity()) {
                var inverse = new Matrix();
                if (matrix.invert(inverse)) inverse.mapPoints(point);
            }
            if (point[0] < 0 || point[1] < 0 || point[0] >= child.getWidth() || point[1] >= child.getHeight()) {
                continue;
            }
            var childDecor = Decor.of(child);
            if (childDecor != null && childDecor.clipsOut(child, point[0], point[1])) continue;
            if (!(child instanceof Node) || (child instanceof Box box && box.contentWrapper)) return null;
            if (!(child.getAlpha() <= 0.01f) && TouchTracker.deepest(child, point[0], point[1]) != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * Dispatches the event with its location clamped into the child's bounds.
     */
    private boolean dispatchInside(View child, MotionEvent event) {
        // Clamps to one pixel inside each edge, e.g. a child spanning x 50 to 150 turns a touch at
        // x 40 into 51, and sends the copy through normal group dispatch so the child's own hit
        // test accepts it.
        var copy = MotionEvent.obtain(event);
        var x = clamp(event.getX(), child.getLeft() + 1, child.getRight() - 1);
        var y = clamp(event.getY(), child.getTop() + 1, child.getBottom() - 1);
        copy.offsetLocation(x - event.getX(), y - event.getY());
        var handled = super.dispatchTouchEvent(copy);
        copy.recycle();
        return handled;
    }

    /**
     * Only Box children with an overflow rect count.
     */
    private boolean hasOverflowingChild() {
        var group = container();
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            if (group.getChildAt(i) instanceof Box box && box.overflow != null) return true;
        }
        return false;
    }

    /**
     * The point in the child's own coordinates.
     */
    private float[] inChild(View child, float x, float y) {
        // When children live in the wrapper, the point first moves into the wrapper's space.
        var group = container();
        var point = new float[]{x, y};
        if (group != this) {
            point[0] -= group.getLeft();
            point[1] -= group.getTop();
        }
        point[0] += group.getScrollX() - child.getLeft();
        point[1] += group.getScrollY() - child.getTop();
        var matrix = child.getMatrix();
        if (!matrix.isIdentity()) {
            var inverse = new Matrix();
            if (matrix.invert(inverse)) inverse.mapPoints(point);
        }
        return point;
    }

    /**
     * The child that takes a DOWN outside the usual routing: one under the point when the point is
     * outside this box, or an unclipped child whose overflow rect holds it.
     */
    private View overflowChild(float x, float y, boolean outsideSelf) {
        // Searched topmost first. For an inside point, a child that directly holds it ends the
        // search with null so normal dispatch handles it; for an outside point that child is
        // returned. An overflow rect counts only for an unclipped box whose mode is not 1 or 3.
        var group = container();
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            var child = group.getChildAt(i);
            if (child.getVisibility() != VISIBLE) continue;
            var point = inChild(child, x, y);
            var childDecor = Decor.of(child);
            if (childDecor != null && childDecor.clipsOut(child, point[0], point[1])) continue;
            if (point[0] >= 0 && point[1] >= 0 && point[0] < child.getWidth() && point[1] < child.getHeight()) {
                return outsideSelf ? child : null;
            }
            if (child instanceof Box box && box.overflow != null && box.pointerEvents != 1
                && box.pointerEvents != 3 && !box.clip && box.overflow.contains(point[0], point[1])) {
                return child;
            }
        }
        return null;
    }

    /**
     * Shifts the event into the child's coordinates as inChild does, applies the inverse transform
     * to the event, and calls the child's dispatch directly, skipping this group's routing.
     */
    private boolean dispatchTo(View child, MotionEvent event) {
        var group = container();
        var copy = MotionEvent.obtain(event);
        float dx = group.getScrollX() - child.getLeft();
        float dy = group.getScrollY() - child.getTop();
        if (group != this) {
            dx -= group.getLeft();
            dy -= group.getTop();
        }
        copy.offsetLocation(dx, dy);
        var matrix = child.getMatrix();
        if (!matrix.isIdentity()) {
            var inverse = new Matrix();
            if (matrix.invert(inverse)) copy.transform(inverse);
        }
        var handled = child.dispatchTouchEvent(copy);
        copy.recycle();
        return handled;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The child whose hit slop holds the point, unless a child already holds it directly.
     */
    private View slopTarget(float x, float y) {
        // Two passes: any visible child directly under the point, by translated bounds without
        // slop, cancels slop handling; otherwise the topmost visible node child whose slop rect
        // holds the point wins.
        var group = container();
        float offsetX = group == this ? 0f : group.getLeft();
        float offsetY = group == this ? 0f : group.getTop();
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            var child = group.getChildAt(i);
            if (child.getVisibility() == VISIBLE && contains(child, x - offsetX, y - offsetY, null)) {
                return null;
            }
        }
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            var child = group.getChildAt(i);
            if (child instanceof Node node && child.getVisibility() == VISIBLE) {
                var slop = mounter.hitSlop(node.nodeId());
                if (slop != null && contains(child, x - offsetX, y - offsetY, slop)) return child;
            }
        }
        return null;
    }

    /**
     * Whether the point lies in the view's translated bounds grown by slop (top, right, bottom,
     * left).
     */
    private static boolean contains(View view, float x, float y, float[] slop) {
        // Example: a view at (10,10) sized 20x20 with slop 5 on every side holds x from 5 up to
        // but not including 35. Translation is included, scale and rotation are not.
        float top = 0f, right = 0f, bottom = 0f, left = 0f;
        if (slop != null) {
            top = slop[0];
            right = slop[1];
            bottom = slop[2];
            left = slop[3];
        }
        var viewLeft = view.getLeft() + view.getTranslationX();
        var viewTop = view.getTop() + view.getTranslationY();
        return x >= viewLeft - left && x < viewLeft + view.getWidth() + right
            && y >= viewTop - top && y < viewTop + view.getHeight() + bottom;
    }

    private boolean wants(int code) {
        return (events & (1L << code)) != 0;
    }

    private boolean pressable() {
        return mounter.handlesPress(id);
    }

    private boolean pannable() {
        // Declaring either pan event or having a pan handler known to the mounter makes the box
        // pannable.
        return wants(Native.PAN_START) || wants(Native.PAN_END) || mounter.hasPan(id);
    }

    /**
     * Any two-finger gesture declared.
     */
    private boolean twoFinger() {
        return pinchable || rotatable
            || wants(Native.PINCH_START) || wants(Native.PINCH_END) || wants(Native.ROTATION_START) || wants(Native.ROTATION_END);
    }

    private void onLongPress() {
        // Posted at DOWN and ignored once tracking ended or a pan started. Shows press-in first if
        // the delayed one had not run, cancels any relay to a tap ancestor, and sets longPressed
        // so UP sends no PRESS.
        if (!tracking || panning) return;
        if (!pressedIn) onPressIn();
        longPressed = true;
        longOnly.longPressed();
        mounter.press(id, Native.LONG_PRESS, this, at);
    }

    private void onPressIn() {
        // Runs once per press, at DOWN or after the tap timeout inside a scroll view; tracking
        // false means the press already ended.
        if (pressedIn || !tracking) return;
        pressedIn = true;
        if (wants(Native.PRESS_IN)) mounter.press(id, Native.PRESS_IN, this, at);
        mounter.pressFeedback(this, id, true, pressX, pressY);
    }

    private void pressOut() {
        // Cancels both pending callbacks; press-out is reported only after a press-in, keeping
        // them paired, so the second call on UP does nothing.
        removeCallbacks(pressIn);
        removeCallbacks(longPress);
        if (pressedIn) {
            pressedIn = false;
            if (wants(Native.PRESS_OUT)) mounter.press(id, Native.PRESS_OUT, this, at);
            mounter.pressFeedback(this, id, false, pressX, pressY);
        }
    }

    void cancelPress() {
        // Ends a press from outside; ignored when no press is tracked.
        if (!tracking) return;
        tracking = false;
        pressOut();
    }

    private boolean insideScrollView() {
        for (var parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof ScrollView || parent instanceof HorizontalScrollView) return true;
        }
        return false;
    }

    private void track(MotionEvent event) {
        // Movement is recorded only while a tracker exists, that is between a DOWN or pan start
        // and the gesture's end.
        if (velocity == null) return;
        // Raw coordinates: the box itself may move during the drag.
        var raw = MotionEvent.obtain(event);
        raw.setLocation(event.getRawX(), event.getRawY());
        velocity.addMovement(raw);
        raw.recycle();
    }

    /**
     * A content wrapper never claims pans; its outer box does.
     */
    boolean takesPanInside(float dx, float dy) {
        return !contentWrapper && takesPan(dx, dy);
    }

    boolean panGated() {
        return mounter.panActivation(id) != null;
    }

    /**
     * Judged without slop: with no activation config any nonzero move in the allowed direction
     * counts; with one, TouchTracker.mayActivate judges the move in dp.
     */
    boolean takesPan(float dx, float dy) {
        if (!pannable() || panRefused) return false;
        var acts = mounter.panActivation(id);
        if (acts == null) return panStarts(dx, dy, 0f);
        var d = mounter.density;
        return TouchTracker.mayActivate(acts, dx / d, dy / d);
    }

    private boolean panStarts(float dx, float dy, float slop) {
        // The move must first exceed slop in px. With an activation config the decision is in dp
        // and three-way: null keeps asking, false sets panRefused so the rest of the gesture never
        // pans. Without one, panAxis needs a dominant direction; e.g. dx 30, dy 10 starts a
        // horizontal pan, while dx 10, dy 10 starts neither axis-limited pan.
        if (panRefused || Math.hypot(dx, dy) <= slop) return false;
        var acts = mounter.panActivation(id);
        if (acts != null) {
            var d = mounter.density;
            var claim = TouchTracker.decideActivation(acts, dx / d, dy / d);
            if (claim == null) return false; // undecided: ask again on the next move
            panRefused = !claim;
            return claim;
        }
        if (panAxis == 1) return Math.abs(dx) > Math.abs(dy);
        if (panAxis == 2) return Math.abs(dy) > Math.abs(dx);
        return true;
    }

    /**
     * Resets panRefused for the new gesture; with an activation config, a DOWN outside its start
     * region refuses panning up front.
     */
    private void panDown(float rawX, float rawY) {
        downRawX = rawX;
        downRawY = rawY;
        var acts = mounter.panActivation(id);
        panRefused = acts != null && !TouchTracker.startsAt(acts, this, rawX, rawY, mounter.density);
    }

    /**
     * Whether a scroll box in the subtree that took this gesture will scroll by (dx, dy).
     */
    private static boolean scrollTakes(View view, long token, float dx, float dy) {
        // Searches the whole subtree topmost first, counting only scroll boxes that took this
        // gesture's DOWN, matched by down time, so a scroller that can still move by the same
        // delta keeps the gesture from turning into this box's pan.
        if (!(view instanceof ViewGroup group)) return false;
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            var child = group.getChildAt(i);
            if (child.getVisibility() != VISIBLE) continue;
            if (child instanceof ScrollBox scroller) {
                if (!scroller.took(token)) continue;
                if (scroller.scrolls(dx, dy)) return true;
            }
            if (scrollTakes(child, token, dx, dy)) return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Interception lets the box take gestures from children: always in mode 3, on a second
        // finger when a two-finger gesture is declared, and on a move that starts a pan no child
        // scroller wants. The DOWN is recorded here because onTouchEvent misses it when a child
        // takes the DOWN.
        if (contentWrapper) return false;
        if (pointerEvents == 3) return true;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) panDown(event.getRawX(), event.getRawY());
        if (action == MotionEvent.ACTION_POINTER_DOWN && twoFinger()
            && event.getPointerCount() == 2) {
            tracking = false;
            startTransform(event);
            return true;
        }
        if (!pannable() || action != MotionEvent.ACTION_MOVE || panning) return false;
        var dx = event.getRawX() - downRawX;
        var dy = event.getRawY() - downRawY;
        var slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (!panStarts(dx, dy, slop) || scrollTakes(this, event.getDownTime(), dx, dy)) return false;
        // On taking over, the pan starts with phase 0 and deltas in dp, the velocity tracker
        // restarts from this move, and ancestors are told not to intercept.
        tracking = false;
        if (velocity != null) velocity.recycle();
        velocity = VelocityTracker.obtain();
        track(event);
        panning = true;
        getParent().requestDisallowInterceptTouchEvent(true);
        var dp = mounter.density;
        mounter.pan(id, 0, dx / dp, dy / dp, 0f, 0f, this, downRawX, downRawY);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The wrapper and mode 2 leave touches to other views.
        if (contentWrapper) return false;
        if (pointerEvents == 2) return false;
        boolean pressable = pressable(), pannable = pannable(), twoFinger = twoFinger();
        // A box with nothing to handle takes the gesture only when it has pan activation, relaying
        // taps to a pressable ancestor through forwardTap.
        if (!pressable && !pannable && !twoFinger) {
            if (mounter.panActivation(id) == null) return false;
            forwardTap(event);
            return true;
        }
        float density = mounter.density;
        // at and longOnly see every event of a pressable box before the switch below.
        if (pressable) at.track(event);
        if (pressable) longOnly.forward(
            event, mounter.handlesTap(id),
            mounter
        );

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // DOWN resets all gesture state; returning true claims the gesture so later events
                // arrive here.
                panDown(event.getRawX(), event.getRawY());
                tracking = true;
                pressedIn = false;
                longPressed = false;
                panning = false;
                transforming = false;
                if (velocity != null) velocity.recycle();
                velocity = VelocityTracker.obtain();
                track(event);
                pressX = event.getX();
                pressY = event.getY();
                if (pressable) {
                    // Inside a scroll view, delay the press feedback so a scroll shows none.
                    if (insideScrollView()) postDelayed(pressIn, ViewConfiguration.getTapTimeout());
                    else onPressIn();
                    if (wants(Native.LONG_PRESS)) postDelayed(longPress, mounter.longPressDelay(id));
                }
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (twoFinger && event.getPointerCount() == 2) {
                    tracking = false;
                    pressOut();
                    startTransform(event);
                }
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting a finger while exactly two are down ends the transform with phase 2; a
                // third finger lifting leaves it running.
                if (transforming && event.getPointerCount() == 2) endTransform(2);
                return true;

            case MotionEvent.ACTION_MOVE:
                track(event);
                // Two or more fingers move the transform with phase 1; only pointers 0 and 1 are
                // measured.
                if (transforming && event.getPointerCount() >= 2) {
                    moveTransform(event, 1);
                    return true;
                }
                var moveDx = event.getRawX() - downRawX;
                var moveDy = event.getRawY() - downRawY;
                var moveSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Pan phases are 0 start, 1 move, then 2 on UP or 3 on CANCEL; deltas are always
                // from the DOWN point in dp, e.g. 45 px at density 3 reports 15.
                if (!panning && pannable && panStarts(moveDx, moveDy, moveSlop)) {
                    panning = true;
                    tracking = false;
                    pressOut();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    mounter.pan(
                        id, 0, moveDx / density, moveDy / density,
                        0f, 0f, this, downRawX, downRawY
                    );
                } else if (panning) {
                    mounter.pan(
                        id, 1, moveDx / density, moveDy / density,
                        0f, 0f, this, downRawX, downRawY
                    );
                } else if (tracking && !inside(event)) {
                    // The finger left the box: the press is over.
                    tracking = false;
                    pressOut();
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean up = event.getActionMasked() == MotionEvent.ACTION_UP;
                if (transforming) endTransform(up ? 2 : 3);
                if (panning) {
                    track(event);
                    // Velocity is computed in px per second, then divided by density for dp per
                    // second.
                    velocity.computeCurrentVelocity(1000);
                    var panDx = event.getRawX() - downRawX;
                    var panDy = event.getRawY() - downRawY;
                    mounter.pan(
                        id, up ? 2 : 3,
                        panDx / density, panDy / density,
                        velocity.getXVelocity() / density, velocity.getYVelocity() / density,
                        this, downRawX, downRawY
                    );
                } else if (up && tracking) {
                    if (!pressedIn) onPressIn(); // quick tap: show the press before the click
                    // PRESS is sent after press-out and never after a long press.
                    boolean shouldClick = !longPressed && wants(Native.PRESS);
                    pressOut();
                    if (shouldClick) mounter.press(id, Native.PRESS, this, at);
                }
                // Runs on every UP and CANCEL so pending callbacks never fire after the gesture.
                pressOut();
                panning = false;
                tracking = false;
                if (velocity != null) {
                    velocity.recycle();
                    velocity = null;
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Relays the gesture to the nearest pressable ancestor box, cancelling it once the gesture
     * turns into a move past slop, a second finger or a pan elsewhere.
     */
    private void forwardTap(MotionEvent event) {
        // On DOWN the nearest pressable ancestor box is found. DOWN and moves within slop are
        // relayed as they are; a second finger, a move past slop, or this box becoming the
        // mounter's active gate sends a CANCEL instead and ends the relay. A CANCEL is not relayed
        // to a target already panning.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            tapTarget = null;
            downRawX = event.getRawX();
            downRawY = event.getRawY();
            for (var parent = getParent(); parent instanceof View p; parent = p.getParent()) {
                if (parent instanceof Box b && b.pressable()) {
                    tapTarget = b;
                    break;
                }
            }
        }
        var target = tapTarget;
        if (target == null) return;
        var ending = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        var contending = action == MotionEvent.ACTION_POINTER_DOWN
            || action == MotionEvent.ACTION_MOVE
                && (mounter.activeGate() == this
                || Math.hypot(event.getRawX() - downRawX, event.getRawY() - downRawY)
                > ViewConfiguration.get(getContext()).getScaledTouchSlop());
        if (contending || ending) tapTarget = null;
        if ((!contending && action == MotionEvent.ACTION_CANCEL) && target.panning) return;
        if (!contending && !ending && action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return;
        }
        var remainder = MotionEvent.obtain(event);
        if (contending) remainder.setAction(MotionEvent.ACTION_CANCEL);
        // Maps this box's coordinates to the target's by walking up, applying each view's
        // transform and then its position minus its parent's scroll; e.g. two levels at (10,0) and
        // (0,20) with no scroll or transform add (10,20).
        var matrix = new Matrix();
        var child = (View) this;
        while (child != target) {
            var host = (View) child.getParent();
            if (!child.getMatrix().isIdentity()) matrix.postConcat(child.getMatrix());
            matrix.postTranslate(
                child.getLeft() - host.getScrollX(), child.getTop() - host.getScrollY()
            );
            child = host;
        }
        remainder.transform(matrix);
        target.onTouchEvent(remainder);
        remainder.recycle();
    }

    private boolean inside(MotionEvent event) {
        // 20 dp of slack around the box; e.g. at density 2 a finger 39 px past the right edge is
        // still inside.
        var slop = 20 * mounter.density;
        return event.getX() >= -slop && event.getY() >= -slop
            && event.getX() <= getWidth() + slop && event.getY() <= getHeight() + slop;
    }

    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(
            event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)
        ));
    }

    private void startTransform(MotionEvent event) {
        transforming = true;
        // The span is floored at 1 px so the scale never divides by zero. Start events carry phase
        // 0 with scale 1 and rotation 0.
        startSpan = Math.max(1f, span(event));
        startAngle = angle(event);
        lastScale = 1f;
        lastAngle = 0f;
        lastTime = event.getEventTime();
        scaleVelocity = 0f;
        angleVelocity = 0f;
        getParent().requestDisallowInterceptTouchEvent(true);
        if (pinchable || wants(Native.PINCH_START)) {
            mounter.transformGesture(id, false, 0, 1f, 0f);
        }
        if (rotatable || wants(Native.ROTATION_START)) {
            mounter.transformGesture(id, true, 0, 0f, 0f);
        }
    }

    private void moveTransform(MotionEvent event, int phase) {
        var scale = span(event) / startSpan;
        var rotation = angle(event) - startAngle;
        if (rotation > 180f) rotation -= 360f;
        else if (rotation < -180f) rotation += 360f; // keep the angle continuous across ±180°
        // Elapsed time is floored at 1 ms; e.g. scale going from 1.0 to 1.1 in 20 ms gives 5 per
        // second. Moves and ends are sent when the END event is wanted, starts when the START
        // event is; a declared pinchable or rotatable sends all of them.
        var seconds = Math.max(1, event.getEventTime() - lastTime) / 1000f;
        scaleVelocity = (scale - lastScale) / seconds;
        angleVelocity = (rotation - lastAngle) / seconds;
        lastScale = scale;
        lastAngle = rotation;
        lastTime = event.getEventTime();
        if (pinchable || wants(Native.PINCH_END)) {
            mounter.transformGesture(id, false, phase, scale, scaleVelocity);
        }
        if (rotatable || wants(Native.ROTATION_END)) {
            mounter.transformGesture(id, true, phase, rotation, angleVelocity);
        }
    }

    private void endTransform(int phase) {
        // Reports the last measured values and velocities; the guard keeps an UP after a
        // pointer-up end from reporting twice.
        if (!transforming) return;
        transforming = false;
        if (pinchable || wants(Native.PINCH_END)) {
            mounter.transformGesture(id, false, phase, lastScale, scaleVelocity);
        }
        if (rotatable || wants(Native.ROTATION_END)) {
            mounter.transformGesture(id, true, phase, lastAngle, angleVelocity);
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (wants(Native.PRESS)) mounter.event(id, Native.PRESS);
        return true;
    }

    /**
     * Relays a press gesture to the nearest ancestor box that handles taps, and cancels that
     * relay when the press becomes a long press.
     */
    static final class LongOnly {
        private final View view;
        private Box target;

        LongOnly(View view) {
            this.view = view;
        }

        /**
         * tapTarget true means the view handles taps itself, so nothing is relayed. Otherwise
         * DOWN, MOVE, UP and CANCEL go to the nearest ancestor box that handles taps, in its
         * coordinates. Unlike forwardTap, moves past slop stay relayed; only a long press cancels
         * the relay.
         */
        void forward(MotionEvent event, boolean tapTarget, Mounter mounter) {
            var action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                target = null;
                if (tapTarget) return; // the view handles taps itself
                for (var parent = view.getParent(); parent instanceof View p;
                     parent = p.getParent()) {
                    if (parent instanceof Box b && mounter.handlesTap(b.id)) {
                        target = b;
                        break;
                    }
                }
            }
            var terminal = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
            var target = this.target;
            if (target == null) return;
            if (terminal) this.target = null;
            // A CANCEL to a target that is already panning is dropped.
            if (action == MotionEvent.ACTION_CANCEL && target.panning) return;
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                send(target, event, action);
            }
        }

        /**
         * The press became a long press: cancel the relayed gesture.
         */
        void longPressed() {
            // The relay is cleared first, then a synthetic CANCEL at (0,0) ends the target's
            // gesture.
            var target = this.target;
            this.target = null;
            if (target == null) return;
            long now = SystemClock.uptimeMillis();
            var cancelled = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
            target.onTouchEvent(cancelled);
            cancelled.recycle();
        }

        /**
         * Same upward mapping as forwardTap; calls onTouchEvent directly so the target's dispatch
         * checks are skipped.
         */
        private void send(Box target, MotionEvent event, int action) {
            var copy = MotionEvent.obtain(event);
            copy.setAction(action);
            var matrix = new Matrix();
            var child = view;
            while (child != target) {
                var host = (View) child.getParent();
                if (!child.getMatrix().isIdentity()) matrix.postConcat(child.getMatrix());
                matrix.postTranslate(
                    child.getLeft() - host.getScrollX(), child.getTop() - host.getScrollY()
                );
                child = host;
            }
            copy.transform(matrix);
            target.onTouchEvent(copy);
            copy.recycle();
        }
    }
}
