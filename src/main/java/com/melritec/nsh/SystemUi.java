package com.melritec.nsh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.File;
import java.util.Objects;

/** Native chrome: the Android status bar, AlertDialogs, external
 *  intents and the clipboard. */
final class SystemUi {

    private SystemUi() {}

    /** Walks the ContextWrapper chain to the host Activity. */
    static Activity activity(Context context) {
        Context c = context;
        // Stops at the first Activity in the chain. A context that isn't a ContextWrapper ends the
        // walk with null.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /**
     * Sets the status-bar icon tone for the mode, and the bar's visibility.
     * mode 0 = system: icons follow the page background (dark icons over a
     * light background); mode 1/2 = light/dark icons. No-op without an
     * Activity.
     */
    static void statusBar(Context context, int mode, boolean hidden, boolean darkBackground) {
        Activity activity = activity(context);
        if (activity == null) {
            return;
        }
        statusBar(activity.getWindow(), mode, hidden, darkBackground);
    }

    /** Window-level core of statusBar. */
    static void statusBar(Window window, int mode, boolean hidden, boolean darkBackground) {
        if (window == null) {
            return;
        }
        // Light status-bar appearance (dark glyphs) for mode 2, or for
        // mode 0 over a light background.
        boolean lightIcons = mode == 2 || (mode == 0 && !darkBackground);
        // API 30+ uses WindowInsetsController; older versions edit the decor view's system UI
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller == null) {
                return;
            }
            // The mask limits the change to the light-status-bar bit, leaving other appearance
            // bits as they are.
            controller.setSystemBarsAppearance(lightIcons
                    ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            if (hidden) {
                // A swipe shows the hidden bar for a moment without undoing the hide.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.statusBars());
            } else {
                controller.show(WindowInsets.Type.statusBars());
            }
            return;
        }
        View decorView = window.getDecorView();
        // Read-modify-write keeps the flags this method doesn't own.
        int flags = decorView.getSystemUiVisibility();
        if (lightIcons) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (hidden) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * Shows an AlertDialog. listMode renders actions as a tappable item
     * list (kind-1 actions left out); otherwise up to three buttons
     * (last = positive, second-to-last = negative, third-from-last =
     * neutral). A non-null prefill outside listMode shows a single-line
     * text input, with its text selected when selectAll is set.
     * Applies the dialog colors to the card, title, message, button text
     * and destructive actions. With requireInput, buttons other than
     * kind 1 stay disabled while the field is empty. Every outcome
     * reaches JS as event 1:38 (index -1 when dismissed).
     */
    static void dialog(Mounter mounter, int id, String title, String message, boolean cancelable, boolean listMode, String[] labels, int[] kinds, String prefill, String hint, boolean selectAll, boolean requireInput) {
        Activity activity = activity(mounter.context);
        // No window to show in: answer -1 right away so the caller still gets an outcome.
        if (activity == null || activity.isFinishing()) {
            answer(mounter, id, -1, null);
            return;
        }
        // One outcome per dialog: tapping a button closes the dialog
        // via dismiss(), which would otherwise also report -1.
        boolean[] answered = new boolean[] {false};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                mounter.night() ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                        : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        int[] c = mounter.dialogColors;
        // dialogColors holds light/night pairs, so it needs at least 10 entries. For example, at
        // night setIndex is 1: background is c[1], title c[3], message c[5], button c[7] and
        // destructive c[9]. A 0 entry keeps the theme's color.
        int setIndex = mounter.night() ? 1 : 0;
        int backgroundColor = c[setIndex];
        int titleColor = c[2 + setIndex];
        int messageColor = c[4 + setIndex];
        int buttonColor = c[6 + setIndex];
        int destructiveColor = c[8 + setIndex];
        if (title != null && !title.isEmpty()) {
            builder.setTitle(colored(title, titleColor));
        }
        builder.setCancelable(cancelable);
        // No input field in listMode: the actions are just tappable items.
        EditText field = listMode || prefill == null ? null
                : textField(builder, activity, prefill, hint, selectAll, titleColor, messageColor);
        if (listMode) {
            // Kind-1 actions are left out; each item keeps reporting its
            // original action index.
            int shown = 0;
            for (int kind : kinds) {
                if (kind != 1) {
                    shown++;
                }
            }
            CharSequence[] items = new CharSequence[shown];
            int[] itemIndices = new int[shown];
            // labels and kinds must be the same length. For example, kinds {0,1,2} gives two
            // items, and itemIndices {0,2} maps each tap back to its original action.
            for (int i = 0, out = 0; i < labels.length; i++) {
                if (kinds[i] == 1) {
                    continue;
                }
                // Destructive items take the destructive color when one is set.
                items[out] = colored(labels[i], kinds[i] == 2 && destructiveColor != 0
                        ? destructiveColor : titleColor);
                itemIndices[out++] = i;
            }
            // AlertDialog shows only the message when both a message and items are set, so with no
            // title the message takes the title's place.
            if (title == null || title.isEmpty()) {
                if (message != null) {
                    builder.setTitle(colored(message, titleColor));
                }
            }
            builder.setItems(items, (dialogInterface, index) -> {
                answered[0] = true;
                answer(mounter, id, itemIndices[index], null);
            });
            // List dialogs are always cancelable, whatever the caller passed. Back or an outside
            // tap reports -1 through the dismiss listener.
            builder.setCancelable(true);
        } else {
            if (message != null) {
                builder.setMessage(colored(message, messageColor));
            }
            int n = labels.length;
            if (n >= 1) {
                builder.setPositiveButton(labels[n - 1], (dialogInterface, which) -> {
                    answered[0] = true;
                    answer(mounter, id, n - 1, field);
                });
            }
            if (n >= 2) {
                builder.setNegativeButton(labels[n - 2], (dialogInterface, which) -> {
                    answered[0] = true;
                    answer(mounter, id, n - 2, field);
                });
            }
            if (n >= 3) {
                builder.setNeutralButton(labels[n - 3], (dialogInterface, which) -> {
                    answered[0] = true;
                    answer(mounter, id, n - 3, field);
                });
            }
        }
        builder.setOnDismissListener(dialogInterface -> {
            // Only clear it if no newer dialog has replaced it.
            if (TestAgent.shownDialog == dialogInterface) {
                TestAgent.shownDialog = null;
            }
            // Only clear the entries if they still hold this dialog. A dialog re-created under the
            // same id replaces them, and the old one's later dismissal must not remove the new
            // one.
            if (mounter.dialogs.get(id) == dialogInterface) {
                mounter.dialogs.remove(id);
                mounter.dialogMoves.remove(id);
            }
            if (!answered[0]) {
                answered[0] = true;
                answer(mounter, id, -1, field);
            }
        });
        AlertDialog dialog = builder.create();
        // Dialogs with an input field or a list keep android's own focus.
        if (field == null && !listMode) {
            // Give the initial focus to the default button.
            dialog.setOnShowListener(shown -> focusByDefault(dialog, kinds));
        }
        // With a field present, show the keyboard.
        if (field != null && dialog.getWindow() != null) {
            // The keyboard opens with the dialog so the field can be typed in at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialog.show();
        TestAgent.shownDialog = dialog;
        mounter.dialogs.put(id, dialog);
        // Dismisses without reporting an outcome (answered is set first) and returns a runnable
        // that rebuilds the dialog with the field's current text. Select-all is kept only while
        // that text still equals the prefill.
        mounter.dialogMoves.put(id, () -> {
            String liveText = field != null ? field.getText().toString() : prefill;
            answered[0] = true;
            mounter.dialogs.remove(id);
            mounter.dialogMoves.remove(id);
            dialog.dismiss();
            // Returns a runnable that re-creates the dialog with the current text.
            boolean liveSelectAll = selectAll && Objects.equals(liveText, prefill);
            return () -> dialog(mounter, id, title, message, cancelable, listMode,
                    labels, kinds, liveText, hint, liveSelectAll, requireInput);
        });
        // mutate() keeps the tint off the drawable state other dialogs share.
        if (backgroundColor != 0 && dialog.getWindow() != null) {
            Drawable background = dialog.getWindow().getDecorView().getBackground();
            if (background != null) {
                background.mutate().setTint(backgroundColor);
            }
        }
        // Last label → positive button, second-to-last → negative,
        // third-from-last → neutral.
        if (!listMode) {
            int[] buttons = new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
            // Buttons are only looked up after show(), once the dialog has created them.
            for (int b = 0; b < Math.min(labels.length, 3); b++) {
                Button button = dialog.getButton(buttons[b]);
                // Destructive actions take the destructive color when one is
                // set, the rest the button color.
                int action = labels.length - 1 - b;
                // Slot b maps to action labels.length-1-b. With 4 labels, positive is action 3,
                // negative 2 and neutral 1; action 0 gets no button.
                int color = kinds[action] == 2 && destructiveColor != 0
                        ? destructiveColor : buttonColor;
                if (button != null && color != 0) {
                    button.setTextColor(color);
                }
            }
        }
        // Called after show(), because it looks up the dialog's buttons.
        if (field != null) {
            followTextField(dialog, field, kinds, requireInput);
        }
    }

    /** Focuses the first shown button of kind 0, else of kind 1. */
    private static void focusByDefault(AlertDialog dialog, int[] kinds) {
        // A dialog with no such button keeps android's own focus.
        Button target = shownButton(dialog, kinds, 0);
        if (target == null) target = shownButton(dialog, kinds, 1);
        if (target == null) return;
        target.setFocusedByDefault(true);
        target.requestFocus();
        // Re-request focus when the window leaves touch mode.
        Button held = target;
        // A button can't take focus in touch mode, so focus is asked for again once the window
        // leaves it. post() defers the request until the mode change is done.
        dialog.getWindow().getDecorView().getViewTreeObserver().addOnTouchModeChangeListener(touchMode -> {
            if (!touchMode) {
                held.post(held::requestFocus);
            }
        });
    }

    /** First shown button, from the positive one on, whose action has the given kind. */
    private static Button shownButton(AlertDialog dialog, int[] kinds, int kind) {
        int labels = kinds.length;
        int[] order = new int[] {DialogInterface.BUTTON_POSITIVE,
            DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        // Only the last three actions have buttons; they are scanned from the positive one down.
        // With 5 labels the actions are 4, 3 and 2, and order[labels-1-action] picks each button.
        for (int action = labels - 1; action >= Math.max(0, labels - 3); action--) {
            if (kinds[action] != kind) {
                continue;
            }
            Button button = dialog.getButton(order[labels - 1 - action]);
            // Only a visible button can take focus.
            if (button != null && button.getVisibility() == View.VISIBLE) {
                return button;
            }
        }
        return null;
    }

    /** Adds a single-line input view to the dialog: prefilled with the
     *  caller's text, selected via select-all (or cursor at end when
     *  select-all is off), with the platform dialog padding applied so
     *  it aligns with the title/message/buttons. */
    private static EditText textField(AlertDialog.Builder builder, Activity activity, String text, String hint, boolean selectAll, int textColor, int hintColor) {
        Context context = builder.getContext();
        EditText field = new EditText(context);
        field.setSingleLine(true);
        // No extract UI and no fullscreen keep the dialog visible behind the keyboard, e.g. in
        // landscape. The action key shows "done".
        field.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_ACTION_DONE);
        field.setText(text);
        if (hint != null) field.setHint(hint);
        if (textColor != 0) field.setTextColor(textColor);
        if (hintColor != 0) field.setHintTextColor(hintColor);
        field.setSelectAllOnFocus(selectAll);
        if (!selectAll) {
            // Cursor at the end; text is never null here, since a field is only built for a
            // non-null prefill.
            field.setSelection(text.length());
        }

        // Use the theme's dialog padding so the input lines up with the
        // title/message/buttons.
        int pad = 0;
        TypedValue typed = new TypedValue();
        // When the theme lacks the attribute, the padding stays 0.
        if (context.getTheme().resolveAttribute(android.R.attr.dialogPreferredPadding, typed, true)) {
            pad = TypedValue.complexToDimensionPixelSize(typed.data,
                    activity.getResources().getDisplayMetrics());
        }
        FrameLayout container = new FrameLayout(context);
        container.setPadding(pad, 0, pad, 0);
        container.addView(field, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        builder.setView(container);

        // Focus is needed for select-all-on-focus to apply and for the keyboard to target the
        // field.
        field.requestFocus();
        return field;
    }

    /** Makes the IME done action and Enter click the first button whose
     *  action has kind 0. With requireInput, keeps buttons other than
     *  kind 1 disabled while the text is empty. */
    private static void followTextField(AlertDialog dialog, EditText field, int[] kinds, boolean requireInput) {
        int labels = kinds.length;
        int[] order = new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        int editorAction = -1;
        // editorAction is a button slot (0 = positive), not an action index. It stays -1 when no
        // kind-0 action has a button.
        for (int b = 0; b < Math.min(labels, 3) && editorAction < 0; b++) {
            if (kinds[labels - 1 - b] == 0) editorAction = b;
        }
        int target = editorAction;
        field.setOnEditorActionListener((view, actionId, event) -> {
            // Only key-down counts, so a hardware Enter press clicks once rather than on both down
            // and up.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_DONE || enter) {
                Button button = target >= 0 ? dialog.getButton(order[target]) : null;
                if (button != null && button.isEnabled()) {
                    button.performClick();
                }
                // The done action is consumed even when no button is clicked, so the default done
                // handling never runs.
                return true;
            }
            return false;
        });
        if (!requireInput) {
            return;
        }
        Runnable sync = () -> {
            boolean blank = field.getText().length() == 0;
            for (int b = 0; b < Math.min(labels, 3); b++) {
                Button button = dialog.getButton(order[b]);
                if (button != null) {
                    // Kind-1 buttons stay enabled on empty text, and the others are disabled and
                    // dimmed to 0.38 alpha.
                    boolean enabled = !blank || kinds[labels - 1 - b] == 1;
                    button.setEnabled(enabled);
                    button.setAlpha(enabled ? 1f : 0.38f);
                }
            }
        };
        // Run once up front so the buttons match the prefilled text before any edit.
        sync.run();
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                sync.run();
            }
        });
    }

    /** Dismisses an open native dialog. */
    static void closeDialog(Mounter mounter, int id) {
        AlertDialog dialog = mounter.dialogs.get(id);
        if (dialog == null) {
            return;
        }
        // Entries are removed before dismiss(), so the dismiss listener's identity check skips
        // them. That listener still reports index -1, because no button answered.
        mounter.dialogs.remove(id);
        mounter.dialogMoves.remove(id);
        dialog.dismiss();
    }

    private static CharSequence colored(String text, int color) {
        if (color == 0) {
            return text;
        }
        SpannableString span = new SpannableString(text);
        // The span covers the whole text.
        span.setSpan(new ForegroundColorSpan(color), 0, span.length(), 0);
        return span;
    }

    /**
     * Numbers go out as doubles. "value" is read from the field when the outcome is reported, so
     * it carries the final text.
     */
    private static void answer(Mounter mounter, int id, int index, EditText field) {
        if (field == null) {
            mounter.eventMap(1, Native.DIALOG,
                    new String[] {"id", "index"},
                    new Object[] {(double) id, (double) index});
        } else {
            mounter.eventMap(1, Native.DIALOG,
                    new String[] {"id", "index", "value"},
                    new Object[] {(double) id, (double) index, field.getText().toString()});
        }
    }

    /** Opens a URL in an external app. An Activity context starts it
     *  in-task; otherwise NEW_TASK is added. */
    static boolean openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Activity activity = activity(context);
        if (activity == null) {
            // Starting from a non-Activity context needs NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            (activity != null ? activity : context).startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    /** Opens the app's system settings page (App info). Same task rules
     *  as openUrl. */
    static boolean openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        Activity activity = activity(context);
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            (activity != null ? activity : context).startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    /** Opens a file through its FilesProvider uri, with read permission
     *  granted and an explicit mime type. */
    static boolean openPath(Context context, String path) {
        File file = new File(path);
        Uri uri = FilesProvider.uriFor(context, file);
        // Refuse files the provider can't serve, or that aren't regular files.
        if (uri == null || !file.isFile()) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, FilesProvider.typeOf(context, file));
        // Lets the receiving app read the content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Activity activity = activity(context);
        if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            (activity != null ? activity : context).startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            // No installed app handles the file type: degrade, never crash.
            return false;
        }
    }

    /** Writes plain text to the system clipboard. */
    static void setClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    /** Publishes plain text plus a text/html representation in one
     *  clip item, so rich-paste targets keep the formatting and plain
     *  targets the text fallback. */
    static void setClipboardHtml(Context context, String text, String html) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newHtmlText(null, text, html));
        }
    }

    /** Reads the system clipboard's text. Null = no text content (or no
     *  clipboard service). checkOnly returns "" when the clip's
     *  description has text — never the text itself. */
    static String readClipboard(Context context, boolean checkOnly) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return null;
        }
        if (checkOnly) {
            // Only the description is inspected, not the clip's content.
            ClipDescription description = clipboard.getPrimaryClipDescription();
            boolean hasText = description != null && (description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                    || description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML));
            // "" signals text is present, without reading the clip's content.
            return hasText ? "" : null;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        // Only the first item is read. coerceToText also turns uri or intent items into text, and
        // empty text comes back as null.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null || text.length() == 0 ? null : text.toString();
    }
}
