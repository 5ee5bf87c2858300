package com.melritec.nsh;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Supplier;

/**
 * Keeps the mounted views by id and drives screens, modals, images, inputs
 * and back handling for them.
 */
final class Mounter {
    final Context context;
    final NshView host;
    final Images images;
    boolean moving;
    final SparseArray<Supplier<Runnable>> dialogMoves = new SparseArray<>();
    private int barStyle = -1;

    final SparseArray<View> views = new SparseArray<>();
    private final SparseArray<A11y> a11y = new SparseArray<>();
    private final SparseArray<ModalHost> modals = new SparseArray<>();
    private final SparseArray<ScreenOptions> screenOptions = new SparseArray<>();
    private final SparseIntArray hosts = new SparseIntArray(); // view id -> hosting container id
    private final LinkedHashSet<Integer> dirtyStacks = new LinkedHashSet<>(); // changed this batch
    private final LinkedHashSet<Integer> dirtyScreens = new LinkedHashSet<>();
    private final LinkedHashSet<Integer> dirtyModals = new LinkedHashSet<>();
    private final ArrayList<StackBox> stacks = new ArrayList<>();
    private final ArrayList<ModalHost> shownModals = new ArrayList<>();
    private final ArrayList<Runnable> movedDialogs = new ArrayList<>();
    private final PendingFocus pendingFocus = new PendingFocus();
    private View movedKeyboard; // focused field whose keyboard must be reopened after the move
    private View movedFocus;// focused view to refocus after the move
    private View keyboardLeaving; // view whose focused text field loses the keyboard
    private View keyboardWindow; // the window that showed it
    private IBinder keyboardToken; // its token, to close the IME
    private boolean focusAsked; // an autofocus input asked for focus on its first configure
    private boolean barHidden;
    private boolean bottomBarDirty; // re-sync the bottom bar once per commit

    static final class ScreenOptions {
        String title;
        int animation;
        boolean shown = true;
        boolean transparent;
        int tint;
        int background;
        int titleColor;
        boolean backVisible = true;
        boolean gesture = true;
        boolean preventBack;
        int left = -1, right = -1, titleView = -1; // view ids; -1 = none
        float headerHeight;
        String backTitle;
        boolean centerTitle;
        boolean hidesBottomBar;
    }

    // string fields carry an index into the object table
    private void screenConfig(ByteBuffer b, Object[] mark) {
        int id = b.getInt();
        ScreenOptions o = new ScreenOptions();
        o.title = string(mark, b.getInt());
        o.shown = b.getInt() != 0;
        b.getInt(); // unused field
        // Each optional color is a presence flag followed by a value slot that is always there.
        // When the flag is zero, skip still consumes the slot so the next fields stay aligned, and
        // the color is stored as 0.
        o.transparent = b.getInt() != 0; o.tint = b.getInt() != 0 ? b.getInt() : skip(b);
        o.background = b.getInt() != 0 ? b.getInt() : skip(b);
        o.titleColor = b.getInt() != 0 ? b.getInt() : skip(b);
        o.backVisible = b.getInt() != 0; o.gesture = b.getInt() != 0;
        o.preventBack = b.getInt() != 0; o.animation = b.getInt();
        o.left = b.getInt(); o.right = b.getInt(); o.titleView = b.getInt();
        o.headerHeight = b.getFloat(); o.backTitle = string(mark, b.getInt());
        // Only exactly 1 centers the title; any other nonzero value leaves it off, unlike the
        // flags around it.
        o.centerTitle = b.getInt() == 1; o.hidesBottomBar = b.getInt() != 0;
        screenOptions.put(id, o);
        dirtyScreens.add(id);
        // A screen hosted in a stack also marks that stack, so finishNavigation reconciles the
        // stack before configuring the screen.
        int sid = hosts.get(id, -1);
        if (sid >= 0) dirtyStacks.add(sid);
        bottomBarDirty = true;
    }

    /**
     * Reads and discards one int so a fixed-width record stays aligned; returns 0 as the stored
     * value.
     */
    private static int skip(ByteBuffer b) { b.getInt(); return 0; } // skips an unset value

