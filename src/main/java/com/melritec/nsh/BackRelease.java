package com.melritec.nsh;

/**
 * Tracks a back key press from its down to its up, so that the release of a press already handled is dropped.
 *
 * <p>A press is held after {@link #press}, and {@link #take} marks a held press as handled. Its release, matched by the key's down time, is then swallowed. Pure state machine, so it is tested apart from Android's key plumbing.
 */
final class BackRelease {
    private static final int IDLE = 0;
    private static final int HELD = 1;
    private static final int RELEASED = 2;

    private int state = IDLE;
    private long downTime;

    /**
     * A new press replaces any earlier one, held or taken.
     */
    void press(long downTime) {
        this.downTime = downTime;
        this.state = HELD;
    }

    boolean held() {
        return state == HELD;
    }

    /** Marks a held press as handled, so its release is dropped. False when nothing is held. */
    boolean take() {
        if (state != HELD)
            return false;
        state = RELEASED;
        return true;
    }

    /** False when this is the release of a taken press, which must be dropped. Goes idle after a taken press or on a release matching the press. */
    boolean up(long downTime) {
        // For example, press(10), take() and then up(10) returns false and goes idle. up(20) while
        // held returns true and the press stays held.
        boolean same = downTime == this.downTime;
        boolean own = state == RELEASED && same;
        if (state == RELEASED || same) state = IDLE;
        return !own;
    }

    void reset() {
        state = IDLE;
    }
}
