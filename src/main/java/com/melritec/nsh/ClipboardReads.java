/*
 * Turns the system clipboard into plain data and back. readFiles resolves each item's URI to a
 * local path, copying content URIs into the cache. hasImage and readImage look for an image item;
 * readImage returns its bytes and pixel size through Picker, or only its length when it is too
 * large. writeImage decodes a base64 data URI into a file and puts that file's FilesProvider URI
 * on the clipboard. Every reader goes through clip(), so a missing clipboard service or an empty
 * clipboard gives an empty list, false or null rather than an error.
 */
package com.melritec.nsh;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Files and images on the system clipboard. */
final class ClipboardReads {
    /**
     * Tag for the warnings logged when one clipboard item cannot be copied, read or written.
     */
    private static final String TAG = "nsh";

    /** An image larger than this, 16 MiB, is answered with its length only. */
    private static final int MAX_IMAGE_BYTES = 16 << 20;

    /**
     * Only static methods; no instance is ever made.
     */
    private ClipboardReads() {}

    /** The primary clip, or null when there is none or no clipboard service. */
    private static ClipData clip(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard == null ? null : clipboard.getPrimaryClip();
    }

    /**
     * The clip's files as plain paths, never null. A file URI gives its path; any other URI is
     * copied into a fresh directory under the cache first. Runs off the UI thread.
     */
    static List<String> readFiles(Context context) {
        List<String> paths = new ArrayList<>();
        ClipData clip = clip(context);
        if (clip == null) return paths;
        ContentResolver resolver = context.getContentResolver();
        // The random UUID gives every call a directory no earlier call used. The directory is
        // created only through a per-item mkdirs, so a clip holding only file URIs writes nothing
        // under the cache.
        File root = new File(context.getCacheDir(), "nsh-clipboard-" + UUID.randomUUID());
        for (int index = 0; index < clip.getItemCount(); index++) {
            Uri uri = clip.getItemAt(index).getUri();
            if (uri == null) continue;
            // A file URI is answered with its own path, so the caller reads the original file, not
            // a copy.
            if ("file".equals(uri.getScheme())) {
                paths.add(uri.getPath());
                continue;
            }
            // Each item gets its own numbered directory, so two files of the same name do not
            // collide.
            File parent = new File(root, Integer.toString(index));
            try {
                // mkdirs also creates root on the first copied item; a false result drops only
                // this item, through the catch below.
                if (!parent.mkdirs()) throw new IOException("cannot create clipboard cache");
                paths.add(Picker.copyDocument(resolver, uri, parent, false).getAbsolutePath());
            } catch (Exception error) {
                // An item that cannot be copied is left out; the others are still answered.
                Log.w(TAG, "cannot copy a clipboard file", error);
            }
        }
        // Paths follow the clip's item order. Items without a URI and failed copies are skipped,
        // so a path's position need not match its item's index.
        return paths;
    }

    /** Whether the clip's description has an image type; the clip itself is not read. */
    static boolean hasImage(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipDescription description = clipboard == null ? null : clipboard.getPrimaryClipDescription();
        // hasMimeType matches the wildcard against every MIME type in the description, so any
        // image subtype counts.
        return description != null && description.hasMimeType("image/*");
    }

    /**
     * The clip's first image as {mime, bytes, width, height}, or {mime, null, length} when it is
     * over MAX_IMAGE_BYTES; null when the clip has none. Runs off the UI thread.
     */
    static Object[] readImage(Context context) {
        ClipData clip = clip(context);
        if (clip == null) return null;
        ContentResolver resolver = context.getContentResolver();
        for (int index = 0; index < clip.getItemCount(); index++) {
            Uri uri = clip.getItemAt(index).getUri();
            String type = uri == null ? null : resolver.getType(uri);
            // Items without a URI or whose resolver type is not image/... are skipped. The first
            // image that reads without error is the answer.
            if (type == null || !type.startsWith("image/")) continue;
            try {
                Picker.Picked picked = Picker.readFile(resolver, uri, MAX_IMAGE_BYTES);
                // The three-element form is told apart by its null second element and its missing
                // height.
                if (picked.bytes == null) return new Object[] { picked.type, null, (int) picked.length };
                // probe's second element is taken as an int array holding width then height.
                int[] size = (int[]) Picker.probe(picked.bytes)[1];
                return new Object[] { picked.type, picked.bytes, size[0], size[1] };
            } catch (Exception error) {
                // A failed read falls through to the next item, so a later image can still be
                // answered.
                Log.w(TAG, "cannot read a clipboard image", error);
            }
        }
        return null;
    }

    /**
     * Puts the image of a base64 {@code data:image/...} URI on the clipboard: the bytes go to a
     * file under FilesProvider.outputs, shared as FilesProvider's content URI. False for any other
     * URI, or when the file cannot be written.
     */
    static boolean writeImage(Context context, String dataUri) {
        // Example: "data:image/png;base64,AAAA" has its comma at index 21, so the header is
        // "data:image/png;base64". The mime is "image/png", taken from index 5 up to the first
        // ';'. With no comma the header is "", which fails the next check.
        int comma = dataUri.indexOf(',');
        String header = comma < 0 ? "" : dataUri.substring(0, comma);
        if (!header.startsWith("data:image/") || !header.endsWith(";base64")) return false;
        String mime = header.substring(5, header.indexOf(';'));
        byte[] bytes;
        try {
            // Only the text after the first comma is decoded. Malformed base64 makes Base64.decode
            // throw IllegalArgumentException, which is answered as false.
            bytes = Base64.decode(dataUri.substring(comma + 1), Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            return false;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard service is checked only after decoding, so bad input returns false without
        // touching it.
        if (clipboard == null) return false;
        // FilesProvider types the file by its extension, and the clip takes that type.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        // When MimeTypeMap knows no extension, the subtype stands in: "image/x-foo" gives "x-foo",
        // because substring(6) drops "image/".
        File file = new File(FilesProvider.outputs(context),
                "clipboard-" + UUID.randomUUID() + "." + (extension == null ? mime.substring(6) : extension));
        // The result of mkdirs is ignored. A directory that could not be made shows up as an
        // IOException from the stream, which returns false.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException error) {
            Log.w(TAG, "cannot write the clipboard image", error);
            return false;
        }
        // newUri asks the content resolver for the URI's types, so the clip's description carries
        // the image type FilesProvider reports for the file.
        clipboard.setPrimaryClip(ClipData.newUri(context.getContentResolver(), "image",
                FilesProvider.uriFor(context, file)));
        // True only after the file is fully written and the clip has been set.
        return true;
    }
}
