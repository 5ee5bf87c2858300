package com.melritec.nsh;

import android.os.Build;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedCallback;

/** Back handling, split for the API level: where {@link OnBackAnimationCallback} exists the gesture's progress is followed; elsewhere a plain back invoked callback only handles the back itself. */
final class BackCallbacks {
    private BackCallbacks() {
    }

    /**
     * Returned as Object because OnBackAnimationCallback exists only from API 34. Below it, only
     * the final back reaches the view.
     */
    static Object create(NshView view, Mounter mounter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            return new Animated(view, mounter);
        OnBackInvokedCallback callback = view::handleBack;
        return callback;
    }

    private static final class Animated implements OnBackAnimationCallback {
        private final NshView view;
        private final Mounter mounter;
        private StackBox stack;
        private boolean following;
        private float progress;
        private String edge;


        Animated(NshView view, Mounter mounter) {
            this.view = view;
            this.mounter = mounter;
        }


        @Override
        public void onBackStarted(BackEvent event) {
            // Decided once at the start. The rest of the gesture follows the same path.
            following = mounter.followsBack();
            if (following) {
                // The host draws the gesture: hand it the motion.
                edge = edge(event);
                progress = event.getProgress();
                mounter.backProgress("start", progress, edge);
                stack = null;
            } else {
                // A null stack means the progress events of this gesture are ignored.
                stack = mounter.wantsBack() ? mounter.backStack() : null;
                // A stack that can swipe follows the gesture itself, unless a modal, a selection
                // or a back listener stands in the way.
                boolean swipes = stack != null && !mounter.hasShownModal() && !mounter.hasSelection() && !mounter.listensToBack() && stack.canSwipe();
                if (swipes)
                    stack.backStarted();
                else
                    stack = null;
            }
        }


        @Override
        public void onBackProgressed(BackEvent event) {
            if (following) {
                progress = event.getProgress();
                mounter.backProgress("move", progress, edge);
            } else if (stack != null)
                stack.backProgressed(event.getProgress());
        }


        @Override
        public void onBackCancelled() {
            if (following)
                mounter.backProgress("cancel", progress, edge);
            following = false;
            if (stack != null) {
                stack.backCancelled();
                stack = null;
            }
            // The view hears of every cancel, whichever path the gesture took.
            view.backCancelled();
        }


        @Override
        public void onBackInvoked() {
            if (following)
                mounter.backProgress("end", progress, edge);
            following = false;
            // An invoked gesture drops the stack without backCancelled(). handleBack() completes
            // the back.
            stack = null;
            view.handleBack();
        }


        private static String edge(BackEvent event) { return switch (event.getSwipeEdge()) {
            case BackEvent.EDGE_LEFT -> "left";
            case BackEvent.EDGE_RIGHT -> "right";
            // Any other edge is sent as null.
            default -> null;
        }; }
    }
}
