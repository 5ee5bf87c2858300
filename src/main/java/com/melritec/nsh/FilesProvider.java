package com.melritec.nsh;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class FilesProvider extends ContentProvider {
    // The directories whose files we are willing to hand out over content://. Output files live under
    // [outputs] inside the cache dir.
    private static File[] roots(Context context) {
        // getExternalFilesDir and getExternalCacheDir return null when shared storage is
        // unavailable, so this array can hold null entries.
        return new File[] {
                context.getFilesDir(), context.getCacheDir(), context.getNoBackupFilesDir(),
                context.getExternalFilesDir(null), context.getExternalCacheDir(),
        };
    }

    static File outputs(Context context) {
        return new File(context.getCacheDir(), "nsh-output");
    }

    private static boolean isOutput(Context context, File file) {
        var parent = file.getParentFile();
        try {
            // Only a file whose parent is exactly the outputs folder passes, so nsh-output/a.png
            // does and nsh-output/sub/a.png does not; a failure to canonicalize counts as not an
            // output.
            return parent != null && parent.equals(outputs(context).getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    // [file] when it lies under a root we are willing to serve, otherwise null. Both creating a uri and
    // serving one go through here.
    static File servable(Context context, File file) {
        // With no context there is nothing to serve.
        return context == null ? null : FileRoots.under(file, roots(context));
    }

    public static Uri uriFor(Context context, File file) {
        var servable = servable(context, file);
        if (servable == null) return null;
        // appendPath encodes the whole absolute path as one segment with its slashes escaped, and
        // fileFor gets it back intact from getLastPathSegment; the authority must match the one
        // the provider is registered under.
        return new Uri.Builder()
                .scheme("content")
                .authority(context.getPackageName() + ".files")
                .appendPath(servable.getAbsolutePath())
                .build();
    }

    // The mime type we claim for a file, derived from its extension.
    public static String typeOf(Context context, File file) {
        var name = file.getName();
        var dot = name.lastIndexOf('.');
        // report.PDF gives pdf after lowercasing, archive.tar.gz gives gz, and a name without a
        // dot gives an empty extension; anything MimeTypeMap does not know falls back to
        // octet-stream.
        var extension = dot < 0 ? "" : name.substring(dot + 1);
        var type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private File fileFor(Uri uri) {
        var path = uri.getLastPathSegment();
        // A hand-built uri naming any other path is checked against the roots again here and
        // yields null.
        return path == null ? null : servable(getContext(), new File(path));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        var file = fileFor(uri);
        if (file == null) throw new SecurityException("not one of the app's files: " + uri);
        if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        var cursor = new MatrixCursor(projection);
        var row = new Object[projection.length];
        // Unknown columns stay null in the row, and a missing file reports size 0 rather than
        // failing.
        for (var i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.exists() ? file.length() : 0L;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        var file = fileFor(uri);
        return file == null ? "application/octet-stream" : typeOf(getContext(), file);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        var file = fileFor(uri);
        // isFile also requires the file to exist, so no mode can create a new file, even in the
        // outputs folder.
        if (file == null || !file.isFile()) throw new FileNotFoundException(String.valueOf(uri));
        // Reading a path we handed out is always allowed. Writing is allowed only to the outputs folder;
        // nothing else is writable.
        if ("r".equals(mode)) return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        if (!isOutput(getContext(), file)) throw new FileNotFoundException(String.valueOf(uri));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String s, String[] strings) {
        throw new UnsupportedOperationException();
    }
}
