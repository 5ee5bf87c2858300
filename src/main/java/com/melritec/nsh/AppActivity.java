package com.melritec.nsh;

import android.app.Activity;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

/**Hosts NSH rendering in a fullscreen native app activity.*/
public final class AppActivity extends Activity {

    /** The value carried across one configuration change. */
    private static final class Kept {
        /** The view to continue showing. */
        final NshView view;
        /** The share receiver to continue catching shares. */
        final ShareReceiver shares;

        /**
         * Carries the view and share receiver across one activity cycle.
         *
         * @param view the view to continue showing
         * @param shares the share receiver to continue catching shares
         */
        Kept(final NshView view, final ShareReceiver shares) {
            this.view = view;
            this.shares = shares;
        }
    }
    /** Renderer host bound to the activity for its whole life. */
    private NshView view;
    /** Handles incoming share intents. */
    private ShareReceiver shares;

    /**
     * Creates the activity content with edge-to-edge system bars.
     *
     * @param saved previous activity state
     */
    @Override
    protected void onCreate(final Bundle saved) {
        super.onCreate(saved);
        final Intent intent = getIntent();
        DevActivity.edgeToEdge(this);
        // A Kept instance comes from the previous activity's onRetainNonConfigurationInstance.
        // Reusing it skips intent handling and app loading, so the running native session
        // continues unchanged.
        final Object kept = getLastNonConfigurationInstance();
        if (kept instanceof Kept) {
            final Kept carried = (Kept)kept;
            view = carried.view;
            shares = carried.shares;
            view.enterActivity(this);
            return;
        }
        shares = new ShareReceiver();
        // Debuggable builds may apply environment settings from the launch intent's extras.
        // Shares are never eligible.
        if (null != intent && !ShareReceiver.isShare(intent) && (getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            DevActivity.applyEnv(intent.getExtras());
        }
        // A MutableContextWrapper is used because its base context can be replaced later.
        view = new NshView(new MutableContextWrapper(this));
        view.useStandaloneLimits();
        view.ownSystemBars();
        setContentView(view);
        // Intents count as fresh only on the first creation. After a restore, the same launch
        // intent must not re-trigger a share or URL opening, though notification handling still
        // runs.
        handleIntent(intent, null == saved);
        // The app meta-data picks either a Rust app or the "nsh" asset bundle. Exactly one of them
        // is started.
        final boolean rust = rustApp();
        if (rust) {
            view.runRustApp("nsh");
        }
        else {
            view.loadAssetBundle("nsh", true);
        }
    }

    /**
     * Reports that the app declared meta-data "com.melritec.nsh.RUST" as
     * true, meaning it runs a Rust app rather than an NSH asset bundle.
     *
     * @return whether the rust app meta-data is present and true
     */
    private boolean rustApp() {
        try {
            final ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application declares no meta-data at all.
            return null != info.metaData && info.metaData.getBoolean("com.melritec.nsh.RUST", false);
        }
        catch (final PackageManager.NameNotFoundException missing) {
            return false;
        }
    }

    /**
     * Reapplies the system bars when the configuration changes.
     *
     * @param configuration new configuration
     */
    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        DevActivity.systemBars(this);
        if (null != view) {
            view.mounter().applySystemBars();
        }
    }

    /**
     * Routes a new intent to the share receiver, the notification bridge or
     * URL opening.
     *
     * @param intent new intent
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        if (null != view) {
            handleIntent(intent, true);
        }
    }

    /**
     * Dispatches an incoming intent: a share goes to the share receiver,
     * anything else to the notification bridge and, unless it carries a file
     * uri, to URL opening.
     *
     * @param intent   intent to dispatch
     * @param fresh    whether the intent is new rather than a restored one
     */
    private void handleIntent(final Intent intent, final boolean fresh) {
        if (ShareReceiver.isShare(intent)) {
            if (fresh) {
                shares.handle(this, intent, view::openUrl);
            }
            return;
        }
        view.handleNotificationIntent(intent);
        if (fresh && null != intent) {
            final Uri data = intent.getData();
            // Intents carrying a file uri are never passed to URL scheme handling.
            if (null == data || !"file".equalsIgnoreCase(data.getScheme())) {
                view.handleUrlSchemeIntent(intent);
            }
        }
    }

    /** Lets the native front end turn Back into in-scene navigation. */
    @Override
    public void onBackPressed() {
        if (null == view || !view.handleBack()) {
            super.onBackPressed();
        }
    }

    /**
     * Carries the bound native view across a configuration change.
     *
     * @return the retained view, or null when it cannot travel
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // When the view cannot move, null is returned, and onDestroy then takes the full destroy
        // path.
        return null != view && view.canMove() ? new Kept(view, shares) : null;
    }

    /**
     * Stops rendering only when the activity is really going away. Configuration
     * changes keep the native session for the next activity.
     */
    @Override
    protected void onDestroy() {
        // This condition mirrors onRetainNonConfigurationInstance. Only a view that was handed to
        // the next activity is detached; otherwise the view and receiver are destroyed.
        if (isChangingConfigurations() && view.canMove()) {
            view.leaveActivity();
        }
        else {
            shares.destroy();
            view.destroy();
        }
        super.onDestroy();
    }
}
