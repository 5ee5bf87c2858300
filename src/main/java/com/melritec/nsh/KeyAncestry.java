package com.melritec.nsh;

/**
 * Which ancestor a key removal is for.
 */
final class KeyAncestry {
    private KeyAncestry() {
    }

    /** The anchor of the oldest installation, else the newest, else [root]. */
    static int parent(int oldest, int newest, int root) {
        // A negative anchor means absent: parent(-1, 5, 0) gives 5.
        return oldest >= 0 ? oldest : newest >= 0 ? newest : root;
    }
}
