package com.melritec.nsh;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies a picked document to a file a path can name.
 */
final class PickedPaths {
    private PickedPaths() {
    }

    /**
     * Copies {@code source} to {@code destination}, refusing collisions.
     *
     * <p>On any failure the partial file is removed: a broken write must
     * not leave a document that holds only some of the bytes.
     */
    static void copy(InputStream source, File destination) throws IOException {
        if (source == null) {
            throw new IOException("no stream for picked file");
        }
        // createNewFile fails when the name already exists, so an existing file is never
        // overwritten.
        if (!destination.createNewFile()) {
            throw new IOException("duplicate document name");
        }

        try (FileOutputStream out = new FileOutputStream(destination)) {
            // 64 KiB, so 65536 bytes per read.
            byte[] buffer = new byte[64 * 1024];
            for (int read = source.read(buffer); read != -1; read = source.read(buffer)) {
                out.write(buffer, 0, read);
            }
        } catch (Throwable copyThrow) {
            if (!destination.delete()) {
                // If deletion fails now, the file is removed when the process exits.
                destination.deleteOnExit();
            }
            throw copyThrow;
        }
    }
}
