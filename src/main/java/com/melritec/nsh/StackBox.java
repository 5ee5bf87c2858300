package com.melritec.nsh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * A native navigation stack. It keeps the screens the mount tree names and animates changes at the top.
 */
final class StackBox extends FrameLayout implements Node {

    final int id;
    final Mounter mounter;
    /** The background, which also shapes drawing and touches of the stack. */
    final Decor decor = new Decor();
    final List<Integer> screens = new ArrayList<>();
    /** Screens popped natively; they are left out when the stack reconciles. */
    final List<Integer> popped = new ArrayList<>();
    /**
     * The screens currently shown, bottom to top; it can differ from screens until reconcile runs.
     */
    private final List<ScreenBox> shown = new ArrayList<>();
    /**
     * The swipe-back state: -1 when no swipe is active, otherwise the last progress.
     */
    private float backProgress = -1;
    /** The running shader transition, if any. */
    private NavTransition navTransition;
    private ViewTreeObserver.OnPreDrawListener navPending;
    private List<ScreenBox> navLeaving;

    StackBox(Context context, Mounter mounter, int id) {
        super(context);
        this.mounter = mounter;
        this.id = id;
        setBackground(decor);
        setClipChildren(true);
    }

    /** Clip the rendered stack to the decor's shape. */
    @Override
    public void draw(Canvas canvas) {
        decor.drawClipped(canvas, this, () -> super.draw(canvas));
    }

