package com.melritec.nsh;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Turns View commands and host events into Android widgets.
 */

final class Mounter {

    private Audio audio;

    final NshView host;
    final Context context;

    final Images images;

    // Scroll boxes blocked while a JS responder holds the touch.
    private final ArrayList<ScrollBox> blockedScrolls = new ArrayList<>();

    /**
     * Accessibility state keyed by view id.
     */
    private final SparseArray<A11y> a11y = new SparseArray<>();
    // Input ids whose selection commands are skipped.
    private final HashSet<Integer> staleValues = new HashSet<>();

    // Open modal windows by View id, so a command lands on them.
    private final SparseArray<ModalHost> modals = new SparseArray<>();
    /**
     * Modals currently on screen, which receive status bar changes.
     */
    private final ArrayList<ModalHost> shownModals = new ArrayList<>();

    // The selectable view whose text is currently selected.
    SelectableView selectedArea;

    // The activity's requested orientation before the screen changed it.
    private Integer ownOrientation;

    // The screen's text language.
    Locale textLocale;

    // Live views by id.
    final SparseArray<View> views = new SparseArray<>();

    // Last status bar style and visibility set by the screen.
    private int barStyle = -1;
    private boolean barHidden;

    // Theme colors for dialogs.
    final int[] dialogColors = new int[10];

    // Puts focus on the root of the window that holds the given root view.
    private void focusWindowRoot(View root) {
        // If the root belongs to neither the host nor an open modal, nothing gets focus.
        if (root == host.getRootView()) host.requestFocus();
        else for (int i = 0; i < modals.size(); i++) {
            ModalHost m = modals.valueAt(i);
            if (m.window() == root) { m.focusRoot(); return; }
        }
    }

    // Dismisses the keyboard of a focused text editor inside the given root.
    void hideKeyboardIn(View root) {
        View f = root.findFocus();
        if (f != null && f.onCheckIsTextEditor()) {
            InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(f.getWindowToken(), 0);
            // Focus moves to the host only inside the host's own window; an editor in a modal
            // keeps its focus.
            if (f.getRootView() == host.getRootView()) host.requestFocus();
        }
    }

    // Applies an orientation mask (1 portrait, 2 upside down, 4 and 8 the two
    // landscapes); 0 restores the activity's own orientation.
    private void orientations(int mask) {
        Activity a = SystemUi.activity(context);
        // Without an activity the mask is ignored and the saved orientation is left as it is.
        if (a == null) return;
        if (mask == 0) {
            if (ownOrientation != null) {
                a.setRequestedOrientation(ownOrientation);
            }
            ownOrientation = null;
            return;
        }
        // The activity's orientation is saved only the first time, so later masks never overwrite
        // it with a lock this method set; mask 0 restores it and clears the saved value.
        if (ownOrientation == null) {
            ownOrientation = a.getRequestedOrientation();
        }
        boolean p = (mask & 1) != 0;
        boolean u = (mask & 2) != 0;
        boolean l = (mask & 4) != 0;
        boolean r = (mask & 8) != 0;
        // Masks with only bit 8 set, or with none of the four bits, end up as plain landscape; for
        // example, 5 gives USER, 15 gives FULL_USER, 3 gives USER_PORTRAIT, 12 gives
        // USER_LANDSCAPE and 4 gives REVERSE_LANDSCAPE.
        int req = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        if ((p || u) && (l || r)) {
            req = p && u && l && r
                ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                : ActivityInfo.SCREEN_ORIENTATION_USER;
        } else if (p && u) req = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
        else if (p) req = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        else if (u) req = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        else if (l && r) req = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
        else if (l) req = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        a.setRequestedOrientation(req);
    }

    // Plays a haptic effect of the given kind on the view.
    private static void haptic(View source, int kind) {
        boolean atLeastR = Build.VERSION.SDK_INT >= 30;
        // Kind 2 keeps this default effect, kinds 6 and 8 depend on API level 30, and kind 0
        // depends on API level 34.
        int effect = 1;
        switch (kind) {
            case 0:
                effect = Build.VERSION.SDK_INT >= 34 ? 26 : 4;
                break;
            case 1:
                effect = 3;
                break;
            case 2:
                break;
            case 3:
                effect = 0;
                break;
            case 4:
                effect = 4;
                break;
            case 5:
                effect = 6;
                break;
            case 6:
                if (atLeastR) {
                    effect = 16;
                }
                break;
            case 7:
                effect = 0;
                break;
            case 8:
                effect = atLeastR ? 17 : 0;
                break;
            default:
                // Unknown kinds play no feedback at all.
                return;
        }
        source.performHapticFeedback(effect);
    }

