package com.melritec.nsh;

/**
 * Scroll callbacks for a host. Implement only callbacks you need. */
public interface NshScrollListener {
    void onScroll(int x, int y, int previousX, int previousY);

    /**
     * Only onScroll must be implemented; size changes are ignored by default.
     */
    default void onContentSizeChange(int contentWidth, int contentHeight) {}
}
