package com.melritec.nsh;

/**
 * Focus decisions from a box's traversal setting: 1 is on, 0 is off, anything else (-1) is automatic.
 */
final class Focusable {
    private Focusable() {
    }

    /**
     * Never when [reachable] is false; otherwise on or off as [traversal] says, and [fallback] when
     * traversal is automatic.
     */
    static boolean stop(int traversal, boolean fallback, boolean reachable) {
        if (!reachable) return false;
        if (traversal == 0) return false;
        if (traversal == 1) return true;
        // Any traversal value besides 0 and 1 counts as automatic here. An unreachable box never
        // stops, even with traversal on.
        return fallback;
    }

    /** Only a box with traversal on takes focus from a touch. */
    static boolean touch(int traversal) {
        return traversal == 1;
    }

    /** Traversal on, or automatic (-1) with focus in no input or hosted box and no touch mode. */
    static boolean pointer(int traversal, boolean fieldFocused, boolean touchMode) {
        if (traversal == 1) return true;
        // Only exactly -1 counts as automatic here, so a value such as 2 gives false, although
        // stop treats it as automatic.
        return traversal == -1 && !fieldFocused && !touchMode;
    }
}