    // marked stacks and screens reconcile here, stacks first
    private void finishNavigation() {
        // Stacks go first because reconciling a stack adds all its screens to dirtyScreens, which
        // the next loop configures in the same commit.
        for (int id : dirtyStacks) {
            View v = views.get(id);
            if (!(v instanceof StackBox)) continue;
            StackBox box = (StackBox) v;
            for (int sc : box.screens) {
                dirtyScreens.add(sc);
                View sv = views.get(sc); ScreenOptions o = screenOptions.get(sc);
                // Animation and bottom-bar hiding are copied onto the screen box before reconcile,
                // which may read them while pushing or popping.
                if (sv instanceof StackBox.ScreenBox && o != null) {
                    ((StackBox.ScreenBox) sv).animation = o.animation;
                    ((StackBox.ScreenBox) sv).hidesBottomBar = o.hidesBottomBar;
                }
            }
            box.reconcile();
            bottomBarDirty = true;
        }
        dirtyStacks.clear();
        for (int id : dirtyScreens) {
            View v = views.get(id);
            ScreenOptions o = screenOptions.get(id);
            if (!(v instanceof StackBox.ScreenBox) || o == null) continue;
            View h = views.get(hosts.get(id, -1));
            int index = h instanceof StackBox ? ((StackBox) h).screens.indexOf(id) : -1;
            // Index 0 is the stack's root and is not nested. Any later screen takes its back title
            // from the screen directly below it.
            boolean nested = index > 0;
            ScreenOptions below = nested ? screenOptions.get(((StackBox) h).screens.get(index - 1)) : null;
            ((StackBox.ScreenBox) v).configure(this, o.title, o.shown, o.transparent, o.tint,
                    o.background, o.titleColor, o.backVisible, o.gesture, o.preventBack, o.animation,
                    o.left, o.right, o.titleView, o.headerHeight, o.centerTitle, o.hidesBottomBar,
                    nested, below != null ? below.backTitle : null);
            reportScreenInsets(id, o);
        }
        dirtyScreens.clear();
        for (int id : dirtyModals) {
            ModalHost modal = modals.get(id);
            if (modal == null) continue;
            // A modal is shown exactly while it has a hosting container. Removing and re-adding
            // moves an already shown modal to the end, which is treated as the top.
            if (hosts.get(id, -1) >= 0) {
                modal.show();
                shownModals.remove(modal);
                shownModals.add(modal);
                // push the current status bar state to the shown modal
                modal.statusBar(Math.max(barStyle, 0), barHidden, night());
            } else {
                modal.dismiss();
                shownModals.remove(modal);
            }
        }
        dirtyModals.clear();
        if (bottomBarDirty) {
            bottomBarDirty = false;
            for (StackBox sb : stacks) sb.syncBottomBar(false);
        }
        // Runs last so back handling sees this commit's modals and stack depths.
        updateBack();
    }

    void reportAllScreenInsets() {
        for (int i = 0; i < screenOptions.size(); i++) {
            int id = screenOptions.keyAt(i);
            View v = views.get(id);
            if (v instanceof StackBox.ScreenBox) {
                ((StackBox.ScreenBox) v).padToolbar();
                reportScreenInsets(id, screenOptions.valueAt(i));
            }
        }
    }

    // the top inset tracks the rendered header: a hidden or transparent header lets the content reach the screen top.
    private void reportScreenInsets(int id, ScreenOptions o) {
        // An opaque, shown header already covers the safe top, so the content gets a 0 top inset.
        float top = o.shown && !o.transparent ? 0 : host.safeTop();
        insets(id, top, host.safeRight(), host.safeBottom(), host.safeLeft());
    }

    // safe area delivered as a view event — left/right pack into one int payload
    void insets(int id, float top, float right, float bottom, float left) {
        // Left sits in the high 16 bits and right in the low 16. For example, left 24 and right 16
        // give (24 << 16) | 16 = 1572880. Right is masked to 16 bits; left has no mask, so values
        // of 32768 or more turn the payload negative.
        int payload = (Math.round(left) << 16) | (Math.round(right) & 0xffff);
        Native.event(handle(), id, 24, null, payload, top, bottom);
    }

    void rootSize(int viewport, float w, float h, float top, float right, float bottom, float left) {
        Native.rootSize(handle(), viewport, w, h, top, right, bottom, left);
        insets(viewport, top, right, bottom, left);
    }

    boolean wantsBack() {
        // Must agree with handleBack. Whenever this is true, handleBack has something that
        // consumes the press.
        return !shownModals.isEmpty() || hasSelection()
                || backStack() != null || wants(1, 32);
    }

    void updateBack() {
        host.setBackHandling(wantsBack());
    }

    boolean hasShownModal() { return !shownModals.isEmpty(); }

    List<Window> modalWindows() {
        List<Window> out = new ArrayList<>();
        for (ModalHost h : shownModals) {
            Window w = h.dialogWindow();
            if (w != null) out.add(w);
        }
        return out;
    }

