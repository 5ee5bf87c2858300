package com.melritec.nsh;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.util.Log;
import android.view.Choreographer;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Drives a live window the way a person would. Touch simulation goes through {@link
 * View#dispatchTouchEvent}. Each operation is posted to the main thread and waited on. */
final class TestAgent {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The pointer's current target, pinned at the first DOWN so a sequence stays on one
     * view until UP or CANCEL. */
    private static View touchTarget;
    /**
     * touch and menuTouch share this, and both read and write it only on the main thread.
     */
    private static long downTime;
    /** The dialog currently shown; it lives in its own window, so it is tracked here. */
    static Dialog shownDialog;

    private TestAgent() {}

    /** Runs the work on the main thread and waits up to ten seconds; null on any failure. */
    private static <T> T onMain(Callable<T> work) {
        FutureTask<T> task = new FutureTask<>(work);
        // Each operation posted here runs on the main thread, in posting order.
        MAIN.post(task);
        try {
            return task.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.w("nsh", "test agent: " + e);
            return null;
        }
    }

    /** The named view's origin and size in window coordinates, or {@code null}. */
    static float[] bounds(NshView nsh, int viewId) {
        return onMain(() -> {
            View view = nsh.mounter().views.get(viewId);
            if (view == null || !view.isShown()) return null;
            int[] root = new int[2];
            view.getLocationInWindow(root);
            return new float[]{root[0], root[1], view.getWidth(), view.getHeight()};
        });
    }

    /** A scroll box's scroll range, or {@code null} for any other view. */
    static float[] scrollRoom(NshView view, int viewId) {
        return onMain(() -> {
            View scroll = view.mounter().views.get(viewId);
            return scroll instanceof ScrollBox ? ((ScrollBox) scroll).scrollRoom() : null;
        });
    }

    /** A text range's rect in window coordinates; the first rect for a range that wraps. */
    static float[] textBounds(NshView nsh, int viewId, int start, int end) {
        return onMain(() -> {
            View view = nsh.mounter().views.get(viewId);
            if (!(view instanceof TextBox) || !view.isShown()) return null;
            TextBox box = (TextBox) view;
            Layout text = box.layout();
            if (text == null) return null;
            float[] rects = TextLayouts.rangeRects(text, start, end, 1);
            // Fewer than four values means the range produced no rect.
            if (rects.length < 4) return null;
            int[] root = new int[2];
            view.getLocationInWindow(root);
            // contentX and contentY shift from the view's origin to where its layout is drawn.
            return new float[]{root[0] + box.contentX() + rects[0],
                    root[1] + box.contentY() + rects[1], rects[2], rects[3]};
        });
    }

    /** The root view's size in physical pixels. */
    static float[] viewport(NshView nsh) {
        return onMain(() -> {
            View root = nsh.getRootView();
            return new float[]{root.getWidth(), root.getHeight()};
        });
    }

    /** One touch action at a (pixel) point, routed to a modal window when there is one (see
     * {@link #target}) and to the root view otherwise. */
    static void touch(NshView nsh, int action, float x, float y) {
        onMain(() -> {
            long now = SystemClock.uptimeMillis();
            if (action == MotionEvent.ACTION_DOWN) {
                // A DOWN pins the target and the down time. A MOVE or UP with no DOWN before it
                // reuses the last down time and goes to the current target.
                downTime = now;
                touchTarget = target(nsh);
            }
            View view = touchTarget != null ? touchTarget : target(nsh);
            MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            view.dispatchTouchEvent(event);
            event.recycle();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Clearing the target here lets the next gesture pick a fresh one.
                touchTarget = null;
            }
            return null;
        });
    }

    /** A whole drag, one event per point spaced {@code frameMs} apart, scheduled on the main
     * thread: DOWN at the first point, UP at the last, MOVE in between. */
    static void drag(NshView nsh, float[] x, float[] y, int frameMs) {
        // Only the last point's event counts the latch down. With an empty x array nothing is
        // scheduled and the caller waits the full thirty seconds. y must be at least as long as x.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        MAIN.post(() -> {
            long start = SystemClock.uptimeMillis();
            // The view is chosen once, when the drag is scheduled, so every event goes to it even
            // if a dialog or modal window appears mid-drag.
            View view = target(nsh);
            for (int i = 0; i <= x.length - 1; i++) {
                // Events are timed from one start. For example, five points at 16 ms go out at 0,
                // 16, 32, 48 and 64 ms: DOWN, three MOVEs, then UP. Every event carries start as
                // its down time.
                long when = start + (long) i * frameMs;
                final int index = i;
                MAIN.postAtTime(() -> {
                    // Index 0 is tested first, so a one-point drag sends only DOWN.
                    int phase = index == 0 ? MotionEvent.ACTION_DOWN
                            : index == x.length - 1 ? MotionEvent.ACTION_UP
                                    : MotionEvent.ACTION_MOVE;
                    MotionEvent event = MotionEvent.obtain(start, when, phase, x[index],
                            y[index], 0);
                    event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                    view.dispatchTouchEvent(event);
                    event.recycle();
                    if (index == x.length - 1) done.countDown();
                }, when);
            }
        });
        try {
            done.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /** Where input goes: a shown dialog's decor view, else the top modal window, else the
     * root view. */
    private static View target(NshView nsh) {
        Dialog dialog = shownDialog;
        // A shown dialog takes input ahead of any modal window.
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null)
            return dialog.getWindow().getDecorView();
        View modal = nsh.mounter().topModalWindow();
        return modal != null ? modal : nsh.getRootView();
    }

    /** The focused view under the input target, else the focused view under the root. */
    private static View focused(NshView nsh) {
        // When the target holds no focused view, focus under the root is used.
        View view = target(nsh).findFocus();
        return view != null ? view : nsh.getRootView().findFocus();
    }

    /** Sends the text as key events to whatever holds focus. */
    static void type(NshView nsh, String text) {
        onMain(() -> {
            View view = focused(nsh);
            if (view == null) return null;
            // -1 is the virtual keyboard's device id, KeyCharacterMap.VIRTUAL_KEYBOARD. getEvents
            // returns null when a character has no key mapping. The text then reaches only an
            // EditText; any other view gets nothing.
            KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
            if (events != null) for (KeyEvent event : events) view.dispatchKeyEvent(event);
            else if (view instanceof EditText) {
                // A virtual keyboard types through InputConnection, not key events —
                // commit directly when the mapping has none.
                android.view.inputmethod.InputConnection ic =
                        view.onCreateInputConnection(new android.view.inputmethod.EditorInfo());
                if (ic != null) ic.commitText(text, 1);
            }
            return null;
        });
    }

    /** A key down/up pair with the given modifier meta state. With Ctrl held, the down
     * event is offered as a shortcut first and dispatched normally only if unhandled. */
    static void key(NshView nsh, int keyCode, int metaState) {
        onMain(() -> {
            View view = target(nsh);
            long now = SystemClock.uptimeMillis();
            KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, metaState);
            // The up event is sent even when the shortcut consumed the down event.
            if ((metaState & KeyEvent.META_CTRL_ON) == 0 || !view.dispatchKeyShortcutEvent(down))
                view.dispatchKeyEvent(down);
            view.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, metaState));
            return null;
        });
    }
    /** Like {@link #key}, but the events come from the virtual keyboard device with a
     * keyboard source; the up event is derived with {@link KeyEvent#changeAction}. */
    static void pressKeys(NshView nsh, int keyCode, int metaState) {
        onMain(() -> {
            View view = target(nsh);
            long now = SystemClock.uptimeMillis();
            KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0,
                    metaState, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                    0,
                    InputDevice.SOURCE_KEYBOARD);
            if ((metaState & KeyEvent.META_CTRL_ON) == 0 || !view.dispatchKeyShortcutEvent(down))
                view.dispatchKeyEvent(down);
            view.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
            return null;
        });
    }

    /** The focused input's id, whether it wants event 67, and whether pasting inserts into
     * it; {@code null} when no input has focus. */
    static int[] pasteTarget(NshView nsh) {
        return onMain(() -> {
            InputBox focus = nsh.mounter().focusedInput();
            if (focus == null) return null;
            // The layout is the id, then 1 or 0 for wanting event 67, then 1 or 0 for
            // pasteInserts.
            return new int[] {focus.id, nsh.mounter().wants(focus.id, Native.PASTE) ? 1 : 0,
                    focus.pasteInserts ? 1 : 0};
        });
    }

    /** Replaces the input's selection with the text and puts the cursor after it. */
    static boolean insertPaste(NshView nsh, int viewId, String text) {
        Boolean inserted = onMain(() -> {
            View view = nsh.mounter().views.get(viewId);
            if (!(view instanceof InputBox)) return false;
            EditText edit = ((InputBox) view).edit;
            android.text.Editable buffer = edit.getText();
            // Selection ends can be -1 when there is no selection and can come in either order, so
            // they are ordered and clamped to 0.
            int start = Math.max(0, Math.min(edit.getSelectionStart(), edit.getSelectionEnd()));
            int end = Math.max(0, Math.max(edit.getSelectionStart(), edit.getSelectionEnd()));
            int length = buffer.length();
            buffer.replace(start, end, text);
            // The cursor goes to end plus the change in length. For example, "hello" with 1..3
            // selected and "XYZW" pasted gives length 7 and cursor 3 + 7 - 5 = 5, which is start
            // plus the text's length. The clamp keeps it within start and the buffer length.
            edit.setSelection(Math.max(start, Math.min(buffer.length(),
                    end + buffer.length() - length)));
            return true;
        });
        return inserted != null && inserted;
    }

    /** Drops files onto the drop target at the window pixel point; returns whether a
     * target was found. */
    static boolean dropFiles(NshView nsh, float px, float py, String[] names) {
        Boolean accepted = onMain(() -> {
            Mounter mounter = nsh.mounter();
            int[] onScreen = new int[2];
            nsh.getLocationInWindow(onScreen);
            // The caller's point is in window pixels. The hit test and the drop event take
            // coordinates local to nsh.
            float x = px - onScreen[0], y = py - onScreen[1];
            int id = FileDrops.targetAt(mounter, nsh, x, y);
            // An id of 0 means there is no drop target at the point.
            if (id == 0) return false;
            // The order is fixed: 53 only if wanted, with no names and a zero point; then 55
            // always, with the names and the local point; then 54 only if wanted.
            if (mounter.wants(id, Native.FILE_DRAG_ENTER)) mounter.fileDrop(id,
                    Native.FILE_DRAG_ENTER, new String[0], 0f, 0f);
            mounter.fileDrop(id, Native.FILE_DROP, names, x, y);
            if (mounter.wants(id, Native.FILE_DRAG_LEAVE)) mounter.event(id, Native.FILE_DRAG_LEAVE);
            return true;
        });
        return accepted != null && accepted;
    }

    /** An input's text, read live. */
    static String inputText(NshView nsh, int viewId) {
        return onMain(() -> {
            View view = nsh.mounter().views.get(viewId);
            return view instanceof InputBox ? ((InputBox) view).edit.getText().toString() : null;
        });
    }

    /** The back gesture's path: the shown dialog first, then the activity. */
    static boolean back(NshView nsh) {
        Boolean handled = onMain(() -> {
            Dialog dialog = shownDialog;
            if (dialog != null && dialog.isShowing()) {
                // A shown dialog consumes back, and the activity is not consulted.
                dialog.onBackPressed();
                return true;
            }
            android.app.Activity activity = SystemUi.activity(nsh.getContext());
            if (activity == null) return false;
            activity.onBackPressed();
            return true;
        });
        return handled != null && handled;
    }

    /** A dialog knob's center in dialog-window pixels, by its text. */
    static float[] dialogPoint(String label) {
        return onMain(() -> {
            Dialog dialog = shownDialog;
            if (dialog == null || !dialog.isShowing() || dialog.getWindow() == null) return null;
            View root = dialog.getWindow().getDecorView();
            View knob = find(root, label);
            if (knob == null) return null;
            int[] at = new int[2];
            knob.getLocationInWindow(at);
            return new float[]{at[0] + knob.getWidth() / 2f, at[1] + knob.getHeight() / 2f};
        });
    }

    /** A system element's rect in window coordinates, by component and state. */
    static float[] systemControl(NshView nsh, String component, String state) {
        return onMain(() -> {
            View element = nsh.mounter().componentControl(component, state);
            if (element == null) return null;
            int[] at = new int[2];
            element.getLocationInWindow(at);
            return new float[]{at[0], at[1], element.getWidth(), element.getHeight()};
        });
    }

    /** Whether a system menu is open. */
    static boolean menuOpen() {
        Boolean open = onMain(() -> SystemMenus.open != null);
        return open != null && open;
    }

    /** An open menu row's center in its window's pixels, by its label. */
    static float[] menuItemPoint(String label) {
        return onMain(() -> {
            SystemMenus.Popup open = SystemMenus.open;
            View row = open == null ? null : open.row(label);
            // A row that is not laid out, or has layout pending, may still move, so no point is
            // given rather than a stale one.
            if (row == null || !row.isShown() || !row.isLaidOut() || row.isLayoutRequested())
                return null;
            int[] at = new int[2];
            row.getLocationInWindow(at);
            return new float[]{at[0] + row.getWidth() / 2f, at[1] + row.getHeight() / 2f};
        });
    }

    /** The open menu's row labels in order. */
    static String[] menuLabels() {
        String[] labels = onMain(() -> {
            SystemMenus.Popup open = SystemMenus.open;
            return open == null ? new String[0] : open.labels().toArray(new String[0]);
        });
        return labels == null ? new String[0] : labels;
    }

    /** A touch action dispatched to the menu window's own root view. */
    static boolean menuTouch(int action, float x, float y) {
        Boolean handled = onMain(() -> {
            SystemMenus.Popup open = SystemMenus.open;
            if (open == null) return false;
            long now = SystemClock.uptimeMillis();
            // This shares downTime with touch, and only a DOWN resets it.
            if (action == MotionEvent.ACTION_DOWN) downTime = now;
            MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            open.windowRoot().dispatchTouchEvent(event);
            event.recycle();
            return true;
        });
        return handled != null && handled;
    }

    /** KEYCODE_BACK down/up to the menu window's root view. */
    static boolean closeMenu() {
        Boolean closed = onMain(() -> {
            SystemMenus.Popup open = SystemMenus.open;
            if (open == null) return false;
            View root = open.windowRoot();
            long now = SystemClock.uptimeMillis();
            KeyEvent back = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
            root.dispatchKeyEvent(back);
            root.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
            return true;
        });
        return closed != null && closed;
    }

    private static View find(View view, String text) {
        // The search is depth-first in child order, and the first exact text match wins. Views
        // that are not shown never match.
        if (view instanceof TextView && view.isShown()
                && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether any frame property of the tree changed since the last call: position,
     * translation, alpha, scale and scroll offsets — the observables of a running
     * animation. */
    static boolean animating(NshView nsh) {
        Boolean changed = onMain(() -> {
            long hash = signature(nsh.getRootView());
            // Modal windows and the shown dialog count too.
            for (Window window : overWindows(nsh))
                hash = hash * 31 + signature(window.getDecorView());
            // The first call compares against zero, so it almost always reports a change.
            // lastSignature is shared by every NshView, so calls that alternate between trees each
            // see a change.
            boolean moving = hash != lastSignature;
            lastSignature = hash;
            return moving;
        });
        return changed != null && changed;
    }

    private static long signature(View view) {
        // A hidden view contributes 0 and its children are skipped, so changes beneath it do not
        // count.
        if (view.getVisibility() != View.VISIBLE) return 0;
        long hash = view.getLeft();
        hash = hash * 31 + view.getTop();
        hash = hash * 31 + Float.floatToIntBits(view.getTranslationX());
        hash = hash * 31 + Float.floatToIntBits(view.getTranslationY());
        hash = hash * 31 + Float.floatToIntBits(view.getAlpha());
        hash = hash * 31 + Float.floatToIntBits(view.getScaleX());
        hash = hash * 31 + Float.floatToIntBits(view.getScaleY());
        hash = hash * 31 + view.getScrollX();
        hash = hash * 31 + view.getScrollY();
        // The scroll box's own frame counter.
        if (view instanceof ScrollBox) hash = hash * 31 + ((ScrollBox) view).frames;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                hash = hash * 31 + signature(group.getChildAt(i));
        }
        return hash;
    }

    private static long lastSignature;

    private static synchronized Handler copier() {
        // The thread is created lazily, once. The method is synchronized so two concurrent
        // screenshots cannot start two threads.
        if (copier == null) {
            android.os.HandlerThread thread =
                    new android.os.HandlerThread("nsh-pixel-copy");
            thread.start();
            copier = new Handler(thread.getLooper());
        }
        return copier;
    }

    private static Handler copier;

    /** Every window stacked over the tree: the modal windows, then the shown dialog. */
    private static java.util.ArrayList<Window> overWindows(NshView nsh) {
        java.util.ArrayList<Window> windows = new java.util.ArrayList<>(nsh.mounter().modalWindows());
        Dialog dialog = shownDialog;
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null)
            windows.add(dialog.getWindow());
        return windows;
    }

    /** A captured window over the tree, bottom to top. */
    private static final class Layer {
        /**
         * rect is in the layer window's own coordinates. x and y are its offset from the root's
         * screen origin. dim stays 0 unless FLAG_DIM_BEHIND is set.
         */
        Window window;
        android.graphics.Rect rect;
        int x, y;
        float dim;
    }

    private static final class Shot {
        /**
         * window and rootRect stay null when root is not the activity window's decor view.
         */
        View root;
        Window window;
        android.graphics.Rect rootRect;
        final java.util.ArrayList<Layer> layers = new java.util.ArrayList<>();
    }

    /** The tree flattened to one PNG: the application window, each stacked window drawn
     * over it with its dim layer in between, in stacking order. */
    static byte[] screenshot(NshView nsh) {
        // Set on the main thread, awaited here.
        final java.util.concurrent.CountDownLatch[] rendered =
                new java.util.concurrent.CountDownLatch[1];
        Shot shot = onMain(() -> {
            View root = nsh.getRootView();
            // A root with no size yet gives null, because a zero-size bitmap cannot be created.
            if (root.getWidth() == 0 || root.getHeight() == 0) return null;
            Shot s = new Shot();
            s.root = root;
            // Only the activity window whose decor view is this root is copied directly.
            Window window = windowOf(nsh.getContext());
            // Otherwise s.window and s.rootRect stay null, and the screenshot is drawn from the
            // views.
            if (window != null && window.peekDecorView() == root) {
                s.window = window;
                int[] inWindow = new int[2];
                root.getLocationInWindow(inWindow);
                s.rootRect = new android.graphics.Rect(inWindow[0], inWindow[1],
                        inWindow[0] + root.getWidth(), inWindow[1] + root.getHeight());
            }
            int[] rootOnScreen = new int[2];
            root.getLocationOnScreen(rootOnScreen);
            // A window with no size yet is skipped.
            for (Window overWindow : overWindows(nsh)) {
                View decor = overWindow.getDecorView();
                if (decor.getWidth() == 0 || decor.getHeight() == 0) continue;
                Layer layer = new Layer();
                layer.window = overWindow;
                layer.rect = new android.graphics.Rect(0, 0, decor.getWidth(), decor.getHeight());
                int[] onScreen = new int[2];
                decor.getLocationOnScreen(onScreen);
                // Offsets are taken from the root's screen position, so each layer lands correctly
                // on a bitmap the size of the root.
                layer.x = onScreen[0] - rootOnScreen[0];
                layer.y = onScreen[1] - rootOnScreen[1];
                WindowManager.LayoutParams params = overWindow.getAttributes();
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                    layer.dim = params.dimAmount;
                s.layers.add(layer);
            }
            // One count for the root window plus one per stacked layer. The one-slot array lets
            // the main-thread lambda hand the latch to this thread.
            rendered[0] = new java.util.concurrent.CountDownLatch(s.layers.size() + 1);
            // Force a fresh frame in every window so each one signals the latch.
            root.invalidate();
            awaitFrame(root, rendered[0]);
            for (Layer layer : s.layers) {
                View decor = layer.window.getDecorView();
                decor.invalidate();
                awaitFrame(decor, rendered[0]);
            }
            return s;
        });
        if (shot == null) return null;
        // Wait at most a second for the frames; never hang.
        try {
            // A timeout is not a failure; the copy goes ahead with whatever frame is current.
            rendered[0].await(1, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        Bitmap frame =
                shot.window == null ? null : copy(shot.window, shot.rootRect);
        // If the root window cannot be copied, the whole image is redrawn from views, stacked
        // windows included, and the captured layers are not used.
        if (frame == null) return drawViews(nsh, shot.root);
        android.graphics.Canvas canvas = new android.graphics.Canvas(frame);
        for (Layer layer : shot.layers) {
            // The dim covers everything already drawn and goes down before the window itself, as a
            // dim-behind window appears. A dimAmount of 0.5 gives alpha 128.
            if (layer.dim > 0) canvas.drawColor(Color.argb(Math.round(layer.dim * 255), 0, 0, 0));
            // If this copy fails, the layer's decor view is drawn at the same offset instead, on
            // the main thread. The canvas is used by one thread at a time.
            Bitmap copied = copy(layer.window, layer.rect);
            if (copied != null) {
                canvas.drawBitmap(copied, layer.x, layer.y, null);
                copied.recycle();
            } else onMain(() -> {
                // The toolkit fallback: draw the window's own decor view.
                canvas.save();
                canvas.translate(layer.x, layer.y);
                layer.window.getDecorView().draw(canvas);
                canvas.restore();
                return true;
            });
        }
        return png(frame);
    }

    /** Counts the latch down on the view's next committed frame — or, before API 29, two
     * frames after the request. */
    private static void awaitFrame(View decor, java.util.concurrent.CountDownLatch latch) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The commit callback runs once, on the main thread, after this frame is committed.
            decor.getViewTreeObserver().registerFrameCommitCallback(latch::countDown);
        } else {
            Choreographer choreographer = Choreographer.getInstance();
            // The first callback runs before its frame is drawn, so the countdown waits one more
            // frame and is then posted behind it.
            choreographer.postFrameCallback(unused0 ->
                    choreographer.postFrameCallback(unused1 -> MAIN.post(latch::countDown)));
        }
    }

    /** Copies a window region via PixelCopy; null on any failure, so the caller falls back
     * to drawing the views directly. */
    private static Bitmap copy(Window win, android.graphics.Rect srcRect) {
        // createBitmap rejects a zero width or height. Callers pass rects built from sizes already
        // checked to be non-zero.
        Bitmap bitmap = Bitmap.createBitmap(srcRect.width(), srcRect.height(),
                Bitmap.Config.ARGB_8888);
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        final int[] result = new int[] {PixelCopy.ERROR_UNKNOWN};
        // The request is made on the main thread; the result arrives on the copier thread.
        Boolean dispatched = onMain(() -> {
            PixelCopy.request(win, srcRect, bitmap,
                    code -> {
                        result[0] = code;
                        done.countDown();
                    }, copier());
            return true;
        });
        boolean awaited = false;
        // A null result means the request never ran. The wait is then skipped and the log reports
        // a timeout.
        if (dispatched != null) {
            try {
                awaited = done.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        if (awaited && result[0] == PixelCopy.SUCCESS) return bitmap;
        Log.w("nsh", "test agent: PixelCopy failed ("
                + (awaited ? result[0] : "timed out") + "), drawing the views instead");
        // After a timeout the copy may still be in flight and write into the bitmap later, so the
        // bitmap is recycled only once the callback has answered.
        if (awaited) bitmap.recycle();
        return null;
    }

    /** The fallback renderer: draws the root view and every stacked window's decor manually,
     * with each dim at its alpha, in stacking order. */
    private static byte[] drawViews(NshView nsh, View root) {
        Bitmap bitmap = onMain(() -> {
            // The views are read and drawn on the main thread.
            if (root.getWidth() == 0 || root.getHeight() == 0) return null;
            Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                    Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(frame);
            root.draw(canvas);
            int[] rootOnScreen = new int[2];
            root.getLocationOnScreen(rootOnScreen);
            for (Window overWindow : overWindows(nsh)) {
                View decor = overWindow.getDecorView();
                WindowManager.LayoutParams params = overWindow.getAttributes();
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0
                        && params.dimAmount > 0)
                    canvas.drawColor(Color.argb(Math.round(params.dimAmount * 255), 0, 0, 0));
                int[] onScreen = new int[2];
                decor.getLocationOnScreen(onScreen);
                canvas.save();
                canvas.translate(onScreen[0] - rootOnScreen[0], onScreen[1] - rootOnScreen[1]);
                decor.draw(canvas);
                canvas.restore();
            }
            return frame;
        });
        return bitmap == null ? null : png(bitmap);
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument is ignored. The bitmap is recycled here, so
        // callers must not use it afterwards.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        bitmap.recycle();
        return png.toByteArray();
    }

    /** The activity's window, found via the context wrapper chain. */
    private static Window windowOf(Context context) {
        // Wrappers are unwrapped until an Activity is found; an application context or a bare
        // Context gives null.
        while (context instanceof android.content.ContextWrapper) {
            if (context instanceof android.app.Activity)
                return ((android.app.Activity) context).getWindow();
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
