/*
 * Hosts one modal's view tree in its own full-screen, transparent Dialog window, built by
 * present() and taken down by dismiss() or when the host leaves its window. show() presents the
 * dialog and reveals the container by sliding up (animation 0), fading in (1) or at once (2), or
 * through a NavTransition shader when one is wanted; dismiss() runs the reverse and then sends
 * DISMISS to the mounter. The single pending transition completion is kept in ending, and
 * finishChange() runs it before each show, leaveWindow and dismiss so a half-done transition
 * settles before the next change. The inner Container sizes the root Box below the status bar,
 * routes touches and keys, and reports size and insets to the mounter in density-independent
 * units.
 */
package com.melritec.nsh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.window.OnBackInvokedDispatcher;

import java.util.Arrays;

final class ModalHost {
    final int id;
    final Mounter mounter;
    final Box root;
    private final Container container;
    private final KeyDispatch keys;
    private Dialog dialog;
    /**
     * True from the start of dismiss() until its removal step runs; shown() is false during that
     * time.
     */
    private boolean closing;
    /**
     * True between leaveWindow() and enterWindow() or dismiss(): the modal is still open but has
     * no dialog.
     */
    private boolean away;
    private View awayFocus;
    /**
     * Set only by a BACK press with repeat count 0, so a release whose press this dialog never saw
     * does not close it.
     */
    private boolean backKeyDown;
    /**
     * Completion of the transition now running, or null; finishChange() consumes it.
     */
    private Runnable ending;
    private boolean translucent;
    int animation;
    boolean closeOnEscape = true;
    ModalHost(Context context, Mounter mounter, int id) {
        this.mounter = mounter;
        this.id = id;
        root = new Box(context, mounter, id);
        container = new Container(context);
        keys = new KeyDispatch(mounter, container, id);
        container.content.addView(root);
        mirror(mounter.rtl);
    }
    void mirror(boolean rtl) {
        container.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }
    void setStatusBarTranslucent(boolean value) {
        // Skips the relayout when nothing changes; statusBar() reads this flag during measure and
        // layout.
        if (translucent == value) return;
        translucent = value;
        container.requestLayout();
    }
    void densityChanged() {
        // Null never equals the new values in report(), so the next report is sent even if the
        // pixel sizes are unchanged, now divided by the new density.
        container.reported = null;
        container.requestLayout();
        container.post(container::report);
    }
    TouchTracker touches() { return container.touches; }
    boolean shown() { return dialog != null && !closing; }
    View window() {
        Window window = dialogWindow();
        return window == null ? null : window.getDecorView();
    }
    /**
     * Null while closing, while away, and before the dialog is showing.
     */
    Window dialogWindow() { return shown() && dialog.isShowing() ? dialog.getWindow() : null; }
    void focusRoot() { container.requestFocus(); }
    static boolean isRoot(View view) { return view instanceof Container; }
    void show() {
        // A show during a closing animation carries on and builds a new dialog; the old removal
        // later clears dialog only if it still holds the old one.
        if (dialog != null && !closing) return;
        finishChange();
        closing = false;
        away = false;
        awayFocus = null;
        present();
        Runnable reveal = () -> {
            if (animation == 2) { mounter.event(id, Native.SHOW); return; }
            // Slide case: starts one container height below, e.g. 800 px, and eases to 0 over 300
            // ms.
            if (animation == 0) container.setTranslationY(container.getHeight());
            container.animate().alpha(1f).translationY(0f).setDuration(300)
                .setInterpolator(new DecelerateInterpolator(1.5f))
                .setListener(new android.animation.AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(android.animation.Animator animation) {
                        // The view's animator is reused, so a listener left on it would also fire
                        // at the end of later animations.
                        container.animate().setListener(null);
                        mounter.event(id, Native.SHOW);
                    }
                }).start();
        };
        if (shaderIn(dialog, reveal)) return;
        // Fade starts from alpha 0; the reveal is posted so getHeight() is set by layout before
        // the slide reads it.
        container.setAlpha(animation == 1 ? 0f : 1f);
        container.post(reveal);
    }
    private void present() {
        Context context = mounter.context;
        dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar) {
            @Override public void onBackPressed() { backPressed(); }
        };
        // A view can have only one parent, and the container may still be in an earlier dialog's
        // window.
        if (container.getParent() instanceof ViewGroup) ((ViewGroup) container.getParent()).removeView(container);
        dialog.setContentView(container);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(0);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Edge-to-edge drawing: the dialog does not pad for system bars, so Container handles
            // the insets itself.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.setNavigationBarContrastEnforced(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false);
            } else {
                window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
        container.setBackgroundColor(Color.TRANSPARENT);
        // Not cancelable, so the dialog never closes itself; every back route goes through
        // backPressed().
        dialog.setCancelable(false);
        backKeyDown = false;
        dialog.setOnKeyListener((d, code, event) -> backKey(event));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later back gestures arrive through this callback.
            dialog.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::backPressed);
        }
        dialog.show();
        if (!container.hasFocus()) container.requestFocus();
        // Focus may not be set right after show(), so it is checked again once the window has laid
        // out.
        container.post(() -> {
            if (closing || dialog == null) return;
            if (container.findFocus() == null) container.requestFocus();
        });
        // Copy the host activity's light system-bar appearance onto the dialog.
        matchSystemBars(window);
    }

    void leaveWindow() {
        if (dialog == null) return;
        // Running the pending completion may already have removed the dialog, so the state is
        // checked again below.
        finishChange();
        container.animate().cancel();
        if (dialog == null || closing) return;
        // Hide the dialog while away from the window without closing the modal.
        container.setAlpha(1f);
        container.setTranslationY(0f);
        // Kept so enterWindow() can put focus back on the same view.
        awayFocus = container.findFocus();
        // Clears held-key state so no key stays pressed while the dialog is gone.
        keys.focusLost();
        if (mounter.handle() != 0) Native.keyReset(mounter.handle());
        Dialog old = dialog;
        // Cleared before dismiss() so shown() is already false during the old dialog's teardown.
        dialog = null;
        away = true;
        old.dismiss();
        // Detaches the container so present() can place it in a new dialog.
        if (container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
    }

    void enterWindow() {
        if (!away) return;
        away = false;
        present();
        View restore = awayFocus;
        awayFocus = null;
        // Focus is restored only to a view still inside the container; the container itself gets
        // focus from present().
        if (restore != null && restore != container && isAncestor(container, restore)) {
            restore.requestFocus();
        }
    }

    View focus() { return container.findFocus(); }

    /**
     * Walks child's parent chain upward; a detached view reaches null and gives false.
     */
    private static boolean isAncestor(View parent, View child) {
        for (ViewParent cursor = child.getParent(); cursor != null; cursor = cursor.getParent()) {
            if (cursor == parent) return true;
        }
        return false;
    }
    private boolean throughShader() {
        return NavTransition.wanted(mounter, id);
    }
    /**
     * Clears ending before running it, so a completion that sets ending again is kept and none
     * runs twice.
     */
    private void finishChange() {
        Runnable finish = ending;
        ending = null;
        if (finish != null) finish.run();
    }
    /**
     * Returns false when no shader is wanted; otherwise hides the container and starts the
     * transition just before its first draw.
     */
    private boolean shaderIn(Dialog beginning, Runnable reveal) {
        if (!throughShader()) return false;
        container.setAlpha(0f);
        Runnable fallback = () -> {
            container.setAlpha(animation == 1 ? 0f : 1f);
            container.post(reveal);
        };
        Runnable shaded = () -> {
            container.setAlpha(1f);
            mounter.event(id, Native.SHOW);
        };
        // A one-slot array lets the listener refer to itself to unregister.
        android.view.ViewTreeObserver.OnPreDrawListener[] ready = new android.view.ViewTreeObserver.OnPreDrawListener[1];
        ready[0] = () -> {
            container.getViewTreeObserver().removeOnPreDrawListener(ready[0]);
            Window window = beginning.getWindow();
            // Gives up if the show was superseded: finishChange already ran, another dialog
            // replaced this one, or it is closing; true lets the draw go on.
            if (ending == null || dialog != beginning || closing || window == null) return true;
            ending = null;
            NavTransition transition = NavTransition.start(mounter, (ViewGroup) window.getDecorView(),
                id, id, new View[] { mounter.host }, new View[] { mounter.host, container }, false,
                () -> {}, () -> { ending = null; shaded.run(); },
                () -> { ending = null; fallback.run(); });
            // With no transition, the ordinary reveal runs; otherwise finishing early jumps the
            // transition to its end.
            if (transition == null) fallback.run(); else ending = transition::finish;
            return true;
        };
        // Placeholder for the time before the first draw: finishing now unregisters the listener
        // and shows the modal fully visible with SHOW.
        ending = () -> {
            container.getViewTreeObserver().removeOnPreDrawListener(ready[0]);
            shaded.run();
        };
        container.getViewTreeObserver().addOnPreDrawListener(ready[0]);
        return true;
    }

    void statusBar(int foreground, boolean hasCutout, boolean transparent) {
        // Ignored when no dialog is up or while closing.
        if (dialog == null || closing) return;
        SystemUi.statusBar(dialog.getWindow(), foreground, hasCutout, transparent);
    }
    void systemBars(int foreground, boolean hasCutout, boolean transparent) {
        if (dialog == null || closing) return;
        matchSystemBars(dialog.getWindow());
        statusBar(foreground, hasCutout, transparent);
    }

    /**
     * Copies only the two light-bar bits. Example: owner has light status bars but dark navigation
     * bars, so the dialog gets light status bars and its light-navigation bit is cleared; its
     * other appearance bits stay.
     */
    private void matchSystemBars(Window target) {
        Activity owner = SystemUi.activity(mounter.context);
        if (target == null || owner == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController source = owner.getWindow().getInsetsController();
            WindowInsetsController destination = target.getInsetsController();
            if (source == null || destination == null) return;
            int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            destination.setSystemBarsAppearance(source.getSystemBarsAppearance() & mask, mask);
        } else {
            View destination = target.getDecorView();
            destination.setSystemUiVisibility((destination.getSystemUiVisibility()
                    & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR))
                | (owner.getWindow().getDecorView().getSystemUiVisibility()
                    & (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)));
        }
    }
    /**
     * Consumes every BACK event so the dialog's default handling never sees one; closes only on a
     * release, not canceled, after a first press. Other keys return false.
     */
    private boolean backKey(android.view.KeyEvent event) {
        if (event.getKeyCode() != android.view.KeyEvent.KEYCODE_BACK) return false;
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0) backKeyDown = true;
        } else if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
            boolean close = backKeyDown && !event.isCanceled();
            backKeyDown = false;
            if (close) backPressed();
        }
        return true;
    }
    void backPressed() {
        backKeyDown = false;
        // The close request is sent only when not already closing; the modal dismisses itself only
        // when closeOnEscape is set, otherwise it stays up.
        if (closing) return;
        mounter.requestClose(id, "cancel");
        if (closeOnEscape) { dismiss(); mounter.modalClosed(this); }
    }
    void dismiss() {
        // Away from its window the modal has no dialog to take down, so it closes at once.
        if (away) {
            away = false;
            awayFocus = null;
            mounter.host.keyboardFromModal(0);
            mounter.event(id, Native.DISMISS);
            return;
        }
        // A second dismiss during the closing animation does nothing.
        if (dialog == null || closing) return;
        finishChange();
        closing = true;
        keys.focusLost();
        if (mounter.handle() != 0) Native.keyReset(mounter.handle());
        // Hides the keyboard and tells the host the modal's keyboard height is now 0.
        mounter.hideKeyboardIn(container);
        mounter.host.keyboardFromModal(0);
        Dialog old = dialog;
        // Removal step shared by the transition, the animation and the no-animation path; it sends
        // DISMISS last.
        Runnable remove = () -> {
            old.dismiss();
            if (dialog == old) dialog = null;
            closing = false;
            mounter.event(id, Native.DISMISS);
        };
        Window window = old.getWindow();
        // A shader transition is used only when wanted and the window exists; its third callback
        // falls back to animateOut.
        NavTransition transition = throughShader() && window != null
            ? NavTransition.start(mounter, (ViewGroup) window.getDecorView(), id, id,
                new View[] { mounter.host }, new View[] { mounter.host, container }, true,
                () -> container.setAlpha(0f), () -> { ending = null; remove.run(); },
                () -> { ending = null; animateOut(remove); })
            : null;
        if (transition != null) { ending = transition::finish; return; }
        animateOut(remove);
    }
    /**
     * 2 removes at once; 1 fades to 0; 0 slides down by the container height at full alpha; both
     * take 250 ms.
     */
    private void animateOut(Runnable remove) {
        if (animation == 2) { remove.run(); return; }
        container.animate().alpha(animation == 1 ? 0f : 1f)
            .translationY(animation == 0 ? container.getHeight() : 0f).setDuration(250)
            .setListener(new android.animation.AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(android.animation.Animator animation) {
                    container.animate().setListener(null); remove.run();
                }
            }).start();
    }
    private final class Container extends ViewGroup {
        final ViewGroup content;
        private final TouchTracker touches;
        private int keyboard;
        /**
         * Last sent {width, height, top, right, bottom, left} in pixels; report() skips sending
         * when equal.
         */
        private int[] reported = new int[6];
        /**
         * On leaving touch mode with nothing focused, the container takes focus so keys have a
         * target.
         */
        private final android.view.ViewTreeObserver.OnTouchModeChangeListener keyboardFocus = touch -> {
            if (!touch && hasWindowFocus() && getRootView().findFocus() == null) requestFocus();
        };
        Container(Context context) {
            super(context);
            setFocusable(true); setFocusableInTouchMode(true);
            // Before-descendants lets the container itself take focus ahead of its children.
            setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS); setDefaultFocusHighlightEnabled(false);
            touches = new TouchTracker(mounter, this); mounter.touchTrackers.add(touches);
            // Places root at its own Box.frame, measured exactly to the frame's width and height.
            content = new ViewGroup(context) {
                @Override protected void onMeasure(int width, int height) {
                    setMeasuredDimension(MeasureSpec.getSize(width), MeasureSpec.getSize(height));
                    Box.Frame frame = Box.frame(root);
                    root.measure(MeasureSpec.makeMeasureSpec(frame.right - frame.left, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(frame.bottom - frame.top, MeasureSpec.EXACTLY));
                }
                @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                    Box.Frame frame = Box.frame(root);
                    root.layout(frame.left, frame.top, frame.right, frame.bottom);
                }
            };
            addView(content);
        }

        @Override public void notifySubtreeAccessibilityStateChanged(
            View source, View changed, int changes) {
            // Accessibility changes the mounter is holding are not passed up the tree.
            if (!mounter.holdsReport(changed)) {
                super.notifySubtreeAccessibilityStateChanged(source, changed, changes);
            }
        }

        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            // keyboardTap may return a new event; only such a copy is recycled, never the caller's
            // event.
            MotionEvent adjusted = mounter.keyboardTap(event);
            boolean consumed = touches.onTouch(adjusted);
            boolean dispatched = super.dispatchTouchEvent(adjusted);
            if (adjusted != event) adjusted.recycle();
            // Handled if either the tracker or the child views handled it.
            return dispatched || consumed;
        }
        @Override public boolean dispatchKeyEvent(android.view.KeyEvent event) {
            // KeyDispatch gets each key first; the view tree sees only keys it leaves.
            if (keys.dispatchKeyEvent(event)) return true;
            return super.dispatchKeyEvent(event);
        }
        @Override public boolean dispatchKeyShortcutEvent(android.view.KeyEvent event) {
            if (keys.dispatchKeyShortcutEvent(event)) return true;
            return super.dispatchKeyShortcutEvent(event);
        }
        @Override public void onWindowFocusChanged(boolean focus) {
            super.onWindowFocusChanged(focus);
            // Losing window focus resets key state, as in leaveWindow(); regaining it restores
            // focus if none is set.
            if (!focus) {
                keys.focusLost();
                if (mounter.handle() != 0) Native.keyReset(mounter.handle());
            }
            else if (findFocus() == null) requestFocus();
        }
        /**
         * Added here and removed on detach, so the listener lives only while attached.
         */
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            getViewTreeObserver().addOnTouchModeChangeListener(keyboardFocus);
        }
        @Override protected void onDetachedFromWindow() {
            getViewTreeObserver().removeOnTouchModeChangeListener(keyboardFocus);
            super.onDetachedFromWindow();
        }
        @Override protected void onMeasure(int width, int height) {
            int w = MeasureSpec.getSize(width), h = MeasureSpec.getSize(height);
            setMeasuredDimension(w, h);
            // Content starts below the status bar unless the modal is translucent.
            content.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, h - statusBar()), MeasureSpec.EXACTLY));
        }
        /**
         * 0 when translucent or before insets exist, so content then starts at the top.
         */
        private int statusBar() {
            if (translucent) return 0;
            WindowInsets insets = getRootWindowInsets();
            if (insets == null) return 0;
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? insets.getInsets(WindowInsets.Type.statusBars()).top
                : insets.getSystemWindowInsetTop();
        }
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            content.layout(0, statusBar(), right - left, bottom - top); report();
        }
        /**
         * Reports the keyboard's top in screen pixels. Example: container at screen y 0, height
         * 2000, keyboard 800 gives 1200; no keyboard gives Integer.MAX_VALUE.
         */
        @Override public WindowInsets onApplyWindowInsets(WindowInsets insets) {
            int height = keyboardHeight(insets);
            if (height != keyboard) {
                keyboard = height;
                int[] location = new int[2];
                getLocationOnScreen(location);
                mounter.keyboard(height > 0 ? location[1] + getHeight() - height : Integer.MAX_VALUE);
                mounter.host.keyboardFromModal(height);
                requestLayout();
            }
            report();
            return super.onApplyWindowInsets(insets);
        }
        /**
         * Before Android 11 the bottom inset counts as keyboard only above the navigation bar
         * height. Example: bar 126 and inset 126 give 0; inset 900 gives 900.
         */
        private int keyboardHeight(WindowInsets insets) {
            if (insets == null) return 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return insets.getInsets(WindowInsets.Type.ime()).bottom;
            }
            int bottom = insets.getSystemWindowInsetBottom();
            return bottom > navigationBarHeight() ? bottom : 0;
        }
        private int navigationBarHeight() {
            // Identifier 0 means the resource is absent, read as no navigation bar.
            int resource = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            return resource == 0 ? 0 : getResources().getDimensionPixelSize(resource);
        }
        private void report() {
            int top = 0, right = 0, bottom = 0, left = 0;
            WindowInsets insets = getRootWindowInsets();
            if (insets != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    android.graphics.Insets system = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                    top = system.top; right = system.right; bottom = system.bottom; left = system.left;
                } else {
                    top = insets.getSystemWindowInsetTop();
                    right = insets.getSystemWindowInsetRight();
                    bottom = insets.getSystemWindowInsetBottom();
                    left = insets.getSystemWindowInsetLeft();
                    int navigation = navigationBarHeight();
                    // Caps the bottom inset at the navigation bar so an open keyboard is not
                    // reported as a system inset.
                    if (bottom > navigation) bottom = navigation;
                }
            }
            // Top inset is reported minus the content offset. Example: status bar 60 px, not
            // translucent, gives content top 60 and reported top 0; translucent gives 0 and 60.
            int contentTop = statusBar(), reportedTop = Math.max(0, top - contentTop);
            int[] values = { getWidth(), Math.max(0, getHeight() - contentTop), reportedTop, right, bottom, left };
            // Width 0 means not yet laid out; identical values are not sent again.
            if (values[0] == 0 || Arrays.equals(values, reported)) return;
            reported = values; float density = mounter.density;
            // Pixels to dp. Example: width 1080 at density 2.75 is about 392.7.
            mounter.rootSize(id, values[0] / density, values[1] / density,
                values[2] / density, values[3] / density, values[4] / density, values[5] / density);
        }
    }
}
