/*
 * Owns a native trust store opened from a directory; the constructor throws when native returns 0.
 * Roots and revocation data are added through the handle, and openPackage turns native output into
 * an NshPackage or a RefusedException. Every call checks handle first, so using the store after
 * close throws.
 */
package com.melritec.nsh;

import java.io.File;

/**
 * Owns the native trust store. */
public final class NshTrust implements AutoCloseable {
    private long handle;

    public NshTrust(File directory) {
        handle = Native.trustCreate(directory.getAbsolutePath());
        if (handle == 0) {
            throw new IllegalStateException("cannot open the trust store in " + directory);
        }
    }

    public boolean addRoot(String armoredKey) {
        // The key is trimmed, so surrounding whitespace does not reach native code.
        return Native.trustAddRoot(handle(), armoredKey.trim());
    }

    public boolean updateRevocations(String packed) {
        return Native.trustUpdateRevocations(handle(), packed);
    }

    /** Opens a package; on refusal the first field holds the reason, if any. */
    public NshPackage openPackage(File file) throws NshPackage.RefusedException {
        String[] fields = new String[4];
        // Native code fills the fields in order: app id, app name, version and build as a decimal
        // string.
        long packageHandle = Native.trustOpenPackage(handle(), file.getAbsolutePath(), fields);
        if (packageHandle == 0) {
            throw new NshPackage.RefusedException(fields[0] != null ? fields[0] : "refused package");
        }
        // Long.parseLong throws NumberFormatException if the build field is not a number.
        return new NshPackage(packageHandle, fields[0], fields[1], fields[2], Long.parseLong(fields[3]));
    }

    long handle() {
        if (handle == 0) {
            throw new IllegalStateException("NshTrust is closed");
        }
        return handle;
    }

    @Override
    public synchronized void close() {
        if (handle != 0) {
            Native.trustDestroy(handle);
            handle = 0;
        }
    }
}
