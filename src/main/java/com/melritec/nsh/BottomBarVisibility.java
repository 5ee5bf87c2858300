/*
 * Tracks two separate reasons to hide the bottom bar; it is hidden while either is set.
 */
package com.melritec.nsh;

final class BottomBarVisibility {
    private boolean navigation;
    private boolean app;

    void setNavigation(boolean value) {
        navigation = value;
    }

    void setApp(boolean value) {
        app = value;
    }

    boolean hidden() {
        return navigation || app;
    }
}
