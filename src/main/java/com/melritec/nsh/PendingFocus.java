package com.melritec.nsh;

/**
 * A field owed focus once it can take it, with a safety timeout. */
final class PendingFocus {
    /** Nothing is waiting. */
    static final int NONE = 0;
    /** Still waiting. */
    static final int WAIT = 1;
    /** Focus the field now. */
    static final int FOCUS = 2;
    /** Safety timeout elapsed: give up. */
    static final int EXPIRED = 3;

    /**
     * Timeout in milliseconds, measured on the clock passed as `now`.
     */
    static final long TIMEOUT_MS = 3_000;

    // The field owed focus, 0 = none.
    private int id;
    private long since;

    int id() {
        return id;
    }

    /** Starts waiting to focus `id`. */
    void start(int id, long now) {
        // Replaces any field still waiting, which loses its pending focus.
        this.id = id;
        this.since = now;
    }

    /** Returns the id that was waiting (0 if none) and forgets it. */
    int clear() {
        int waiting = id;
        id = 0;
        return waiting;
    }

    /** Never while nothing waits; otherwise when `focus` is the waiting field,
     * is 1, or `moving` is set. */
    static boolean blurs(int focus, int waiting, boolean moving) {
        if (waiting == 0) {
            return false;
        }
        return focus == waiting || focus == 1 || moving;
    }

    /** One check of the owed field: focus it once `ready`, give up after the
     * timeout, wait otherwise. */
    int retry(boolean ready, long now) {
        if (id == 0) {
            return NONE;
        }
        // Readiness wins even after the timeout has passed.
        if (ready) {
            id = 0;
            return FOCUS;
        }
        // Inclusive: a start at 1000 expires on a check at 4000.
        if (now - since >= TIMEOUT_MS) {
            id = 0;
            return EXPIRED;
        }
        return WAIT;
    }
}