    // Whether ancestor is the descendant itself or one of its parents.
    private static boolean within(View descendant, View ancestor) {
        // getParent ends in a non-View root, which stops the walk; the descendant itself counts as
        // a match, and a null descendant gives false.
        for (Object v = descendant; v instanceof View; v = ((View) v).getParent()) {
            if (v == ancestor) return true;
        }
        return false;
    }

    // Runs one view command read from the buffer; strings come from s.
    private void command(ByteBuffer b, Object[] s, long nowMs) {
        // Every command starts with a view id and a command code, and each case must read exactly
        // its own payload, even when the view is missing or of another type, because the next
        // command begins where this one stops.
        int id = b.getInt();
        int cmd = b.getInt();
        View view = views.get(id);
        switch (cmd) {
            case 0: {
                focus(id, view);
                break;
            }

            case 2: {
                // Scroll to a point.
                float x = b.getFloat();
                float y = b.getFloat();
                // A nonzero value scrolls smoothly; an InputBox takes only y, without the px
                // conversion.
                int smooth = b.getInt();
                if (view instanceof ScrollBox) {
                    ((ScrollBox) view).scrollToPx(px(x), px(y), smooth != 0);
                    return;
                }
                else if (view instanceof InputBox)
                    ((InputBox) view).scrollTextTo(y);
                break;
            }

            case 14: {
                // A JS responder takes the touch.
                boolean cancelSel = b.getInt() != 0;
                // Any earlier responder is cleared before the ancestors of the new one are
                // blocked.
                clearJsResponder();
                if (cancelSel && view != null) {
                    // Cancel presses in the ancestors and block their scrolling.
                    for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
                        if (p instanceof Box) ((Box) p).cancelPress();
                        else if (p instanceof TextBox
                            && ((TextBox) p).press != null) ((TextBox) p).press.cancel();
                        if (p instanceof ScrollBox) {
                            ScrollBox sb = (ScrollBox) p;
                            sb.jsBlocked = true;
                            blockedScrolls.add(sb);
                        }
                    }
                    // The disallow request travels up the parent chain, so no ancestor intercepts
                    // the rest of this gesture.
                    if (view.getParent() != null) view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            }

            case 15: {
                clearJsResponder();
                break;
            }

            case 16: {
                // Set the text selection.
                int start = b.getInt();
                int end = b.getInt();
                // Ignored for inputs listed in staleValues.
                if (view instanceof InputBox && !staleValues.contains(id))
                    ((InputBox) view).select(start, end);
                break;
            }

            case 17: {
                // Announce text to the screen reader.
                String text = (String) s[b.getInt()];
                (view == null ? host : view).announceForAccessibility(text);
                break;
            }

            case 18: {
                // Move accessibility focus to the view.
                if (view != null) view.performAccessibilityAction(64, null);
                break;
            }

            case 19: {
                // Image size lookup.
                int rid = b.getInt();
                String src = (String) s[b.getInt()];
                // The answer may arrive later, so it carries rid for matching; numbers are sent as
                // doubles, like the other numeric event values here.
                images.info(src, (w, h, error) -> {
                    if (error != null) {
                        eventMap(1, 43, new String[] {"id", "error"}, new Object[]{(double) rid, error});
                    } else {
                        eventMap(1, 43, new String[] {"id", "width", "height"},
                            new Object[]{(double) rid, (double) w, (double) h});
                    }
                });
                break;
            }

            case 65: {
                // Insert text at the caret.
                if (view instanceof InputBox)
                    ((InputBox) view).insertText((String) s[b.getInt()]);
                break;
            }

            case 69: {
                // Select all text of the view.
                SelectableView sel = null;
                if (view != null) sel = selectableViewOf(view);
                if (sel != null) sel.selectAll();
                break;
            }

            case 1: {
                // Blur.
                blurPending(id, view);
                // The checks run in this order: input boxes, then focused managed views, then
                // modal ids, then the host id 1.
                if (view instanceof InputBox) {
                    ((InputBox) view).blur();
                } else if (view != null && managed(view) && view.isFocused()) {
                    releaseFocus(view);
                } else if (modals.get(id) != null) {
                    // A modal: blur whatever holds focus in its window and hide its keyboard.
                    View root = view != null ? view.getRootView() : null;
                    if (root != null) {
                        View f = root.findFocus();
                        // When the root itself holds focus, it is not released.
                        if (f != null && f != root) {
                            InputBox ib = inputOf(f);
                            if (ib != null) ib.blur();
                            else releaseFocus(f);
                        }
                        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(root.getWindowToken(), 0);
                    }
                } else if (id == 1) {
                    // The host itself.
                    InputBox fin = focusedInput();
                    if (fin != null) fin.blur();
                    else {
                        View f = host.findFocus();
                        // With nothing focused in the host, the focus of the topmost modal window
                        // is used.
                        if (f == null) {
                            View root = topModalWindow();
                            if (root != null) f = root.findFocus();
                        }
                        InputMethodManager imm = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (f != null) {
                            imm.hideSoftInputFromWindow(f.getWindowToken(), 0);
                            // The host keeps its focus; only the keyboard is hidden.
                            if (f != host) releaseFocus(f);
                        } else {
                            // Leave the keyboard of an active native text field alone.
                            View frozen = host.getRootView().findFocus();
                            boolean nativeField =
                                frozen != null
                                && frozen.onCheckIsTextEditor()
                                && imm.isActive(frozen);
                            if (!nativeField) {
                                imm.hideSoftInputFromWindow(host.getWindowToken(), 0);
                            }
                        }
                    }
                }
                break;
            }

            case 3: {
                host.exitApp();
                break;
            }

            case 20: {
                // Zoom a scroll box.
                float scale = b.getFloat();
                boolean animated = b.getInt() != 0;
                float anchorX = b.getFloat();
                float anchorY = b.getFloat();
                boolean touchId = b.getInt() != 0;
                if (view instanceof ScrollBox)
                    ((ScrollBox) view).zoomTo(scale, animated, anchorX, anchorY, touchId);
                break;
            }

            case 21: {
                // A command for the view's component.
                String name = string(s, b.getInt());
                String arg = string(s, b.getInt());
                if (view instanceof ComponentBox) {
                    NshComponent c = ((ComponentBox) view).component;
                    // A RustComponent only steps to nowMs; name and arg are still read, but they
                    // are ignored.
                    if (c instanceof RustComponent) {
                        ((RustComponent) c).step(nowMs);
                    } else if (c != null) {
                        c.command(name, Json.parse(arg));
                    }
                }
                break;
            }

            case 22: {
                SystemUi.setClipboard(context, (String) s[b.getInt()]);
                break;
            }
            case 23: {
                // Read the clipboard text; a peek answers only whether there is any.
                int rid = b.getInt();
                boolean multi = b.getInt() != 0;
                String t = SystemUi.readClipboard(context, multi);
                boolean has = t != null;
                // With multi set, or with no text, only "has" is sent, so multi acts as a peek.
                if (multi || t == null)
                    eventMap(1, 48, new String[] {"id", "has"}, new Object[]{(double) rid, has});
                else
                    eventMap(1, 48, new String[] {"id", "has", "text"}, new Object[]{(double) rid, true, t});
                break;
            }

            case 56: {
                String text = (String) s[b.getInt()];
                String html = (String) s[b.getInt()];
                SystemUi.setClipboardHtml(context, text, html);
                break;
            }

            case 66: {
                int rid = b.getInt();
                // The reads run off the UI thread.
                new Thread(() -> {
                    List<String> files = ClipboardReads.readFiles(context);
                    StringBuilder uris = new StringBuilder();
                    if (!files.isEmpty()) {
                        for (String f : files) {
                            if (uris.length() > 0) {
                                uris.append('\n');
                            }
                            uris.append(Uri.fromFile(new File(f)));
                        }
                    }
                    // With no files, "has" is false and "files" is an empty string; otherwise it
                    // holds file URIs separated by newlines.
                    String value = uris.toString();
                    host.post(() ->
                        eventMap(1, 48,
                            new String[] {"id", "has", "files"}, new Object[]{(double) rid, !files.isEmpty(), value}));
                }, "nsh-clipboard").start();
                break;
            }

            case 67: {
                // A peek answers boolean only.
                int rid = b.getInt();
                boolean probe = b.getInt() != 0;
                if (probe) {
                    eventMap(1, 48,
                        new String[] {"id", "has"}, new Object[]{(double) rid, ClipboardReads.hasImage(context)});
                    break;
                }
                // Decoding runs off the UI thread.
                new Thread(() -> {
                    Object[] img = ClipboardReads.readImage(context);
                    String[] keys;
                    Object[] vals;
                    if (img == null) {
                        keys = new String[] {"id", "has"};
                        vals = new Object[]{(double) rid, false};
                    } else if (img[1] == null) {
                        keys = new String[] {"id", "has", "tooLarge"};
                        vals = new Object[]{(double) rid, true, (double) ((Integer) img[2])};
                    } else {
                        // Otherwise img[0] is the MIME type, img[2] and img[3] are the width and
                        // height, and the bytes go out as an unwrapped base64 data URI.
                        String uri =
                            "data:" + img[0] + ";base64,"
                                + Base64.encodeToString((byte[]) img[1], Base64.NO_WRAP);
                        keys = new String[] {"id", "has", "uri", "width", "height"};
                        vals = new Object[]{
                            (double) rid, true, uri, (double) ((Integer) img[2]), (double) ((Integer) img[3])
                        };
                    }
                    host.post(() -> eventMap(1, 48, keys, vals));
                }, "nsh-clipboard").start();
                break;
            }

            case 68: {
                // Only a base64 image data: URI is handled.
                String uri = (String) s[b.getInt()];
                // A failed write is only logged; no event answers it.
                if (!ClipboardReads.writeImage(context, uri))
                    Log.w("nsh", "Clipboard.writeImage: not a base64 image data: URI; nothing written");
                break;
            }

            case 11: {
                // Status bar style; remembered and applied to the shown modals too.
                int style = b.getInt();
                boolean hidden = b.getInt() != 0;
                // A third int is read and dropped only to keep the buffer aligned.
                b.getInt();
                barStyle = style;
                barHidden = hidden;
                // Shown modals get the same style so their bars match the screen.
                SystemUi.statusBar(context, style, hidden, night());
                for (ModalHost m : shownModals) m.statusBar(style, hidden, night());
                break;
            }

            case 12: {
                // Show a dialog.
                int did = b.getInt();
                String title = optString(b, s);
                String message = optString(b, s);
                boolean inputs = b.getInt() != 0;
                boolean dis = b.getInt() != 0;
                int bn = b.getInt();
                String[] labels = new String[bn];
                int[] styles = new int[bn];
                for (int i = 0; i < bn; i++) {
                    labels[i] = (String) s[b.getInt()];
                    styles[i] = b.getInt();
                }
                String fv = null, fp = null;
                boolean fs = false, fa = false;
                // The field block is present only when this flag is nonzero, and its values always
                // come in this fixed order.
                if (b.getInt() != 0) { // withFields
                    fv = (String) s[b.getInt()];
                    fp = optString(b, s);
                    fs = b.getInt() != 0;
                    fa = b.getInt() != 0;
                }
                SystemUi.dialog(this, did, title, message, inputs, dis, labels, styles,
                        fv, fp, fs, fa);
                break;
            }

            case 27: {
                // Always consumes exactly ten ints, one per slot of dialogColors.
                for (int i = 0; i < dialogColors.length; i++) {
                    dialogColors[i] = b.getInt();
                }
                break;
            }

            case 60: {
                SystemUi.closeDialog(this, b.getInt());
                break;
            }


        case 62: {
                // Clear the selection when it overlaps the view.
                SelectableView sel = selectedArea;
                // The selection is cleared when either view contains the other.
                if (sel != null && view != null
                    && (within(sel.view, view) || within(view, sel.view))) {
                    sel.clear();
                }
                break;
            }

            case 63: {
                int rid = b.getInt();
                boolean opened = SystemUi.openAppSettings(context);
                eventMap(1, 94,
                    new String[] {"id", "opened"}, new Object[]{(double) rid, opened});
                break;
            }

            case 26: {
                int rid = b.getInt();
                String url = (String) s[b.getInt()];
                boolean opened = SystemUi.openUrl(context, url);
                eventMap(1, 65,
                    new String[] {"id", "opened"}, new Object[]{(double) rid, opened});
                break;
            }

            case 28: {
                int rid = b.getInt();
                String path = (String) s[b.getInt()];
                // Success answers with the id alone, and failure adds an error string.
                if (SystemUi.openPath(context, path)) {
                    eventMap(1, 70, new String[] {"id"}, new Object[]{(double) rid});
                    break;
                }
                eventMap(1, 70, new String[] {"id", "error"}, new Object[]{(double) rid, "no app opened the file"});
                break;
            }

            case 30: {
                int rid = b.getInt();
                // This request always answers with an error on Android, echoing rid.
                eventMap(1, 70, new String[] {"id", "error"}, new Object[]{(double) rid, "not supported on Android"});
                break;
            }

            case 64: {
                // The text language; a live screen reader gets the words again.
                textLocale = Locale.forLanguageTag((String) s[b.getInt()]);
                AccessibilityManager a11yLive = host.accessibility();
                if (a11yLive != null && a11yLive.isEnabled()) {
                    // Keys of a11y are view ids, and ids without a live view are skipped.
                    for (int i = 0; i < a11y.size(); i++) {
                        View v = views.get(a11y.keyAt(i));
                        if (v != null) a11y.valueAt(i).wordsChanged(v);
                    }
                }
                break;
            }

            case 24: {
                defaultBack();
                break;
            }

            case 44: {
                Notifications.command(this, b, s);
                break;
            }

            case 25: {
                // Media picker.
                Picker.Request req = new Picker.Request();
                req.id = b.getInt();
                req.limit = b.getInt();
                req.maxDimension = b.getInt();
                req.quality = b.getFloat();
                req.current = b.getInt() != 0;
                req.view = host;
                Picker.show(context, req);
                break;
            }

            case 45: {
                // File picker.
                Picker.Request req = new Picker.Request();
                req.id = b.getInt();
                req.limit = b.getInt();
                String ext = (String) s[b.getInt()];
                // split on an empty string would give one empty extension, so an empty list stands
                // for no filter; "png,jpg" gives {"png", "jpg"}.
                req.extensions = ext.isEmpty() ? new String[0] : ext.split(",");
                req.maxBytes = b.getInt();
                req.files = true;
                req.view = host;
                Picker.show(context, req);
                break;
            }

            case 57: {
                // Path picker.
                Picker.Request req = new Picker.Request();
                req.id = b.getInt();
                // A nonzero flag allows any number of picks; zero allows one.
                req.limit = b.getInt() != 0 ? Integer.MAX_VALUE : 1;
                req.folders = b.getInt() != 0;
                String ext = (String) s[b.getInt()];
                req.extensions = ext.isEmpty() ? new String[0] : ext.split(",");
                req.files = true;
                // Picks from this picker are reported back through this mounter.
                req.paths = this;
                req.view = host;
                Picker.show(context, req);
                break;
            }

            case 46: {
                // Load a URL with headers.
                String url = (String) s[b.getInt()];
                int n = b.getInt();
                Map<String, String> headers = new LinkedHashMap<>();
                for (int i = 0; i < n; i++) {
                    // Java evaluates the arguments left to right, so the key index is read before
                    // the value index; a repeated header name keeps its first position and takes
                    // the later value.
                    headers.put((String) s[b.getInt()], (String) s[b.getInt()]);
                }
                if (view instanceof WebBox) ((WebBox) view).load(url, headers);
                break;
            }

            case 4:
            case 5:
            case 6:
            case 7: {
                if (view instanceof WebBox)
                    ((WebBox) view).command(cmd, null);
                break;
            }

            case 8:
            case 9: {
                // The value is read even when the view is not a WebBox.
                String value = (String) s[b.getInt()];
                if (view instanceof WebBox)
                    ((WebBox) view).command(cmd, value);
                break;
            }

            case 47: {
                audio().command(b, s);
                break;
            }

            case 10: {
                float t = b.getFloat();
                if (view instanceof VideoBox) ((VideoBox) view).seek(t);
                break;
            }

            case 48: {
                haptic(host, b.getInt());
                break;
            }

            case 49: {
                // Open the edit menu over a rect.
                float bx = b.getFloat();
                float by = b.getFloat();
                float bw = b.getFloat();
                float bh = b.getFloat();
                int kind = b.getInt();
                if (view instanceof InputBox)
                    ((InputBox) view).openEditMenu(bx, by, bw, bh, kind);
                break;
            }

            case 50: {
                if (view instanceof InputBox)
                    ((InputBox) view).closeEditMenu();
                break;
            }

            case 51: {
                int callId = b.getInt();
                String script = (String) s[b.getInt()];
                String mode = (String) s[b.getInt()];
                String frame = (String) s[b.getInt()];
                String dk = (String) s[b.getInt()];
                if (view instanceof WebBox)
                    ((WebBox) view).evaluate(callId, script, mode, frame, dk);
                break;
            }

            case 52: {
                int callId = b.getInt();
                if (view instanceof WebBox)
                    ((WebBox) view).cancelEvaluation(callId);
                break;
            }

            case 55: {
                // Canvas render: header values, then a counted list of ints.
                int a1 = b.getInt();
                int a2 = b.getInt();
                int a3 = b.getInt();
                float scale = b.getFloat();
                int a4 = b.getInt();
                int n = b.getInt();
                int[] ops = new int[n];
                // asIntBuffer reads from the current position but does not move this buffer, so
                // the position is advanced by hand right after; for example, n = 3 skips 12 bytes.
                b.asIntBuffer().get(ops);
                ((Buffer) b).position(b.position() + n * 4);
                CanvasRender.render(this, a1, a2, a3, scale, a4, ops, s);
                break;
            }

            case 54: {
                orientations(b.getInt());
                break;
            }

            default:
                break;
        }
    }
}
