package com.melritec.nsh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.util.SparseLongArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toolbar;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class Mounter {

    final Context context;
    final NshView host;
    final Box root;
    View accessibilityClicked;
    private boolean bottomBarDirty;
    private InputBox focused;
    private View keyboardLeaving;
    int touchListeners;
    final SparseArray<View> views = new SparseArray<>();
    private final SparseArray<int[]> keyCaptures = new SparseArray<>();
    private final SparseIntArray focusProps = new SparseIntArray();
    private final SparseIntArray keyParents = new SparseIntArray();
    private final SparseArray<Dynamic> statics = new SparseArray<>();
    private final SparseLongArray events = new SparseLongArray();
    private final SparseLongArray eventsHigh = new SparseLongArray();
    final ArrayList<TouchTracker> touchTrackers = new ArrayList<>();
    private final SparseArray<SelectableView> selectableViews = new SparseArray<>();
    private final SparseArray<float[]> slops = new SparseArray<>();
    private final SparseArray<A11y> a11y = new SparseArray<>();
    private final HashSet<Integer> created = new HashSet<>();
    private final SparseArray<Animator> layoutAnimators = new SparseArray<>();
    private final SparseArray<ModalHost> modals = new SparseArray<>();
    private final SparseArray<ScreenOptions> screenOptions = new SparseArray<>();
    final SparseBooleanArray navShaders = new SparseBooleanArray();
    private final ArrayList<StackBox> stacks = new ArrayList<>();
    private final ArrayList<ModalHost> shownModals = new ArrayList<>();
    private Audio audio;
    final Map<String, NshComponent.Factory> components =
            new HashMap<>();
    private final Set<String> missingComponents = new HashSet<>();
    private final Map<String, NshView.ScrollWatcher> scrollWatchers = new HashMap<>();
    private final Map<String, ScrollBox> keyedScrolls = new HashMap<>();
    private final SparseIntArray mirrors = new SparseIntArray();
    private final SparseArray<Feedback> feedback = new SparseArray<>();
    private final SparseArray<Held> held = new SparseArray<>();
    private Transition[] layoutAnimation;
    private final HashSet<Integer> headerItems = new HashSet<>();
    final SparseArray<int[]> headerSizes = new SparseArray<>();
    private final PendingFocus pendingFocus = new PendingFocus();

    private void create(int id, int type) {
        View view;
        switch (type) {
            case 1:
                view = new TextBox(context, this, id);
                break;
            case 2: {
                // The callback needs the box it belongs to, which exists only after construction.
                ImageBox[] self = new ImageBox[1];
                self[0] = new ImageBox(context, id, new Images.Callback() {
                    @Override
                    public void done(Images.Image image, String error) {
                        Mounter.this.imageDone(self[0], image, error);
                    }

                    @Override
                    public void progress(long loaded, long total) {
                        // Progress events are sent only when the node listens for event 28; the
                        // byte counts go out as doubles.
                        if (Mounter.this.wants(id, 28)) {
                            Mounter.this.eventMap(id, 28, new String[]{"loaded", "total"},
                                    new Object[]{(double) loaded, (double) total});
                        }
                    }
                }, (image, error) -> placeholderDone(self[0], image));
                view = self[0];
                break;
            }
            case 3:
                view = new ScrollBox(context, this, id);
                break;
            case 4:
                view = new InputBox(context, this, id);
                break;
            case 5: {
                StackBox stack = new StackBox(context, this, id);
                stacks.add(stack);
                view = stack;
                break;
            }
            case 6:
                view = new StackBox.ScreenBox(context, this, id);
                break;
            case 7: {
                ModalHost modal = new ModalHost(context, this, id);
                modals.put(id, modal);
                view = modal.root;
                break;
            }
            case 8: {
                headerItems.add(id);
                view = new Box(context, this, id);
                break;
            }
            case 12:
                view = WebBox.make(context, this, id);
                break;
            case 13:
                view = new VideoBox(context, this, host, id);
                break;
            case 14:
                view = new CanvasBox(context, this, id);
                break;
            case 15:
                view = new ComponentBox(context, this, id);
                break;
            default:
                view = new Box(context, this, id);
                break;
        }
        views.put(id, view);
        updateFocusable(id, view);
        // Ids are recorded only while a layout animation is active. frame then places them without
        // animating, and appear fades or scales them in.
        if (layoutAnimation != null) {
            created.add(id);
        }
    }

    void destroyComponents() {
        Notifications.forget(this);
        orientations(0);
        dropPendingFocus();
        if (audio != null) {
            audio.release();
            audio = null;
        }
        for (int i = 0; i < views.size(); i++) {
            View view = views.valueAt(i);
            if (view instanceof ComponentBox) {
                ((ComponentBox) view).destroy();
            }
            if (view instanceof WebBox) {
                ((WebBox) view).destroy();
            }
            // The scroll is marked unmounted and its key released, which notifies its watcher.
            if (view instanceof ScrollBox) {
                ScrollBox scroll = (ScrollBox) view;
                scroll.unmounted = true;
                unkeyScroll(scroll);
            }
        }
    }

    void watchScroll(String key, NshView.ScrollWatcher watcher) {
        // A null watcher unregisters the key. A watcher added while a scroll already holds the key
        // is told at once.
        if (watcher == null) {
            scrollWatchers.remove(key);
            return;
        }
        scrollWatchers.put(key, watcher);
        ScrollBox attached = keyedScrolls.get(key);
        if (attached != null) {
            watcher.onAttached(new NshScrollHandle(attached, key));
        }
    }

    private void keyScroll(ScrollBox scroll, String key) {
        // Setting the same key again, including null to null, changes nothing.
        if (Objects.equals(scroll.hostKey, key)) {
            return;
        }
        unkeyScroll(scroll);
        if (key == null) {
            return;
        }
        // A key already held by another scroll is taken from it. Its watcher sees onDetached, then
        // onAttached for the new scroll.
        ScrollBox taken = keyedScrolls.get(key);
        if (taken != null) {
            unkeyScroll(taken);
        }
        scroll.hostKey = key;
        keyedScrolls.put(key, scroll);
        NshView.ScrollWatcher watcher = scrollWatchers.get(key);
        if (watcher != null) {
            watcher.onAttached(new NshScrollHandle(scroll, key));
        }
    }

    private void unkeyScroll(ScrollBox scroll) {
        String key = scroll.hostKey;
        if (key == null) {
            return;
        }
        scroll.hostKey = null;
        scroll.hostListeners.clear();
        // The mapping is removed and the watcher told only when this scroll still owns the key. A
        // scroll whose key was taken detaches silently.
        if (keyedScrolls.get(key) != scroll) {
            return;
        }
        keyedScrolls.remove(key);
        NshView.ScrollWatcher watcher = scrollWatchers.get(key);
        if (watcher != null) {
            watcher.onDetached();
        }
    }

    private Audio audio() {
        // Audio is created on first use and released in destroyComponents.
        if (audio == null) {
            audio = new Audio(this);
        }
        return audio;
    }

    void dropShaders() {
        for (int i = 0; i < views.size(); i++) {
            View view = views.valueAt(i);
            if (view instanceof Box) {
                ((Box) view).dropShader();
            }
        }
        // Box shaders are dropped first, then the nav shader flags.
        navShaders.clear();
    }

    private void component(int node, String name) {
        View box = views.get(node);
        if (!(box instanceof ComponentBox)) {
            return;
        }
        NshComponent.Factory factory = components.get(name);
        if (factory == null) {
            // The warning is logged once per name; the box stays empty.
            if (missingComponents.add(name)) {
                Log.w("nsh", "no native component is registered as `" + name
                        + "`: it renders an empty view");
            }
            return;
        }
        ComponentBox comp = (ComponentBox) box;
        comp.attach(factory.create(new NshComponentContext(host, node)));
        // A tab bar component changes the bottom bar, so it is marked for refresh.
        if (comp.component instanceof TabBarComponent) {
            bottomBarDirty = true;
        }
    }

    private static ViewGroup container(View view) {
        if (view instanceof StackBox.ScreenBox) {
            return ((StackBox.ScreenBox) view).root;
        }
        if (view instanceof ScrollBox) {
            return ((ScrollBox) view).content;
        }
        if (view instanceof Box) {
            return ((Box) view).container();
        }
        // A TextBox is its own container for nested children. Types returning null make insert
        // ignore the child.
        if (view instanceof TextBox) {
            return (TextBox) view;
        }
        return null;
    }

    private void insert(int parent, int child, int before) {
        // A view that is being reinserted is no longer leaving, so its keyboard-leaving record is
        // dropped.
        if (keyboardLeaving != null && views.get(child) == keyboardLeaving) {
            forgetKeyboardLeaving();
        }
        // When insertHosted takes the child, the regular container path is skipped.
        if (insertHosted(parent, child, before)) {
            return;
        }
        View parentView = views.get(parent);
        View childView = views.get(child);
        ViewGroup to = container(parentView);
        if (to == null || childView == null) {
            return;
        }
        // A pending exit or move animation on the child is cancelled. A cancelled exit neither
        // detaches nor restores the view, so its stored dynamic values are reapplied here to undo
        // the partial fade or shrink.
        Animator finishing = layoutAnimators.get(child);
        if (finishing != null) {
            finishing.cancel();
            Dynamic settled = statics.get(child);
            if (settled != null) {
                applyDynamic(childView, settled);
            }
        }
        // addView refuses a view that already has a parent, so the child leaves any old container
        // first, including this one when it is only being reordered.
        detach(childView);
        // -1 appends at the end. It is also the result when the before node is unknown or is not a
        // child of this container.
        int index = -1;
        if (before >= 0) {
            View beforeView = views.get(before);
            if (beforeView != null) {
                index = to.indexOfChild(beforeView);
            }
        }
        to.addView(childView, index);
        Box.place(childView);
        // A child of a ScrollBox whose own mirror value is 1 gets 2; any other child gets 0, which
        // is stored by deleting the entry.
        int mirrored =
                parentView instanceof ScrollBox && mirrors.get(parent) == 1 ? 2 : 0;
        if (mirrors.get(child) != mirrored) {
            if (mirrored == 0) {
                mirrors.delete(child);
            } else {
                mirrors.put(child, mirrored);
            }
            // With no stored dynamic values, the defaults are applied so the new mirror state
            // still takes effect.
            Dynamic dyn = statics.get(child);
            if (dyn == null) dyn = new Dynamic();
            applyDynamic(childView, dyn);
        }
        // Keep sticky headers in front of newly inserted children.
        if (parentView instanceof ScrollBox) {
            ScrollBox scroll = (ScrollBox) parentView;
            if (scroll.hasSticky()) {
                scroll.frontSticky();
            }
        }
    }

    private static void detach(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    private void remove(int node) {
        View view = views.get(node);
        // Index 2 of layoutAnimation is the exit transition; frame uses index 1 for moves.
        Transition exit = layoutAnimation != null ? layoutAnimation[2] : null;
        // Without an exit transition, or when the view is not attached, it is detached at once.
        if (view == null || exit == null || view.getParent() == null) {
            detach(view);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(exit.duration);
        animator.setStartDelay(exit.delay);
        animator.setInterpolator(interpolator(exit));
        float alpha = view.getAlpha();
        float scaleX = view.getScaleX();
        float scaleY = view.getScaleY();
        animator.addUpdateListener(a -> {
            // amount runs from 1 to 0, shrinking the captured alpha or scale to nothing.
            float amount = 1 - (float) a.getAnimatedValue();
            if (exit.property == 1) {
                view.setScaleX(scaleX * amount);
                view.setScaleY(scaleY * amount);
            } else {
                view.setAlpha(alpha * amount);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator a) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                // The map entry is cleared only if it still holds this run, so a newer animator
                // registered for the node survives.
                if (layoutAnimators.get(node) == a) {
                    layoutAnimators.remove(node);
                }
                // A cancelled run leaves the view attached and unrestored; insert or delete
                // handles it. On a normal end the view is detached and its stored values undo the
                // fade.
                if (!cancelled) {
                    detach(view);
                    Dynamic dynamic = statics.get(node);
                    if (dynamic != null) {
                        applyDynamic(view, dynamic);
                    }
                }
            }
        });
        layoutAnimators.put(node, animator);
        start(animator, exit);
    }

    private void appear(Transition change) {
        if (change == null) {
            return;
        }
        // Only created views that got a parent are animated, from 0 up to the alpha or scale they
        // had before.
        for (int id : created) {
            View view = views.get(id);
            if (view == null || view.getParent() == null) {
                continue;
            }
            float alpha = view.getAlpha();
            float scaleX = view.getScaleX();
            float scaleY = view.getScaleY();
            if (change.property == 1) {
                view.setScaleX(0);
                view.setScaleY(0);
            } else {
                view.setAlpha(0);
            }
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(change.duration);
            animator.setStartDelay(change.delay);
            animator.setInterpolator(interpolator(change));
            animator.addUpdateListener(a -> {
                float value = (float) a.getAnimatedValue();
                if (change.property == 1) {
                    view.setScaleX(scaleX * value);
                    view.setScaleY(scaleY * value);
                } else {
                    view.setAlpha(alpha * value);
                }
            });
            start(animator, change);
        }
    }

    private void delete(int node) {
        View view = views.get(node);
        // The keyboard-leaving note is taken while the view is still attached, before the detach
        // below.
        if (view != null && view.getParent() != null) {
            noteKeyboardLeaving(view);
        }
        if (node == pendingFocus.id()) {
            dropPendingFocus();
            Log.w("nsh", "focus(): view " + node + " was removed before it was shown; "
                    + "the request is dropped");
        }
        if (view != null && managed(view) && view.isFocused()) {
            view.setOnFocusChangeListener(focusChange);
            releaseFocus(view);
        }
        removeHosted(node);
        ModalHost modal = modals.get(node);
        if (modal != null) {
            modal.dismiss();
            shownModals.remove(modal);
            modals.remove(node);
            touchTrackers.remove(modal.touches());
        }
        if (view instanceof StackBox) {
            stacks.remove(view);
        }
        SelectableView sel = selectableViews.get(node);
        if (sel != null) {
            sel.remove();
            selectableViews.remove(node);
        }
        screenOptions.remove(node);
        navShaders.delete(node);
        if (view instanceof Box) {
            ((Box) view).dropShader();
        }
        // Cancelling before the detach keeps a running exit animation from detaching or restoring
        // the view later.
        Animator running = layoutAnimators.get(node);
        if (running != null) {
            running.cancel();
        }
        stopEffects(node);
        detach(view);
        if (view instanceof ImageBox) {
            ImageBox image = (ImageBox) view;
            cancelImage(image);
            // The image is cleared only after its load is cancelled, so a late callback has no
            // request to deliver.
            image.setImage(null, 0);
        }
        if (view instanceof WebBox) {
            ((WebBox) view).destroy();
        }
        if (view instanceof VideoBox) {
            ((VideoBox) view).destroy();
        }
        if (view instanceof ComponentBox) {
            ((ComponentBox) view).destroy();
        }
        if (view instanceof ScrollBox) {
            ScrollBox gone = (ScrollBox) view;
            gone.unmounted = true;
            unkeyScroll(gone);
        }
        if (view == focused) {
            focused = null;
        }
        views.remove(node);
        headerItems.remove(node);
        headerSizes.remove(node);
        statics.remove(node);
        feedback.remove(node);
        mirrors.delete(node);
        // A node whose event mask has this bit was counted once in touchListeners, so the count is
        // lowered here, before the mask is deleted, to keep it balanced.
        if ((events.get(node) & 0x8000000000L) != 0L) {
            touchListeners--;
        }
        events.delete(node);
        eventsHigh.delete(node);
        keyCaptures.remove(node);
        focusProps.delete(node);
        keyParents.delete(node);
        slops.remove(node);
        a11y.remove(node);
        held.remove(node);
        if (accessibilityClicked == view) accessibilityClicked = null;
    }

    private void frame(int node, float x, float y, float width, float height) {
        View view = views.get(node);
        // Node 1 is never framed here.
        if (view == null || node == 1) {
            return;
        }
        // A screen's root fills the screen at its own origin, whatever x and y are given.
        if (view instanceof StackBox.ScreenBox) {
            Box screen = ((StackBox.ScreenBox) view).root;
            Box.Frame f = Box.frame(screen);
            f.left = 0;
            f.top = 0;
            f.right = px(width);
            f.bottom = px(height);
            Box.place(screen);
            return;
        }
        if (headerItems.contains(node)) {
            // Record the laid-out size; a header already mounted in a toolbar or header row
            // also gets it as its layout size.
            headerSizes.put(node, new int[]{px(width), px(height)});
            if (view.getParent() instanceof Toolbar || view.getParent() instanceof StackBox.ScreenBox.HeaderRow) {
                ViewGroup.LayoutParams slot = view.getLayoutParams();
                // The size is kept at least 1 px, even for a zero-sized frame.
                slot.width = Math.max(1, px(width));
                slot.height = Math.max(1, px(height));
                view.setLayoutParams(slot);
            }
            return;
        }
        Box.Frame f = Box.frame(view);
        // No non-empty prior frame means this node is mounting.
        boolean mount = f.right <= f.left || f.bottom <= f.top;
        Transition change = layoutAnimation != null ? layoutAnimation[1] : null;
        // Only nodes that existed before this transaction and already had some extent animate.
        boolean animate = change != null && !created.contains(node)
                && (f.right > f.left || f.bottom > f.top);
        int[] from = new int[] {
                f.left, f.top, f.right, f.bottom };
        int[] to = new int[] { px(x), px(y), px(x + width), px(y + height) };
        Animator running = layoutAnimators.get(node);
        // Any running animator is cancelled when placing directly. When animating, the old run is
        // cancelled only after the new one is built.
        if (running != null && !animate) {
            running.cancel();
        }
        if (animate) {
            ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
            anim.setDuration(change.duration);
            anim.setStartDelay(change.delay);
            anim.setInterpolator(interpolator(change));
            anim.addUpdateListener(a -> {
                float value = (float) a.getAnimatedValue();
                f.left = Math.round(from[0] + (to[0] - from[0]) * value);
                f.top = Math.round(from[1] + (to[1] - from[1]) * value);
                f.right = Math.round(from[2] + (to[2] - from[2]) * value);
                f.bottom = Math.round(from[3] + (to[3] - from[3]) * value);
                Box.place(view);
            });
            if (running != null) {
                running.cancel();
            }
            layoutAnimators.put(node, anim);
            f.mover = anim;
            // The target top and bottom stay readable while the frame is still moving.
            f.toTop = to[1];
            f.toBottom = to[3];
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) {
                    // Only our own end clears the mover stamp; a replaced run must not
                    // erase the stamp the newer run set.
                    if (f.mover == a) {
                        f.mover = null;
                    }
                }
            });
            start(anim, change);
        } else {
            // Retire any in-flight mover and place the final frame directly.
            f.mover = null;
            f.left = to[0];
            f.top = to[1];
            f.right = to[2];
            f.bottom = to[3];
            Box.place(view);
        }
        if (!stacks.isEmpty()) {
            boolean wasLaidOut = !mount;
            // The bottom bar is refreshed only when laid-out state flips. For example, a 0x0 frame
            // becoming 100x50 flips it.
            boolean nowLaidOut = to[2] > to[0] && to[3] > to[1];
            if (wasLaidOut != nowLaidOut) {
                bottomBarDirty = true;
            }
        }
        if (view instanceof ImageBox) {
            // The image is loaded after framing, so its size is known.
            loadImage((ImageBox) view);
        }
    }

    private Decor decor(View view) {
        return Decor.of(view);
    }

    private static Transition transition(ByteBuffer b) {
        // Read order: presence flag, curve, damping, then optional samples or bezier points, then
        // property, duration and delay.
        if (b.getInt() == 0) {
            return null;
        }
        Transition t = new Transition();
        t.curve = b.getInt();
        t.damping = b.getFloat();
        if (t.curve == 6) {
            // Curve 6 carries a count followed by that many samples.
            t.samples = new float[b.getInt()];
            for (int i = 0; i < t.samples.length; i++) {
                t.samples[i] = b.getFloat();
            }
        }
        if (t.curve == 7) {
            t.bezier = new float[4];
            for (int i = 0; i < 4; i++) {
                t.bezier[i] = b.getFloat();
            }
        }
        t.property = b.getInt();
        // Duration and delay arrive as floats and are truncated, so 250.9 becomes 250.
        t.duration = (long) b.getFloat();
        t.delay = (long) b.getFloat();
        return t;
    }

    private static final class Dynamic {
        /**
         * Opacity and scales default to 1 and the rest to 0, so a fresh instance applies no
         * transform or fade.
         */
        float opacity = 1f;
        float tx;
        float ty;
        float sx = 1f;
        float sy = 1f;
        float rotate;
        float rotateX;
        float rotateY;
        float perspective;
        int[] borderColors = new int[4];
        int background;
    }
}