    View componentControl(String testID, String label) {
        for (int i = 0; i < views.size(); i++) {
            View v = views.valueAt(i);
            if (!(v instanceof ComponentBox) || ((ComponentBox) v).component == null) continue;
            View control = ((ComponentBox) v).component.view();
            // Only visible, clickable controls can match.
            if (!control.isClickable() || !control.isShown()) continue;
            // match by label when one is given, otherwise by an ancestor carrying the test id
            if (label != null) {
                CharSequence description = control.getContentDescription();
                if (description != null && label.contentEquals(description)) return control;
                continue;
            }
            for (int j = 0; j < a11y.size(); j++) {
                if (!testID.equals(a11y.valueAt(j).testId)) continue;
                View labeled = views.get(a11y.keyAt(j));
                // Walks up from the component box so that a match also covers a box nested
                // anywhere inside the view carrying the test id.
                for (View w = v; labeled != null && w != null; w = w.getParent() instanceof View ? (View) w.getParent() : null) {
                    if (w == labeled) return control;
                }
            }
        }
        return null;
    }

    View topModalWindow() {
        for (int i = shownModals.size() - 1; i >= 0; i--) {
            View w = shownModals.get(i).window();
            if (w != null) return w;
        }
        return null;
    }

    // topmost stack that prevents back or can pop
    StackBox backStack() {
        // Later entries are treated as on top, so the search runs from the end.
        for (int i = stacks.size() - 1; i >= 0; i--) {
            StackBox box = stacks.get(i);
            if (box.preventsBack() || box.canPop()) return box;
        }
        return null;
    }


    void modalClosed(ModalHost host) {
        shownModals.remove(host);
        updateBack();
    }

    // detach dialogs and modals from the current window, remembering focus and keyboard
    void leaveWindows() {
        moving = true;
        movedKeyboard = fieldWithKeyboard();
        movedFocus = host.findFocus();
        // system menus are dismissed rather than moved
        SystemMenus.dismissOf(context);
        // iterate over a safe-copy of content
        ArrayList<Supplier<Runnable>> pending = new ArrayList<>();
        for (int i = 0; i < dialogMoves.size(); i++) pending.add(dialogMoves.valueAt(i));
        // Each supplier detaches its dialog now and returns the action that reattaches it;
        // enterWindows runs and clears these.
        for (Supplier<Runnable> f : pending) movedDialogs.add(f.get());
        for (int i = 0; i < modals.size(); i++) modals.valueAt(i).leaveWindow();
    }

    void enterWindows() {
        for (ModalHost h : shownModals) h.enterWindow();
        for (Runnable f : movedDialogs) f.run();
        movedDialogs.clear();
        View focus = movedFocus;
        movedFocus = null;
        // refocus only if the view is still in the host's window
        if (focus != null && focus.getRootView() == host.getRootView()) focus.requestFocus();
        // The system bars are applied while moving is still true; the keyboard is reopened only
        // after moving is cleared.
        applySystemBars();
        moving = false;
        View field = movedKeyboard;
        movedKeyboard = null;
        // The remembered view may be an inner editor, so this walks up to the nearest InputBox and
        // focuses that instead.
        while (field != null) {
            if (field instanceof InputBox) { ((InputBox) field).focus(); break; }
            field = field.getParent() instanceof View ? (View) field.getParent() : null;
        }
    }

    // the focused text field of the topmost modal, or of the host, while the keyboard shows
    private View fieldWithKeyboard() {
        // When a modal is shown, only the top modal's focus counts; the host's focus is ignored.
        View focus = shownModals.isEmpty() ? host.findFocus()
                : shownModals.get(shownModals.size() - 1).focus();
        if (focus == null || !focus.onCheckIsTextEditor()) return null;
        if (Build.VERSION.SDK_INT < 30) return focus; // IME visibility can't be queried
        WindowInsets root = focus.getRootWindowInsets();
        return root != null && root.isVisible(WindowInsets.Type.ime()) ? focus : null;
    }

    boolean listensToBack() { return wants(1, 32); }

    boolean followsBack() {
        // Back progress is followed only when no modal is shown.
        return shownModals.isEmpty() && wants(1, 95);
    }

    void backProgress(String phase, float progress, String edge) {
        if (edge == null) eventMap(1, 95, new String[]{"phase", "progress"},
                new Object[]{phase, (double) progress});
        else eventMap(1, 95, new String[]{"phase", "progress", "edge"},
                new Object[]{phase, (double) progress, edge});
    }

    // selection first, then the top modal, then a back listener, then the stack.
    boolean handleBack() {
        // Returns true when the press is consumed. False lets the platform handle back.
        if (endSelection()) return true;
        if (!shownModals.isEmpty()) { shownModals.get(shownModals.size() - 1).backPressed(); return true; }
        if (listensToBack()) { event(1, 32); return true; }
        StackBox back = backStack();
        if (back != null) { back.back(); return true; }
        return false;
    }

