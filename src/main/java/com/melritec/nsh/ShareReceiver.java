package com.melritec.nsh;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Receives "share to …" from other apps via ACTION_SEND / ACTION_SEND_MULTIPLE.
 * The shared content:// streams are copied into the app cache and the file://
 * URI of each copy is delivered on the UI thread.
 *
 * Copies run on one worker with a one-slot queue (DiscardPolicy: a share that
 * arrives while the queue is full is dropped). The copy is bounded per file,
 * per share, by file count and by the total size of the cache folder; copies
 * older than a week are removed when the cache is next counted.
 */
final class ShareReceiver {

    private static final int MAX_FILES = 16;
    private static final long MAX_FILE_BYTES = 256L << 20;
    private static final long KEEP_MILLIS = 7L * 24 * 60 * 60 * 1000;
    /** Cache size at which no further files are copied. */
    private static final long MAX_CACHE_BYTES = 1L << 30;
    /** Total bytes one share may copy, however many files it has. */
    private static final long MAX_TOTAL_BYTES = 512L << 20;
    /** Longest file name kept for a copy, in code points. */
    private static final int MAX_NAME = 60;
    /** The meta-data entry listing the accepted MIME types, space-separated. */
    private static final String MIME_TYPES = "com.melritec.nsh.SHARE_MIME_TYPES";

