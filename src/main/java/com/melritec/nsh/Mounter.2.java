package com.melritec.nsh;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.RectF;
import android.text.Layout;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseLongArray;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;

/**
 * The native-mount interpreter: it renders the binary mount batches using stock Android views. One opcode reader maps
 * every mount mutation onto a View, so the host's view hierarchy mirrors the app's tree.
 */
final class Mounter {

    /** Current appearance value, set by the appearance opcode. */
    int appearance;
    /** Layout animations declared by the batch being applied. */
    private Transition[] layoutAnimation;
    /** Whether the layout direction is right-to-left. */
    boolean rtl;
    /** Number of nodes currently listening for touch events. */
    int touchListeners;
    /** Every View this app has created, by node id. */
    final SparseArray<View> views = new SparseArray<>();
    /** Retained dynamic layer (transform/opacity/background) by node id. */
    private final SparseArray<Dynamic> statics = new SparseArray<>();
    /** Current host event mask by node id. */
    private final SparseLongArray events = new SparseLongArray();
    /** High-word host event bits, parallel to {@link #events}. */
    private final SparseLongArray eventsHigh = new SparseLongArray();
    /** Per-node accessibility overlay. */
    private final SparseArray<A11y> a11y = new SparseArray<>();
    /** Refs created in the current batch — reset at the end of the batch. */
    private final HashSet<Integer> created = new HashSet<>();
    /** Inputs whose value push reported a pending value in this batch; reset at the end of the batch. */
    private final HashSet<Integer> staleValues = new HashSet<>();
    /**
     * Modal hosts by node id, mirrored when the layout direction changes.
     */
    private final SparseArray<ModalHost> modals = new SparseArray<>();
    /** Node ids flagged by the nav-shader opcode. */
    final SparseBooleanArray navShaders = new SparseBooleanArray();
    /**
     * These defaults stay in use until keyboardMotion supplies the real curve and duration.
     */
    private TimeInterpolator keyboardInterpolator = new AccelerateDecelerateInterpolator();
    private long keyboardDuration = 250L;
    /**
     * This stays Long.MIN_VALUE until the first keyboardMotion call. With it, the elapsed time in
     * keyboardAligned wraps to a negative number, so no seek happens.
     */
    private long keyboardStart = Long.MIN_VALUE;
    /** Per-node effects, handed to text boxes when they recolor. */
    private final SparseArray<Effects> effects = new SparseArray<>();
    /** A focus request that could not be applied yet; retried after each batch. */
    private final PendingFocus pendingFocus = new PendingFocus();
    /** The host view. */
    final NshView host;
    /** Display density (px per dp). */
    float density;

    /** Retained transform, opacity, background and border colors of one node. */
    private static final class Dynamic {
        int background;
        float perspective;
        float rotate;
        float rotateX;
        float rotateY;
        float tx;
        float ty;
        /**
         * Identity defaults: opacity and scales start at 1, offsets and rotations at 0.
         */
        float opacity = 1.0F;
        float sx = 1.0F;
        float sy = 1.0F;
        int[] borderColors = new int[4];
    }

