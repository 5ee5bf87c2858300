/*
 * Lets the user pick images, files or a folder with the platform picker and delivers the result
 * either as in-memory bytes to native code or as copies in the app cache. A retained fragment
 * without a UI is added to the host activity and launches the picker intent. It matches each
 * activity result back to its request by request code, caps the returned URIs at the request's
 * limit, and hands the reading or copying to a worker thread. Path-mode requests (non-null paths)
 * are answered through an event map, and the others through Native.picked. probe and encode are
 * separate helpers that size and re-encode image bytes and honor EXIF orientation.
 */
package com.melritec.nsh;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ext.SdkExtensions;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Opens the platform photo/document picker and reports the selection back to
 * the native view. The picker result arrives in an {@link Activity} callback,
 * so a small fragment is added to the host activity to receive it.
 */
final class Picker {

    private static final String TAG = "nsh";
    /**
     * Tag under which the Results fragment is looked up and added, so later requests reuse the
     * attached fragment instead of adding another one.
     */
    private static final String FRAGMENT = "com.melritec.nsh.Picker";

    private Picker() {
    }

    // Start the picker for a request: find the host activity, attach the
    // result-holding fragment, launch the matching picker intent, and answer the
    // caller when it cannot be shown.
    static void show(Context context, Request request) {
        Activity activity = SystemUi.activity(context);
        // Without a live activity there is nowhere to attach the fragment, so the caller gets an
        // empty answer at once. Path requests also get an error text.
        if (activity == null || activity.isFinishing()) {
            Log.w(TAG, "the photo picker needs an activity");
            if (request.paths != null) {
                answerPaths(request, new ArrayList<>(),
                        "the document picker needs an activity");
            } else {
                answer(request, new ArrayList<>());
            }
            return;
        }
        Intent intent;
        // Files and folders use the document picker. Images use the system photo picker on Android
        // 13 or later, or on Android 11 and 12 with SDK extension level 2 or higher. Older devices
        // fall back to ACTION_GET_CONTENT.
        if (request.files) {
            intent = documents(request);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType("image/*");
            if (request.limit > 1) {
                // The request is clamped to the platform maximum. For example, a limit of 200
                // against a platform maximum of 100 asks for 100. When the result is 1 the extra
                // is left out, which keeps the picker in single-select mode.
                int maximum = Math.min(request.limit, MediaStore.getPickImagesMaxLimit());
                if (maximum > 1) {
                    intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, maximum);
                }
            }
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Other apps may ignore EXTRA_ALLOW_MULTIPLE, so onActivityResult enforces the limit
            // again.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, request.limit > 1);
        }

