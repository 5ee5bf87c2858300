/*
 * Bridges native commands to Android notifications and reports results back as NOTIFICATION events
 * through Mounter.eventMap. command reads an opcode and its int arguments from the buffer, with
 * each string argument given as an index into the strings array. show posts a notification tagged
 * with its identifier that relaunches the app with EXTRA; handleIntent turns that extra back into
 * a pressed event, which is queued in presses until opcode 3 installs a listener. Permission
 * requests made while one is pending share its dialog, and launch intents without EXTRA may be
 * forwarded to native code as a foreign press. All state is static and shared by every Mounter.
 */
package com.melritec.nsh;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class Notifications {
    /**
     * Also the prefix of the per-sound channels ("<CHANNEL>.sound.<name>"), which the clear
     * command matches alongside this one.
     */
    private static final String CHANNEL = "com.melritec.nsh.notifications";
    /**
     * Group that holds silent notifications; see the alert behaviour set in show.
     */
    private static final String SILENT_GROUP = "com.melritec.nsh.silent";
    private static final String PREFERENCES = "com.melritec.nsh.notifications";
    /**
     * Preference key written once a dialog returns a non-empty result; from then on permission
     * reports "denied" rather than "default" while the grant is missing.
     */
    private static final String ASKED = "asked";
    /**
     * Every notification shares this id and differs only by its tag, the identifier, so showing an
     * identifier again replaces its earlier notification.
     */
    private static final int NOTIFICATION_ID = 1;
    // The extra that carries the identifier of a pressed notification.
    private static final String EXTRA = "com.melritec.nsh.NOTIFICATION";
    private static final String TAG = "nsh";

    // Receives pressed events; null while nothing listens.
    private static Mounter listener;

    // Identifiers of notifications pressed while nothing listens. Replayed in order
    // when a listener subscribes.
    private static final List<String> presses = new ArrayList<>();

    // Permission requests waiting for the OS answer, in order. Requests made while
    // one is pending share its dialog.
    private static final List<Object[]> waiting = new ArrayList<>();

    // Intents already inspected for a foreign press, weakly held.
    private static final Set<Intent> foreignHandled =
            Collections.newSetFromMap(new WeakHashMap<>());

    // Number shown on our notifications; set by the badge command.
    private static int badge;

    private Notifications() {
    }

    /**
     * The first int is the opcode and the reads that follow must match its layout exactly, since
     * each getInt advances the buffer; unknown opcodes are ignored.
     */
    static void command(Mounter mounter, ByteBuffer payload, Object[] strings) {
        Context context = mounter.context;
        switch (payload.getInt()) {
            case 0: { // permission request
                int id = payload.getInt();
                boolean prompt = payload.getInt() != 0;
                // A dialog is shown only when the caller asks for one, the state is "default" and
                // an activity exists; in every other case the current state is answered at once.
                if (prompt && permission(context).equals("default")) {
                    Activity activity = SystemUi.activity(context);
                    if (activity != null) {
                        ask(activity, mounter, id);
                        return;
                    }
                }
                answerPermission(mounter, id);
                return;
            }
            case 1: { // show
                int id = payload.getInt();
                String identifier = (String) strings[payload.getInt()];
                String title = (String) strings[payload.getInt()];
                String body = (String) strings[payload.getInt()];
                boolean silent = payload.getInt() != 0;
                String sound = (String) strings[payload.getInt()];
                boolean shown = show(context, identifier, title, body, silent, sound);
                // The request id is sent back as a double next to whether notify succeeded; a
                // missing permission also gives false.
                mounter.eventMap(1, Native.NOTIFICATION,
                        new String[]{"id", "shown"},
                        new Object[]{(double) id, shown});
                return;
            }
            case 2: { // cancel
                String identifier = (String) strings[payload.getInt()];
                // Cancels by the identifier tag plus the shared id, which matches what show posted
                // for that identifier.
                manager(context).cancel(identifier, NOTIFICATION_ID);
                return;
            }
            case 3: { // listener
                // Replaces any earlier listener. The queue is copied and cleared first, so it is
                // empty before the replayed events go out.
                listener = mounter;
                List<String> pending = new ArrayList<>(presses);
                presses.clear();
                // Oldest first.
                for (String identifier : pending) {
                    pressed(identifier);
                }
                return;
            }
            case 4: { // badge
                // Stored only; it reaches notifications shown later through setNumber and leaves
                // posted ones unchanged.
                badge = payload.getInt();
                return;
            }
            case 5: { // clear
                // Cancels only the notifications posted on our channel or one of its per-sound
                // channels.
                NotificationManager manager = manager(context);
                for (StatusBarNotification entry : manager.getActiveNotifications()) {
                    String channel = entry.getNotification().getChannelId();
                    // Only our notifications match: shared id, a non-null tag and our channel,
                    // e.g. "com.melritec.nsh.notifications.sound.chime".
                    if (entry.getId() == NOTIFICATION_ID
                            && entry.getTag() != null
                            && (CHANNEL.equals(channel)
                                    || channel != null && channel.startsWith(CHANNEL + ".sound."))) {
                        manager.cancel(entry.getTag(), NOTIFICATION_ID);
                    }
                }
                return;
            }
            default:
        }
    }

    /**
     * Clears the listener only when the caller is the current one, so a stale mounter cannot
     * detach a newer listener.
     */
    static void forget(Mounter mounter) {
        if (listener == mounter) {
            listener = null;
        }
    }

    static void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String identifier = intent.getStringExtra(EXTRA);
        if (identifier == null) {
            // Not one of ours: it may still be a press on a foreign notification.
            foreign(intent);
            return;
        }
        // One delivery per press: the same intent must not fire again.
        intent.removeExtra(EXTRA);
        pressed(identifier);
    }

    private static void foreign(Intent intent) {
        // Once per intent instance.
        if (!foreignHandled.add(intent)) {
            return;
        }
        Bundle extras;
        Set<String> names;
        // Reading extras can throw while unparcelling; the intent is then logged and dropped
        // without a press.
        try {
            extras = intent.getExtras();
            names = extras == null ? null : extras.keySet();
        } catch (RuntimeException parcel) {
            Log.w(TAG, "cannot read the extras of the activity's intent", parcel);
            return;
        }
        // ForeignIntents decides from the action, flags and key names whether this is a press;
        // nothing is sent otherwise.
        if (!ForeignIntents.isPress(intent.getAction(), intent.getFlags(), names)) {
            return;
        }
        String action = intent.getAction();
        String data = intent.getDataString();
        // A missing action or data string is sent as "", and the extras go out as JSON built from
        // plain maps.
        nativeForeignPressed(
                ForeignIntents.json(plain(extras)),
                action == null ? "" : action,
                data == null ? "" : data);
    }

    // Converts a bundle into plain maps and lists, recursing into nested bundles,
    // and skips our own keys.
    private static Map<String, Object> plain(Bundle bundle) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : bundle.keySet()) {
            if (key == null || ForeignIntents.own(key)) {
                continue;
            }
            Object value;
            try {
                value = bundle.get(key);
            } catch (RuntimeException parcel) {
                // An extra that cannot be read becomes null instead of losing the press.
                Log.w(TAG, "cannot read the extra " + key + " of the activity's intent",
                        parcel);
                value = null;
            }
            out.put(key, plainValue(value));
        }
        return out;
    }

    /**
     * Bundles become maps and Object arrays or Lists become ArrayLists, recursively; anything
     * else, including primitive arrays, is returned as is. Example: a String[] {"a","b"} inside a
     * nested Bundle becomes the list ["a","b"] inside a nested map.
     */
    private static Object plainValue(Object value) {
        if (value instanceof Bundle) {
            return plain((Bundle) value);
        }
        if (value instanceof Object[]) {
            List<Object> items = new ArrayList<>();
            for (Object item : (Object[]) value) {
                items.add(plainValue(item));
            }
            return items;
        }
        if (value instanceof List) {
            List<Object> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(plainValue(item));
            }
            return items;
        }
        return value;
    }

    private static native void nativeForeignPressed(String extras, String action,
                                                    String data);

    /**
     * Queues the identifier while no listener exists; otherwise sends it at once as the "pressed"
     * field.
     */
    private static void pressed(String identifier) {
        if (listener == null) {
            presses.add(identifier);
            return;
        }
        listener.eventMap(1, Native.NOTIFICATION, new String[]{"pressed"}, new Object[]{identifier});
    }

    /**
     * Answers with the state read now, not the dialog's result, so every waiting request sees the
     * same fresh value.
     */
    private static void answerPermission(Mounter mounter, int id) {
        mounter.eventMap(1, Native.NOTIFICATION,
                new String[]{"id", "permission"},
                new Object[]{(double) id, permission(mounter.context)});
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns "granted", "denied" or "default". Example: on API 33 or later without the grant, a
     * never-asked app that declares the permission gets "default"; on older APIs or once granted,
     * the system's notifications-enabled switch decides between "granted" and "denied".
     */
    private static String permission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // Promptable only if never asked before and declared in the manifest.
            boolean promptable = !preferences(context).getBoolean(ASKED, false)
                    && Permissions.declared(context, android.Manifest.permission.POST_NOTIFICATIONS);
            return promptable ? "default" : "denied";
        }
        return manager(context).areNotificationsEnabled() ? "granted" : "denied";
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static boolean show(Context context, String identifier, String title, String body,
                                boolean silent, String sound) {
        // "default" also counts as not granted, so nothing is posted before a grant.
        if (!permission(context).equals("granted")) {
            return false;
        }
        NotificationManager manager = manager(context);
        Uri soundUri = null;
        // A non-silent sound names a raw resource in the app; a name with no resource falls back
        // to the plain channel, so the notification still shows.
        if (!silent && !sound.isEmpty()) {
            int resource = context.getResources()
                    .getIdentifier(sound, "raw", context.getPackageName());
            if (resource != 0) {
                soundUri = Uri.parse("android.resource://" + context.getPackageName()
                        + "/" + resource);
            } else {
                Log.w(TAG, "no raw resource for the notification sound " + sound);
            }
        }
        // A channel's sound is fixed once the channel is created: each sound gets its
        // own channel.
        String channel = soundUri == null ? CHANNEL : CHANNEL + ".sound." + sound;
        // Created only when missing, so an existing channel keeps the settings it already has.
        if (manager.getNotificationChannel(channel) == null) {
            String name = soundUri == null ? "Notifications"
                    : "Notifications (" + sound + ")";
            NotificationChannel created =
                    new NotificationChannel(channel, name, NotificationManager.IMPORTANCE_HIGH);
            created.setShowBadge(true);
            if (soundUri != null) {
                created.setSound(soundUri, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
            }
            manager.createNotificationChannel(created);
        }
        Notification.Builder builder = new Notification.Builder(context, channel);
        if (silent) {
            // Only a group summary would alert; the group's children stay silent.
            builder.setGroup(SILENT_GROUP).setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
        }
        int icon = context.getApplicationInfo().icon;
        // Falls back to a system icon when the application declares none, since a small icon is
        // set on every notification.
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setShowWhen(true);
        if (!body.isEmpty()) {
            builder.setContentText(body);
        }
        // A badge of 0 or less leaves the number unset.
        if (badge > 0) {
            builder.setNumber(badge);
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // SINGLE_TOP lets an activity already on top receive the intent instead of a new
            // instance; the extra carries the identifier back to handleIntent.
            launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launch.putExtra(EXTRA, identifier);
            // The request code comes from the identifier, and UPDATE_CURRENT refreshes the extra
            // of a matching pending intent.
            PendingIntent pending = PendingIntent.getActivity(context, identifier.hashCode(), launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pending);
        }
        try {
            // A failure in notify is logged and reported as not shown instead of escaping to the
            // caller.
            manager.notify(identifier, NOTIFICATION_ID, builder.build());
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot show a notification", e);
            return false;
        }
    }

    /**
     * Every request joins the queue, but only the first one opens a dialog. If Permissions.ask
     * does not start a request, the queue is answered at once. A null or empty result leaves ASKED
     * unset, so a later request may prompt again.
     */
    private static void ask(Activity activity, Mounter mounter, int id) {
        waiting.add(new Object[]{mounter, id});
        if (waiting.size() > 1) {
            return;
        }
        boolean requested = Permissions.ask(activity,
                new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                grants -> {
                    if (grants != null && grants.length > 0) {
                        preferences(activity).edit().putBoolean(ASKED, true).apply();
                    }
                    answerWaiting();
                });
        if (!requested) {
            answerWaiting();
        }
    }

    private static void answerWaiting() {
        // The copy empties the shared queue before any answer is sent, so a request made
        // afterwards opens a fresh dialog.
        List<Object[]> pending = new ArrayList<>(waiting);
        waiting.clear();
        for (Object[] request : pending) {
            answerPermission((Mounter) request[0], (int) request[1]);
        }
    }
}
