package com.melritec.nsh;

final class WindowGaps {
    private WindowGaps() {}

    /**
     * Returns the {left, top, right, bottom} gaps. For example, origin {10,50}, root origin {0,0},
     * inner size 300×500 and a 320×600 window give {10,50,10,50}.
     */
    static int[] of(int[] origin, int innerWidth, int innerHeight, int[] rootOrigin, int width, int height) {
        int x = origin[0] - rootOrigin[0], y = origin[1] - rootOrigin[1];
        return new int[] { x, y, width - x - innerWidth, height - y - innerHeight };
    }
}