        FragmentManager manager = activity.getFragmentManager();
        // After the state is saved, a fragment transaction can no longer commit, so results stays
        // null and the request is answered as if the app were in the background.
        Results results = manager.isStateSaved() ? null
                : (Results) manager.findFragmentByTag(FRAGMENT);
        if (results == null && !manager.isStateSaved()) {
            results = new Results();
            try {
                // commitNow attaches the fragment synchronously, so results.start can call
                // startActivityForResult right away. A failed commit falls through to the
                // background answer below.
                manager.beginTransaction().add(results, FRAGMENT).commitNow();
            } catch (IllegalStateException error) {
                Log.w(TAG, "cannot add the picker's fragment", error);
                results = null;
            }
        }
        if (results == null) {
            Log.w(TAG, "the picker cannot be shown while the app is in the background");
            if (request.paths != null) {
                answerPaths(request, new ArrayList<>(),
                        "the app is in the background");
            } else {
                answer(request, new ArrayList<>());
            }
            return;
        }
        results.start(intent, request);
    }

    /**
     * Builds the document-picker intent. A folder request returns a tree intent with no type
     * filter, and that intent yields a single tree URI.
     */
    private static Intent documents(Request request) {
        if (request.folders) {
            return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        }

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, request.limit > 1);

        List<String> types = new ArrayList<>();
        for (String extension : request.extensions) {
            String type = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension);
            if (type == null) {
                return intent;
            }
            if (!types.contains(type)) {
                types.add(type);
            }
        }
        // With no extensions, EXTRA_MIME_TYPES is not set and every openable document is offered.
        if (!types.isEmpty()) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES,
                    types.toArray(new String[0]));
        }
        return intent;
    }

    /**
     * Flattens the answer into parallel key and value arrays: "id" as a double, then "error" (null
     * on success), then one repeated "path" key for each path. Two paths give arrays of length 4:
     * id, error, path, path.
     */
    private static void answerPaths(Request request, List<String> paths, String error) {
        String[] keys = new String[paths.size() + 2];
        Object[] values = new Object[paths.size() + 2];
        int slot = 0;
        keys[slot] = "id";
        values[slot++] = (double) request.id;
        keys[slot] = "error";
        values[slot++] = error;
        for (String path : paths) {
            keys[slot] = "path";
            values[slot++] = path;
        }
        // The event is posted to the view's thread, because this method is also called from the
        // worker thread.
        request.view.post(() -> request.paths.eventMap(1, Native.FILE_REQUEST, keys, values));
    }

    // Copy the selected documents into a fresh directory under the cache.
    private static void copyPaths(
            ContentResolver resolver,
            List<Uri> uris,
            Request request,
            File cache
    ) {
        // Each URI gets its own numbered subdirectory under a root with a random UUID name. Two
        // documents with the same display name therefore never overwrite each other, and separate
        // pickings never share a directory. An empty selection creates nothing and is answered
        // with no paths and a null error.
        List<String> paths = new ArrayList<>();
        File root = null;
        try {
            if (!uris.isEmpty()) {
                root = new File(cache, "nsh-picked-" + UUID.randomUUID());
                if (!root.mkdir()) {
                    throw new IOException("cannot create picker cache");
                }
                for (int index = 0; index < uris.size(); index++) {
                    File parent = new File(root, Integer.toString(index));
                    if (!parent.mkdir()) {
                        throw new IOException("cannot create picker cache");
                    }
                    Uri uri = uris.get(index);
                    if (request.folders) {
                        // A tree URI from ACTION_OPEN_DOCUMENT_TREE is not itself a document URI.
                        // It is turned into the URI of the tree's root document so that it can be
                        // named, typed and listed.
                        uri = DocumentsContract.buildDocumentUriUsingTree(
                                uri,
                                DocumentsContract.getTreeDocumentId(uri));
                    }
                    File copy = copyDocument(resolver, uri, parent, request.folders);
                    paths.add(copy.getAbsolutePath());
                }
            }
            answerPaths(request, paths, null);
        } catch (Exception error) {
            // The whole root is removed on any failure, so copies of earlier items are not left
            // behind when a later item fails. The caller then gets no paths and the error message.
            if (root != null) {
                deleteCopy(root);
            }
            Log.w(TAG, "cannot copy picked paths", error);
            answerPaths(request, new ArrayList<>(),
                    "cannot copy picked paths: " + error.getMessage());
        }
    }

    /**
     * Copies one document, or a whole folder when recursive is true, into parent and returns the
     * created file or directory.
     */
    static File copyDocument(
            ContentResolver resolver,
            Uri uri,
            File parent,
            boolean recursive
    ) throws Exception {
        String name = displayName(resolver, uri);
        // The provider's name is rejected when it is empty, "." or "..", or when it contains a
        // separator. This keeps each output a direct child of parent.
        if (name.isEmpty()
                || name.equals(".")
                || name.equals("..")
                || name.indexOf('/') >= 0
                || name.indexOf('\\') >= 0) {
            throw new IOException("invalid document name");
        }
        File output = new File(parent, name);
        // A directory is only descended into when recursive is true. Any other case, a directory
        // included, is copied as a single stream.
        if (recursive && DocumentsContract.Document.MIME_TYPE_DIR.equals(resolver.getType(uri))) {
            if (!output.mkdir()) {
                throw new IOException("cannot create picked folder");
            }
            // Children are listed through the same tree. Each child ID is rebuilt into a URI under
            // that tree and copied into the new directory, so nested folders recurse to any depth.
            Uri parentTree = DocumentsContract.buildChildDocumentsUriUsingTree(
                    uri,
                    DocumentsContract.getDocumentId(uri));
            try (Cursor cursor = resolver.query(
                    parentTree,
                    new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID },
                    null,
                    null,
                    null)) {
                if (cursor == null) {
                    throw new IOException("cannot read picked folder");
                }
                while (cursor.moveToNext()) {
                    Uri child = DocumentsContract.buildDocumentUriUsingTree(
                            uri,
                            cursor.getString(0));
                    copyDocument(resolver, child, output, true);
                }
            }
        } else {
            try (InputStream input = resolver.openInputStream(uri)) {
                PickedPaths.copy(input, output);
            }
        }
        return output;
    }

    /**
     * Deletes depth-first, because a directory can only be deleted once it is empty. For a plain
     * file, listFiles returns null and the loop is skipped.
     */
    private static void deleteCopy(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteCopy(child);
            }
        }
        if (!file.delete()) {
            Log.w(TAG, "cannot remove failed picker copy: " + file);
        }
    }

    /**
     * Reads each URI on its own. A null item (an image with no stream) or a failed item is
     * skipped, so the list keeps the pick order but may be shorter than uris.
     */
    private static List<Picked> read(ContentResolver resolver, List<Uri> uris, Request request) {
        List<Picked> picked = new ArrayList<>();
        for (Uri uri : uris) {
            try {
                Picked item = request.files ? readFile(resolver, uri, request)
                        : readImage(resolver, uri);
                if (item != null) {
                    picked.add(item);
                }
            } catch (Exception | OutOfMemoryError error) {
                // Isolate a single bad file picked from the batch rather than
                // dropping all of them.
                Log.w(TAG, "cannot read a picked image", error);
            }
        }
        return picked;
    }

    private static void answer(Request request, List<Picked> picked) {
        // Path-mode requests only reach this point from failure paths, and they get an empty path
        // answer instead of a native call.
        if (request.paths != null) {
            answerPaths(request, new ArrayList<>(), null);
            return;
        }

        int count = picked.size();
        String[] names = new String[count];
        String[] types = new String[count];
        byte[][] bytes = new byte[count][];
        // Width and height are interleaved, with item i at 2i and 2i+1. Two items give [w0, h0,
        // w1, h1].
        int[] sizes = new int[count * 2];
        long[] lengths = new long[count];
        for (int index = 0; index < count; index++) {
            Picked item = picked.get(index);
            names[index] = item.name;
            types[index] = item.type;
            bytes[index] = item.bytes;
            lengths[index] = item.length;
            sizes[index * 2] = item.width;
            sizes[index * 2 + 1] = item.height;
        }
        long view = request.view.handle;
        // A zero handle skips the native call, so nothing is delivered for this request.
        if (view != 0) {
            // The flag passed as !request.files tells the native side whether the entries are
            // images. The last three request options are passed through unchanged.
            Native.picked(view, request.id, names, types, bytes, sizes, lengths,
                    !request.files, request.maxDimension, request.quality,
                    request.current);
        }
    }

    /**
     * Same as the bounded read, plus a log line whenever no bytes were kept.
     */
    private static Picked readFile(
            ContentResolver resolver,
            Uri uri,
            Request request
    ) throws Exception {
        Picked picked = readFile(resolver, uri, request.maxBytes);
        if (picked.bytes == null) {
            Log.w(TAG, "a picked file is not read: larger than "
                    + request.maxBytes + " bytes");
        }
        return picked;
    }

    // Read a file until either EOF or the caller's byte limit. A larger file
    // only has its length recorded.
    static Picked readFile(ContentResolver resolver, Uri uri, int maximum) throws Exception {
        // A value of -1 means the provider gave no size. An AssetFileDescriptor can also report an
        // unknown length as a negative value.
        long declared = -1;
        try (AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r")) {
            if (descriptor != null) {
                declared = descriptor.getLength();
            }
        } catch (Exception error) {
            // A provider may not expose a size. The bounded read records it.
        }

        Picked picked = new Picked();
        picked.name = displayName(resolver, uri);
        String type = resolver.getType(uri);
        // The type is lower-cased with Locale.ROOT so that locale rules such as the Turkish
        // dotless i cannot change it. readImage keeps the provider's type as given.
        picked.type = type == null ? "" : type.toLowerCase(Locale.ROOT);
        // A declared size over the limit skips reading entirely. With a limit of 1,000,000 and a
        // declared size of 5,000,000, length becomes 5,000,000 and bytes stays null.
        if (declared > maximum) {
            picked.length = declared;
            return picked;
        }

        try {
            picked.bytes = readAtMost(resolver, uri, maximum, declared, picked);
        } catch (OutOfMemoryError error) {
            picked.bytes = null;
            // After an out-of-memory error the length comes from the declared size, or from
            // reading the stream a second time when the size was unknown.
            picked.length = declared > 0 ? declared : count(resolver, uri);
        }
        return picked;
    }

    // Count the bytes provided by a stream without keeping them. Used when the
    // file could not be held in memory.
    private static long count(ContentResolver resolver, Uri uri) throws Exception {
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) {
                throw new IOException("no stream for " + uri);
            }
            long total = 0;
            byte[] buffer = new byte[64 * 1024];
            int count;
            // The loop also stops when read returns 0, which this loop treats like end of stream.
            // The total is a long, so streams over 2 GB are counted correctly.
            while ((count = input.read(buffer)) > 0) {
                total += count;
            }
            return total;
        }
    }

    // Read into memory while the file still fits the caller's limit.
    // Once the limit is exceeded, counting continues but the buffered bytes
    // are dropped and only the total length is recorded.
    private static byte[] readAtMost(
            ContentResolver resolver,
            Uri uri,
            int maximum,
            long declared,
            Picked picked
    ) throws Exception {
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) {
                throw new IOException("no stream for " + uri);
            }
            long total = 0;
            // The cast cannot overflow, because readFile only calls this method when declared is
            // at most maximum, which is an int.
            int initialSize = declared > 0 ? (int) declared : 64 * 1024;
            ByteArrayOutputStream output = new ByteArrayOutputStream(initialSize);
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = input.read(buffer)) > 0) {
                total += count;
                // With a limit of 100,000 and 64 KB reads, the first chunk (65,536) is kept. The
                // second brings the total to 131,072, so the buffer is replaced and the rest of
                // the stream is only counted. The size() check makes that replacement happen once.
                if (total > maximum) {
                    if (output.size() > 0) {
                        // Release the partial contents.
                        output = new ByteArrayOutputStream();
                    }
                    continue;
                }
                output.write(buffer, 0, count);
            }
            // Only the over-limit case sets picked.length. When the bytes are kept, length stays
            // 0.
            if (total > maximum) {
                picked.length = total;
                return null;
            }
            return output.toByteArray();
        }
    }

    /**
     * Reads the whole image with no size limit. A provider with no stream gives null, and read
     * then skips the item.
     */
    private static Picked readImage(ContentResolver resolver, Uri uri) throws Exception {
        byte[] bytes = readAll(resolver, uri);
        if (bytes == null) {
            return null;
        }
        Picked picked = new Picked();
        picked.name = displayName(resolver, uri);
        String type = resolver.getType(uri);
        picked.type = type == null ? "" : type;
        picked.bytes = bytes;
        return picked;
    }

    // Read the MIME type and upright dimensions of an encoded image.
    // Returns {mimeType, [width, height, orientation]}; width and height are
    // swapped for EXIF orientations 5..8.
    static Object[] probe(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        int orientation = orientation(bytes);
        boolean rotated = orientation >= 5 && orientation <= 8;
        int width = Math.max(0, rotated ? options.outHeight : options.outWidth);
        int height = Math.max(0, rotated ? options.outWidth : options.outHeight);
        return new Object[] { options.outMimeType, new int[] {
                width,
                height,
                orientation
        } };
    }

    // Decode, orient, scale and compress image bytes. The decode is first
    // subsampled by a power of two, then a single matrix scale reaches the
    // target size. Returns {encodedBytes, [width, height]} or null.
    static Object[] encode(
            byte[] bytes,
            int orientation,
            int targetWidth,
            int targetHeight,
            boolean png,
            float quality
    ) {
        boolean rotated = orientation >= 5 && orientation <= 8;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            int source = Math.max(bounds.outWidth, bounds.outHeight);
            // Targets are clamped to at least 1. With a target of 0 the loop condition below would
            // hold for every sample size.
            targetWidth = Math.max(1, targetWidth);
            targetHeight = Math.max(1, targetHeight);
            int sample = 1;
            // Doubles the sample size while the next halving would still leave the longest edge at
            // least as long as the longest target edge. For a source of 4000 and a target of
            // 500x375: 2000, 1000 and 500 all pass, and 250 does not, so the sample size is 8.
            while ((source / (sample * 2)) >= Math.max(targetWidth, targetHeight)) {
                sample *= 2;
            }

            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = sample;
            Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
            if (decoded == null) {
                return null;
            }

            Matrix matrix = orientationMatrix(orientation);
            // The scale factors are computed along the upright axes, so for rotated orientations
            // the decoded width and height trade places. A decoded 500x375 bitmap with orientation
            // 6 and a 375x500 target has sourceWidth 375 and sourceHeight 500, which gives a scale
            // of 1 by 1.
            float sourceWidth = rotated ? decoded.getHeight() : decoded.getWidth();
            float sourceHeight = rotated ? decoded.getWidth() : decoded.getHeight();
            matrix.postScale(targetWidth / sourceWidth, targetHeight / sourceHeight);
            // createBitmap may return the input bitmap itself when the transform changes nothing.
            // The input is only recycled when a new bitmap came back.
            Bitmap output = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(),
                    decoded.getHeight(), matrix, true);
            if (output != decoded) {
                decoded.recycle();
            }
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            Bitmap.CompressFormat format = png ? Bitmap.CompressFormat.PNG
                    : Bitmap.CompressFormat.JPEG;
            // Quality is clamped to 0..1 and mapped to 0..100, so 0.85 gives 85. PNG is lossless
            // and ignores the value.
            int percent = Math.round(Math.max(0f, Math.min(1f, quality)) * 100);
            output.compress(format, percent, encoded);
            // The final size is read from the output before it is recycled. It can differ from the
            // target by rounding.
            Object[] result = new Object[] {
                    encoded.toByteArray(),
                    new int[] { output.getWidth(), output.getHeight() }
            };
            output.recycle();
            return result;
        } catch (Exception | OutOfMemoryError error) {
            Log.w(TAG, "cannot encode the image", error);
            return null;
        }
    }

    // Load a full encoded image into an owned byte array. A known provider
    // size is used to preallocate; if the stream turns out shorter or longer,
    // the bytes actually returned are kept.
    private static byte[] readAll(ContentResolver resolver, Uri uri) throws Exception {
        long declared = -1;
        try (AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r")) {
            if (descriptor != null) {
                declared = descriptor.getLength();
            }
        } catch (Exception error) {
            // A provider may not expose a file size. Fall back to stream EOF.
        }
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) {
                return null;
            }
            // An unknown size, or one too large for an array, falls back to a growing buffer.
            if (declared <= 0 || declared >= Integer.MAX_VALUE) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = input.read(buffer)) > 0) {
                    output.write(buffer, 0, count);
                }
                return output.toByteArray();
            }

            byte[] bytes = new byte[(int) declared];
            int offset = 0;
            while (offset < bytes.length) {
                int count = input.read(bytes, offset, bytes.length - offset);
                if (count <= 0) {
                    break;
                }
                offset += count;
            }
            // After filling exactly the declared size, one more byte is read to find out whether
            // the stream is longer. With a declared size of 1000 and a 1200-byte stream, the 1000
            // bytes and the extra byte are copied, then the remaining 199. With an 800-byte
            // stream, offset stops at 800 and only those bytes are kept.
            int extra = offset == bytes.length ? input.read() : -1;
            if (offset != bytes.length || extra >= 0) {
                ByteArrayOutputStream output = new ByteArrayOutputStream(offset + 64 * 1024);
                output.write(bytes, 0, offset);
                if (extra >= 0) {
                    output.write(extra);
                }
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = input.read(buffer)) > 0) {
                    output.write(buffer, 0, count);
                }
                bytes = output.toByteArray();
            }
            return bytes;
        }
    }

    // EXIF orientation of an in-memory image, or {@code ExifInterface
    // .ORIENTATION_NORMAL} when it cannot be determined.
    private static int orientation(byte[] bytes) {
        try {
            return new ExifInterface(new ByteArrayInputStream(bytes)).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception error) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Builds a matrix that turns the stored pixels upright. The compound cases rotate first and
     * then mirror horizontally. Normal and unknown values give the identity. createBitmap moves
     * the transformed bounds to the origin, so rotating about (0, 0) needs no translation.
     */
    private static Matrix orientationMatrix(int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            matrix.setScale(-1, 1);
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            matrix.setRotate(180);
            break;
        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            matrix.setScale(1, -1);
            break;
        case ExifInterface.ORIENTATION_TRANSPOSE:
            matrix.setRotate(90);
            matrix.postScale(-1, 1);
            break;
        case ExifInterface.ORIENTATION_ROTATE_90:
            matrix.setRotate(90);
            break;
        case ExifInterface.ORIENTATION_TRANSVERSE:
            matrix.setRotate(-90);
            matrix.postScale(-1, 1);
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
            matrix.setRotate(-90);
            break;
        default:
            break;
        }
        return matrix;
    }

    /**
     * Uses the provider's display name when there is one, then the URI's last path segment, then
     * "image". copyDocument validates the result before using it as a file name.
     */
    static String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null) {
                    return name;
                }
            }
        } catch (Exception error) {
            // The provider may not expose a display name; fall back below.
        }
        String path = uri.getLastPathSegment();
        return path == null ? "image" : path;
    }

    // A retained, UI-less fragment that receives the picker results.
    public static final class Results extends Fragment {
        // Each request gets its own request code, mapped back to the request
        // when the activity result returns.
        private final SparseArray<Request> pending = new SparseArray<>();
        /**
         * Request codes cycle through 256 values, 19968 to 20223. After 20223 is handed out, the
         * next code is 19968 again.
         */
        private int next = 19968;

        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);
            // Retaining the instance keeps the same fragment, and with it the pending map, across
            // configuration changes such as rotation.
            setRetainInstance(true);
        }

        void start(Intent intent, Request request) {
            int code = next++;
            if (next > 20223) {
                next = 19968;
            }
            pending.put(code, request);
            try {
                // startActivityForResult throws a RuntimeException such as
                // ActivityNotFoundException when no app handles the intent. The code is removed
                // first so a stray result cannot match it, and the caller is answered empty.
                startActivityForResult(intent, code);
            } catch (RuntimeException error) {
                Log.w(TAG, "cannot show the photo picker", error);
                pending.remove(code);
                if (request.paths != null) {
                    answerPaths(request, new ArrayList<>(),
                            "cannot show the document picker");
                } else {
                    answer(request, new ArrayList<>());
                }
            }
        }

        @Override
        public void onActivityResult(int code, int result, Intent data) {
            Request request = pending.get(code);
            // Results for codes this fragment did not issue go to the default handling.
            if (request == null) {
                super.onActivityResult(code, result, data);
                return;
            }
            pending.remove(code);

            List<Uri> uris = new ArrayList<>();
            // A cancelled or empty result leaves uris empty, so the request is still answered,
            // with nothing. ClipData carries multi-select results, and getData carries a single
            // pick.
            if (result == Activity.RESULT_OK && data != null) {
                ClipData clip = data.getClipData();
                if (clip != null) {
                    for (int index = 0; index < clip.getItemCount(); index++) {
                        uris.add(clip.getItemAt(index).getUri());
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
            }
            // The picker is not trusted to honor the limit: never read or
            // report more files than the caller asked for.
            if (uris.size() > request.limit) {
                // With a limit of 3 and 5 returned URIs, only the first 3 are kept. subList
                // returns a view backed by the original list.
                uris = uris.subList(0, request.limit);
            }
            // The resolver and the cache directory are taken here, on the main thread, so the
            // worker thread never calls getActivity.
            ContentResolver resolver = getActivity().getContentResolver();
            Log.i(TAG, "picked " + uris.size()
                    + (request.files ? " file(s)" : " image(s)"));
            List<Uri> selected = uris;
            File cache = getActivity().getCacheDir();
            // Read the selection on a worker thread, not in the result callback.
            new Thread(() -> {
                if (request.paths != null) {
                    copyPaths(resolver, selected, request, cache);
                } else {
                    answer(request, read(resolver, selected, request));
                }
            }, "nsh-picker").start();
        }
    }

    // A picker request and the options that shape its answer.
    static final class Request {
        /**
         * Echoed back in the answer so that the caller can match it to its request.
         */
        int id;
        /**
         * Maximum number of items to read or report. It also decides whether multi-select is
         * requested.
         */
        int limit;
        boolean current;
        /**
         * When set, the selection is copied to the cache and answered as paths through this
         * object.
         */
        Mounter paths;
        NshView view;

        /**
         * Chooses the document picker over the photo picker, and readFile over readImage.
         */
        boolean files;
        boolean folders;
        String[] extensions = new String[0];
        /**
         * Per-file in-memory limit for files. Images are read without a limit.
         */
        int maxBytes;
        int maxDimension;
        float quality;
    }

    // One picked image or file.
    static final class Picked {
        String name;
        String type;
        int width;
        int height;
        /**
         * Set only when the bytes are not kept, after going over the limit or running out of
         * memory. Otherwise it stays 0.
         */
        long length;
        /**
         * Null when the file was too large or could not be held in memory.
         */
        byte[] bytes;
    }
}
