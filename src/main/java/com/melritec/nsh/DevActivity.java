/*
 * Static setup for the app's activity. edgeToEdge makes the window draw under the status bar, the
 * navigation bar and the display cutout, with transparent bars. It then calls systemBars so the
 * bar icons contrast with the current night mode. Each step has one path for API 30 and later and
 * a legacy-flag path for older releases. applyEnv copies only the launch extras whose keys
 * ForeignIntents.own accepts into the process environment.
 */
package com.melritec.nsh;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/** Window and launch setup for the app activity: edge-to-edge bars and debug environment. */
final class DevActivity {

    /**
     * Only static methods; no instance is ever made.
     */
    private DevActivity() {}

    /**
     * Lets the window draw behind the system bars and the display cutout; NshView reports those
     * insets as the safe area. The bar icons are set for the configuration's night mode.
     *
     * @param activity the activity whose window is set up
     */
    static void edgeToEdge(final Activity activity) {
        final Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 this call replaces the deprecated layout flags used below; both let
            // content extend under the bars.
            window.setDecorFitsSystemWindows(false);
        }
        else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        // Transparent bar colours let the content drawn behind the bars show through.
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final WindowManager.LayoutParams attributes = window.getAttributes();
            // LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS exists only from API 30. On API 28 and 29,
            // SHORT_EDGES is the mode that lets content reach the cutout.
            attributes.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // The attributes are applied to the window only when handed back through
            // setAttributes.
            window.setAttributes(attributes);
        }
        // The bars' insets controller belongs to the decor view, which getDecorView installs.
        window.getDecorView();
        // Must follow getDecorView, because the R path reads the window's insets controller.
        systemBars(activity);
    }

    /**
     * Puts the launch extras whose keys the app owns into the process environment, which the
     * engine reads when it is created.
     *
     * @param extras the launch extras, or null
     */
    static void applyEnv(final Bundle extras) {
        if (null == extras) {
            return;
        }
        for (final String key : extras.keySet()) {
            if (!ForeignIntents.own(key)) {
                continue;
            }
            try {
                // String.valueOf turns any extra into text, so a null value becomes "null". The
                // true flag overwrites a variable that already exists.
                Os.setenv(key, String.valueOf(extras.get(key)), true);
            }
            catch (final ErrnoException failed) {
                // A failed key is logged and skipped; the remaining keys are still set.
                Log.w("nsh", "cannot set " + key + " in the environment", failed);
            }
        }
    }

    /**
     * Sets the bar icons for the night mode of the activity's current configuration.
     *
     * @param activity the activity whose bars are set
     */
    static void systemBars(final Activity activity) {
        // Only UI_MODE_NIGHT_YES counts as night; UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
        // give the day icons.
        systemBars(activity, (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
    }

    /**
     * Sets light status and navigation bar icons at night and dark ones by day; the same two bits
     * ModalHost copies to modals.
     *
     * @param activity the activity whose bars are set, or null
     * @param night    whether the app shows its night appearance
     */
    static void systemBars(final Activity activity, final boolean night) {
        if (null == activity) {
            return;
        }
        final Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController controller = window.getInsetsController();
            final int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            if (null != controller) {
                // Only the bits in mask change. By day both light-bar bits are set, giving dark
                // icons; at night both are cleared, giving light icons.
                controller.setSystemBarsAppearance(night ? 0 : mask, mask);
            }
            return;
        }
        final View decor = window.getDecorView();
        final int mask = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        // Clears the two light flags, then sets them again only by day. Every other visibility
        // flag is kept, including the layout flags edgeToEdge set on older releases.
        decor.setSystemUiVisibility((decor.getSystemUiVisibility() & ~mask) | (night ? 0 : mask));
    }
}
