/*
 * Gives a host a view onto one ScrollBox that stays valid only while the box is mounted and its
 * hostKey still equals the id captured at creation. Once that check fails, getters return 0 or
 * null and actions do nothing. Listeners go straight into the box's hostListeners list.
 */
package com.melritec.nsh;

import android.view.View;

/**
 * Host handle to a scroll box. */
public final class NshScrollHandle {
    private final ScrollBox box;
    private final String nativeId;

    NshScrollHandle(ScrollBox box, String nativeId) {
        this.box = box;
        this.nativeId = nativeId;
    }

    /**
     * Example: after the box is re-keyed to another id, this turns false even though the box is
     * still mounted.
     */
    public boolean isAlive() {
        return !box.unmounted && nativeId.equals(box.hostKey);
    }

    public int getScrollX() {
        return isAlive() ? box.hostScrollX() : 0;
    }

    public int getScrollY() {
        return isAlive() ? box.hostScrollY() : 0;
    }

    public int getContentWidth() {
        return isAlive() ? box.hostContentWidth() : 0;
    }

    public int getContentHeight() {
        return isAlive() ? box.hostContentHeight() : 0;
    }

    public int getViewportWidth() {
        return isAlive() ? box.hostViewportWidth() : 0;
    }

    public int getViewportHeight() {
        return isAlive() ? box.hostViewportHeight() : 0;
    }

    /** The scrolled content view, or null once the handle is no longer alive. */
    public View getContentView() {
        return isAlive() ? box.content : null;
    }

    public void scrollBy(int dx, int dy, boolean animated) {
        if (isAlive()) {
            box.hostScrollBy(dx, dy, animated);
        }
    }

    public void stopScrolling() {
        if (isAlive()) {
            box.hostStop();
        }
    }

    public void addScrollListener(NshScrollListener listener) {
        // Dead handles and duplicate listeners are ignored, so each listener is added at most
        // once.
        if (!isAlive() || box.hostListeners.contains(listener)) {
            return;
        }
        box.hostListeners.add(listener);
    }

    public void removeScrollListener(NshScrollListener listener) {
        // Works without the alive check, so a host can still detach a listener after unmount.
        box.hostListeners.remove(listener);
    }
}
