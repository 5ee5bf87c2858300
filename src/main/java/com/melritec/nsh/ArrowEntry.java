package com.melritec.nsh;

import android.view.KeyEvent;
import android.view.View;

import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

/**Decides when an arrow key enters spatial focus navigation.*/
final class ArrowEntry {

    /**Up arrow.*/
    static final int DPAD_UP = KeyEvent.KEYCODE_DPAD_UP;
    /**Down arrow.*/
    static final int DPAD_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
    /**Left arrow.*/
    static final int DPAD_LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
    /**Right arrow.*/
    static final int DPAD_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    /**Focus search toward up.*/
    static final int FOCUS_UP = View.FOCUS_UP;
    /**Focus search toward down.*/
    static final int FOCUS_DOWN = View.FOCUS_DOWN;
    /**Focus search toward left.*/
    static final int FOCUS_LEFT = View.FOCUS_LEFT;
    /**Focus search toward right.*/
    static final int FOCUS_RIGHT = View.FOCUS_RIGHT;

    /**Hides the constructor.*/
    private ArrowEntry() { }

    /**
     * Reports whether a key code is one of the four arrows.
     *
     * @param code key code
     * @return {@code true} when the key is an arrow
     */
    static boolean arrow(final int code) {
        return DPAD_UP == code || DPAD_DOWN == code || DPAD_LEFT == code || DPAD_RIGHT == code;
    }

    /**
     * Maps an arrow key code to its focus-search direction.
     *
     * @param code arrow key code
     * @return the matching focus direction, or 0 for a non-arrow key
     */
    static int direction(final int code) {
        // The key codes equal KeyEvent.KEYCODE_DPAD_UP through KEYCODE_DPAD_RIGHT. The results
        // equal View.FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT and FOCUS_RIGHT.
        switch (code) {
            case DPAD_UP:
                return FOCUS_UP;
            case DPAD_DOWN:
                return FOCUS_DOWN;
            case DPAD_LEFT:
                return FOCUS_LEFT;
            case DPAD_RIGHT:
                return FOCUS_RIGHT;
            default:
                // 0 is none of the four focus directions, so callers can test for it.
                return 0;
        }
    }

    /**
     * Reports whether an arrow should enter spatial focus navigation: both
     * flags set, an arrow key, and the supplier reporting false.
     *
     * @param code arrow key code
     * @param noModifiers whether the key is pressed without modifiers
     * @param unfocused whether nothing inside the view has focus
     * @param routed supplies whether the key is already taken care of
     * @return {@code true} when the arrow enters navigation
     */
    static boolean enters(final int code, final boolean noModifiers, final boolean unfocused, final BooleanSupplier routed) {
        // The supplier is checked last, so it is never called for a non-arrow key, a key with
        // modifiers or a view whose content has focus.
        return unfocused && noModifiers && arrow(code) && !routed.getAsBoolean();
    }

    /**
     * Finds the first candidate index matching a predicate; falls back to 0
     * when none does, or -1 when there are no candidates.
     *
     * @param count number of candidates
     * @param target predicate over a candidate index
     * @return index of the first matching candidate, 0, or -1
     */
    static int stop(final int count, final IntPredicate target) {
        for (int index = 0; index < count; ++index) {
            if (target.test(index)) {
                return index;
            }
        }
        // When nothing matches, the first candidate is used. For example, count 3 with no match
        // gives 0, while count 0 gives -1, meaning there is nothing to stop on.
        return count > 0 ? 0 : -1;
    }
}
