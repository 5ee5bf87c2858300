/*
 * Contract for a host-implemented component: view supplies the Android view, and setProp receives
 * prop updates. The animated setters forward boxed values to setProp unless overridden, and
 * Factory builds one component per context.
 */
package com.melritec.nsh;

import android.view.View;

/**
 * Java implementation of one host component inside an NshView tree. */
public interface NshComponent {

    View view();

    void setProp(String key, Object value);

    default void setAnimatedNumber(String key, double value) {
        setProp(key, value);
    }

    default void setAnimatedColor(String key, int color) {
        setProp(key, color);
    }

    default void command(String name, Object args) {}

    default void destroy() {}

    interface Factory {
        NshComponent create(NshComponentContext context);
    }
}
