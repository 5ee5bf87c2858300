package com.melritec.nsh;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;

/** Generic bridge for activities the host launches and reads results from. */
final class Activities {

    /** Retained fragment that routes activity results to native callers. */
    public static final class Results extends Fragment {
        /**First request code handed out.*/
        private static final int REQUEST_BASE = 0x4F00;
        /**One past the last request code handed out.*/
        private static final int REQUEST_LIMIT = REQUEST_BASE + 256;
        /**Maps the outstanding request code to a native continuation key.*/
        private final SparseArray<Long> keys = new SparseArray<>();
        /**Next request code to hand out.*/
        private int next = REQUEST_BASE;

        @Override
        public void onCreate(Bundle saved) {
            super.onCreate(saved);
            // Retaining the instance keeps this fragment and its keys map across a configuration
            // change, so a result that arrives after the activity is recreated still finds its
            // continuation key.
            setRetainInstance(true);
        }

        /**
         * Fails every outstanding start when the activity finishes.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            // Every key still waiting gets exactly one failure outcome here. Clearing afterwards
            // stops a late onActivityResult from reporting the same key again.
            for (int i = 0; i < keys.size(); i++) {
                nativeResult(keys.valueAt(i), 0, null, "no-activity", "the activity finished before the result came");
            }
            keys.clear();
        }

        /**
         * Starts the activity, then forwards its result to the pending call.
         *
         * @param intent intent to start
         * @param key    native continuation key
         */
        void start(final Intent intent, final long key) {
            // Request codes cycle through 256 values, from 0x4F00 to 0x4FFF, then wrap back to
            // 0x4F00. A code is reused after 256 starts.
            final int request = next++;
            if (next >= REQUEST_LIMIT) {
                next = REQUEST_BASE;
            }
            // The key is registered before starting. On either failure path it is removed again,
            // so each key is reported exactly once.
            keys.put(request, key);
            try {
                startActivityForResult(intent, request);
            } catch (ActivityNotFoundException error) {
                keys.remove(request);
                nativeResult(key, 0, null, "not-found", "no installed activity handles the intent");
            } catch (RuntimeException error) {
                Log.w(TAG, "cannot start the activity", error);
                keys.remove(request);
                nativeResult(key, 0, null, "failed", String.valueOf(error.getMessage()));
            }
        }

        @Override
        public void onActivityResult(final int request, final int result, final Intent data) {
            // Codes not in the map were not issued by start, so they go to the default handling
            // untouched.
            final Long key = keys.get(request);
            if (key == null) {
                super.onActivityResult(request, result, data);
                return;
            }
            keys.remove(request);
            nativeResult(key, result, data, null, null);
        }

    }

    /**How long an output file is kept before it counts as stale.*/
    private static final long OUTPUT_LIFETIME_MS = 24L * 60L * 60L * 1000L;
    /**Log tag.*/
    private static final String TAG = "com.melritec.nsh.Activities";
    /**Posts to the main looper.*/
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**Hides the constructor.*/
    private Activities() {
    }

    /**
     * Starts an activity from the front activity and posts the result.
     *
     * @param intent prepared intent
     * @param key    native continuation key
     */
    static void start(final Intent intent, final long key) {
        // Posted to the main looper because fragment transactions and activity starts run there.
        // Every branch either reports a failure or hands off to Results.start, so the native side
        // always hears back.
        main.post(() -> {
            if (Permissions.application() == null) {
                nativeResult(key, 0, null, "not-started", "no NshView was made yet");
                return;
            }
            final Activity front = Permissions.front();
            if (front == null || front.isFinishing() || front.isDestroyed()) {
                nativeResult(key, 0, null, "no-activity", "no activity is in front to start it from");
                return;
            }
            final Results results = results(front);
            if (results == null) {
                nativeResult(key, 0, null, "no-activity", "the app is in the background");
                return;
            }
            results.start(intent, key);
        });
    }

    /**
     * Checks whether an installed activity handles the intent.
     *
     * @param intent prepared intent
     * @return {@code true} when something resolves it
     */
    static boolean canStart(final Intent intent) {
        final Context context = Permissions.application();
        return context != null && intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Makes an empty scoped file an activity can write to.
     *
     * @param extension file name suffix after the dash
     * @return [path, uri] or null on failure
     */
    static Object[] outputFile(final String extension) {
        final Context context = Permissions.application();
        if (context == null) {
            return null;
        }
        try {
            final File directory = FilesProvider.outputs(context);
            // The isDirectory check comes first because mkdirs returns false when the directory
            // already exists.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return null;
            }
            // Pruning runs each time an output file is made, so stale files never outlive the next
            // request by much.
            forgetStale(directory);
            // The suffix uses a dash, not a dot. For example, extension "jpg" gives a name like
            // "nsh-<random digits>-jpg". The prefix meets createTempFile's three-character
            // minimum.
            final File file = File.createTempFile("nsh-", "-" + extension, directory);
            final Uri uri = FilesProvider.uriFor(context, file);
            // If no uri can be made, the empty file stays in the directory until forgetStale
            // removes it after a day.
            return uri == null ? null : new Object[]{file.getAbsolutePath(), uri};
        } catch (final IOException error) {
            Log.w(TAG, "cannot make an output file", error);
            return null;
        }
    }

    /**
     * Returns a content uri other activities can read for an owned file.
     *
     * @param path owned file
     * @return [uri, mime], an empty array when the file has no uri, or null without a context
     */
    static Object[] contentUri(final String path) {
        final Context context = Permissions.application();
        if (context == null) {
            return null;
        }
        final File file = new File(path);
        final Uri uri = FilesProvider.uriFor(context, file);
        // An empty array means "no uri for this file". Null is kept for "no context", so callers
        // can tell the two apart.
        return uri == null ? new Object[0] : new Object[]{uri, FilesProvider.typeOf(context, file)};
    }

    /**
     * Deletes output files older than {@link #OUTPUT_LIFETIME_MS} from a directory.
     *
     * @param directory directory created for outputs
     */
    private static void forgetStale(final File directory) {
        final File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        // The lifetime is 86,400,000 ms. A file modified more than one day before now is deleted.
        // Subdirectories are never touched.
        final long cutoff = System.currentTimeMillis() - OUTPUT_LIFETIME_MS;
        for (final File file : files) {
            if (file.isFile() && file.lastModified() < cutoff && !file.delete()) {
                Log.w(TAG, "cannot delete the stale output file " + file);
            }
        }
    }

    /**
     * Finds or creates the results fragment on the front activity.
     *
     * @param activity front activity
     * @return the fragment, or null while the activity saves state or when it cannot be added
     */
    private static Results results(final Activity activity) {
        final FragmentManager manager = activity.getFragmentManager();
        // Adding a fragment after state is saved throws, so returning null here is reported to the
        // caller as the app being in the background.
        if (manager.isStateSaved()) {
            return null;
        }
        Results results = (Results) manager.findFragmentByTag(TAG);
        if (results == null) {
            results = new Results();
            try {
                // commitNow attaches the fragment synchronously, so the startActivityForResult
                // call that follows runs on an attached fragment.
                manager.beginTransaction().add(results, TAG).commitNow();
            } catch (final IllegalStateException error) {
                Log.w(TAG, "cannot add the results fragment", error);
                return null;
            }
        }
        return results;
    }

    /**Posts an activity outcome to the native front end.*/
    private static native void nativeResult(long key, int result, Intent data, String code, String message);

}
