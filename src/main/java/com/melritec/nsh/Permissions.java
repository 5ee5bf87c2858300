package com.melritec.nsh;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

/**
 * Runtime permissions: each permission's state, asking the user, and a
 * remembered set of permissions refused for good.
 *
 * <p>Refusals are remembered in a {@link SharedPreferences} file of our
 * own. A check of the actual grant still happens on every call, so a
 * permission the user revoked in settings is noticed at once.
 */
final class Permissions {
    private static final Handler main = new Handler(Looper.getMainLooper());

    private static final String DENIED = "denied";

    private Permissions() {
    }

    /** The activity a prompt can be shown on, if one is in front. */
    private static WeakReference<Activity> front = new WeakReference<>(null);

    /** Reports a request's states, or the reason it failed, to native code. */
    private static native void nativeAnswer(long id, String[] states, String reason);

    /**
     * The permission's state: {@code granted}, {@code undeclared} when the
     * manifest does not list it, {@code denied} when it was refused for
     * good, or {@code default} otherwise.
     */
    /** Where refusals are remembered, private to this install. */
    private static final String PREFERENCES = "com.melritec.nsh.permissions";

    /** Tag of the prompt fragment. */
    private static final String TAG = "com.melritec.nsh.Permissions";

    /**
     * Order matters: a real grant is checked first, so a remembered refusal never hides a
     * permission the user later allowed in settings.
     */
    static String state(Context context, Activity activity, String permission) {
        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return "granted";
        }
        // A permission missing from the manifest cannot be prompted for, so this wins over any
        // remembered refusal.
        if (!declared(context, permission)) {
            return "undeclared";
        }
        // When the system still offers a rationale, the user can be asked again, so a stale
        // remembered refusal is ignored.
        if (activity != null && activity.shouldShowRequestPermissionRationale(permission)) {
            return "default";
        }
        // Without an activity only the remembered set can tell a lasting refusal from a fresh one.
        return denied(context).contains(permission) ? "denied" : "default";
    }

    /** Whether {@code permission} is declared in the manifest. */
    static boolean declared(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                context.getPackageName(),
                PackageManager.GET_PERMISSIONS
            );
            // The field is null when the manifest requests no permissions at all.
            if (info.requestedPermissions == null) {
                return false;
            }
            for (String declared : info.requestedPermissions) {
                if (declared.equals(permission)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // Nothing is declared when the package cannot be read.
        }
        return false;
    }

    /** The activity in front, if any. */
    static Activity front() {
        return front.get();
    }

    /** The application context, set the first time {@link #track} runs. */
    private static volatile Context application;

    static Context application() {
        return application;
    }

    /**
     * Remembers the application context and keeps the front activity
     * current, so a prompt has somewhere to show.
     */
    static void track(Context context) {
        Activity activity = SystemUi.activity(context);
        // Only fills an empty slot; once callbacks are registered they keep it current.
        if (activity != null && front.get() == null) {
            front = new WeakReference<>(activity);
        }
        if (application != null) {
            // Already tracking: one registration per process.
            return;
        }
        // The application context is held rather than the caller's, so no activity is kept alive.
        Context tracked = context.getApplicationContext();
        application = tracked;
        // Without an Application there are no lifecycle callbacks, and the front activity is only
        // what track calls supply.
        if (!(tracked instanceof Application)) {
            return;
        }
        ((Application) tracked).registerActivityLifecycleCallbacks(
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    front = new WeakReference<>(activity);
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Only clears it if this was the front one; another activity may already have
                    // resumed and taken its place.
                    if (front.get() == activity) {
                        front = new WeakReference<>(null);
                    }
                }

                @Override
                public void onActivityCreated(Activity a, Bundle state) {
                }

                @Override
                public void onActivityStarted(Activity a) {
                }

                @Override
                public void onActivityPaused(Activity a) {
                }

                @Override
                public void onActivityStopped(Activity a) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity a, Bundle state) {
                }
            }
        );
    }

    /** Queues an ask on the activity's prompt fragment; false when no fragment can be had. */
    static boolean ask(Activity activity, String[] permissions, Answer answer) {
        Asker asker = asker(activity);
        if (asker == null) {
            return false;
        }
        asker.ask(permissions, answer);
        return true;
    }

    /** Each permission's state, or null before any context is tracked. */
    static String[] states(String[] permissions) {
        Context context = application;
        if (context == null) {
            return null;
        }
        Activity activity = front.get();
        String[] states = new String[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            states[i] = state(context, activity, permissions[i]);
        }
        return states;
    }

    /**
     * Asks for the permissions not yet granted and reports every
     * permission's state once the user answered, or the reason the
     * user could not be asked.
     */
    static void request(String[] permissions, long id) {
        // Runs on the main thread, where fragment transactions and prompts must happen.
        main.post(() -> {
            Context context = application;
            if (context == null) {
                // No states and no reason: nothing has been tracked yet.
                nativeAnswer(id, null, null);
                return;
            }
            Activity activity = front.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                nativeAnswer(id, null, "no activity is in front to ask the user");
                return;
            }
            boolean pending = false;
            for (String permission : permissions) {
                String held = state(context, activity, permission);
                // Undeclared permissions cannot be prompted for, so only others make a prompt
                // needed. If all are granted or undeclared, the answer comes at once.
                pending |= !held.equals("granted") && !held.equals("undeclared");
            }
            if (!pending) {
                nativeAnswer(id, states(permissions), null);
                return;
            }
            // States are read again rather than taken from the raw results, so the answer uses the
            // same vocabulary as states().
            boolean asked = ask(activity, permissions, results -> {
                if (results == null) {
                    nativeAnswer(id, null, "the activity finished before the user answered");
                } else {
                    nativeAnswer(id, states(permissions), null);
                }
            });
            // False means the fragment state was already saved, or adding the fragment failed.
            if (!asked) {
                nativeAnswer(id, null, "the app is in the background");
            }
        });
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static Set<String> denied(Context context) {
        return preferences(context).getStringSet(DENIED, new HashSet<>());
    }

    /** Records anything this result refused for good, forgets the rest. */
    private static void remember(Activity activity, String[] permissions, int[] results) {
        // Copied because the set getStringSet returns must not be modified.
        Set<String> refused = new HashSet<>(denied(activity));
        // Bounded by both lengths; an interrupted prompt delivers empty arrays, and then nothing
        // changes.
        for (int i = 0; i < permissions.length && i < results.length; i++) {
            // Refused with no rationale offered means the system will not prompt again.
            boolean forGood = results[i] != PackageManager.PERMISSION_GRANTED
                && !activity.shouldShowRequestPermissionRationale(permissions[i]);
            if (forGood) {
                refused.add(permissions[i]);
            } else {
                refused.remove(permissions[i]);
            }
        }
        preferences(activity).edit().putStringSet(DENIED, refused).apply();
    }

    /** The activity's prompt fragment, inserted on first use. Null when the state is already saved. */
    private static Asker asker(Activity activity) {
        FragmentManager manager = activity.getFragmentManager();
        // Adding a fragment after the state is saved throws.
        if (manager.isStateSaved()) {
            // Too late to add a fragment.
            return null;
        }
        // Reusing the tagged fragment keeps one queue per activity.
        Asker existing = (Asker) manager.findFragmentByTag(TAG);
        if (existing != null) {
            return existing;
        }
        Asker inserted = new Asker();
        try {
            // Committed at once so the fragment can ask right away.
            manager.beginTransaction().add(inserted, TAG).commitNow();
        } catch (IllegalStateException racedAndLost) {
            return null;
        }
        return inserted;
    }

    /**
     * Asks the system for permissions.
     *
     * <p>Retained, so rotation does not orphan a prompt in flight.
     * Requests queue: the fragment asks the system one set of names at
     * a time, so the results an ask reports are those that ask produced,
     * and two callers never share an answer.
     */
    public static final class Asker extends Fragment {
        /** Request code labelling this fragment's asks. */
        private static final int CODE = 0x4f02;

        private final ArrayDeque<Object[]> waiting = new ArrayDeque<>();
        private boolean asking;

        @Override
        public void onCreate(Bundle saved) {
            super.onCreate(saved);
            // Retained so the queue and the in-flight flag survive a configuration change.
            setRetainInstance(true);
        }

        void ask(String[] permissions, Answer recipient) {
            waiting.add(new Object[] {permissions, recipient});
            next();
        }

        private void next() {
            // Only one ask is in flight; later ones wait for its result.
            if (asking || waiting.isEmpty()) {
                return;
            }
            asking = true;
            requestPermissions(
                // The head stays queued until its result arrives.
                (String[]) waiting.peek()[0],
                CODE
            );
        }

        @Override
        public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
            // Results for other codes are not ours and go to the default handling.
            if (code != CODE) {
                super.onRequestPermissionsResult(code, permissions, results);
                return;
            }
            asking = false;
            // Null if the queue was emptied while the ask was in flight.
            Object[] finished = waiting.poll();
            Activity activity = getActivity();
            if (activity != null) {
                remember(activity, permissions, results);
            }
            if (finished != null) {
                ((Answer) finished[1]).answered(results);
            }
            // Starts the next queued ask, if any.
            next();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Nothing will answer the queued asks now: fail them rather
            // than leave them hanging.
            Object[][] unanswered = waiting.toArray(new Object[0][]);
            // Snapshot and clear first, so the deque is not iterated while callbacks run.
            waiting.clear();
            for (Object[] each : unanswered) {
                ((Answer) each[1]).answered(null);
            }
        }
    }

    /** The prompt's results, or {@code null} if they cannot arrive. */
    interface Answer {
        /**
         * Null results mean failure; otherwise one code per name asked, or an empty array when the
         * prompt was interrupted.
         */
        void answered(int[] results);
    }
}
