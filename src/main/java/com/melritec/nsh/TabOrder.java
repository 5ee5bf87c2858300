package com.melritec.nsh;

/// Focus traversal over a row of tab items.
final class TabOrder {
    /// The item a traversal moves to, or -1 when there is none to move to: an
    /// empty list, or `current` already at the end of `forward`'s direction.
    /// `current` is -1 when no item is focused.
    static int next(int current, int count, boolean forward) {
        // For example, with a count of 3, next(-1, 3, false) is 2 and next(2, 3, true) is -1.
        if (count <= 0) return -1;
        if (forward) {
            if (current < 0) return 0;
            return current + 1 < count ? current + 1 : -1;
        } else if (current < 0) {
            return count - 1;
        } else {
            return current > 0 ? current - 1 : -1;
        }
    }

    private TabOrder() {}
}
