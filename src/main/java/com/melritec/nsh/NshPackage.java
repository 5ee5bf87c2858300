/*
 * Holds package metadata and a native handle that is used at most once: take hands the handle over
 * and zeroes it, and throws on a second call or after close. close frees the handle only if it was
 * never taken.
 */
package com.melritec.nsh;

/**
 * Metadata for one opened package. The strings stay valid after close(). */
public final class NshPackage implements AutoCloseable {
    public final String appId;
    public final String appName;
    public final String version;
    public final long build;
    private long handle;

    NshPackage(long handle, String appId, String appName, String version, long build) {
        this.handle = handle;
        this.appId = appId;
        this.appName = appName;
        this.version = version;
        this.build = build;
    }

    synchronized long take() {
        if (handle == 0) {
            throw new IllegalStateException("the package already ran or was closed");
        }
        long value = handle;
        handle = 0;
        return value;
    }

    @Override
    public synchronized void close() {
        if (handle != 0) {
            Native.packageFree(handle);
            handle = 0;
        }
    }

    /**
     * Thrown by NshTrust.openPackage with the native reason, or "refused package" when none is
     * given.
     */
    public static final class RefusedException extends Exception {
        RefusedException(String message) {
            super(message);
        }
    }
}
