/*
 * Wraps a node's Content in one inner scroller and adds pull to refresh, snapping, sticky cells,
 * zoom and keyboard dismissal around it. The scroller is a ScrollView subclass, a
 * HorizontalScrollView subclass or a pan-and-pinch FrameLayout, and build() swaps it when the axis
 * or zoom mode changes. Touches pass through this box's dispatchTouchEvent, which tracks taps and
 * may steal a downward pull, then reach the scroller, whose dispatchTouchEvent runs claim() to
 * keep the gesture or yield it to ancestors. Every scroll change goes through the listener set in
 * build(), which pins sticky cells, detects drag start, reports the position in dp with the
 * applied counter, and restarts a 120 ms timer whose expiry reports scroll end. Programmatic
 * scrolls keep any clamped remainder as owed scroll and pay it on later layouts, and rescale()
 * holds a scaled position until the layout after new content arrives.
 */
package com.melritec.nsh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A scrollable node: wraps its {@link Content} in a vertical, horizontal or zooming scroller,
 * handles snapping, pull to refresh, sticky cells and nested gesture hand-off, and reports the
 * scroll state to the mounter.
 */
final class ScrollBox extends FrameLayout implements Node {

    /**
     * Shared coordinator for this box: supplies density, views by id, sticky bookkeeping and the
     * focused input, and receives every scroll, zoom, pull and event report made here.
     */
    final Mounter mounter;

    /**
     * Node id sent with every report to the mounter; Content is built with the same id.
     */
    final int id;

    /** Frames drawn by the scroller. */
    int frames;

    /**
     * Drawn as the background; draw() and dispatchTouchEvent also consult it to clip drawing and
     * to reject downs outside its shape.
     */
    final Decor decor = new Decor();

    /** True while this box dispatches a touch event to its children. */
    private boolean dispatching;

    /** Down time of the last gesture this box handled, or -1. */
    private long downTime = -1L;

    /**
     * Set by the scroll listener on the first scroll that happens while a touch is being
     * dispatched with a finger down, and cleared on every down; released() and the keyboard tap
     * check both depend on it.
     */
    private boolean dragging;

    /** Whether a finger is down on this box. */
    private boolean touching;

    /** Whether the current release already started a fling or a snap. */
    private boolean flung;

    /** Whether the scroller is coasting after a release. */
    private boolean momentum;

    /**
     * Kept as one instance so removeCallbacks can drop the pending post; each scroll change
     * reposts it 120 ms out, so it runs only after 120 ms with no scroll.
     */
    private final Runnable settled = this::settled;

    /**
     * Bit mask of node events; bit 0x10 is the only one read here, and canPull refuses a pull
     * while it is clear.
     */
    long events;

    /** Counts programmatic scroll requests; passed along with every scroll report. */
    private int applied;

    /**
     * Down position in the scroller's own coordinates, the origin claim() measures the drag from
     * when comparing against touch slop.
     */
    private float claimX, claimY;

    /**
     * Content insets in pixels, converted from dp in setBehavior; applied as the scroller's
     * padding, with keyboardPadding added to the bottom.
     */
    private int insetTop, insetRight, insetBottom, insetLeft;

    /** Extra bottom padding for the keyboard. */
    private int keyboardPadding;

    /**
     * True from a down this scroller could scroll until the drag passes the slop or the gesture
     * ends; while true, ancestors were told not to intercept.
     */
    private boolean claiming;

    /**
     * Mirrors the last value passed to requestDisallowInterceptTouchEvent on the VScroll or
     * HScroll, so it is true when a descendant asked to keep the gesture; claim() resets it on
     * each down and leaves the gesture to that descendant once the slop is crossed.
     */
    private boolean childClaimed;

    /**
     * Set once the slop is crossed and this scroller keeps the gesture; each later move then
     * checks whether the drag ran into an edge and should be handed to an ancestor.
     */
    private boolean owning;

    /**
     * Previous move position while owning, so each move yields a per-event delta rather than a
     * total.
     */
    private float lastX, lastY;

    /** Part of a requested scroll position that the scroller could not reach yet. */
    private int owedX, owedY;

    /**
     * rescaling is true from rescale() until onLayout applies the scaled position; rescaledContent
     * records that setContentSize ran in between, and onLayout waits for both.
     */
    private boolean rescaling, rescaledContent;

    /**
     * Pending scroll target in pixels while rescaling; scrollByPx and scrollToPx adjust these
     * instead of moving the scroller.
     */
    private int rescaledX, rescaledY;

    /** Whether a smooth scroll started by the host is running. */
    private boolean hostAnimating;

    /**
     * Snap to pages one viewport long; only used when neither an interval nor explicit offsets are
     * set.
     */
    private boolean paging;

    /**
     * Per-millisecond velocity decay used by snap() to project where a release would come to rest;
     * zero or less selects a default.
     */
    private float deceleration;

    /**
     * Snap spacing in dp; a positive value enables interval snapping and takes precedence over
     * snapOffsets and paging.
     */
    private float snapInterval;

    /**
     * Explicit snap positions in dp, used only when snapInterval is not positive; each is clamped
     * into the scroll range.
     */
    private float[] snapOffsets = new float[0];

    /**
     * Where an interval point sits in the viewport: 1 centres the interval, 2 aligns it to the far
     * edge, any other value to the start.
     */
    private int snapAlignment;

    /**
     * When false, the inner scrollers neither intercept nor handle touches and claim() never
     * claims.
     */
    private boolean enabled = true;

    /**
     * Selects the overscroll mode, lets ZScroll overscroll and rubber-band, and makes Glide run
     * its bounded mode.
     */
    private boolean bounces = true;

    /**
     * Parallel to stickyCells: the positions, in the units of the scroll offset, at which each
     * cell starts and stops following the scroll; see pinSticky.
     */
    private float[] stickyStart = new float[0];

    private float[] stickyEnd = new float[0];

    /**
     * When true, pinching past a zoom limit is resisted and later animated back; when false, the
     * scale is clamped at the limit.
     */
    private boolean bouncesZoom = true;

    /**
     * Whether ZScroll reacts to two-finger scaling at all.
     */
    private boolean pinch = true;

    /**
     * Both limits default to 1, so a zooming box cannot change scale until setZoom widens them.
     */
    private float minZoom = 1.0f;

    private float maxZoom = 1.0f;

    /**
     * Whether the built-in spinner is shown during a pull; setRefresh turns it off for a custom
     * indicator.
     */
    private boolean refreshIndicator = true;

    /**
     * Pull distance in dp that starts a refresh on release; 64 unless setRefresh supplies a custom
     * offset.
     */
    private float refreshThreshold = 64f;

    /**
     * Distance in dp the scroller stays pulled down while refreshing.
     */
    private float refreshInset = 56f;

    /**
     * When set, ZScroll centres content that is smaller than the viewport on each axis.
     */
    private boolean centerContent;

    /**
     * A copy-on-write list, so listeners may be added or removed while a notification loop is
     * iterating it.
     */
    final List<NshScrollListener> hostListeners = new CopyOnWriteArrayList<>();

    /**
     * Node ids of cells pinned while scrolling; each is also registered in the mounter's
     * stickyHosts with this box.
     */
    private int[] stickyCells = new int[0];

    /** Scrollbar insets in pixels. */
    private int barTop, barRight, barBottom, barLeft;

    /**
     * True when any bar inset is non-zero; insetBars leaves the canvas alone while it is false.
     */
    private boolean barSet;

    /**
     * When non-zero, a vertical move past the touch slop from the down point hides the keyboard.
     */
    int dismissMode;
    /**
     * Like enabled and jsBlocked, blocks all touch handling by the inner scrollers and any claim.
     */
    boolean gateBlocked;
    /**
     * Chooses HScroll over VScroll; configure() rebuilds the scroller when it changes.
     */
    boolean horizontal;
    String hostKey;
    /**
     * Blocks scrolling the same way as gateBlocked.
     */
    boolean jsBlocked;
    boolean unmounted;
    /**
     * Keyboard tap mode: 1 turns tap handling off here and makes nested boxes handle taps
     * themselves; tapMode() returns any other value for the current gesture.
     */
    private int keyboardTaps;
    /**
     * Makes a snap move at most one point from the current position per release.
     */
    private boolean oneStep;
    /**
     * Current pull distance in pixels, applied as the scroller's vertical translation.
     */
    private float pull;
    /**
     * Kept so the next animatePull can cancel a running one.
     */
    private ValueAnimator pullAnimation;
    /**
     * Set when onInterceptTouchEvent takes a downward drag at the top; onTouchEvent then drives
     * the pull until the gesture ends.
     */
    private boolean pulling;
    private boolean refreshing;
    private FrameLayout scroller;
    /**
     * Y of the down in this box's coordinates, reset to the interception point when a pull starts
     * so the pull measures from zero.
     */
    private float startY;
    /**
     * Set once the finger strays beyond the slop in screen coordinates since the down, which
     * disqualifies the gesture as a tap.
     */
    private boolean tapMoved;
    private float tapX, tapY;
    /**
     * Keyboard tap mode of the current gesture, or -1 when keyboard tap handling does not apply.
     */
    private int tapMode = -1;
    /**
     * Set when claim() hands a gesture to an ancestor; every later event of that gesture is then
     * cancelled here.
     */
    private boolean yielded;
    /**
     * Selects ZScroll, which takes precedence over the horizontal flag.
     */
    private boolean zooms;
    final Content content;
    private final ProgressBar spinner;

    /**
     * The spinner is added before build() so build() can insert the scroller at index 0 beneath
     * it; content must exist first because build() attaches it.
     */
    ScrollBox(Context context, Mounter mounter, int id) {
        super(context);
        this.mounter = mounter;
        this.id = id;
        setBackground(decor);
        content = new Content(context, mounter, id);
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(View.GONE);
        // The spinner is 28 dp square, pinned to the top centre.
        int size = Math.round(mounter.density * 28f);
        addView(spinner, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // A content layout can make room for a scroll that was clamped earlier, so it retries the
        // owed part.
        content.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> payOwed());
        build();
    }

    /**
     * Drawing is routed through decor, which is handed the normal draw as a callback.
     */
    @Override
    public void draw(Canvas canvas) {
        decor.drawClipped(canvas, this, () -> super.draw(canvas));
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Reports overlapping rendering only while decor has no outer shadows.
        return !decor.hasOuterShadows();
    }

    @Override
    public int nodeId() {
        return id;
    }