    private void defaultBack() {
        if (!shownModals.isEmpty()) shownModals.get(shownModals.size() - 1).backPressed();
        else {
            StackBox back = backStack();
            if (back != null) back.back();
            else host.exitApp(); // nothing left to go back to
        }
    }

    private void image(int id, String uri, int mode, String placeholder, int blur, int fade,
                       boolean usePool, boolean usePlaceholderPool) {
        View v = views.get(id);
        if (!(v instanceof ImageBox)) return;
        ImageBox box = (ImageBox) v;
        box.resizeMode = mode;
        box.fadeMs = fade;
        // an unchanged source only redraws the box
        boolean same = (uri == null ? box.uri == null : uri.equals(box.uri))
                && (placeholder == null ? box.placeholderUri == null : placeholder.equals(box.placeholderUri))
                && blur == box.blurPx && usePool == box.transientSource
                && usePlaceholderPool == box.transientPlaceholder;
        if (same) { box.invalidate(); return; }
        // drop the old requests and image before loading the new source
        cancelImage(box);
        box.setImage(null, 0);
        box.imageShown = false;
        box.imageSettled = false;
        box.placeholderSettled = false;
        box.uri = uri;
        box.placeholderUri = placeholder;
        box.blurPx = blur;
        box.transientSource = usePool;
        box.transientPlaceholder = usePlaceholderPool;
        loadImage(box);
    }

    // requests need the laid-out size; nothing is loaded before the box has one
    private void loadImage(ImageBox box) {
        Box.Frame f = Box.frame(box);
        // Uses the larger side, so a 200×120 frame requests 200 px.
        int px = Math.max(f.right - f.left, f.bottom - f.top);
        if (px <= 0) return;
        // A nonzero requestedPx means a request is in flight, and no second one is started.
        if (box.uri != null && !box.imageSettled && box.requestedPx == 0) {
            box.requestedPx = px;
            Images.Image now = images.request(box.uri, px, box.blurPx, !box.transientSource, box.callback);
            // A non-null result was served immediately, so no callback is pending and requestedPx
            // goes back to 0.
            if (now != null) {
                box.requestedPx = 0;
                box.setImage(now, 0);
                box.imageShown = true;
                box.imageSettled = true;
                box.placeholderSettled = true; // a stale loader would fade the placeholder in later
                loaded(box, now);
            } else if (wants(box.id, 25)) event(box.id, 25);
        }
        // The placeholder is requested only while the main image is not shown.
        if (box.placeholderUri != null && !box.imageShown && !box.placeholderSettled && box.placeholderPx == 0) {
            box.placeholderPx = px;
            Images.Image now = images.request(box.placeholderUri, px, 0, // placeholders ignore blur
                    !box.transientPlaceholder, box.placeholderCallback);
            if (now != null) { box.placeholderPx = 0; box.setImage(now, 0); box.placeholderSettled = true; }
        }
    }

    private void cancelImage(ImageBox box) {
        // Cancels use the same uri, size, blur and callback as the request. Placeholders always
        // use blur 0.
        if (box.uri != null && box.requestedPx > 0) images.cancel(box.uri, box.requestedPx, box.blurPx, box.callback);
        if (box.placeholderUri != null && box.placeholderPx > 0)
            images.cancel(box.placeholderUri, box.placeholderPx, 0, box.placeholderCallback);
        box.requestedPx = 0;
        box.placeholderPx = 0;
        // re-arm the settle flags for the next request
        box.imageSettled = false;
        box.placeholderSettled = false;
    }

    private void imageDone(ImageBox box, Images.Image bm, String error) {
        box.requestedPx = 0;
        box.imageSettled = true; // the request is finished
        int id = box.id;
        // The flags above are reset even when the box was removed, so a reused box can request
        // again.
        if (views.get(id) != box) return; // removed or replaced while in flight
        if (bm != null) {
            // A negative fadeMs means the 300 ms default.
            box.setImage(bm, box.fadeMs < 0 ? 300 : box.fadeMs);
            box.imageShown = true;
            box.placeholderSettled = true; // a still-decoding placeholder must not fade in later
            loaded(box, bm);
        } else {
            if (wants(id, 8)) event(id, 8, error, 0, 0, 0);
            if (wants(id, 42)) event(id, 42); // the placeholder, if present, stays visible
        }
    }

