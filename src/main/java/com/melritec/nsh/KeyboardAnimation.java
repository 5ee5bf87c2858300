/*
 * Registers a window insets animation callback on the view that reacts only to animations
 * including the IME. For those it stores the duration in view.keyboardDuration and hands the
 * interpolator and duration to mounter.keyboardMotion. Insets pass through unchanged, and dispatch
 * continues into child views.
 */
package com.melritec.nsh;

import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;

import java.util.List;

final class KeyboardAnimation {
    private KeyboardAnimation() {}

    static void install(NshView view, Mounter mounter) {
        view.setWindowInsetsAnimationCallback(new WindowInsetsAnimation.Callback(
                WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
            @Override
            public void onPrepare(WindowInsetsAnimation animation) {
                if ((animation.getTypeMask() & WindowInsets.Type.ime()) == 0) return;
                long duration = animation.getDurationMillis();
                // A negative duration is ignored, so neither the view nor mounter is updated.
                if (duration < 0) return;
                view.keyboardDuration = duration;
                mounter.keyboardMotion(animation.getInterpolator(), duration);
            }

            @Override
            public WindowInsets onProgress(WindowInsets insets, List<WindowInsetsAnimation> running) {
                return insets;
            }
        });
    }
}