    // One worker, one pending copy: shares arriving while both are taken are dropped.
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            0, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
            new ThreadPoolExecutor.DiscardPolicy());

    /** Called from Activity.onDestroy(); interrupts a running copy. */
    void destroy() {
        // Once shut down, later execute calls are rejected, and DiscardPolicy drops them without
        // an error.
        worker.shutdownNow();
    }

    /** Whether an Intent is a share hand-off this receiver can take. */
    static boolean isShare(Intent intent) {
        if (intent == null) return false;
        String action = intent.getAction();
        return Intent.ACTION_SEND.equals(action)
                || Intent.ACTION_SEND_MULTIPLE.equals(action);
    }

    /**
     * Copy the shared files off the UI thread and deliver cache paths (file://
     * URIs of copies private to this app) to {@code deliver} on the UI thread,
     * once per file, already screened by the declared accept list.
     */
    void handle(Activity host, Intent intent, Consumer<String> deliver) {
        // A share reopened from recents has been handled already.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
        List<String> accepted = accepted(host);
        // The accept list is read on the calling thread, before the worker starts.
        if (accepted.isEmpty()) return; // no accept list — effectively not a receiver
        List<Uri> streams = streams(intent);
        if (streams.isEmpty()) return;
        ContentResolver resolver = host.getContentResolver();
        File cacheDir = new File(host.getCacheDir(), "nsh-shared-files");
        worker.execute(() -> {
            Set<String> own = ownAuthorities(host);
            // Nothing is copied when this app's own providers cannot be listed.
            if (own == null) return; // own package info unavailable
            // Keep only foreign content:// streams this app was granted read access to.
            streams.removeIf(stream -> !canRead(host, stream, own));
            if (streams.isEmpty()) return;
            List<String> copies = copy(resolver, cacheDir, streams, accepted);
            if (copies.isEmpty()) return;
            host.runOnUiThread(() -> {
                // The Activity may have finished while the copy ran.
                if (host.isDestroyed()) return; // never deliver into a dead Activity
                for (String copy : copies) deliver.accept(copy);
            });
        });
    }

    /**
     * The authorities of this package's own providers, so that its own content
     * is never copied. Null when not even our own package can be asked.
     */
    private static Set<String> ownAuthorities(Activity host) {
        try {
            PackageInfo self = host.getPackageManager().getPackageInfo(
                    host.getPackageName(), PackageManager.GET_PROVIDERS);
            Set<String> own = new HashSet<>();
            if (self.providers != null) {
                for (ProviderInfo provider : self.providers) {
                    // One provider may list several authorities, separated by ';'.
                    for (String authority : provider.authority.split(";"))
                        own.add(authority);
                }
            }
            return own;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Whether this Uri is content:// from a provider other than our own and
     * this app holds a read grant for it.
     */
    private static boolean canRead(Activity host, Uri stream, Set<String> own) {
        if (!ContentResolver.SCHEME_CONTENT.equals(stream.getScheme())) return false;
        String authority = stream.getAuthority();
        if (authority == null) return false;
        // Userinfo@host names the same provider; only the host part is compared.
        if (own.contains(authority.substring(authority.lastIndexOf('@') + 1))) return false;
        try {
            return host.checkUriPermission(stream, Process.myPid(), Process.myUid(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException e) {
            return false; // malformed Uri from another package
        }
    }

    private static List<String> accepted(Activity host) {
        List<String> accepted = new ArrayList<>();
        try {
            ApplicationInfo self = host.getPackageManager().getApplicationInfo(
                    host.getPackageName(), PackageManager.GET_META_DATA);
            String raw = self.metaData == null ? null : self.metaData.getString(MIME_TYPES);
            if (raw != null) for (String mime : raw.split(" "))
                if (!mime.isEmpty()) accepted.add(mime.toLowerCase(Locale.ROOT));
        } catch (PackageManager.NameNotFoundException e) { /* empty list */ }
        return accepted;
    }

    /**
     * The streams a share hands over: EXTRA_STREAM for SEND, the EXTRA_STREAM
     * list (at most MAX_FILES, duplicates dropped) for SEND_MULTIPLE, and the
     * ClipData items when the extras yield nothing.
     */
    private static List<Uri> streams(Intent intent) {
        List<Uri> streams = new ArrayList<>();
        try {
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                Uri stream = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                        ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                        : intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (stream != null) streams.add(stream);
            } else {
                ArrayList<?> many = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                        ? intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)
                        : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                // The MAX_FILES cap applies to the entries examined, before duplicates are
                // dropped. With 20 entries, only the first 16 are looked at.
                if (many != null) for (int i = 0; i < Math.min(many.size(), MAX_FILES); ++i)
                    if (many.get(i) instanceof Uri) {
                        Uri stream = (Uri) many.get(i);
                        if (!streams.contains(stream)) streams.add(stream);
                    }
            }
        } catch (RuntimeException e) { // malformed extras
            // Any failure discards every stream from the extras, leaving ClipData as the only
            // source.
            streams.clear();
        }
        ClipData clip = intent.getClipData();
        if (streams.isEmpty()) for (int i = 0; clip != null && i < Math.min(clip.getItemCount(), MAX_FILES); ++i) {
            Uri stream = clip.getItemAt(i).getUri();
            if (stream != null && !streams.contains(stream)) streams.add(stream);
        }
        return streams;
    }

    /**
     * Copies each accepted stream into its own folder under {@code cacheDir}
     * and returns the file:// URIs of the copies that completed.
     */
    private static List<String> copy(ContentResolver resolver, File cacheDir,
                                     List<Uri> streams, List<String> accepted) {
        List<String> copies = new ArrayList<>();
        long cacheBytes = cachedBytes(cacheDir);
        long shareBytes = MAX_TOTAL_BYTES;
        byte[] buffer = new byte[1 << 16];
        for (Uri stream : streams) {
            // The cache size is measured once per share and then raised by each completed copy.
            if (shareBytes <= 0 || cacheBytes >= MAX_CACHE_BYTES
                    || Thread.currentThread().isInterrupted()) break;
            String mime;
            try {
                mime = resolver.getType(stream);
            } catch (RuntimeException e) { continue; } // provider failed to answer
            if (!matches(accepted, mime)) continue; // only the declared MIME types
            File folder = new File(cacheDir, UUID.randomUUID().toString());
            // Each copy gets a fresh folder, so equal display names never overwrite each other.
            if (!folder.mkdirs()) continue;
            // The display name comes from another package; it is sanitized first.
            File target = new File(folder, safeName(displayName(resolver, stream), mime));
            long copied = 0;
            try (InputStream input = resolver.openInputStream(stream)) {
                // Bounded by the per-file cap, what is left of this share's total
                // and the room left in the cache.
                long streamBudget = MAX_CACHE_BYTES - cacheBytes;
                // The loop check keeps shareBytes above 0 and cacheBytes under MAX_CACHE_BYTES, so
                // allocated is at least 1. With 100 MiB of share left and 50 MiB of cache room,
                // allocated is 50 MiB.
                long allocated = Math.min(MAX_FILE_BYTES,
                        Math.min(shareBytes, streamBudget));
                try (OutputStream output = new FileOutputStream(target)) {
                    // The target file already exists at this point; the catch below deletes it.
                    if (input == null) throw new IOException("no stream");
                    while (true) {
                        // Each read asks for at most one byte past the allowance, so an oversized
                        // stream is caught by a single extra byte. With allocated 100 and copied
                        // 100, one byte is requested; if it arrives, copied becomes 101 and the
                        // copy stops.
                        int read = input.read(buffer, 0, (int) Math.min(
                                buffer.length, allocated + 1 - copied));
                        if (read == -1) break;
                        copied += read;
                        // Bytes read count against the share's total even when this file is later
                        // dropped.
                        shareBytes -= read;
                        // The check runs before the write, so the byte that goes over the limit
                        // never reaches the file.
                        if (copied > allocated
                                || Thread.currentThread().isInterrupted())
                            throw new IOException("copy stopped");
                        output.write(buffer, 0, read);
                    }
                }
            } catch (IOException | RuntimeException e) {
                // A partial copy is removed.
                Log.w("nsh", "shared file skipped: " + e.getMessage());
                // The file goes first because a folder is deleted only when it is empty.
                target.delete();
                folder.delete();
                continue;
            }
            // Counted the same way as cachedBytes does, so a 10-byte copy uses up 1 MiB of the
            // cache room.
            cacheBytes += cacheCost(copied);
            copies.add(Uri.fromFile(target).toString());
        }
        return copies;
    }

    /** Whether the receiver's declaration covers a file of this type. */
    private static boolean matches(List<String> accepted, String mime) {
        if (mime == null) return false; // never guess what a file may contain
        String lower = mime.toLowerCase(Locale.ROOT);
        int slash = lower.indexOf('/');
        // Rejects types with no slash, an empty half such as "image/" or "/png", and any wildcard
        // a provider might report.
        if (slash <= 0 || slash == lower.length() - 1 || lower.indexOf('*') >= 0)
            return false;
        String wildcard = lower.substring(0, slash) + "/*";
        for (String entry : accepted) if (entry.equals(lower)
                || entry.equals(wildcard) || entry.equals("*/*")) return true;
        return false;
    }

    private static String displayName(ContentResolver resolver, Uri stream) {
        try (Cursor meta = resolver.query(stream,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (meta != null && meta.moveToFirst()) return meta.getString(0);
        } catch (RuntimeException e) { /* fall through to the MIME-based name */ }
        return null;
    }

    /**
     * Reduces a name supplied by another package to a safe file name: its last
     * path segment, keeping only letters, digits, '.', '_', '-' and space,
     * without leading dots, at most MAX_NAME code points, and with an extension
     * from the MIME type when it has none.
     */
    private static String safeName(String name, String mime) {
        if (name == null) name = "";
        // With no separator, the index is -1 and the whole name is kept.
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        StringBuilder safe = new StringBuilder();
        for (int i = 0; i < name.length(); i += Character.charCount(name.codePointAt(i))) {
            int unit = name.codePointAt(i);
            if (Character.isLetterOrDigit(unit) || unit == '.'
                    || unit == '_' || unit == '-' || unit == ' ')
                safe.appendCodePoint(unit);
            else safe.append('_');
        }
        // Leading dots are stripped so that the name cannot be "." or ".." or a hidden file.
        name = safe.toString().trim().replaceFirst("^\\.+", "");
        if (name.codePointCount(0, name.length()) > MAX_NAME) {
            // A short extension is kept at the end of the shortened name.
            int dot = name.lastIndexOf('.');
            // An extension is at most 16 chars including the dot, and a leading dot never counts
            // as one.
            String extension = dot > 0 && name.length() - dot <= 16
                    ? name.substring(dot) : "";
            // A 70-code-point name ending in ".pdf" becomes its first 56 code points plus ".pdf",
            // 60 in all.
            name = name.substring(0, name.offsetByCodePoints(0, MAX_NAME - extension.length()))
                    + extension;
        }
        if (name.isEmpty()) name = "shared";
        // The MIME extension is added after the length cap, so such a name can go past MAX_NAME.
        if (name.indexOf('.') < 0 && mime != null) {
            String extension = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(mime.toLowerCase(Locale.ROOT));
            if (extension != null) name = name + "." + extension;
        }
        return name;
    }

    /** The size a cached file is counted as: its length, but at least 1 MiB. */
    private static long cacheCost(long copied) {
        return Math.max(1L << 20, copied);
    }

    /**
     * Counts the bytes of the cached copies, deleting the share folders older
     * than KEEP_MILLIS along the way.
     */
    private static long cachedBytes(File root) {
        File[] folders = root.listFiles();
        if (folders == null) return 0;
        long bytes = 0;
        long ageLimit = System.currentTimeMillis() - KEEP_MILLIS;
        for (File folder : folders) {
            File[] files = folder.listFiles();
            // Plain files directly under the root have no listing and are neither counted nor
            // removed.
            if (files == null) continue;
            // Age is judged per share folder, not per copy.
            boolean stale = folder.lastModified() < ageLimit;
            for (File file : files)
                if (!stale || !file.delete()) bytes += cacheCost(file.length());
            // This succeeds only once the folder is empty; a folder holding undeleted files stays
            // until a later count.
            if (stale) folder.delete();
        }
        return bytes;
    }
}