    private void placeholderDone(ImageBox box, Images.Image bm) {
        box.placeholderPx = 0;
        box.placeholderSettled = true;
        // A placeholder never replaces a main image that is already shown.
        if (views.get(box.id) != box || box.imageShown || bm == null) return;
        box.setImage(bm, 0);
    }

    private void loaded(ImageBox box, Images.Image bm) {
        if (wants(box.id, 7)) event(box.id, 7, null, 0, bm.width, bm.height);
        if (wants(box.id, 42)) {
            event(box.id, 42);
        }
    }

    private void input(ByteBuffer b, Object[] mark) {
        int id = b.getInt();
        float fontSize = b.getFloat();
        int align = b.getInt();
        boolean multiline = b.getInt() != 0;
        int inputMode = b.getInt();
        int placeholderIndex = b.getInt();
        float letterSpacing = b.getFloat();
        int placeholderColor = b.getInt();
        // Unlike the placeholder index, the text index has no "none" value and must point at a
        // String in the table.
        String text = (String) mark[b.getInt()];
        boolean editable = b.getInt() != 0;
        int maxLength = b.getInt();
        boolean autoCapitalize = b.getInt() != 0;
        int textAlign = b.getInt();
        int clearMode = b.getInt();
        int keyboardType = b.getInt();
        boolean spellCheck = b.getInt() != 0;
        boolean secure = b.getInt() != 0;
        int textAlignVertical = b.getInt();
        boolean contextMenuHidden = b.getInt() != 0;
        boolean autoFocus = b.getInt() != 0;
        boolean selectOnFocus = b.getInt() != 0;
        boolean showSoftInputOnFocus = b.getInt() != 0;
        int returnKeyType = b.getInt();
        boolean secureTextEntry = b.getInt() != 0;
        int selectionColor = b.getInt();
        int submitBehavior = b.getInt();
        String rnAutoComplete = optString(b, mark);
        boolean rightToLeft = b.getInt() != 0;
        boolean caretHidden = b.getInt() != 0;
        boolean pasteInserts = b.getInt() != 0;
        int pasteMaxSize = b.getInt();
        boolean verticalScrollbar = b.getInt() != 0, horizontalScrollbar = b.getInt() != 0;
        int textBreakStrategy = b.getInt();
        View v = views.get(id);
        if (!(v instanceof InputBox)) return;
        // a re-commit must not claim focus twice
        if (autoFocus && !((InputBox) v).isConfigured()) focusAsked = true;
        InputBox box = (InputBox) v;
        box.pasteInserts = pasteInserts;
        box.pasteMaxSize = pasteMaxSize;
        box.setScrollbar(verticalScrollbar, horizontalScrollbar);
        box.edit.setCursorVisible(!caretHidden);
        box.setAutofill(rnAutoComplete);
        box.edit.setLayoutDirection(rightToLeft ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
        box.configure(fontSize, align, multiline, inputMode,
                placeholderIndex >= 0 ? (String) mark[placeholderIndex] : null, letterSpacing, placeholderColor, text,
                editable, maxLength, autoCapitalize, textAlign, clearMode, keyboardType, spellCheck, secure,
                textAlignVertical, contextMenuHidden, autoFocus, selectOnFocus, showSoftInputOnFocus,
                returnKeyType, secureTextEntry, selectionColor, submitBehavior,
                rightToLeft, textBreakStrategy);
    }

    // remember the window whose focused text field is about to lose the keyboard
    private void noteKeyboardLeaving(View window) {
        // With a null window or no focused text editor, nothing is recorded and any earlier record
        // stays.
        View focus = window == null ? null : window.findFocus();
        if (focus == null || !focus.onCheckIsTextEditor()) return; // no text field focused
        keyboardLeaving = window;
        // The root view and token are captured now because the focus may move or detach before the
        // posted check runs.
        keyboardWindow = focus.getRootView();
        keyboardToken = focus.getWindowToken();
    }

    private void forgetKeyboardLeaving() {
        keyboardLeaving = null;
        keyboardWindow = null;
        keyboardToken = null;
    }

    private void settleKeyboardLeaving() {
        View window = keyboardWindow;
        IBinder token = keyboardToken;
        // focusAsked is consumed on every settle. If an autofocus input asked for focus, the
        // keyboard is left open.
        boolean asked = focusAsked;
        focusAsked = false;
        forgetKeyboardLeaving();
        if (window == null || asked) return;
        // hide the keyboard unless something else took text focus meanwhile
        host.post(() -> {
            if (pendingFocus.id() != 0) return; // a focus request is pending
            View now = window.findFocus();
            if (now != null && now.onCheckIsTextEditor()) return; // focus already moved
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(token, 0);
            focusWindowRoot(window);
        });
    }
}