    /** (Re)creates the scroller for the current axis and zoom mode. */
    private void build() {
        // On rebuild, content must leave the old scroller before it is added to the new one, since
        // a view can have only one parent.
        if (scroller != null) {
            scroller.removeView(content);
            removeView(scroller);
            if (scroller instanceof ZScroll) {
                // The zoom transform lives on the content; reset it with the zooming viewport.
                content.setScaleX(1f);
                content.setScaleY(1f);
                content.setTranslationX(0f);
                content.setTranslationY(0f);
                // The mounter is told the zoom is back at 1 so its record matches the reset
                // transform.
                mounter.zoom(id, 1f);
            }
        }
        scroller = zooms ? new ZScroll(getContext())
            : horizontal ? new HScroll(getContext()) : new VScroll(getContext());
        // Overscroll is allowed only when bouncing and the content can scroll.
        scroller.setOverScrollMode(bounces ? View.OVER_SCROLL_IF_CONTENT_SCROLLS : View.OVER_SCROLL_NEVER);
        scroller.setPadding(insetLeft, insetTop, insetRight, insetBottom + keyboardPadding);
        // Content may draw into the padding, so the insets scroll with it instead of clipping it.
        scroller.setClipToPadding(false);
        scroller.setNestedScrollingEnabled(true);
        scroller.setVerticalScrollBarEnabled(!horizontal);
        scroller.setHorizontalScrollBarEnabled(horizontal);
        scroller.addView(content, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // A scroller resize can also make room for owed scroll.
        scroller.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> payOwed());
        scroller.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            // While rescaling, intermediate positions are not reported; onLayout reports the final
            // one itself.
            if (rescaling) return;
            if (stickyCells.length > 0) pinSticky();
            // Drag start is recognised here, on the first movement caused by touch dispatch; other
            // touches are cancelled and any coasting from a previous fling ends before drag start
            // is emitted.
            if (dispatching && touching && !dragging) {
                dragging = true;
                mounter.cancelTouches();
                if (momentum) emit(Native.MOMENTUM_END);
                momentum = false;
                emit(Native.SCROLL_DRAG_START);
            }
            float density = mounter.density;
            // Positions go out in dp along with the count of programmatic requests, so a report
            // can be matched to the request it follows.
            mounter.scroll(id, x / density, y / density, applied);
            // Reposting restarts the 120 ms quiet period that settled() waits for.
            removeCallbacks(settled);
            postDelayed(settled, 120);
            // Host listeners get the new and previous pixel positions, and only for real moves.
            if (x != oldX || y != oldY) {
                for (NshScrollListener listener : hostListeners) {
                    listener.onScroll(x, y, oldX, oldY);
                }
            }
        });
        // Index 0 keeps the scroller underneath the spinner.
        addView(scroller, 0, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * An axis change rebuilds the scroller; scrollbar visibility is applied on every call, only
     * along the current axis.
     */
    void configure(boolean horizontal, boolean showBars, int dismissMode) {
        if (horizontal != this.horizontal) {
            this.horizontal = horizontal;
            build();
        }
        scroller.setVerticalScrollBarEnabled(showBars && !horizontal);
        scroller.setHorizontalScrollBarEnabled(showBars && horizontal);
        this.dismissMode = dismissMode;
    }

    void setContentSize(int width, int height) {
        // Marks that new content arrived during a rescale and requests the layout in which
        // onLayout applies the scaled position.
        if (rescaling) {
            rescaledContent = true;
            requestLayout();
        }
        int oldWidth = content.contentWidth;
        int oldHeight = content.contentHeight;
        content.contentWidth = width;
        content.contentHeight = height;
        // ZScroll measures and lays out at the declared size itself; plain scrollers are laid out
        // here so endX and endY see the new size before the next layout pass.
        if (scroller instanceof ZScroll) {
            ((ZScroll) scroller).placeContent();
        } else {
            // Content is never smaller than the viewport; for example a 300 px tall content in a
            // 500 px scroller is laid out 500 px tall.
            int w = Math.max(width, scroller.getWidth());
            int h = Math.max(height, scroller.getHeight());
            content.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            content.layout(0, 0, w, h);
            content.requestLayout();
        }
        // Listeners hear only real size changes, given as the content size raised to at least the
        // viewport.
        if (width != oldWidth || height != oldHeight) {
            for (NshScrollListener listener : hostListeners) {
                listener.onContentSizeChange(hostContentWidth(), hostContentHeight());
            }
        }
    }

    void setSticky(int[] stickyCells, float[] stickyStart, float[] stickyEnd) {
        // Cells dropped from the set get their translation reset and, if this box still owns them
        // in stickyHosts, their registration removed; each old cell's cached offset is cleared.
        for (int cell : this.stickyCells) {
            boolean kept = false;
            for (int next : stickyCells) {
                // Linear membership test against the new list; duplicates in either list do no
                // harm.
                kept |= next == cell;
            }
            View view = mounter.view(cell);
            if (!kept && view != null) {
                if (horizontal) view.setTranslationX(0f);
                else view.setTranslationY(0f);
            }
            // Another box may have registered the cell since, and its entry is left alone.
            if (!kept && mounter.stickyHosts.get(cell) == this) {
                mounter.stickyHosts.remove(Integer.valueOf(cell));
            }
            mounter.forgetStickyOffset(cell);
        }
        // Every new cell is registered to this box and its cached offset cleared, so pinSticky
        // reads a fresh one.
        for (int cell : stickyCells) {
            mounter.stickyHosts.put(cell, this);
            mounter.forgetStickyOffset(cell);
        }
        this.stickyCells = stickyCells;
        this.stickyStart = stickyStart;
        this.stickyEnd = stickyEnd;
        frontSticky();
        pinSticky();
    }

    /** Keeps sticky cells drawn above their siblings. */
    void frontSticky() {
        // bringToFront is only called when the cell is not already the last child of content,
        // which draws above its siblings.
        for (int cell : stickyCells) {
            View view = mounter.view(cell);
            if (view != null && view.getParent() == content
                && content.indexOfChild(view) != content.getChildCount() - 1) {
                view.bringToFront();
            }
        }
    }

    boolean hasSticky() {
        return stickyCells.length > 0;
    }

    /** Translates each sticky cell so it stays pinned within its start..end range. */
    void pinSticky() {
        // Works along the box's axis only, using the scroller's current scroll.
        float scroll = horizontal ? scroller.getScrollX() : scroller.getScrollY();
        for (int i = 0; i < stickyCells.length; i++) {
            View view = mounter.view(stickyCells[i]);
            if (view == null) continue;
            // The cell's offset, from the mounter, is added to the scroll, and the result is taken
            // relative to stickyStart.
            float offset = mounter.stickyOffset(stickyCells[i]);
            float range = stickyEnd[i] - stickyStart[i];
            // Clamps offset + scroll − start into [min(range, 0), max(range, 0)]; with start 100,
            // end 400, offset 0 and scroll 250 the shift is 150, so the cell follows; at scroll 50
            // it is 0 and at scroll 600 it stops at 300.
            float shift = Math.max(Math.min(range, 0f),
                Math.min(Math.max(range, 0f), offset + scroll - stickyStart[i]));
            if (horizontal) view.setTranslationX(shift);
            else view.setTranslationY(shift);
        }
    }

    /**
     * Keyboard padding in pixels, added to the bottom inset; insetBars also lifts the bottom
     * scrollbar by it.
     */
    void setContentPaddingBottom(int keyboardPadding) {
        this.keyboardPadding = keyboardPadding;
        scroller.setPadding(insetLeft, insetTop, insetRight, insetBottom + this.keyboardPadding);
    }

    void setBehavior(boolean paging, float snapInterval, float[] snapOffsets, int snapAlignment,
        float deceleration, boolean enabled, boolean bounces, float top, float right, float bottom,
        float left, int keyboardTaps, boolean oneStep) {
        // These settings apply to the current scroller without rebuilding it; snapping reads them
        // at the next release.
        this.paging = paging;
        this.snapInterval = snapInterval;
        this.snapOffsets = snapOffsets;
        this.snapAlignment = snapAlignment;
        this.deceleration = deceleration;
        this.enabled = enabled;
        this.bounces = bounces;
        this.keyboardTaps = keyboardTaps;
        this.oneStep = oneStep;
        float density = mounter.density;
        // Insets arrive in dp and are rounded to whole pixels.
        insetTop = Math.round(top * density);
        insetRight = Math.round(right * density);
        insetBottom = Math.round(bottom * density);
        insetLeft = Math.round(left * density);
        scroller.setOverScrollMode(bounces ? View.OVER_SCROLL_IF_CONTENT_SCROLLS : View.OVER_SCROLL_NEVER);
        scroller.setPadding(insetLeft, insetTop, insetRight, insetBottom + keyboardPadding);
    }

    /**
     * Bar insets arrive in dp; when the rounded pixels are unchanged the call returns without
     * redrawing.
     */
    void setBarInset(float top, float right, float bottom, float left) {
        float density = mounter.density;
        int t = Math.round(top * density);
        int r = Math.round(right * density);
        int b = Math.round(bottom * density);
        int l = Math.round(left * density);
        if (t == barTop && r == barRight && b == barBottom && l == barLeft) return;
        barTop = t;
        barRight = r;
        barBottom = b;
        barLeft = l;
        barSet = t != 0 || r != 0 || b != 0 || l != 0;
        scroller.invalidate();
    }

    /**
     * Transforms the canvas so the scrollbar drawn by the scroller runs within the bar insets
     * instead of the padding. Returns the save count to restore, or -1 if nothing was changed.
     */
    private int insetBars(View view, Canvas canvas, boolean alongX) {
        // Works on one axis: along the bar's length it maps the padded track onto the inset span,
        // across it shifts the bar by the difference between padding and inset.
        if (!barSet) return -1;
        int padStart = alongX ? view.getPaddingLeft() : view.getPaddingTop();
        int padEnd = alongX ? view.getPaddingRight() : view.getPaddingBottom();
        int barStart = alongX ? barLeft : barTop;
        int barEnd = alongX ? barRight : barBottom + keyboardPadding;
        // Cross-axis shift: a horizontal bar moves vertically from the bottom padding to the
        // bottom inset plus keyboard; a vertical bar moves toward whichever side it is drawn on.
        int cross;
        if (alongX) cross = view.getPaddingBottom() - (barBottom + keyboardPadding);
        else if (barOnLeft(view)) cross = barLeft - view.getPaddingLeft();
        else cross = view.getPaddingRight() - barRight;
        // When the bar would land exactly where the padding already puts it, nothing is changed.
        if (padStart == barStart && padEnd == barEnd && cross == 0) return -1;
        int length = alongX ? view.getWidth() : view.getHeight();
        float track = length - padStart - padEnd;
        float inset = length - barStart - barEnd;
        int save = canvas.save();
        // With no room on either the padded track or the inset span, everything is clipped so no
        // bar shows; the save is still returned for the caller to restore.
        if (track <= 0 || inset <= 0) {
            canvas.clipRect(0, 0, 0, 0);
            return save;
        }
        // Example: height 1000, top padding 100, no other padding or insets gives track 900 and
        // ratio 1000/900, and a bar drawn over scrollY+100..scrollY+1000 lands on
        // scrollY..scrollY+1000.
        float ratio = inset / track;
        // The transforms apply to points in reverse order: move the track start to zero, scale by
        // ratio, then move to the inset start within the scrolled canvas.
        if (alongX) {
            int scrollX = view.getScrollX();
            canvas.translate(barStart + scrollX, cross);
            canvas.scale(ratio, 1f);
            canvas.translate(-(scrollX + padStart), 0f);
        } else {
            int scrollY = view.getScrollY();
            canvas.translate(cross, barStart + scrollY);
            canvas.scale(1f, ratio);
            canvas.translate(0f, -(scrollY + padStart));
        }
        return save;
    }

    /**
     * A default scrollbar position follows layout direction, so it is on the left only in
     * right-to-left layouts.
     */
    private static boolean barOnLeft(View view) {
        int position = view.getVerticalScrollbarPosition();
        if (position == View.SCROLLBAR_POSITION_DEFAULT) {
            return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
        return position == View.SCROLLBAR_POSITION_LEFT;
    }

    private boolean snaps() {
        return paging || snapInterval > 0 || snapOffsets.length > 0;
    }

    /** Returns true if the fling was replaced by a snap. */
    private boolean fling(int velocity) {
        // flung is set even without snapping, so released() emits momentum start and does not snap
        // again for this release.
        flung = true;
        if (!snaps()) return false;
        snap(velocity);
        return true;
    }

    boolean took(long downTime) {
        // Matches when this box handled the down of the gesture with that down time.
        return this.downTime == downTime;
    }

    /** Whether a drag by (dx, dy) would scroll this box along its axis. */
    boolean scrolls(float dx, float dy) {
        // dx is finger movement, so a drag to the left needs room to scroll forward (1); the drag
        // must also be dominant along this box's axis.
        if (scroller == null || !enabled) return false;
        if (horizontal) {
            return Math.abs(dx) > Math.abs(dy)
                && scroller.canScrollHorizontally(dx < 0 ? 1 : -1);
        }
        return Math.abs(dy) > Math.abs(dx)
            && scroller.canScrollVertically(dy < 0 ? 1 : -1);
    }

    private void snap(int pixelsPerSecond) {
        // ZScroll never snaps.
        if (scroller instanceof ZScroll) return;
        float density = mounter.density;
        // Snapping works in dp; position, viewport and the padded content extent are all converted
        // first.
        float position = (horizontal ? scroller.getScrollX() : scroller.getScrollY()) / density;
        float viewport = (horizontal ? scroller.getWidth() : scroller.getHeight()) / density;
        float extent = (horizontal
            ? content.getWidth() + scroller.getPaddingLeft() + scroller.getPaddingRight()
            : content.getHeight() + scroller.getPaddingTop() + scroller.getPaddingBottom()) / density;
        // Velocity arrives in px per second with positive meaning scroll forward; it becomes dp
        // per millisecond.
        float velocity = pixelsPerSecond / density / 1000f;
        // Defaults are 0.99 for interval or offset snapping and 0.998 for paging.
        float decay = deceleration > 0
            ? deceleration
            : (snapInterval > 0 || snapOffsets.length > 0 ? 0.99f : 0.998f);
        // Projected resting point of a decaying glide.
        float glide = velocity * decay / (1f - decay);
        // The glide is the sum of a geometric series v·d + v·d² + ...; for v = 2 dp/ms, 0.998
        // projects 998 dp and 0.99 projects 198 dp; a zero velocity from released() projects 0.
        int to = Math.round(snapTarget(position, position + glide, velocity, viewport, extent) * density);
        // Only one coordinate matters for each scroller type; the other is passed as 0.
        if (scroller instanceof ScrollView) ((ScrollView) scroller).smoothScrollTo(0, to);
        else ((HorizontalScrollView) scroller).smoothScrollTo(to, 0);
    }

    private float snapTarget(
        float position, float glide, float velocity, float viewport, float extent) {
        // All points are clamped into [0, max], where max is the extent beyond the viewport.
        float max = Math.max(0, extent - viewport);
        float[] points;
        // Example: viewport 400, interval 100, alignment 1 gives align 150; with max 1000 that is
        // 12 intervals and points −150, −50, 50, ..., 1050 clamped to 0, 0, 50, ..., 1000.
        if (snapInterval > 0) {
            float align = 0;
            if (snapAlignment == 1) align = (viewport - snapInterval) / 2;
            else if (snapAlignment == 2) align = viewport - snapInterval;
            // The count covers max plus the alignment shift so the last point reaches max.
            int count = (int) Math.max(0, Math.ceil((max + align) / snapInterval));
            points = new float[count + 1];
            for (int i = 0; i <= count; i++) {
                points[i] = Math.max(0, Math.min(max, i * snapInterval - align));
            }
        } else if (snapOffsets.length > 0) {
            // Offsets are used in the given order, so the directional searches below expect them
            // sorted ascending.
            points = new float[snapOffsets.length];
            for (int i = 0; i < points.length; i++) {
                points[i] = Math.max(0, Math.min(max, snapOffsets[i]));
            }
        } else {
            // Paging: one point per viewport.
            float step = Math.max(1, viewport);
            // Pages are one viewport apart, at least 1 dp, with the last clamped to max.
            int count = (int) Math.ceil(max / step);
            points = new float[count + 1];
            for (int i = 0; i <= count; i++) {
                points[i] = Math.min(max, i * step);
            }
        }
        // Single-step mode moves to the next point from the current position; otherwise the
        // point nearest the projected glide end is chosen.
        boolean single = oneStep || (paging && snapInterval <= 0 && snapOffsets.length == 0);
        // Plain paging is always single-step: a fast release moves exactly one page from where the
        // finger left it.
        float anchor = single ? position : glide;
        Float best = null;
        // A velocity above 0.3 dp/ms counts as forward: the first point past the anchor (single)
        // or at or past it within half a dp is chosen; for example position 350 with pages at 0,
        // 400 and 800 picks 400.
        if (velocity > 0.3f) {
            for (float p : points) {
                if (single ? p > anchor + 0.5f : p >= anchor - 0.5f) {
                    best = p;
                    break;
                }
            }
        } else if (velocity < -0.3f) {
            for (int i = points.length - 1; i >= 0; i--) {
                if (single ? points[i] < anchor - 0.5f : points[i] <= anchor + 0.5f) {
                    best = points[i];
                    break;
                }
            }
        } else {
            for (float p : points) {
                if (best == null || Math.abs(p - anchor) < Math.abs(best - anchor)) best = p;
            }
        }
        // When no point lies in the direction of travel, the scroll goes to the end it was heading
        // for.
        return best != null ? best.floatValue() : (velocity > 0 ? max : 0);
    }

    /**
     * Decides whether this scroller keeps a gesture or yields it to its ancestors. Returns true
     * when the gesture has been handed away and the scroller should receive a cancel instead.
     */
    private boolean claim(View container, MotionEvent motion) {
        // Without a parent there is nothing to hand off to, so the gesture is kept.
        ViewParent parent = container.getParent();
        if (parent == null) return false;
        if (yielded) {
            // A yielded gesture stays yielded until it ends.
            int action = motion.getActionMasked();
            // A new down clears a yield left over from an earlier gesture.
            if (action == MotionEvent.ACTION_DOWN) yielded = false;
            else {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    yielded = false;
                }
                return true;
            }
        }
        switch (motion.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                claimX = motion.getX();
                claimY = motion.getY();
                owning = false;
                childClaimed = false;
                // Claiming starts only when the scroller can move along its axis in at least one
                // direction and no flag blocks it.
                claiming =
                    enabled
                        && !jsBlocked
                        && !gateBlocked
                        && (horizontal
                            ? (container.canScrollHorizontally(1)
                                || container.canScrollHorizontally(-1))
                            : (container.canScrollVertically(1)
                                || container.canScrollVertically(-1)));
                if (claiming) {
                    // Keep ancestors from intercepting until the slop decides.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // While owning, each move is checked against the edge: a drag the scroller cannot
                // follow is handed off if an ancestor or pull takes it.
                if (owning) {
                    float dx = motion.getX() - lastX;
                    float dy = motion.getY() - lastY;
                    lastX = motion.getX();
                    lastY = motion.getY();
                    // Only the movement along this box's axis decides whether it still has room.
                    float along = horizontal ? dx : dy;
                    boolean canScroll =
                        (horizontal
                            ? container.canScrollHorizontally(along < 0 ? 1 : -1)
                            : container.canScrollVertically(along < 0 ? 1 : -1));
                    // At the edge, hand the rest of the gesture to an ancestor that can take it.
                    if (along != 0 && !canScroll && aroundTakes(dx, dy)) {
                        owning = false;
                        parent.requestDisallowInterceptTouchEvent(false);
                        yielded = true;
                        return true;
                    }
                    break;
                }
                // A down that could not scroll left ancestors free, so there is nothing left to
                // decide here.
                if (!claiming) break;
                float dx = motion.getX() - claimX;
                float dy = motion.getY() - claimY;
                // Until the drag leaves the slop square around the down, no decision is made.
                int slop = ViewConfiguration.get(container.getContext()).getScaledTouchSlop();
                if (Math.abs(dx) <= slop && Math.abs(dy) <= slop) break;
                claiming = false;
                // A descendant that asked to keep the gesture gets it, and this scroller stops
                // claiming.
                if (childClaimed) break;
                // An inner panning box is only looked for when this scroller cannot scroll the
                // drag itself.
                Box inner = !scrolls(dx, dy) && container instanceof ViewGroup
                    ? innerPan((ViewGroup) container, motion.getDownTime(), dx, dy)
                    : null;
                // The inner box keeps the drag unless this box's pull or an ancestor takes it;
                // unless it is gated, the scroller is told not to intercept so the box is not
                // interrupted.
                if (inner != null && !aroundPans(dx, dy)) {
                    if (!inner.panGated()) {
                        ((ViewGroup) container).requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                }
                // When neither this scroller nor an inner box moves but something around does,
                // ancestors may intercept again and the caller cancels the gesture here.
                if (!scrolls(dx, dy) && aroundTakes(dx, dy)) {
                    parent.requestDisallowInterceptTouchEvent(false);
                    yielded = true;
                    return true;
                }
                // From here on this scroller owns the gesture and tracks deltas from this point.
                owning = true;
                lastX = motion.getX();
                lastY = motion.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                claiming = false;
                owning = false;
                break;
        }
        return false;
    }

    /** Whether an ancestor pans or scrolls in the direction of (dx, dy). */
    private boolean aroundTakes(float dx, float dy) {
        // Walks every ancestor view; a drag to the left (dx < 0) needs an ancestor that can scroll
        // forward.
        if (aroundPans(dx, dy)) return true;
        boolean alongX = Math.abs(dx) > Math.abs(dy);
        // The walk stops at the first parent that is not a View.
        for (ViewParent anc = getParent(); anc instanceof View; anc = anc.getParent()) {
            View a = (View) anc;
            if (alongX ? a.canScrollHorizontally(dx < 0 ? 1 : -1)
                : a.canScrollVertically(dy < 0 ? 1 : -1)) {
                return true;
            }
        }
        return false;
    }

    /** Whether this box's pull or an ancestor's pan or pull takes a drag by (dx, dy). */
    private boolean aroundPans(float dx, float dy) {
        // A drag counts as downward only when its vertical part is positive and dominant, and only
        // then can a pull take it.
        boolean down = dy > 0 && Math.abs(dy) > Math.abs(dx);
        if (down && canPull()) return true;
        for (ViewParent anc = getParent(); anc instanceof View; anc = anc.getParent()) {
            // Any ancestor Box that takes the pan, or an ancestor ScrollBox ready to pull on a
            // downward drag, is enough.
            if (anc instanceof Box && ((Box) anc).takesPan(dx, dy)) return true;
            if (down && anc instanceof ScrollBox && ((ScrollBox) anc).takesPull()) return true;
        }
        return false;
    }

    /** Finds a descendant box that received this gesture and pans in its direction. */
    private static Box innerPan(ViewGroup group, long downTime, float dx, float dy) {
        // Children are searched topmost first, in reverse drawing order, and the first match wins.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child instanceof Box) {
                Box box = (Box) child;
                // Boxes and scroll boxes that did not take this down are skipped along with their
                // subtree; other views are searched into when they are ViewGroups.
                if (!box.took(downTime)) continue;
                if (box.takesPanInside(dx, dy)) return box;
            } else if (child instanceof ScrollBox && !((ScrollBox) child).took(downTime)) {
                continue;
            }
            // A Box that took the down but does not pan that way is still searched into if it is a
            // ViewGroup.
            if (child instanceof ViewGroup) {
                Box box = innerPan((ViewGroup) child, downTime, dx, dy);
                if (box != null) return box;
            }
        }
        return null;
    }

    /** Returns true for a gesture-ending event and resets the fling flag for it. */
    private boolean beforeTouch(MotionEvent motion) {
        // Called before the base onTouchEvent, which may call fling() and set flung again for this
        // release.
        int action = motion.getActionMasked();
        boolean up = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (up) flung = false;
        return up;
    }

    private void released() {
        // Releases without a drag emit nothing.
        if (!dragging) return;
        // A release that neither flung nor snapped still snaps with zero velocity, landing on the
        // nearest point, and then counts as flung so momentum start is emitted.
        if (!flung && snaps()) {
            snap(0);
            flung = true;
        }
        emit(Native.SCROLL_DRAG_END);
        if (flung) {
            momentum = true;
            emit(Native.MOMENTUM_START);
        }
    }

    private void emit(int kind) {
        // Events the mounter has not asked for are dropped; positions go out in dp.
        if (!mounter.wants(id, kind)) return;
        float density = mounter.density;
        mounter.event(
            id, kind, null, 0, scroller.getScrollX() / density, scroller.getScrollY() / density);
    }

    /**
     * Scrolls so that {@code cell}, extended by {@code above} pixels on both edges, is visible
     * above {@code below}. Returns true if the scroll was bound to {@code glide}.
     */
    boolean reveal(View cell, int above, int below, ValueAnimator glide) {
        // The cell rectangle, widened by above on top and bottom, is mapped into the scroller's
        // coordinates.
        Rect r = new Rect(0, -above, cell.getWidth(), cell.getHeight() + above);
        scroller.offsetDescendantRectToMyCoords(cell, r);
        int sy = scroller.getScrollY();
        // Bottom of the visible area in scroller coordinates, moved by below and less the bottom
        // padding.
        int bottom = sy + scroller.getHeight() + below - scroller.getPaddingBottom();
        // Scrolls down by the overflow, capped so the cell's top does not leave the top; otherwise
        // scrolls up only if the top is already above it. Example: scroll 0, height 800, below 0,
        // cell 700..900 scrolls by min(100, 700) = 100.
        int scroll = r.bottom > bottom
            ? Math.min(r.bottom - bottom, r.top - sy)
            : Math.min(0, r.top - sy);
        if (scroll == 0) return false;
        // Non-ScrollView scrollers get an immediate scrollBy and nothing is bound to glide.
        if (!(scroller instanceof ScrollView)) {
            scroller.scrollBy(0, scroll);
            return false;
        }
        // The start position is captured once so each frame sets an absolute position sy + scroll
        // × fraction.
        int baseX = scroller.getScrollX();
        glide.addUpdateListener(a -> scroller.scrollTo(baseX, sy + Math.round(scroll * (Float) a.getAnimatedValue())));
        return true;
    }

    /** Scales the scroll position by {@code ratio}; applied at the next layout. */
    void rescale(float ratio) {
        // The pending target compounds while a rescale is waiting: scrollY 200 with ratio 1.5
        // gives 300, and a second ratio 2 before layout gives 600; owed scroll is folded in and
        // cleared.
        rescaledX = Math.round((rescaling ? rescaledX : scroller.getScrollX() + owedX) * ratio);
        rescaledY = Math.round((rescaling ? rescaledY : scroller.getScrollY() + owedY) * ratio);
        rescaling = true;
        rescaledContent = false;
        owedX = owedY = 0;
        // The settle timer and any motion stop, so no scroll end or fling step lands mid-rescale.
        removeCallbacks(settled);
        stopMotion();
    }

    private void stopMotion() {
        if (scroller instanceof ZScroll) ((ZScroll) scroller).stop();
        else if (scroller instanceof VScroll) ((VScroll) scroller).stop();
        else if (scroller instanceof HScroll) ((HScroll) scroller).stop();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a shrink in height is reported to the mounter.
        if (h < oldh) mounter.scrollShrank(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The scaled position waits until new content has arrived, so it is not clamped against
        // the old extent.
        if (!rescaling || !rescaledContent) return;
        // This scroll runs while rescaling is still true, so the scroll listener skips it and the
        // position is reported once below.
        if (scroller instanceof ZScroll) ((ZScroll) scroller).scrollToPx(rescaledX, rescaledY, false);
        else scroller.scrollTo(rescaledX, rescaledY);
        stopMotion();
        rescaling = false;
        pinSticky();
        float density = mounter.density;
        // Reported by hand because the scroll listener ignored the move, followed by a settle
        // timer so scroll end still fires.
        mounter.scroll(
            id, scroller.getScrollX() / density, scroller.getScrollY() / density, applied);
        postDelayed(settled, 120);
    }

    void scrollByPx(int dx, int dy) {
        // Counts as a programmatic request even when it is only recorded during a rescale.
        applied++;
        if (rescaling) {
            rescaledX += dx;
            rescaledY += dy;
            return;
        }
        // Example: scrollY 900 with a 1000 px limit and dy 300 wants 1200; the plain scrollers
        // clamp scrollTo to 1000 and 200 stays owed until the content grows; ZScroll's scrollTo
        // does not clamp, so nothing is owed there.
        int ox = scroller.getScrollX();
        int oy = scroller.getScrollY();
        // Request plus what is still owed; whatever the clamp cuts off stays owed.
        int wantX = ox + dx + owedX, wantY = oy + dy + owedY;
        scroller.scrollTo(wantX, wantY);
        owedX = wantX - scroller.getScrollX();
        owedY = wantY - scroller.getScrollY();
        // Keep a running glide in step with the applied move.
        if (scroller instanceof VScroll) ((VScroll) scroller).glide.shift(scroller.getScrollY() - oy);
        else if (scroller instanceof HScroll) ((HScroll) scroller).glide.shift(scroller.getScrollX() - ox);
    }

    /** Applies as much of the owed scroll as the scroller can now take. */
    private void payOwed() {
        // Skipped while rescaling, since rescale already folded the owed part into its target.
        if (rescaling || owedX == 0 && owedY == 0) return;
        // Tries the full remainder; whatever the scroller clamps off stays owed for a later
        // layout.
        int wantX = scroller.getScrollX() + owedX, wantY = scroller.getScrollY() + owedY;
        scroller.scrollTo(wantX, wantY);
        owedX = wantX - scroller.getScrollX();
        owedY = wantY - scroller.getScrollY();
    }

    void scrollToPx(int px, int py, boolean animated) {
        // Counts every request; during a rescale the target simply replaces the pending one.
        applied++;
        if (rescaling) {
            rescaledX = px;
            rescaledY = py;
            return;
        }
        // ZScroll clamps to its own scaled extent and never keeps owed scroll.
        if (scroller instanceof ZScroll) {
            owedX = owedY = 0;
            ((ZScroll) scroller).scrollToPx(px, py, animated);
            return;
        }
        // Clamped to the current extent; for example a request for 1500 with endY 1000 scrolls to
        // 1000 and owes 500.
        int x = Math.max(0, Math.min(px, endX())), y = Math.max(0, Math.min(py, endY()));
        // The part beyond the current extent is owed until the content grows.
        owedX = px - x;
        owedY = py - y;
        // Animated requests use the base class smooth scroll; others jump.
        if (scroller instanceof ScrollView) {
            if (animated) ((ScrollView) scroller).smoothScrollTo(x, y);
            else scroller.scrollTo(x, y);
        } else {
            if (animated) ((HorizontalScrollView) scroller).smoothScrollTo(x, y);
            else scroller.scrollTo(x, y);
        }
    }

    int hostScrollX() {
        return scroller.getScrollX();
    }

    int hostScrollY() {
        return scroller.getScrollY();
    }

    /**
     * Content sizes are reported in pixels and never smaller than the viewport.
     */
    int hostContentWidth() {
        return Math.max(content.contentWidth, scroller.getWidth());
    }

    int hostContentHeight() {
        return Math.max(content.contentHeight, scroller.getHeight());
    }

    int hostViewportWidth() {
        return scroller.getWidth();
    }

    int hostViewportHeight() {
        return scroller.getHeight();
    }

    /**
     * The furthest scroll of a plain scroller: the content's laid-out size plus the scroller's
     * padding, less the scroller's size.
     */
    private int endX() {
        // Example: content 2000 wide, padding 20 and 20, scroller 1000 gives 1040; content
        // narrower than the viewport gives 0.
        return Math.max(0, content.getWidth() + scroller.getPaddingLeft()
            + scroller.getPaddingRight() - scroller.getWidth());
    }

    private int endY() {
        return Math.max(0, content.getHeight() + scroller.getPaddingTop()
            + scroller.getPaddingBottom() - scroller.getHeight());
    }

    /** Remaining scroll room in pixels: left, right, top, bottom. */
    float[] scrollRoom() {
        // Each value is clamped to zero, so overscroll never reports negative room.
        int x = scroller.getScrollX(), y = scroller.getScrollY();
        int maxX, maxY;
        // ZScroll reports both axes against its scaled content; a plain scroller reports room only
        // along its axis.
        if (scroller instanceof ZScroll) {
            maxX = ((ZScroll) scroller).maxX();
            maxY = ((ZScroll) scroller).maxY();
        } else if (horizontal) {
            maxX = endX();
            maxY = 0;
        } else {
            maxX = 0;
            maxY = endY();
        }
        return new float[]{Math.max(0, x), Math.max(0, maxX - x), Math.max(0, y),
            Math.max(0, maxY - y)
        };
    }

    void hostScrollBy(int dx, int dy, boolean animated) {
        // ZScroll moves relative to its current position using its own clamped, optionally
        // animated scroll.
        if (scroller instanceof ZScroll) ((ZScroll) scroller).scrollToPx(
                scroller.getScrollX() + dx, scroller.getScrollY() + dy, animated);
        else if (animated && scroller instanceof ScrollView) {
            // Marks a host smooth scroll so hostStop knows there is motion to stop; settled()
            // clears the mark.
            hostAnimating = true;
            ((ScrollView) scroller).smoothScrollBy(dx, dy);
        } else if (animated && scroller instanceof HorizontalScrollView) {
            hostAnimating = true;
            ((HorizontalScrollView) scroller).smoothScrollBy(dx, dy);
        } else scroller.scrollBy(dx, dy);
    }

    void hostStop() {
        // A Glide is stopped on every call, even when no momentum or host scroll is recorded.
        if (scroller instanceof VScroll) ((VScroll) scroller).glide.stop();
        else if (scroller instanceof HScroll) ((HScroll) scroller).glide.stop();
        // With neither coasting nor a host smooth scroll recorded there is nothing more to stop or
        // report.
        if (!momentum && !hostAnimating) return;
        hostAnimating = false;
        // ZScroll cancels its own scroller and zoom animation.
        if (scroller instanceof ZScroll) {
            ((ZScroll) scroller).stop();
        } else {
            // A zero smooth scroll stops both a fling and a running smooth scroll.
            for (int i = 0; i < 2; i++) {
                if (scroller instanceof ScrollView) ((ScrollView) scroller).smoothScrollBy(0, 0);
                else if (scroller instanceof HorizontalScrollView) ((HorizontalScrollView) scroller).smoothScrollBy(0, 0);
            }
        }
        // Momentum end is emitted here so a stopped fling does not wait for settled().
        if (momentum) {
            momentum = false;
            emit(Native.MOMENTUM_END);
        }
    }

    /** Runs a beat after the last scroll; deferred while a finger is down. */
    private void settled() {
        // Any host smooth scroll is over once scrolling has been quiet for the settle delay.
        hostAnimating = false;
        // With a finger still down the end is deferred another 120 ms instead of reported.
        if (touching) {
            postDelayed(settled, 120);
            return;
        }
        if (momentum) {
            momentum = false;
            emit(Native.MOMENTUM_END);
        }
        // The mounter hears the scroll has ended before the scroll end event with the final
        // position in dp.
        mounter.scrollEnded(id);
        float density = mounter.density;
        mounter.event(
            id, Native.SCROLL_END, null, 0,
            scroller.getScrollX() / density, scroller.getScrollY() / density);
    }

    void setRefresh(boolean custom, float offset) {
        // A custom indicator uses offset as both the rest inset and the trigger threshold; the
        // built-in spinner uses 56 dp and 64 dp.
        float inset = custom ? offset : 56f;
        // Because refreshIndicator is the opposite of custom, equality means the indicator mode is
        // flipping.
        boolean changed = refreshIndicator == custom || inset != refreshInset;
        refreshIndicator = !custom;
        refreshThreshold = !custom ? 64f : offset;
        refreshInset = inset;
        // Without a mode or inset change nothing visible needs updating.
        if (!changed) return;
        if (custom) {
            spinner.setVisibility(View.GONE);
        } else if (refreshing) {
            spinner.setVisibility(View.VISIBLE);
            spinner.setAlpha(1f);
        }
        // A refresh in progress moves to the new inset unless a finger is dragging the pull.
        if (refreshing && !pulling) {
            animatePull(inset * mounter.density, null);
        }
    }

    void setZoom(boolean zooms, float minZoom, float maxZoom, boolean bouncesZoom, boolean pinch, boolean centerContent) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.bouncesZoom = bouncesZoom;
        this.pinch = pinch;
        this.centerContent = centerContent;
        // Toggling zoom rebuilds the scroller; otherwise a zooming scroller re-clamps its scale
        // into the new limits about its centre.
        if (zooms != this.zooms) {
            this.zooms = zooms;
            build();
        } else if (scroller instanceof ZScroll) {
            ZScroll zoom = (ZScroll) scroller;
            zoom.setScale(Math.max(this.minZoom, Math.min(this.maxZoom, zoom.scale)),
                zoom.getWidth() / 2f, zoom.getHeight() / 2f);
        }
    }

    void zoomTo(float scale, boolean atPoint, float x, float y, boolean animated) {
        if (!(scroller instanceof ZScroll)) return;
        float density = mounter.density;
        ((ZScroll) scroller).zoomTo(scale, atPoint, x * density, y * density, animated);
    }

    private boolean canPull() {
        // A pull needs a vertical, non-zooming box with event bit 0x10 set and the scroll at the
        // very top.
        return !horizontal && !zooms && (events & 0x10L) != 0L && scroller.getScrollY() == 0;
    }

    private boolean takesPull() {
        return !refreshing && canPull();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A down outside decor's shape, or on a covered box, is refused, so the rest of that
        // gesture does not reach this box.
        if (action == MotionEvent.ACTION_DOWN && decor.clipsOut(this, event.getX(), event.getY())) {
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN && Box.covered(this)) return false;
        // Down and move keep touching true; up and cancel clear it, which lets settled() report
        // the end.
        touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        if (action == MotionEvent.ACTION_DOWN) {
            // A user touch drops any scroll still owed from programmatic requests.
            owedX = owedY = 0;
            dragging = false;
            // The tap mode is fixed at the down for the whole gesture; mode 0 tells the mounter a
            // tap-only gesture started.
            tapMode = tapMode(event);
            if (tapMode == 0) mounter.startTapOnly(this);
            tapX = event.getRawX();
            tapY = event.getRawY();
            tapMoved = false;
        }
        // Moves only need tracking while a tap mode applies.
        if (action == MotionEvent.ACTION_MOVE && tapMode >= 0) moved(event);
        // startY here is still the previous down's value, because it is set only after this check.
        if (action == MotionEvent.ACTION_MOVE && dismissMode != 0) {
            float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getY() - startY) > slop) hideKeyboard();
        }
        if (action == MotionEvent.ACTION_DOWN) startY = event.getY();
        // Marks that scroll changes during this dispatch come from touch handling, which is how
        // the scroll listener recognises drags.
        dispatching = true;
        boolean handled;
        try {
            handled = super.dispatchTouchEvent(event);
        } finally {
            dispatching = false;
        }
        // Later taps and innerPan searches use this down time to tell whether this box took the
        // gesture.
        if (action == MotionEvent.ACTION_DOWN) downTime = handled ? event.getDownTime() : -1L;
        // A plain tap on nothing that handles taps closes the keyboard.
        if (action == MotionEvent.ACTION_UP && tapMode == 2 && !dragging && !tapMoved
            && !handlesTap(this, event.getDownTime(), event.getX(), event.getY())) {
            hideKeyboard();
        }
        // When the gesture ends, a tap-only gesture is closed and the tap mode cleared.
        if (!touching) {
            if (tapMode == 0) mounter.endTapOnly(this);
            tapMode = -1;
        }
        return handled;
    }

    private void moved(MotionEvent event) {
        float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Raw screen coordinates are used so scrolling during the gesture does not change the
        // distance.
        if (Math.hypot(event.getRawX() - tapX, event.getRawY() - tapY) > slop) tapMoved = true;
    }

    boolean stillTap(MotionEvent event) {
        moved(event);
        // A still tap is one with no drag, no stray beyond the slop and shorter than the
        // long-press timeout.
        return !dragging && !tapMoved
            && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout();
    }

    /** How a tap outside the focused input treats the keyboard, or -1 if it does not apply. */
    private int tapMode(MotionEvent event) {
        InputBox focused = mounter.focusedInput();
        // Taps on or inside an input, and gestures with no focused input or no keyboard showing,
        // get no keyboard handling.
        if (focused == null || !keyboardShown() || inputAt(this, event.getX(), event.getY())) return -1;
        // Any ancestor ScrollBox with its own tap mode takes precedence, so nested boxes leave the
        // tap to it.
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof ScrollBox && ((ScrollBox) parent).keyboardTaps != 1) return -1;
        }
        return keyboardTaps != 1 ? keyboardTaps : -1;
    }

    private boolean keyboardShown() {
        // Keyboard visibility needs the IME inset query from API 30; older versions and missing
        // insets are treated as shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true;
        WindowInsets insets = getRootWindowInsets();
        return insets == null || insets.isVisible(WindowInsets.Type.ime());
    }

    private static boolean inputAt(ViewGroup group, float x, float y) {
        // Children are tested topmost first and only when visible, with coordinates converted into
        // each child's space.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            float lx = localX(group, child, x);
            float ly = localY(group, child, y);
            if (lx < 0 || ly < 0 || lx >= child.getWidth() || ly >= child.getHeight()) continue;
            if (child instanceof InputBox) return true;
            if (child instanceof ViewGroup && inputAt((ViewGroup) child, lx, ly)) return true;
        }
        return false;
    }

    private static boolean handlesTap(ViewGroup group, long downTime, float x, float y) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            float lx = localX(group, child, x);
            float ly = localY(group, child, y);
            // Boxes and scroll boxes count as hit when they took this down; other views are hit by
            // bounds.
            boolean hit = child instanceof Box ? ((Box) child).took(downTime)
                : child instanceof ScrollBox ? ((ScrollBox) child).took(downTime)
                : lx >= 0 && ly >= 0 && lx < child.getWidth() && ly < child.getHeight();
            if (!hit) continue;
            // A hit child that reacts to neither clicks nor long clicks and is not an input or
            // seek bar defers to its own children, and siblings beneath it are not tried.
            if (!child.isClickable() && !child.isLongClickable() && !(child instanceof InputBox)
                && !(child instanceof SeekBar)) {
                return child instanceof ViewGroup && handlesTap((ViewGroup) child, downTime, lx, ly);
            }
            return true;
        }
        return false;
    }

    private static float localX(ViewGroup group, View view, float x) {
        // Accounts for the parent's scroll and the child's position and translation, but not scale
        // or rotation.
        return x + group.getScrollX() - view.getLeft() - view.getTranslationX();
    }

    private static float localY(ViewGroup group, View view, float y) {
        return y + group.getScrollY() - view.getTop() - view.getTranslationY();
    }

    void hideKeyboard() {
        // The window's focused view is preferred; the mounter's focused input is the fallback.
        View view = getRootView().findFocus();
        if (view == null) view = mounter.focusedInput();
        if (view == null) return;
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(view.getWindowToken(), 0);
        // Focus moves to the mounter's host so the input no longer holds it.
        mounter.host.requestFocus();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only a box ready to pull intercepts at all.
        if (!takesPull()) return false;
        // A move more than the slop below the down starts the pull; taking the event cancels the
        // gesture for the children and sends the rest to onTouchEvent.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE
            && event.getY() - startY > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            pulling = true;
            // Restarting from here makes the pull grow from zero rather than jumping by the slop.
            startY = event.getY();
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside a pull this box consumes nothing itself.
        if (!pulling) return false;
        float density = mounter.density;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                // The threshold is in dp, so at density 2 a 64 dp threshold needs 128 px of pull,
                // which is 256 px of finger travel.
                if (pull >= refreshThreshold * density) {
                    setRefreshing(true);
                    mounter.event(id, Native.REFRESH);
                } else {
                    animatePull(0f, () -> spinner.setVisibility(View.GONE));
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // The pull is half the finger travel below the start and never negative.
                setPull(Math.max(0f, (event.getY() - startY) * 0.5f));
                if (refreshIndicator) {
                    spinner.setVisibility(View.VISIBLE);
                    // The spinner fades in with the pull and is fully opaque at the threshold.
                    spinner.setAlpha(Math.min(1f, pull / (refreshThreshold * density)));
                }
                return true;
            default:
                return true;
        }
    }

    void setRefreshing(boolean refreshing) {
        // Repeating the current state does nothing, so repeated calls start no new animation.
        if (refreshing == this.refreshing) return;
        this.refreshing = refreshing;
        float density = mounter.density;
        if (refreshing) {
            if (refreshIndicator) {
                spinner.setVisibility(View.VISIBLE);
                spinner.setAlpha(1f);
            }
            // The pull settles at the refresh inset for as long as refreshing lasts.
            animatePull(refreshInset * density, null);
        } else {
            // The spinner is hidden only once the scroller is back at rest.
            animatePull(0f, () -> spinner.setVisibility(View.GONE));
        }
    }

    private void setPull(float pull) {
        if (pull == this.pull) return;
        this.pull = pull;
        // The whole scroller moves down, uncovering the space the spinner sits in.
        scroller.setTranslationY(pull);
        // Centres the spinner in the uncovered gap: a 200 px pull with a 56 px spinner places it
        // at 72 px, and it never rises above the top.
        spinner.setTranslationY(Math.max(0f, pull / 2f - spinner.getHeight() / 2f));
        // The pull is reported in dp.
        mounter.pull(id, pull / mounter.density);
    }

    private void animatePull(float to, Runnable end) {
        // A new pull animation replaces a running one, whose end action no longer applies.
        if (pullAnimation != null) {
            pullAnimation.removeAllListeners();
            pullAnimation.cancel();
        }
        // Starts from the current pull, so a pull interrupted midway continues smoothly.
        ValueAnimator animator = pullAnimation = ValueAnimator.ofFloat(pull, to);
        animator.setDuration(250);
        animator.addUpdateListener(a -> setPull((Float) a.getAnimatedValue()));
        if (end != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    end.run();
                }
            });
        }
        animator.start();
    }

    /** A pannable, pinch-zoomable viewport; the zoom is a scale transform on the content. */
    private final class ZScroll extends FrameLayout {

        /**
         * Drives flings, spring-backs and animated scrolls; computeScroll reads it each frame.
         */
        private final OverScroller glide;

        /**
         * Scale currently applied to content, always within the limits except during a bouncing
         * pinch or zoomBack.
         */
        float scale = 1f;

        /** Unclamped scale accumulated during a pinch. */
        private float rawScale = 1f;

        /**
         * Taken from the system configuration: touch slop in pixels and fling velocities in pixels
         * per second.
         */
        private final int slop, minFling, maxFling;

        /**
         * Obtained at the first tracked event of a gesture and recycled in release().
         */
        private VelocityTracker velocity;

        /**
         * Feeds pinch scaling through onScaleBegin and onScale.
         */
        private final ScaleGestureDetector detector;

        /**
         * Last focus point, averaged over the pointers, used for pan deltas and as the zoomBack
         * centre.
         */
        private float lastX, lastY;

        /**
         * Focus at the down, the origin for the slop test.
         */
        private float downX, downY;

        /**
         * panning: this viewport moves with the gesture; deciding: waiting for the slop with
         * ancestors held off; yielding: the horizontal part is left to an ancestor.
         */
        private boolean panning, yielding, deciding;

        /**
         * Running zoom animation, cancelled by stop().
         */
        private ValueAnimator zoomAnimation;

        ZScroll(Context context) {
            super(context);
            ViewConfiguration config = ViewConfiguration.get(context);
            slop = config.getScaledTouchSlop();
            minFling = config.getScaledMinimumFlingVelocity();
            maxFling = config.getScaledMaximumFlingVelocity();
            glide = new OverScroller(context);
            detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScaleBegin(ScaleGestureDetector d) {
                    // Returning false ignores the pinch; otherwise motion stops, the raw scale
                    // restarts from the current scale and panning begins, which blocks ancestor
                    // interception.
                    if (!pinch) return false;
                    stop();
                    rawScale = scale;
                    startPan();
                    return true;
                }

                @Override
                public boolean onScale(ScaleGestureDetector d) {
                    // The raw scale accumulates unclamped, and rubber maps it to the scale
                    // actually shown around the pinch focus.
                    rawScale *= d.getScaleFactor();
                    setScale(rubber(rawScale), d.getFocusX(), d.getFocusY());
                    return true;
                }
            });
            // Quick scale is disabled, so only two-finger pinches zoom.
            detector.setQuickScaleEnabled(false);
        }

        /** Resists scaling beyond the zoom limits, or clamps when zoom bouncing is off. */
        private float rubber(float s) {
            // Beyond a limit the excess grows with power 0.35: with max 3, a raw 4 shows about 3 ×
            // (4/3)^0.35 ≈ 3.32.
            if (s > maxZoom) return bouncesZoom ? maxZoom * (float) Math.pow(s / maxZoom, 0.35)
                    : maxZoom;
            if (s < minZoom) return bouncesZoom ? minZoom * (float) Math.pow(s / minZoom, 0.35)
                    : minZoom;
            return s;
        }

        private float contentWidth() {
            // Scaled content size in pixels; the content itself stays laid out at its declared
            // size.
            return content.contentWidth * scale;
        }

        private float contentHeight() {
            return content.contentHeight * scale;
        }

        private float offsetX(float at) {
            // Space left over on the axis at scale at; centring splits it evenly, e.g. width 1000
            // and content 400 at scale 1 give 300, and overflowing content gets 0.
            float slack =
                getWidth() - getPaddingLeft() - getPaddingRight() - content.contentWidth * at;
            return centerContent ? Math.max(0, slack / 2) : 0;
        }

        private float offsetY(float at) {
            float slack =
                getHeight() - getPaddingTop() - getPaddingBottom() - content.contentHeight * at;
            return centerContent ? Math.max(0, slack / 2) : 0;
        }

        private int maxX() {
            // Furthest scroll: padding plus scaled content minus the viewport, never below zero.
            return (int) Math.max(
                0, getPaddingLeft() + contentWidth() + getPaddingRight() - getWidth());
        }

        private int maxY() {
            return (int) Math.max(
                0, getPaddingTop() + contentHeight() + getPaddingBottom() - getHeight());
        }

        @Override
        protected void onMeasure(int ws, int hs) {
            // The viewport takes whatever size it is offered; content is measured at its declared,
            // unscaled size.
            setMeasuredDimension(MeasureSpec.getSize(ws), MeasureSpec.getSize(hs));
            measureContent();
        }

        private void measureContent() {
            content.measure(
                MeasureSpec.makeMeasureSpec(content.contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(content.contentHeight, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Layout ignores the bounds passed in and places content at the padding origin.
            layoutContent();
        }

        private void layoutContent() {
            int baseX = getPaddingLeft(), baseY = getPaddingTop();
            content.layout(baseX, baseY, baseX + content.contentWidth, baseY + content.contentHeight);
            apply();
        }

        void placeContent() {
            // Re-measures and re-lays out content after a size change and pulls the scroll back
            // inside a range that may have shrunk.
            measureContent();
            layoutContent();
            scrollTo(clamp(getScrollX(), maxX()), clamp(getScrollY(), maxY()));
        }

        private void apply() {
            // Scaling about the top-left corner keeps layout position plus scroll enough to find
            // any content point.
            content.setPivotX(0);
            content.setPivotY(0);
            content.setScaleX(scale);
            content.setScaleY(scale);
            content.setTranslationX(offsetX(scale));
            content.setTranslationY(offsetY(scale));
        }

        /** Sets the scale keeping the content point under (atX, atY) in place. */
        void setScale(float value, float atX, float atY) {
            // Converts the view point into unscaled content coordinates; at scroll 0, scale 1 and
            // point (100, 100) that is (100, 100), and at scale 2 place() scrolls to 100 so it
            // stays under the finger.
            float cx = (getScrollX() + atX - getPaddingLeft() - offsetX(scale)) / scale;
            float cy = (getScrollY() + atY - getPaddingTop() - offsetY(scale)) / scale;
            place(value, cx, cy, atX, atY);
        }

        /** Applies a scale and scrolls so content point (cx, cy) lands at view point (atX, atY). */
        private void place(float value, float cx, float cy, float atX, float atY) {
            // Only a real change in scale is reported to the mounter.
            boolean real = value != scale;
            scale = value;
            apply();
            int px = Math.round(cx * scale + getPaddingLeft() + offsetX(scale) - atX);
            int py = Math.round(cy * scale + getPaddingTop() + offsetY(scale) - atY);
            int beforeX = getScrollX(), beforeY = getScrollY();
            // Scroll from scaling is always clamped into range; only panning overscrolls.
            scrollTo(clamp(px, maxX()), clamp(py, maxY()));
            if (!real) return;
            mounter.zoom(id, value);
            // Without a scroll change no scroll report follows, so send one here.
            if (beforeX == getScrollX() && getScrollY() == beforeY) {
                float d = mounter.density;
                mounter.scroll(id, getScrollX() / d, getScrollY() / d, applied);
            }
        }

        private int clamp(int at, int max) {
            return Math.max(0, Math.min(max, at));
        }

        void zoomTo(float target, boolean atPoint, float x, float y, boolean animated) {
            // Zoom targets are clamped to the limits up front, so an animated zoom never
            // overshoots.
            stop();
            float end = Math.max(minZoom, Math.min(maxZoom, target));
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            // Content point currently at the viewport centre; without a point the zoom keeps it
            // there.
            float wx = (getScrollX() + cx - getPaddingLeft() - offsetX(scale)) / scale;
            float wy = (getScrollY() + cy - getPaddingTop() - offsetY(scale)) / scale;
            if (!atPoint) {
                x = wx;
                y = wy;
            }
            // Otherwise scale and content point are interpolated together over 300 ms, bringing
            // the requested content point to the centre.
            if (!animated) {
                place(end, x, y, cx, cy);
                return;
            }
            float start = scale;
            float tx = x, ty = y;
            zoomAnimation = ValueAnimator.ofFloat(0f, 1f);
            zoomAnimation.setDuration(300);
            zoomAnimation.setInterpolator(new DecelerateInterpolator(1.5f));
            zoomAnimation.addUpdateListener(a -> {
                float t = (Float) a.getAnimatedValue();
                place(start + (end - start) * t, wx + (tx - wx) * t, wy + (ty - wy) * t, cx, cy);
            });
            zoomAnimation.start();
        }

        void scrollToPx(int px, int py, boolean animated) {
            // Clamps to the current scaled range; animated scrolls run 300 ms on glide and advance
            // in computeScroll.
            stop();
            px = clamp(px, maxX());
            py = clamp(py, maxY());
            if (animated) {
                glide.startScroll(getScrollX(), getScrollY(), px - getScrollX(), py - getScrollY(), 300);
                postInvalidateOnAnimation();
            } else {
                scrollTo(px, py);
            }
        }

        private void stop() {
            // Stopping cancels both a glide and a zoom animation.
            if (!glide.isFinished()) glide.forceFinished(true);
            if (zoomAnimation != null) {
                zoomAnimation.cancel();
                zoomAnimation = null;
            }
        }

        /** Average pointer coordinate, leaving out a pointer that is going up. */
        private float focus(MotionEvent ev, boolean x) {
            // The lifting pointer is left out so the focus does not jump: fingers at x 100 and 300
            // give 200, and on the second's pointer-up the focus is 100.
            int skip = ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
            float sum = 0;
            int count = 0;
            for (int i = 0; i < ev.getPointerCount(); i++) {
                if (i == skip) continue;
                sum += x ? ev.getX(i) : ev.getY(i);
                count++;
            }
            return count > 0 ? sum / count : 0;
        }

        private void startPan() {
            panning = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        /** Feeds the gesture; returns whether this viewport is panning. */
        private boolean track(MotionEvent motion) {
            // The tracker and the scale detector see every event before the pan logic.
            if (velocity == null) velocity = VelocityTracker.obtain();
            velocity.addMovement(motion);
            detector.onTouchEvent(motion);
            float fx = focus(motion, true), fy = focus(motion, false);
            switch (motion.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A touch during a fling catches it and keeps panning.
                    boolean inFling = !glide.isFinished();
                    stop();
                    panning = inFling;
                    yielding = false;
                    lastX = downX = fx;
                    lastY = downY = fy;
                    // Ancestors are held off only when the viewport has room to pan at all.
                    deciding = !panning && (maxX() > 0 || maxY() > 0);
                    if (deciding) getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!panning) {
                        float depx = fx - downX, depy = fy - downY;
                        if (deciding && (Math.abs(depx) > slop || Math.abs(depy) > slop)) {
                            deciding = false;
                            // When the drag's dominant direction has no room, ancestors may
                            // intercept and this move is not panned.
                            if (!pans(depx, depy)) {
                                getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                            }
                        }
                        // Panning starts past the slop along an axis that has room or bounces, and
                        // only if there is room on some axis or the content is zoomed.
                        if ((Math.abs(depx) > slop && (maxX() > 0 || bounces)
                            || Math.abs(depy) > slop && (maxY() > 0 || bounces))
                            && (maxX() > 0 || maxY() > 0 || scale != 1f)) {
                            startPan();
                            lastX = fx;
                            lastY = fy;
                        }
                    }
                    if (panning) {
                        // Deltas are scroll deltas: a finger moving right gives negative dx and
                        // scrolls toward the start.
                        float dx = lastX - fx, dy = lastY - fy;
                        // While a single finger drags sideways past the edge, let an ancestor
                        // scroller take the horizontal part.
                        boolean handOff = motion.getPointerCount() == 1 && !detector.isInProgress()
                            && !(yielding ? inward(dx) : !handsOver(dx, dy));
                        // Once yielding, the hand-off holds until the drag turns back to where the
                        // viewport has room; ancestor interception is re-enabled only on each
                        // switch.
                        if (handOff != yielding) {
                            yielding = handOff;
                            getParent().requestDisallowInterceptTouchEvent(!handOff);
                        }
                        // While yielding, horizontal overscroll is dropped so the ancestor takes
                        // over from an in-range position.
                        if (handOff) scrollTo(clamp(getScrollX(), maxX()), getScrollY());
                        // Only the vertical part moves this viewport while yielding.
                        panBy(handOff ? 0 : dx, dy);
                        lastX = fx;
                        lastY = fy;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                    // The focus jumps when the pointer set changes.
                    lastX = fx;
                    lastY = fy;
                    // A second pointer begins panning so a pinch is not intercepted by ancestors.
                    if (pinch && motion.getPointerCount() > 1) startPan();
                    break;
            }
            return panning;
        }

        /** Whether a drag by (dx, dy) can move this viewport along its dominant axis. */
        private boolean pans(float dx, float dy) {
            // Ties go to the horizontal axis; room is checked in the direction the drag would
            // scroll.
            return Math.abs(dx) >= Math.abs(dy)
                ? (dx < 0 ? getScrollX() < maxX() : getScrollX() > 0)
                : (dy < 0 ? getScrollY() < maxY() : getScrollY() > 0);
        }

        private boolean inward(float dx) {
            // True when the viewport again has room in the direction dx scrolls.
            return dx > 0 ? getScrollX() < maxX() : dx < 0 && getScrollX() > 0;
        }

        /** Whether a sideways drag at the edge should go to an ancestor scroll box. */
        private boolean handsOver(float dx, float dy) {
            // Only a sideways-dominant drag already at the edge in its direction is handed over.
            if (Math.abs(dx) <= Math.abs(dy)) return false;
            if (dx > 0 ? getScrollX() < maxX() : getScrollX() > 0) return false;
            for (ViewParent p = ScrollBox.this.getParent(); p != null;
                p = p.getParent()) {
                // dx is a scroll delta, so it is negated back into finger movement for scrolls().
                if (p instanceof ScrollBox && ((ScrollBox) p).scrolls(-dx, -dy)) return true;
            }
            return false;
        }

        private void panBy(float dx, float dy) {
            int x = getScrollX(), y = getScrollY();
            // Each axis moves by its resisted delta, rounded to whole pixels.
            scrollTo(x + Math.round(resist(x, dx, maxX())), y + Math.round(resist(y, dy, maxY())));
        }

        /** Halves movement beyond the bounds when bouncing, otherwise clamps it. */
        private float resist(int at, float delta, int max) {
            // Example at 0: a delta of −20 moves −10 when bouncing and 0 when not; deltas staying
            // in range pass unchanged.
            float dest = at + delta;
            if (dest >= 0 && dest <= max) return delta;
            return bounces ? delta / 2 : Math.max(0, Math.min(max, dest)) - at;
        }

        private void release() {
            panning = false;
            float vx = 0, vy = 0;
            if (velocity != null) {
                // Velocity in pixels per second, capped at the system maximum fling.
                velocity.computeCurrentVelocity(1000, maxFling);
                vx = velocity.getXVelocity();
                vy = velocity.getYVelocity();
                velocity.recycle();
                velocity = null;
            }
            // An out-of-limit zoom is settled first; it also moves the scroll, so nothing else
            // runs on this release.
            if (scale > maxZoom || scale < minZoom) {
                zoomBack();
                return;
            }
            int sx = getScrollX(), sy = getScrollY();
            int mx = maxX(), my = maxY();
            // An overscrolled position springs back instead of flinging.
            if (sx < 0 || sy < 0 || sx > mx || sy > my) {
                glide.springBack(sx, sy, 0, mx, 0, my);
                postInvalidateOnAnimation();
                return;
            }
            // Finger velocity is opposite to scroll velocity, hence the negation; bouncing allows
            // 48 dp of overscroll at the ends, and flung lets released() report momentum.
            if (Math.hypot(vx, vy) > minFling) {
                int edge = bounces ? Math.round(mounter.density * 48) : 0;
                glide.fling(sx, sy, Math.round(-vx), Math.round(-vy), 0, mx, 0, my, edge, edge);
                flung = true;
                postInvalidateOnAnimation();
            }
        }

        /** Animates the scale back into the zoom limits around the last focus. */
        private void zoomBack() {
            // Keeps the content point under the last focus fixed while scale returns to the
            // nearest limit.
            float end = Math.max(minZoom, Math.min(maxZoom, scale));
            float start = scale, cx = lastX, cy = lastY;
            float wx = (getScrollX() + cx - getPaddingLeft() - offsetX(scale)) / scale;
            float wy = (getScrollY() + cy - getPaddingTop() - offsetY(scale)) / scale;
            zoomAnimation = ValueAnimator.ofFloat(0f, 1f);
            zoomAnimation.setDuration(250);
            zoomAnimation.setInterpolator(new DecelerateInterpolator());
            zoomAnimation.addUpdateListener(a -> place(start + (end - start) * (Float) a.getAnimatedValue(),
                wx, wy, cx, cy));
            zoomAnimation.start();
        }

        @Override
        public void computeScroll() {
            // Advances any glide by one frame and keeps frames coming while it runs.
            if (glide.computeScrollOffset()) {
                scrollTo(glide.getCurrX(), glide.getCurrY());
                postInvalidateOnAnimation();
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Returning true once panning starts takes the gesture away from the content's
            // children.
            if (!enabled || jsBlocked || gateBlocked) return false;
            return track(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (!enabled || jsBlocked || gateBlocked) return false;
            // flung is reset before track(), since a release may fling again.
            boolean end = beforeTouch(ev);
            int action = ev.getActionMasked();
            // The down event was already tracked by onInterceptTouchEvent.
            if (action != MotionEvent.ACTION_DOWN) track(ev);
            if (end) {
                if (action == MotionEvent.ACTION_UP) release();
                else {
                    panning = false;
                    // A cancel never flings, but an out-of-limit zoom or position still returns.
                    if (scale > maxZoom || scale < minZoom) zoomBack();
                    else if (glide.springBack(getScrollX(), getScrollY(), 0, maxX(), 0, maxY()))
                        postInvalidateOnAnimation();
                }
                // Every gesture end goes through released(), which emits drag end and momentum
                // reports.
                ScrollBox.this.released();
            }
            // Always consumes, so the rest of the gesture keeps arriving.
            return true;
        }
    }

    /**
     * ScrollView that runs claim() on every event, records descendant claims in childClaimed,
     * replaces its own fling with snapping or a Glide, counts frames and moves its scrollbar into
     * the bar insets.
     */
    private final class VScroll extends ScrollView {
        final Glide glide;

        @Override
        public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            // Also set when claim() itself disallows interception for an inner panning box.
            childClaimed = disallowIntercept;
            super.requestDisallowInterceptTouchEvent(disallowIntercept);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // A new touch stops a running glide.
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && glide.running()) {
                glide.stop();
                super.fling(0);
            }
            // When claim() hands the gesture away, the base class gets a cancel in place of the
            // event and false is returned.
            if (!claim(this, ev)) return super.dispatchTouchEvent(ev);
            // The gesture was handed to an ancestor: cancel it here.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return false;
        }

        VScroll(Context context) {
            super(context);
            glide = new Glide(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Blocked or disabled scrolling never intercepts, so children keep the gesture.
            if (!enabled || jsBlocked || gateBlocked) return false;
            return super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (!enabled || jsBlocked || gateBlocked) return false;
            // flung is reset before the base class handles the event, since a release can call
            // fling() in there.
            boolean end = beforeTouch(ev);
            boolean consumed = super.onTouchEvent(ev);
            // released() runs after the base class, so it knows whether this release flung.
            if (end) ScrollBox.this.released();
            return consumed;
        }

        @Override
        public void fling(int velocityY) {
            // A snap replaces the fling; otherwise a Glide runs up to the furthest scroll, e.g.
            // child 2000 high in an 800 high view with no padding gives 1200.
            if (!ScrollBox.this.fling(velocityY) && getChildCount() != 0) {
                int height
                    = getHeight() - getPaddingBottom() - getPaddingTop();
                glide.start(getScrollY(), velocityY, getChildAt(0).getHeight() - height, bounces);
                postInvalidateOnAnimation();
            }
        }

        @Override
        public void computeScroll() {
            // The base class advances its own smooth scroll first; the Glide then moves from
            // wherever that left the scroll.
            super.computeScroll();
            // Integer.MIN_VALUE means the glide has finished.
            int y = glide.step(getScrollY());
            if (y == Integer.MIN_VALUE) return;
            scrollTo(getScrollX(), y);
            // An unbounded glide stops as soon as scrollTo clamps it at an edge.
            if (glide.consumed(y, getScrollY())) postInvalidateOnAnimation();
        }

        void stop() {
            glide.stop();
            super.fling(0);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            // Counts each frame the scroller draws.
            frames++;
        }

        @Override
        public void onDrawForeground(Canvas canvas) {
            // Scrollbars are drawn in the foreground; move them into the bar insets.
            int mark = insetBars(this, canvas, false);
            super.onDrawForeground(canvas);
            if (mark >= 0) canvas.restoreToCount(mark);
        }
    }

    /**
     * Horizontal twin of VScroll, with identical claiming, snapping, Glide and scrollbar handling
     * along x.
     */
    private final class HScroll extends HorizontalScrollView {
        final Glide glide;

        @Override
        public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            // Also set when claim() itself disallows interception for an inner panning box.
            childClaimed = disallowIntercept;
            super.requestDisallowInterceptTouchEvent(disallowIntercept);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && glide.running()) {
                glide.stop();
                super.fling(0);
            }
            // When claim() hands the gesture away, the base class gets a cancel and false is
            // returned.
            if (!claim(this, ev)) return super.dispatchTouchEvent(ev);
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return false;
        }

        HScroll(Context context) {
            super(context);
            glide = new Glide(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Blocked or disabled scrolling never intercepts, so children keep the gesture.
            if (!enabled || jsBlocked || gateBlocked) return false;
            return super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (!enabled || jsBlocked || gateBlocked) return false;
            // flung is reset before the base class may fling on release.
            boolean end = beforeTouch(ev);
            boolean consumed = super.onTouchEvent(ev);
            if (end) ScrollBox.this.released();
            return consumed;
        }

        @Override
        public void fling(int velocityX) {
            // A snap replaces the fling; otherwise a Glide runs up to the child's width less the
            // padded viewport.
            if (!ScrollBox.this.fling(velocityX) && getChildCount() != 0) {
                int width
                    = getWidth() - getPaddingRight() - getPaddingLeft();
                glide.start(getScrollX(), velocityX, getChildAt(0).getWidth() - width, bounces);
                postInvalidateOnAnimation();
            }
        }

        @Override
        public void computeScroll() {
            super.computeScroll();
            // Integer.MIN_VALUE from step() means the glide has finished.
            int x = glide.step(getScrollX());
            if (x == Integer.MIN_VALUE) return;
            scrollTo(x, getScrollY());
            // An unbounded glide stops as soon as scrollTo clamps it at an edge.
            if (glide.consumed(x, getScrollX())) postInvalidateOnAnimation();
        }

        void stop() {
            glide.stop();
            super.fling(0);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            frames++;
        }

        @Override
        public void onDrawForeground(Canvas canvas) {
            int mark = insetBars(this, canvas, true);
            super.onDrawForeground(canvas);
            if (mark >= 0) canvas.restoreToCount(mark);
        }
    }

    /**
     * A fling along one axis. Bounded, it runs on absolute positions within [0, bottom];
     * unbounded, it yields relative steps and stops once the scroller stops following.
     */
    private static final class Glide {

        /**
         * Chosen from the box's bounce setting at start: bounded mode uses absolute positions.
         */
        private boolean bounded;

        /**
         * shift is scroll applied from outside during a bounded glide; last is the previous curve
         * position for relative steps.
         */
        private int shift, last;
        private final OverScroller curve;

        Glide(Context context) {
            curve = new OverScroller(context);
        }

        /**
         * Bounded flings start at from and stay within [0, max(0, bottom)] with no overscroll;
         * unbounded ones start at 0 over the whole int range and only their deltas are used.
         */
        void start(int from, int velocity, int bottom, boolean spring) {
            bounded = spring;
            shift = 0;
            last = 0;
            if (bounded) curve.fling(from, 0, velocity, 0, 0, Math.max(0, bottom), 0, 0, 0, 0);
            else curve.fling(0, 0, velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0, 0, 0);
        }

        /** Moves a running bounded glide by a scroll applied from outside. */
        void shift(int by) {
            // Has no effect on unbounded or finished glides.
            if (bounded && !curve.isFinished()) shift += by;
        }

        void stop() {
            curve.forceFinished(true);
        }

        boolean running() {
            return !curve.isFinished();
        }

        /** The next position, or {@link Integer#MIN_VALUE} when the glide has finished. */
        int step(int at) {
            // Unbounded example: at 500 with the curve moving from 0 to 30 returns 530; the next
            // frame at curve 50 adds 20 to whatever the scroll then is.
            if (!curve.computeScrollOffset()) return Integer.MIN_VALUE;
            int now = curve.getCurrX();
            if (bounded) return now + shift;
            at += now - last;
            last = now;
            return at;
        }

        /** Whether to keep going; an unbounded glide stops when the scroller did not follow. */
        boolean consumed(int next, int at) {
            // A bounded glide always continues; an unbounded one stops once the scroller did not
            // reach the requested position.
            if (bounded || next == at) return true;
            stop();
            return false;
        }
    }

    /** The scrolled content; measured at least at its declared content size. */
    static final class Content extends Box {

        /**
         * Declared content size in pixels, set by setContentSize; ZScroll lays content out at
         * exactly this size.
         */
        int contentWidth, contentHeight;

        Content(Context context, Mounter mounter, int id) {
            super(context, mounter, id);
        }

        @Override
        protected void onMeasure(int ws, int hs) {
            // Content is measured at the larger of its declared size and the offered size,
            // exactly.
            int w = Math.max(contentWidth, MeasureSpec.getSize(ws));
            int h = Math.max(contentHeight, MeasureSpec.getSize(hs));
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }
}
