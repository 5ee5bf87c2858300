/*
 * Tracks whether the current gesture began outside the menu. An outside down is taken, and its up
 * dismisses the menu. A cancel ends the gesture without dismissing. Other actions are taken while
 * the gesture is outside. Gestures that start inside pass through.
 */
package com.melritec.nsh;

import android.view.MotionEvent;

/** Pure outside-touch reducer for menu dismissal. */
final class MenuOutsideTouch
{
    static final int ACTION_DOWN = MotionEvent.ACTION_DOWN;
    static final int ACTION_UP = MotionEvent.ACTION_UP;
    static final int ACTION_CANCEL = MotionEvent.ACTION_CANCEL;

    static final int PASS = 0;
    static final int TAKE = 1;
    static final int DISMISS = 2;

    private boolean outside;

    int on(int action, boolean outside)
    {
        return switch (action)
        {
            case ACTION_DOWN -> {
                // The outside flag is set only on down, so the outside argument of later actions
                // is ignored.
                this.outside = outside;
                yield outside ? TAKE : PASS;
            }
            case ACTION_UP -> {
                if (!this.outside) yield PASS;
                this.outside = false;
                yield DISMISS;
            }
            case ACTION_CANCEL -> {
                if (!this.outside) yield PASS;
                this.outside = false;
                yield TAKE;
            }
            default -> this.outside ? TAKE : PASS;
        };
    }
}