    /**
     * Executes one mount batch, reading little-endian opcodes straight off the bytes and resolving object operands
     * through {@code sat}.
     */
    void apply(byte[] bytes, Object[] sat, long stamp) {
        // Every operand is a 4-byte little-endian word, and each case must read exactly its own
        // words even when the target view is missing or has another type. Otherwise every later
        // opcode in the batch is read from the wrong offset.
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        while (buf.hasRemaining()) {
            int opcode = buf.getInt();
            switch (opcode) {
                case 0 -> create(buf.getInt(), buf.getInt());
                case 1 -> insert(buf.getInt(), buf.getInt(), buf.getInt());
                case 2 -> {
                    int removed = buf.getInt();
                    // Called while the removed view is still in the map.
                    noteKeyboardLeaving(views.get(removed));
                    if (!removeHosted(removed)) remove(removed);
                }
                case 3 -> delete(buf.getInt());
                case 4 -> frame(buf.getInt(), buf.getFloat(), buf.getFloat(), buf.getFloat(), buf.getFloat());
                case 5 -> style(buf);
                case 6 -> {
                    View textView = views.get(buf.getInt());
                    Object paragraph = sat[buf.getInt()];
                    float x = buf.getFloat(), y = buf.getFloat(), width = buf.getFloat(), height = buf.getFloat();
                    int lc = buf.getInt();
                    // Each link takes seven words: three ints, a 64-bit URL id split into low and
                    // high words, and two skipped words.
                    int[] links = new int[lc * 3];
                    long[] linkUrls = new long[lc];
                    for (int k = 0; k < lc; k++) {
                        links[k * 3] = buf.getInt(); links[k * 3 + 1] = buf.getInt(); links[k * 3 + 2] = buf.getInt();
                        // The low word is masked so that its sign does not spread into the high
                        // half. A low word of 0xFFFFFFFF and a high word of 1 give 0x1_FFFFFFFF,
                        // not -1.
                        linkUrls[k] = (((long) buf.getInt()) & 0xFFFFFFFFL) | (((long) buf.getInt()) << 32);
                        buf.getInt(); buf.getInt(); // two further words per link, unused here
                    }
                    int select = buf.getInt();
                    Integer tint = optColor(buf);
                    boolean ripw = buf.getInt() != 0;
                    int trip = buf.getInt(), runKinds = buf.getInt();
                    // Copy-text runs: an offset and a string-table entry each.
                    int[] runIndices = runKinds == 0 ? TextLayouts.NO_COPIES : new int[runKinds];
                    // Shared empty arrays avoid allocating when a text has no copy runs.
                    String[] runTexts = runKinds == 0 ? TextLayouts.NO_COPY_TEXTS : new String[runKinds];
                    for (int k = 0; k < runKinds; k++) { runIndices[k] = buf.getInt(); runTexts[k] = (String) sat[buf.getInt()]; }
                    // All operands have already been read at this point, so a missing or non-text
                    // node is skipped without breaking alignment.
                    if (textView instanceof TextBox text) {
                        text.setCopyTexts(runIndices, runTexts);
                        // Only 1 and 0 have a meaning here; any other value passes false for both.
                        text.setSelectable(select == 1, select == 0, tint);
                        text.setLayout((Layout) paragraph, x * density, y * density, width * density, height * density);
                        text.recolor(ripw, trip, effects.get(text.id));
                        text.setLinks(links, linkUrls);
                        // The Pressable is created the first time links appear and is kept when
                        // they go.
                        if (lc > 0 && text.press == null) text.press = new Pressable(text, this, text.id);
                        // The view stays clickable while it has links or while its Pressable still
                        // wants touches.
                        text.setClickable(lc > 0 || (text.press != null && text.press.ownWanted()));
                    }
                }
                case 7 -> {
                    int eventsId = buf.getInt();
                    long low = (((long) buf.getInt()) & 0xFFFFFFFFL) | (((long) buf.getInt()) << 32);
                    long high = (((long) buf.getInt()) & 0xFFFFFFFFL) | (((long) buf.getInt()) << 32);
                    // Only nodes with some high bits set are kept in the map.
                    if (high != 0) eventsHigh.put(eventsId, high); else eventsHigh.delete(eventsId);
                    // Bit 39 is the touch-listener bit. The count only moves when this bit flips
                    // for a node, so resending the same mask never counts a node twice. An id with
                    // no stored mask reads as 0.
                    long hadTouch = events.get(eventsId) & 0x8000_0000_00L, nowTouch = low & 0x8000_0000_00L;
                    if (hadTouch != nowTouch) touchListeners += nowTouch != 0 ? 1 : -1;
                    events.put(eventsId, low);
                    View eventView = views.get(eventsId);
                    if (eventView != null) updateHover(eventsId, eventView);
                    if (eventView instanceof Box box) { box.events = low; box.setClickable((low & 1) != 0); }
                    if (eventView instanceof ScrollBox scroll) scroll.events = low;
                    // A node listens for taps when any of bits 0, 1, 13 or 14 (mask 0x6003) is
                    // set.
                    boolean tapListening = (low & 0x6003) != 0;
                    if ((eventView instanceof TextBox text) && tapListening && text.press == null) text.press = new Pressable(eventView, this, eventsId);
                    if ((eventView instanceof ImageBox image) && tapListening && image.press == null) image.press = new Pressable(eventView, this, eventsId);
                    if ((eventView instanceof InputBox input) && tapListening && input.press == null) input.press = new Pressable(eventView, this, eventsId, false, true);
                    // A TextBox with links stays clickable even when no tap listener is set.
                    if ((eventView instanceof TextBox) || (eventView instanceof ImageBox)) eventView.setClickable(tapListening || (eventView instanceof TextBox text && text.hasLinks()));
                    updateFocusable(eventsId, eventView);
                }
                case 8 -> {
                    int imageId = buf.getInt();
                    int uriIndex = buf.getInt();
                    int resizeMode = buf.getInt();
                    String placeholder = optString(buf, sat);
                    float blur = buf.getFloat();
                    float fade = buf.getFloat();
                    int xFlags = buf.getInt();
                    float positionX = buf.getFloat();
                    int yFlags = buf.getInt();
                    float positionY = buf.getFloat();
                    int flags = buf.getInt();
                    // A negative string index means no URI was given.
                    String uri = uriIndex >= 0 ? (String) sat[uriIndex] : null;
                    int blurPx = px(blur);
                    // A negative fade means none was given.
                    int fadeMs = fade < 0.0F ? -1 : Math.round(fade);
                    image(imageId, uri, resizeMode, placeholder, blurPx, fadeMs, (flags & 1) != 0, (flags & 2) != 0);
                    View imageView = views.get(imageId);
                    if (imageView instanceof ImageBox image) {
                        // Bit 2 marks a value that is not scaled by density.
                        if ((xFlags & 2) == 0) positionX *= density;
                        image.positionX = positionX;
                        if ((yFlags & 2) == 0) positionY *= density;
                        image.positionY = positionY;
                        // The low two bits of xFlags go into bits 0–1 and those of yFlags into
                        // bits 2–3. For example, xFlags 2 and yFlags 1 give 2 | 4 = 6.
                        image.positionFlags = xFlags & 3 | (yFlags & 3) << 2;
                    }
                }
                case 9 -> {
                    View target = views.get(buf.getInt());
                    boolean vertical = buf.getInt() != 0;
                    boolean horizontal = buf.getInt() != 0;
                    int keyboard = buf.getInt();
                    boolean mirrored = buf.getInt() != 0;
                    if (target instanceof ScrollBox scrollView) {
                        scrollView.configure(vertical, horizontal, keyboard);
                        setMirrored(scrollView, mirrored);
                    }
                }
                case 10 -> {
                    View target = views.get(buf.getInt());
                    float width = buf.getFloat(), height = buf.getFloat();
                    if (target instanceof ScrollBox scrollView) scrollView.setContentSize(px(width), px(height));
                }
                case 11 -> {
                    View target = views.get(buf.getInt());
                    float x = buf.getFloat(), y = buf.getFloat();
                    if (target instanceof ScrollBox scroll) scroll.scrollByPx(px(x), px(y));
                }
                case 12 -> {
                    View target = views.get(buf.getInt());
                    boolean enabled = buf.getInt() != 0;
                    if (target instanceof ScrollBox scroll) scroll.setRefreshing(enabled);
                }
                case 13 -> {
                    int key = buf.getInt();
                    View effectHost = views.get(key);
                    Dynamic effectFx = statics.get(key);
                    // The retained layer is reapplied only when both the view and its layer exist.
                    if (effectHost != null && effectFx != null) applyDynamic(effectHost, effectFx);
                    if (effectHost instanceof ComponentBox component) {
                        NshComponent behavior = component.component;
                        // Rust components advance a step; other components drop their animated
                        // state.
                        if (behavior instanceof RustComponent rust) rust.step(stamp);
                        else component.forgetAnimated();
                    }
                }
                case 14 -> {
                    View target = views.get(buf.getInt());
                    // An operand that this opcode does not use.
                    buf.getInt();
                    int panAxis = buf.getInt();
                    boolean pinchable = buf.getInt() != 0;
                    boolean rotatable = buf.getInt() != 0;
                    if (target instanceof Box box) {
                        box.panAxis = panAxis;
                        box.pinchable = pinchable;
                        box.rotatable = rotatable;
                    }
                }
                case 15 -> input(buf, sat);
                case 16 -> {
                    int nodeId = buf.getInt();
                    View component = views.get(nodeId);
                    String data = (String) sat[buf.getInt()];
                    int value = buf.getInt();
                    // Only inputs that report a pending value are marked stale for this batch.
                    if (component instanceof InputBox input && input.setValue(data, value)) staleValues.add(nodeId);
                }
                case 17 -> {
                    View component = views.get(buf.getInt());
                    float x = buf.getFloat(), y = buf.getFloat(), width = buf.getFloat(), height = buf.getFloat();
                    // Width and height are the difference of the converted edges, not a converted
                    // size, so the far edge lands exactly at px(x + width).
                    if (component instanceof InputBox input) input.setContent(px(x), px(y), px(x + width) - px(x), px(y + height) - px(y));
                }
                case 18 -> command(buf, sat, stamp);
                case 19 -> viewProps(buf, sat);
                // Of the three transitions, only the first is used, at the end of the batch. A
                // later opcode 20 in the same batch replaces all three.
                case 20 -> layoutAnimation = new Transition[]{transition(buf), transition(buf), transition(buf)};
                case 21 -> screenConfig(buf, sat);
                case 22 -> {
                    ModalHost modal = modals.get(buf.getInt());
                    int animation = buf.getInt();
                    // An operand that this opcode does not use.
                    buf.getInt();
                    boolean statusBar = buf.getInt() != 0;
                    boolean escape = buf.getInt() != 0;
                    if (modal != null) { modal.animation = animation; modal.closeOnEscape = escape; modal.setStatusBarTranslucent(statusBar); }
                }
                case 23 -> nativeProps(buf, sat);
                case 24 -> {
                    View target = views.get(buf.getInt());
                    int count = buf.getInt();
                    int[] ids = new int[count];
                    float[] pins = new float[count], leaves = new float[count];
                    // Pin and leave offsets are scaled by density here, not passed through px.
                    for (int k = 0; k < count; k++) { ids[k] = buf.getInt(); pins[k] = buf.getFloat() * density; leaves[k] = buf.getFloat() * density; }
                    if (target instanceof ScrollBox scroll) scroll.setSticky(ids, pins, leaves);
                }
                case 25 -> {
                    View target = views.get(buf.getInt());
                    boolean enabled = buf.getInt() != 0;
                    float rate = buf.getFloat();
                    int pointCount = buf.getInt();
                    float[] points = new float[pointCount];
                    for (int k = 0; k < pointCount; k++) points[k] = buf.getFloat();
                    int mode = buf.getInt();
                    float threshold = buf.getFloat();
                    boolean flag1 = buf.getInt() != 0;
                    boolean flag2 = buf.getInt() != 0;
                    float value1 = buf.getFloat();
                    float value2 = buf.getFloat();
                    float value3 = buf.getFloat();
                    float value4 = buf.getFloat();
                    int kind = buf.getInt();
                    boolean flag3 = buf.getInt() != 0;
                    boolean zoomEnabled = buf.getInt() != 0;
                    float minZoom = buf.getFloat();
                    float maxZoom = buf.getFloat();
                    boolean zoomFlag1 = buf.getInt() != 0;
                    boolean zoomFlag2 = buf.getInt() != 0;
                    boolean zoomFlag3 = buf.getInt() != 0;
                    boolean refresh = buf.getInt() != 0;
                    float refreshOffset = buf.getFloat();
                    float top = buf.getFloat(), right = buf.getFloat(), bottom = buf.getFloat(), left = buf.getFloat();
                    if (target instanceof ScrollBox scrollView) {
                        scrollView.setBehavior(enabled, rate, points, mode, threshold, flag1, flag2, value1, value2, value3, value4, kind, flag3);
                        scrollView.setZoom(zoomEnabled, minZoom, maxZoom, zoomFlag1, zoomFlag2, zoomFlag3);
                        scrollView.setRefresh(refresh, refreshOffset);
                        scrollView.setBarInset(top, right, bottom, left);
                    }
                }
                // Open modals are mirrored along with the host view.
                case 26 -> { rtl = buf.getInt() != 0; host.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR); for (int k = 0; k < modals.size(); k++) modals.valueAt(k).mirror(rtl); }
                case 27 -> trackStates(buf.getInt(), buf.getInt());
                case 28 -> {
                    View target = views.get(buf.getInt());
                    // asIntBuffer reads from the current position in the buffer's byte order, but
                    // it does not move the buffer itself.
                    int[] offsets = new int[buf.getInt()]; buf.asIntBuffer().get(offsets);
                    ((Buffer) buf).position(buf.position() + offsets.length * 4);
                    if (target instanceof CanvasBox canvas) drawing(canvas, offsets, sat);
                }
                case 29 -> component(buf.getInt(), string(sat, buf.getInt()));
                case 30 -> {
                    View target = views.get(buf.getInt());
                    int count = buf.getInt();
                    // A target that is not a ComponentBox leaves behavior null.
                    NshComponent behavior = target instanceof ComponentBox component ? component.component : null;
                    if (behavior instanceof RustComponent rust) {
                        // Rust components ignore these props, but both words of each pair must
                        // still be read.
                        for (int k = 0; k < count; k++) { buf.getInt(); buf.getInt(); }
                        rust.step(stamp);
                    } else {
                        for (int k = 0; k < count; k++) {
                            String key = string(sat, buf.getInt());
                            String json = string(sat, buf.getInt());
                            // Without a component behavior, the props are dropped after their
                            // words are read.
                            if (behavior != null) behavior.setProp(key, Json.parse(json));
                        }
                    }
                }
                // The overflow rectangle is kept in pixels; null clears it.
                case 31 -> { View target = views.get(buf.getInt()); boolean visible = buf.getInt() != 0; float x = buf.getFloat(), y = buf.getFloat(), width = buf.getFloat(), height = buf.getFloat(); if (target instanceof Box box) box.overflow = visible ? new RectF(x * density, y * density, (x + width) * density, (y + height) * density) : null; }
                case 32 -> {
                    int accessibilityId = buf.getInt();
                    String label = string(sat, buf.getInt());
                    View accessibilityView = views.get(accessibilityId);
                    A11y access = a11y.get(accessibilityId);
                    if (accessibilityView != null && access != null) { access.label = label; access.apply(accessibilityView); }
                }
                case 33 -> {
                    appearance = buf.getInt();
                    for (int k = 0; k < views.size(); k++) {
                        View view = views.valueAt(k);
                        if (view instanceof ComponentBox box && box.component instanceof TabBarComponent tabs) tabs.appearanceChanged();
                        if (view instanceof StackBox.ScreenBox screen) screen.appearanceChanged();
                    }
                    applySystemBars();
                }
                case 34 -> {
                    View target = views.get(buf.getInt());
                    int count = buf.getInt();
                    String[] ids = new String[count];
                    for (int k = 0; k < count; k++) ids[k] = string(sat, buf.getInt());
                    if (target instanceof ComponentBox component) {
                        NshComponent behavior = component.component;
                        if (behavior instanceof RustComponent rust) rust.step(stamp);
                        else component.slots = ids;
                    }
                }
                case 35 -> { View shaderView = views.get(buf.getInt()); boolean locked = buf.getInt() != 0; int profile = buf.getInt(); float scale = buf.getFloat(); int freeze = buf.getInt(); if (shaderView instanceof Box box) box.setShader(locked, profile, scale, freeze); }
                case 36 -> { View transitionView = views.get(buf.getInt()); float strength = buf.getFloat(); if (transitionView instanceof Box box) box.startTransition(strength); }
                case 37 -> { View snapshotView = views.get(buf.getInt()); if (snapshotView instanceof Box box) box.picturesChanged(); }
                case 38 -> {
                    int shaderId = buf.getInt();
                    if (buf.getInt() != 0) navShaders.put(shaderId, true); else navShaders.delete(shaderId);
                }
                // An unknown opcode has no known operand length, so the rest of the batch cannot
                // be read and the batch fails.
                default -> throw new IllegalStateException("nsh: unknown mount opcode " + opcode);
            }
        }
        // The layout animation applies to one batch only, and is cleared after use.
        if (layoutAnimation != null) {
            appear(layoutAnimation[0]);
            layoutAnimation = null;
        }
        // These sets only hold ids from the batch just applied.
        created.clear();
        staleValues.clear();
        finishNavigation();
        // An id of 0 means no focus request is pending.
        if (pendingFocus.id() != 0) retryFocus();
        settleKeyboardLeaving();
        reportMoves();
        outputs(Native.afterBatch(handle(), stamp));
    }

    /** The flowing keyboard inset begins from this resolved curve instead of snapping at settle. */
    void keyboardMotion(TimeInterpolator curve, long duration) {
        // A null curve falls back to the default ease.
        keyboardInterpolator = curve != null ? curve : new AccelerateDecelerateInterpolator();
        keyboardDuration = duration;
        // Animators started later with curve 5 are seeked relative to this moment.
        keyboardStart = AnimationUtils.currentAnimationTimeMillis();
    }

    // Curve 5 follows the keyboard's own motion.
    private TimeInterpolator interpolator(Transition t) {
        return t.curve == 5 ? keyboardInterpolator : t.interpolator();
    }

    private void start(ValueAnimator animator, Transition t) {
        animator.start();
        // The seek comes after start, because keyboardAligned works on an animator that is already
        // running.
        if (t.curve == 5) keyboardAligned(animator);
    }

    /** Seeks an already-running animator to the shared keyboard timeline. */
    private void keyboardAligned(ValueAnimator animator) {
        // The start delay is subtracted so that a delayed animator lines up with the keyboard
        // timeline after its delay.
        long elapsed = AnimationUtils.currentAnimationTimeMillis() - keyboardStart - animator.getStartDelay();
        // Outside its own duration, the animator is left to play from its start.
        if (elapsed > 0 && elapsed < animator.getDuration()) animator.setCurrentPlayTime(elapsed);
    }

}