    /**
     * A touch that starts outside the decor's shape passes through to the content below.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A covered stack takes no new touches.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && Box.covered(this)) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && decor.clipsOut(this, event.getX(), event.getY()))
            return false;
        return super.dispatchTouchEvent(event);
    }

    /**
     * Outer shadows are drawn outside the content, so the stack only renders as overlapping without them.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return !decor.hasOuterShadows();
    }

    @Override
    public int nodeId() {
        return id;
    }

    int depth() {
        return shown.size();
    }

    /**
     * On hardware canvases, also draw the hidden screen right below the top.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Only a screen that settle parked qualifies: invisible, alpha 0 and still a child.
        // drawChild skips the visibility check that super.dispatchDraw applies.
        if (shown.size() < 2 || !canvas.isHardwareAccelerated()) return;
        ScreenBox below = shown.get(shown.size() - 2);
        if (below.getVisibility() == View.INVISIBLE && below.getAlpha() == 0 && below.getParent() == this)
            drawChild(canvas, below, getDrawingTime());
    }

    ScreenBox top() {
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /**
     * Bring the shown screens in line with the mount tree, animating only a change at the top.
     */
    void reconcile() {
        List<ScreenBox> active = new ArrayList<>();
        for (int screen : screens) {
            // Screens popped here stay out.
            if (popped.contains(screen)) continue;
            View view = mounter.views.get(screen);
            // Ids whose view is missing or not a ScreenBox are skipped.
            if (view instanceof ScreenBox) {
                active.add((ScreenBox) view);
            }
        }
        // Compared element by element, so the same screens in the same order mean nothing to do.
        if (active.equals(shown)) return;

        // Finish any pending or running shader transition before the new state applies.
        finishNav();

        ScreenBox previous = top();
        ScreenBox current = active.isEmpty() ? null : active.get(active.size() - 1);
        // The keyboard is hidden only when the old top leaves the stack, not when it is merely
        // covered.
        if (previous != null && !active.contains(previous)) mounter.hideKeyboardIn(previous);

        for (ScreenBox screen : active) {
            if (screen.getParent() != this) {
                if (screen.getParent() instanceof ViewGroup)
                    ((ViewGroup) screen.getParent()).removeView(screen);
                addView(screen, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }
        // Bringing each to the front in order leaves the child order equal to the stack order,
        // with the last on top.
        for (ScreenBox screen : active) {
            screen.bringToFront();
        }

        // A push is a grown or equal-length stack whose new top was not shown before. [A,B] to
        // [A,B,C] and a replace of [A,B] by [A,C] both push; [A,B] to [A] pops, since A was
        // already shown.
        boolean push = !shown.isEmpty() && active.size() >= shown.size() && !shown.contains(current);
        List<ScreenBox> removed = new ArrayList<>(shown);
        removed.removeAll(active);

        shown.clear();
        shown.addAll(active);

        // Retire any transition in flight before playing the new one.
        if (transition != null) transition.end();

        // Without both a distinct previous and a new top there is nothing to animate. This covers
        // the first screen, an emptied stack, and a change below an unchanged top.
        if (previous == current || previous == null || current == null) {
            settle(removed);
            syncBottomBar(false);
            return;
        }
        if (shaderAnimate(push ? previous : current, push ? current : previous, push, removed)) {
            syncBottomBar(true);
            return;
        }
        // The entering screen picks the animation of a push, the leaving one that of a pop: 2 is none, 1 a fade.
        int animation = push ? current.animation : previous.animation;
        if (animation == 2) {
            settle(removed);
            syncBottomBar(false);
            return;
        }
        animate(push ? previous : current, push ? current : previous,
            push, animation == 1, 0, removed);
        syncBottomBar(true);
    }

    /**
     * Hand the transition to {@link NavTransition} on the next pre-draw. Returns false when no such transition is
     * wanted for the upper screen, and the caller animates the screens itself.
     */
    private boolean shaderAnimate(ScreenBox below, ScreenBox above, boolean push, List<ScreenBox> removed) {
        if (!NavTransition.wanted(mounter, above.id)) return false;

        // On a push the lower screen stays visible and the new top waits hidden; on a pop the
        // reverse. Until the transition begins, the user sees the state before the change.
        below.setVisibility(push ? View.VISIBLE : View.INVISIBLE);
        above.setVisibility(push ? View.INVISIBLE : View.VISIBLE);

        for (ScreenBox screen : new ScreenBox[]{below, above}) {
            screen.setTranslationX(0);
            screen.setAlpha(1);
        }

        View[] sheets = {below, above};
        View[] cards = {below};
        // Kept so finishNav can still settle the leaving screens if this listener never runs.
        navLeaving = removed;
        navPending = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);
                // A listener that finishNav removed, or that a newer shaderAnimate replaced, may
                // still be dispatched once this frame. It must not act; returning true lets the
                // frame draw.
                if (navPending != this) return true;
                navPending = null;
                navLeaving = null;
                // The top may have changed since; then there is nothing to play.
                if (shown.isEmpty() || top() != (push ? above : below)) return true;
                NavTransition started = NavTransition.start(
                    mounter, StackBox.this, id, above.id, cards, sheets, !push,
                    // Once the transition has begun, the screens themselves stay hidden.
                    () -> {
                        below.setVisibility(View.INVISIBLE);
                        above.setVisibility(View.INVISIBLE);
                    },
                    // The transition finished.
                    () -> {
                        navTransition = null;
                        settle(removed);
                    },
                    // The transition could not play; fall back to the screen's own motion.
                    () -> {
                        navTransition = null;
                        ownMotion(below, above, push, removed);
                    });
                // A null start falls back to the plain slide or fade at once.
                if (started == null) ownMotion(below, above, push, removed);
                else navTransition = started;
                return true;
            }
        };
        getViewTreeObserver().addOnPreDrawListener(navPending);
        invalidate();
        return true;
    }

    /**
     * The upper screen's own transition: none, a fade, or a slide.
     */
    private void ownMotion(ScreenBox below, ScreenBox above, boolean push, List<ScreenBox> removed) {
        if (above.animation == 2) settle(removed);
        else animate(below, above, push, above.animation == 1, 0, removed);
    }

    /**
     * Retire a shader transition: drop it and settle if it has not begun, or finish it if it has.
     */
    private void finishNav() {
        // A transition that has not begun: its listener is removed and the screens it would have
        // removed are settled now.
        if (navPending != null) {
            getViewTreeObserver().removeOnPreDrawListener(navPending);
            List<ScreenBox> removed = navLeaving;
            navPending = null;
            navLeaving = null;
            settle(removed);
        }
        NavTransition running = navTransition;
        navTransition = null;
        // navTransition is cleared before finish, so a finish callback that clears it again does
        // no harm.
        if (running != null) running.finish();
    }

    /** Park the shown screens at rest, with only the top visible, and drop the screens that left. */
    private void settle(List<ScreenBox> removed) {
        for (ScreenBox gone : removed) {
            // A screen shown again since it left stays.
            if (shown.contains(gone)) continue;
            // Hardware layers are dropped before removal and at rest; they are only wanted while
            // animating.
            gone.setLayerType(LAYER_TYPE_NONE, null);
            removeView(gone);
        }
        for (int i = 0; i < shown.size(); i++) {
            ScreenBox screen = shown.get(i);
            boolean top = i == shown.size() - 1;
            screen.setTranslationX(0);
            // Screens below the top keep alpha 0 and INVISIBLE. Making that pair of states true is
            // what lets dispatchDraw pick the one right below.
            screen.setAlpha(top ? 1 : 0);
            screen.setLayerType(LAYER_TYPE_NONE, null);
            screen.setVisibility(top ? View.VISIBLE : View.INVISIBLE);
        }
        transition = null;
        mounter.updateBack();
    }

    private Animator transition;

    /**
     * Slide or fade the pair of screens over 300ms, drawing both on hardware layers while it runs.
     */
    private void animate(
        ScreenBox below, ScreenBox above, boolean push, boolean fade, float from, List<ScreenBox> removed) {
        // The width is read once, so the whole animation uses the width the stack had when it
        // started.
        float width = getWidth();

        below.setVisibility(VISIBLE);
        above.setVisibility(VISIBLE);
        below.setAlpha(1);
        above.setAlpha(1);

        below.setLayerType(LAYER_TYPE_HARDWARE, null);
        above.setLayerType(LAYER_TYPE_HARDWARE, null);

        // The value is the top's offset fraction that place takes. A push runs 1 to 0; a pop runs
        // from to 1.
        ValueAnimator animator = ValueAnimator
            .ofFloat(push ? 1 : from, push ? 0 : 1);
        // A pop resumed mid-swipe only covers the rest of the travel. With from = 0.4, it runs
        // round(0.6 * 300) = 180ms.
        animator.setDuration(push ? 300 : Math.round((1 - from) * 300));
        animator.setInterpolator(new DecelerateInterpolator(1.5f));
        animator.addUpdateListener(a -> place(below, above, (float) a.getAnimatedValue(), width, fade));
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled animator still reaches onAnimationEnd. Settling then would undo the
                // state the superseding transition has already set.
                if (!cancelled) settle(removed);
            }
        });
        place(below, above, push ? 1 : from, width, fade);
        transition = animator;
        animator.start();
    }

    /**
     * Apply one frame: the top slides by {@code p} of the width while the screen under it moves a quarter of the
     * remaining travel the other way. {@code p} is the top's offset as a fraction of the width — {@code 0} at rest,
     * {@code 1} fully off. A fade instead keeps both at rest and sets the top's alpha.
     */
    private static void place(View below, View above, float p, float width, boolean fade) {
        if (fade) {
            above.setTranslationX(0);
            below.setTranslationX(0);
            // A fade push runs p from 1 to 0, so the top's alpha goes 0 to 1; a fade pop goes the
            // other way.
            above.setAlpha(1 - p);
            return;
        }
        // Example on a 1080px stack at p = 0.5: the top sits at 540px. The screen below sits at
        // -(0.5 * 1080 * 0.25) = -135px and reaches 0 as p reaches 1.
        above.setTranslationX(Math.round(p * width));
        below.setTranslationX(Math.round(-(1 - p) * width * 0.25f));
    }

    /** Whether any shown screen asks the tab bar to step aside. */
    boolean hidesBottomBar() {
        for (ScreenBox screen : shown) {
            if (screen.hidesBottomBar) return true;
        }
        return false;
    }

    /**
     * Tell the nearest tab bars whether this stack hides them. The bars are searched a few levels around the
     * ancestors, stopping at the first that has one or at the {@link NshView}.
     */
    void syncBottomBar(boolean animated) {
        // Only a visible, attached stack speaks for the bar.
        if (!isVisibleStack() || !isAttachedToWindow()) return;
        List<TabBarComponent> bars = new ArrayList<>();
        ViewParent ancestor = getParent();
        // Up to six ancestors are searched, each down to four levels. The search stops at the
        // first level that yields a bar.
        for (int depth = 0; depth < 6 && ancestor instanceof View; depth++) {
            View above = (View) ancestor;
            collectTabBars(above, 4, bars);
            if (!bars.isEmpty() || above instanceof NshView) break;
            ancestor = above.getParent();
        }
        if (bars.isEmpty()) return;
        boolean hidden = hidesBottomBar();
        for (TabBarComponent bar : bars) bar.setNavigationHidden(hidden, animated);
    }

    /**
     * Collect the visible tab bars within {@code depth} levels below the view.
     */
    private static void collectTabBars(View view, int depth, List<TabBarComponent> bars) {
        // Only visible branches are searched, so a hidden bar is never told.
        if (depth == 0 || view.getVisibility() != View.VISIBLE || !(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            if (child instanceof ComponentBox && ((ComponentBox) child).component instanceof TabBarComponent) {
                bars.add((TabBarComponent) ((ComponentBox) child).component);
                // A bar's own children are not searched.
                continue;
            }
            collectTabBars(child, depth - 1, bars);
        }
    }

    boolean canPop() {
        ScreenBox top = top();
        // A stack needs at least two shown screens to pop, and a top that does not prevent back.
        return shown.size() > 1 && top != null && !top.preventBack && isVisibleStack();
    }

    /**
     * Whether the top screen vetoes back while the stack is visible.
     */
    boolean preventsBack() {
        ScreenBox top = top();
        return top != null && top.preventBack && isVisibleStack();
    }

    /**
     * Whether this stack is shown and no frame from it up to the {@link NshView} is empty.
     */
    boolean isVisibleStack() {
        if (!isShown()) return false;
        ViewParent ancestor = this;
        while (ancestor instanceof View && !(ancestor instanceof NshView)) {
            View view = (View) ancestor;
            if (view.getLayoutParams() instanceof Box.Frame) {
                Box.Frame frame = (Box.Frame) view.getLayoutParams();
                // A Box.Frame with zero or negative width or height counts as hidden.
                if (frame.right <= frame.left || frame.bottom <= frame.top) return false;
            }
            ancestor = view.getParent();
        }
        return true;
    }

    /**
     * Whether a swipe-back may begin: a pop is possible and the top screen allows the gesture.
     */
    boolean canSwipe() {
        ScreenBox top = top();
        // canPop has already checked that top is non-null.
        return canPop() && top.gestureEnabled;
    }

    /** The entry point of every back — the system back and the header arrow alike. The screen hears of it first, and
     * a screen that prevents back is not popped. */
    void back() {
        ScreenBox top = top();
        if (top == null || !isVisibleStack()) return;
        // The screen is told of every back, even one it prevents; the 46 event is sent only when
        // the screen wants it.
        if (mounter.wants(top.id, Native.BACK_REQUEST)) mounter.event(top.id, Native.BACK_REQUEST);
        if (!top.preventBack) pop();
    }

    /** Prepare the pair for a back swipe, unless a transition is running. */
    void backStarted() {
        // A swipe may not start over a running, pending or shader transition. It would fight that
        // transition over the same translations and layers.
        if (!canSwipe() || transition != null || navTransition != null || navPending != null) return;

        // backProgress >= 0 marks a swipe in progress; -1 means none. The other swipe callbacks do
        // nothing while it is -1.
        backProgress = 0;
        ScreenBox below = shown.get(shown.size() - 2);
        below.setVisibility(VISIBLE);
        below.setAlpha(1);
        below.setLayerType(LAYER_TYPE_HARDWARE, null);
        top().setLayerType(LAYER_TYPE_HARDWARE, null);
        place(below, top(), 0, getWidth(), false);
    }

    /** Follow the swipe, moving the top up to 40% of the width. */
    void backProgressed(float progress) {
        if (backProgress < 0) return;
        backProgress = progress;
        // The swipe moves the top at most 40% of the width. Progress 1 on a 1080px stack gives
        // 432px.
        place(shown.get(shown.size() - 2), top(), 0.4f * progress, getWidth(), false);
    }

    /** The swipe was cancelled: animate the top back to rest and settle. */
    void backCancelled() {
        if (backProgress < 0) return;
        backProgress = -1;
        List<ScreenBox> none = new ArrayList<>();
        ScreenBox below = shown.get(shown.size() - 2);
        ScreenBox above = top();
        // Resume from the top's current offset fraction and run back to 0 in 200ms.
        float settle = above.getTranslationX() / Math.max(1, getWidth());
        ValueAnimator animator = ValueAnimator.ofFloat(settle, 0);
        animator.setDuration(200);
        animator.addUpdateListener(a -> place(below, above, (float) a.getAnimatedValue(), getWidth(), false));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled swipe removes no screen, so settle only resets the pair to rest.
                settle(none);
            }
        });
        transition = animator;
        animator.start();
    }

    /** Pop the top screen: the top leaves, the screen under it returns, and the stack settles after. */
    void pop() {
        if (!canPop()) return;
        finishNav();
        // A slide or fade still running ends first, so its settle cannot undo this pop's state.
        if (transition != null) transition.end();
        ScreenBox leaving = top();
        ScreenBox returning = shown.get(shown.size() - 2);
        mounter.hideKeyboardIn(leaving);
        // A pop during a swipe resumes from where the finger left the top.
        float resumeFrom = backProgress >= 0 ? leaving.getTranslationX() / Math.max(1, getWidth()) : 0;
        backProgress = -1;

        shown.remove(shown.size() - 1);
        // Keep the popped screen from coming back on the next reconcile.
        popped.add(leaving.id);
        List<ScreenBox> removed = new ArrayList<>();
        removed.add(leaving);

        // The shader transition starts from rest, so it is only used when the top has not been
        // dragged.
        if (resumeFrom == 0 && shaderAnimate(returning, leaving, false, removed)) syncBottomBar(true);
        else if (leaving.animation == 2) {
            settle(removed);
            syncBottomBar(false);
        } else {
            animate(returning, leaving, false, leaving.animation == 1, resumeFrom, removed);
            syncBottomBar(true);
        }
        // The event is sent after the stack has already changed. Unlike 46 in back, it is sent
        // without checking wants.
        mounter.event(leaving.id, Native.DISMISS);
    }

    /** One screen: its root, and its header toolbar. */
    static final class ScreenBox extends ViewGroup implements Node {
        final int id;
        final Box root;
        final Toolbar toolbar;
        private final BackArrow arrow;
        /**
         * The title shown after a leading node in {@link #leadRow}.
         */
        private final TextView leadTitle;
        private final HeaderRow leadRow;
        /** The platform's own leading inset, read once from the toolbar. */
        private final int themeInsetStart;
        /**
         * The centered title, a layout child of the Toolbar.
         */
        private final TextView centerTitle;
        /** The toolbar's top padding, in pixels. */
        private int barTop;
        /** How this screen animates: 1 fades, 2 is instant, anything else slides. */
        int animation;
        /** Whether this screen asks the tab bar to step aside. */
        boolean hidesBottomBar;
        /**
         * Whether a back swipe may start on this screen.
         */
        boolean gestureEnabled = true;
        /** Whether this screen vetoes back. A screen that may not be popped may not be swiped either. */
        boolean preventBack;
        private final Mounter mounter;

        /** The configuration the screen was last styled for. */
        private android.content.res.Configuration styledIn;

        ScreenBox(Context context, Mounter mounter, int id) {
            super(context);
            this.id = id;
            this.mounter = mounter;
            root = new Box(context, mounter, id);
            addView(root);

            toolbar = new Toolbar(context);
            arrow = new BackArrow(mounter.density);
            toolbar.setNavigationOnClickListener(view -> {
                if (getParent() instanceof StackBox) ((StackBox) getParent()).back();
            });
            // The toolbar's height is set in configure.
            addView(toolbar, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 0));

            leadTitle = new TextView(context);
            leadTitle.setSingleLine(true);
            leadTitle.setEllipsize(TextUtils.TruncateAt.END);
            leadRow = new HeaderRow(context);
            leadRow.setGravity(Gravity.CENTER_VERTICAL);
            // Read before any configure changes it, so the theme's inset can be restored when no
            // leading node is set.
            themeInsetStart = toolbar.getContentInsetStart();

            centerTitle = new TextView(context);
            centerTitle.setSingleLine(true);
            centerTitle.setEllipsize(TextUtils.TruncateAt.END);

            titleStyle();
            colors();
        }

        /**
         * The toolbar's leading inset when a leading node stands where the back arrow would.
         */
        private static final float LEADING_INSET = 4;
        private int titleColor;

        /**
         * Give every title the theme's toolbar title appearance.
         */
        private void titleStyle() {
            // A copy is kept, so later comparisons in restyle are against the configuration as it
            // was at styling.
            styledIn = new android.content.res.Configuration(getResources().getConfiguration());
            android.content.res.TypedArray attributes = getContext().obtainStyledAttributes(null,
                new int[]{android.R.attr.titleTextAppearance}, android.R.attr.toolbarStyle, 0);
            int style = attributes.getResourceId(0,
                android.R.style.TextAppearance_Material_Widget_Toolbar_Title);
            attributes.recycle();
            toolbar.setTitleTextAppearance(getContext(), style);
            leadTitle.setTextAppearance(style);
            centerTitle.setTextAppearance(style);
            leadTitle.setPaddingRelative(Math.round(16 * mounter.density), 0, 0, 0);
        }

        /** Re-style only when the configuration changed since the last styling. */
        private void restyle() {
            if (styledIn.diff(getResources().getConfiguration()) == 0) return;
            titleStyle();
            colors();
        }

        @Override
        protected void onConfigurationChanged(android.content.res.Configuration config) {
            super.onConfigurationChanged(config);
            restyle();
        }

        /** A detached screen hears of no configuration change, so it checks again when attached. */
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            restyle();
        }

        /**
         * The context colors are resolved from: the view's own, or a light or dark device theme when the mounter sets
         * an appearance.
         */
        private Context themed() {
            // Appearance 0 keeps the view's own context; any other value forces the light or dark
            // device theme.
            if (mounter.appearance == 0) return getContext();
            return new android.view.ContextThemeWrapper(getContext(),
                mounter.night()
                    ? android.R.style.Theme_DeviceDefault
                    : android.R.style.Theme_DeviceDefault_Light);
        }

        private void colors() {
            Context themed = themed();
            setBackgroundColor(themeColor(themed, android.R.attr.colorBackground, 0xffffffff));
            int text = themeColor(themed, android.R.attr.textColorPrimary, 0xff1f2328);
            // A color of 0 counts as unset and falls back to the theme. An explicit fully
            // transparent black can therefore not be chosen for the title, tint or background.
            toolbar.setTitleTextColor(titleColor != 0 ? titleColor : text);
            leadTitle.setTextColor(titleColor != 0 ? titleColor : text);
            centerTitle.setTextColor(titleColor != 0 ? titleColor : text);
            // A transparent bar has no background; otherwise the option's color or the theme's background.
            toolbar.setBackgroundColor(
                transparent ? 0 : background != 0 ? background : themeColor(themed, android.R.attr.colorBackground, 0xffffffff));
            arrow.setColor(tint != 0 ? tint : text);
        }

        /**
         * Re-apply every color after the appearance changed.
         */
        void appearanceChanged() {
            colors();
        }

        private int tint;
        private int background;
        private boolean transparent;

        @Override
        public int nodeId() {
            return id;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            setMeasuredDimension(width, height);
            // The root is measured exactly at its frame.
            Box.Frame frame = Box.frame(root);
            // Box.frame gives the root's position; the root is measured at exactly the frame's
            // size.
            root.measure(
                MeasureSpec.makeMeasureSpec(frame.right - frame.left, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(frame.bottom - frame.top, MeasureSpec.EXACTLY));
            toolbar.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(toolbar.getLayoutParams().height, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            Box.Frame frame = Box.frame(root);
            root.layout(frame.left, frame.top, frame.right, frame.bottom);

            // The bar spans the screen's width at the top.
            toolbar.layout(0, 0, right - left, toolbar.getMeasuredHeight());
        }

        /**
         * Pad the bar by the host's safe left and right insets and by {@link #barTop} on top.
         */
        void padToolbar() {
            float density = mounter.density;
            toolbar.setPadding(Math.round(mounter.host.safeLeft() * density), barTop,
                Math.round(mounter.host.safeRight() * density), 0);
        }

        /**
         * Apply the screen's options and fill the header with its title and the mounted header nodes.
         */
        void configure(Mounter mounter, String title, boolean toolbarOn,
            boolean transparent, int tint, int background, int titleColor, boolean back, boolean gesture, boolean preventBack, int animation,
            int backId, int rightId, int titleId, float heightDp, boolean centerTitle, boolean hidesBottomBar,
            boolean hasStack, String backLabel) {
            this.animation = animation;
            this.hidesBottomBar = hidesBottomBar;
            this.gestureEnabled = gesture;
            this.preventBack = preventBack;
            float density = mounter.density;
            toolbar.setVisibility(toolbarOn ? View.VISIBLE : View.GONE);

            // A text title applies only when no title node replaces it.
            boolean hasTitle = titleId < 0 && title != null && !title.isEmpty();
            boolean centered = centerTitle && hasTitle;
            // A mounted leading node and the text title then share one row at the start.
            boolean leading = !centerTitle && hasTitle && backId >= 0 && mounter.views.get(backId) != null;
            toolbar.setTitle(titleId < 0 && !leading && !centered ? title : null);

            int height = Math.round(heightDp * density);
            // Whatever exceeds the standard 56dp bar is padding on top.
            barTop = Math.max(0, height - Math.round(56 * density));
            padToolbar();
            ViewGroup.LayoutParams params = toolbar.getLayoutParams();
            params.height = height;
            toolbar.setLayoutParams(params);

            this.tint = tint;
            this.background = background;
            this.titleColor = titleColor;
            this.transparent = transparent;
            colors();

            // The back arrow shows only when asked for and there is a screen to go back to.
            boolean backShown = back && hasStack;
            toolbar.setNavigationIcon(backShown ? arrow : null);
            toolbar.setNavigationContentDescription(backShown ? upDescription(backLabel) : null);
            // A mounted leading node in place of the arrow gets a small inset instead of the theme's.
            boolean leftAction = !backShown && backId >= 0 && mounter.views.get(backId) != null;
            toolbar.setContentInsetsRelative(
                leftAction ? Math.round(LEADING_INSET * density) : themeInsetStart,
                toolbar.getContentInsetEnd());

            // Drop the header children of the previous configuration.
            for (int i = toolbar.getChildCount() - 1; i >= 0; i--) {
                View child = toolbar.getChildAt(i);
                if (child instanceof Box || child == leadRow || child == this.centerTitle)
                    toolbar.removeViewAt(i);
            }

            // Frees the previous leading node and leadTitle of this row, so they can be added to a
            // parent again.
            leadRow.removeAllViews();

            // With a leading row, the early return means no title node or centered title is added.
            if (leading) {
                add(mounter, rightId, Gravity.END);

                View target = mounter.views.get(backId);
                if (target.getParent() instanceof ViewGroup)
                    ((ViewGroup) target.getParent()).removeView(target);
                int[] size = mounter.headerSizes.get(backId);
                leadRow.addView(target, new LinearLayout.LayoutParams(
                    Math.max(1, size != null ? size[0] : 1),
                    Math.max(1, size != null ? size[1] : 1)));
                leadTitle.setText(title);
                leadRow.addView(leadTitle, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                toolbar.addView(leadRow, new Toolbar.LayoutParams(
                    Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT,
                    Gravity.START | Gravity.CENTER_VERTICAL));
                return;
            }

            add(mounter, backId, Gravity.START);

            if (!centerTitle) add(mounter, titleId, Gravity.START);
            add(mounter, rightId, Gravity.END);

            if (centerTitle) {
                add(mounter, titleId, Gravity.CENTER_HORIZONTAL);
            }

            if (centered) {
                this.centerTitle.setText(title);
                toolbar.addView(this.centerTitle, new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                    Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
        }

        /** The back arrow's spoken name: the given label, or the platform's own. */
        private static CharSequence upDescription(String backLabel) {
            if (backLabel != null) return backLabel;
            android.content.res.Resources system = android.content.res.Resources.getSystem();
            int id = system.getIdentifier("action_bar_up_description", "string", "android");
            // getIdentifier returns 0 when the platform has no such string, and the description is
            // then left unset.
            return id != 0 ? system.getString(id) : null;
        }

        /** Detach the node from whatever last held it and add it to the toolbar at the given gravity, vertically
         * centered. */
        private void add(Mounter mounter, int id, int gravity) {
            if (id < 0) return;
            View view = mounter.views.get(id);
            if (view == null) return;
            // A view may have only one parent, so the node is detached first.
            if (view.getParent() instanceof ViewGroup)
                ((ViewGroup) view.getParent()).removeView(view);
            int[] size = mounter.headerSizes.get(id);
            int width = size != null ? size[0] : 1;
            int height = size != null ? size[1] : 1;
            Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                Math.max(1, width), Math.max(1, height), gravity | Gravity.CENTER_VERTICAL);
            // Nodes at the end keep a 12dp margin from the bar's edge.
            if (gravity == Gravity.END)
                params.setMarginEnd(Math.round(12 * mounter.density));
            toolbar.addView(view, params);
        }

        /** A theme attribute, resolved off a context, falling back when the theme declares nothing. */
        private static int themeColor(Context context, int attribute, int fallback) {
            android.util.TypedValue value = new android.util.TypedValue();
            if (!context.getTheme().resolveAttribute(attribute, value, true)) return fallback;
            // A value that refers to a resource is resolved as a color state list's default color.
            // A raw color is read from data directly; any lookup failure yields the fallback.
            if (value.resourceId != 0) {
                try {
                    return context.getColorStateList(value.resourceId).getDefaultColor();
                } catch (Exception ignored) {
                    return fallback;
                }
            }
            return value.data;
        }

        /**
         * The leading header row: a leading node set before its title.
         */
        static final class HeaderRow extends LinearLayout {
            HeaderRow(Context context) {
                super(context);
            }
        }
    }

    /**
     * The back arrow, drawn as a path.
     */
    static final class BackArrow extends android.graphics.drawable.Drawable {
        private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Path path;
        private final int size;

        BackArrow(float density) {
            size = Math.round(24 * density);
            // The material arrow_back glyph in a 24dp viewport.
            path = new android.graphics.Path();
            path.moveTo(20 * density, 11 * density);
            path.lineTo(7.83f * density, 11 * density);
            path.lineTo(13.42f * density, 5.41f * density);
            path.lineTo(12 * density, 4 * density);
            path.lineTo(4 * density, 12 * density);
            path.lineTo(12 * density, 20 * density);
            path.lineTo(13.41f * density, 18.59f * density);
            path.lineTo(7.83f * density, 13 * density);
            path.lineTo(20 * density, 13 * density);
            path.close();
        }

        void setColor(int color) {
            paint.setColor(color);
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.save();
            // The path is built in the drawable's own 24dp box, so it is moved to the bounds'
            // top-left corner.
            canvas.translate(getBounds().left, getBounds().top);
            canvas.drawPath(path, paint);
            canvas.restore();
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter filter) {
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
