package com.melritec.nsh;

import android.view.View;

/**
 * A component whose view is created and driven by native code through the
 * component entries, with a plain view as fallback.
 */
final class RustComponent implements NshComponent {

    private final NshView host;
    private final long hostHandle;
    private final int id;
    private final View view;
    private boolean destroyed;

    RustComponent(NshView host, long hostHandle, NshComponentContext ctx, String name) {
        this.host = host;
        this.hostHandle = hostHandle;
        this.id = ctx.id();
        // Native code creates the view only while the host still has the handle this component was
        // built for. Otherwise, or when native returns null, a plain View stands in.
        View created = host.handle == hostHandle
                ? Native.componentCreate(hostHandle, id, ctx.getContext(), name) : null;
        this.view = created != null ? created : new View(ctx.getContext());
    }

    @Override
    public View view() {
        return view;
    }

    @Override
    public void setProp(String key, Object value) {
        // props are not dispatched through this slot
    }

    @Override
    public void command(String name, Object arg) {
        // commands are not dispatched through this slot
    }

    void step(long nanos) {
        // Stepping stops once destroyed, after the host's handle changes, or while the handle is
        // 0.
        if (destroyed || host.handle != hostHandle || hostHandle == 0) return;
        Native.componentStep(hostHandle, nanos, id);
    }

    @Override
    public void destroy() {
        // Destroy is idempotent. Native destroy runs at most once, and only if the host still has
        // the same non-zero handle.
        if (destroyed) return;
        destroyed = true;
        if (host.handle == hostHandle && hostHandle != 0) Native.componentDestroy(hostHandle, id);
    }
}
