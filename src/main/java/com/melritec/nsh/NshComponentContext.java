package com.melritec.nsh;

import android.content.Context;

/**
 * Capabilities for one mounted native component. */
public final class NshComponentContext {

    private final NshView view;
    private final int id;

    NshComponentContext(NshView view, int id) {
        this.view = view;
        this.id = id;
    }

    int id() {
        return id;
    }

    public Context getContext() {
        return view.getContext();
    }

    /**
     * Sends an event for this component; ignored once the view has no handle. */
    public void emit(String name, Object payload) {
        // The handle is read once, so the check and the call use the same value. 0 means no native
        // view.
        long handle = view.handle;
        if (handle != 0) {
            // A null payload is sent as null, not as JSON text.
            Native.componentEvent(handle, id, name, payload == null ? null : Json.stringify(payload));
        }
    }

    /** Reports the component's size to the native layer. */
    public void setSize(float width, float height) {
        long handle = view.handle;
        if (handle != 0) {
            Native.componentSize(handle, id, width, height);
        }
    }
}
