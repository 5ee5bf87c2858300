/*
 * A view that draws a prepared text Layout at a content offset and lets the user select text in
 * it, either on its own or through an enclosing selectable area. setLayout supplies the layout and
 * its placement. onDraw paints span backgrounds, then the selection or area highlight, then the
 * glyphs and span decorations, tinting them through a layer when a color override or an animated
 * color is active. Touches go to an area gesture picked on ACTION_DOWN, or else to the box's own
 * long-press word selection, and presses and taps are forwarded alongside. A selection registers
 * with the mounter, keeps two drag handles placed on every pre-draw and shows a floating toolbar
 * for copy, select-all and share.
 */
package com.melritec.nsh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;

import java.text.BreakIterator;
import java.util.Objects;

final class TextBox extends ViewGroup implements Node {
    /**
     * Node id, returned by nodeId and passed to the mounter when deciding whether a tap is
     * handled.
     */
    final int id;
    final Decor decor = new Decor();
    /**
     * Overlapping rendering is reported only while the decor has no outer shadows.
     */
    @Override public boolean hasOverlappingRendering() { return !decor.hasOuterShadows(); }
    /**
     * Receives forwarded touch events and the click from performClick; may be null, and every use
     * checks for that.
     */
    Pressable press;
    /** When set, touches stay with this box instead of joining an area selection. */
    boolean excluded;
    boolean continuesText;
    
    private final Mounter mounter;
    private Layout layout;
    private float contentX, contentY, contentWidth, contentHeight;
    
    /**
     * Area selection offsets set by setAreaSelection, -1 when there is none; onDraw paints them
     * only while this box has no selection of its own.
     */
    private int areaStart = -1, areaEnd = -1;
    
    // Selection as a pair of UTF-16 offsets, -1 when there is none.
    private int selStart = -1, selEnd = -1;
    /**
     * Reused for both the highlight drawing and the toolbar's content rect, so no path is
     * allocated per frame.
     */
    private final Path selectionPath = new Path();
    
    /**
     * When false, onTouchEvent hands touches straight to press and no selection gesture starts.
     */
    private boolean selectable;
    /**
     * Null means the theme's textColorHighlight is used for the highlight.
     */
    private Integer selectionColor;
    /**
     * Captured on ACTION_DOWN and kept for the rest of that gesture; null when this box is
     * excluded or the mounter finds no area for it.
     */
    private SelectableView areaGesture;
    
    /**
     * True from the moment a long press selects a word until the touch lifts or is canceled; while
     * true, moves extend the selection.
     */
    private boolean extending;
    /**
     * The floating toolbar while it is shown; clearSelection nulls it before finishing it.
     */
    private ActionMode mode;
    /**
     * Created together on the first selection and reused afterwards, so either both are null or
     * neither is.
     */
    private SelectionHandle startHandle, endHandle;
    
    /**
     * Bounds of the long-pressed word, kept so a drag always keeps that word selected.
     */
    private int anchorStart, anchorEnd;
    private float downX, downY;
    /**
     * Posted on ACTION_DOWN after the long-press timeout and removed by movement past the touch
     * slop, by the touch ending or by clearSelection.
     */
    private final Runnable longPress = this::selectWordAtDown;
    /**
     * Registered only while a selection exists, so the handles follow the text after scrolling or
     * relayout.
     */
    private final ViewTreeObserver.OnPreDrawListener follow = () -> {
        placeHandles();
        return true;
    };
    
    /**
     * Built lazily in highlight and dropped when the selection color changes, so the next draw
     * rebuilds it with the new color.
     */
    private Paint highlightPaint;
    // Tap forwarding that runs alongside the selection gestures.
    private final Box.LongOnly taps = new Box.LongOnly(this);
    
    // Copy substitutions as parallel arrays from the latest sync.
    private int[] copyAt = TextLayouts.NO_COPIES;
    /**
     * Parallel to copyAt: both are read by copied and replaced together by setCopyTexts.
     */
    private String[] copyTexts = TextLayouts.NO_COPY_TEXTS;
    
    // Clickable spans as packed [start, end, clickNodeId] triples plus the
    // per-link event bits — what linkAt hits against and what linkEvents
    // reports for a tapped link.
    private int[] links = new int[0];
    /**
     * One entry per link; its length is the link count that linkAt and hasLinks use.
     */
    private long[] linkEvents = new long[0];
    
    private final Paint decorationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path decorationPath = new Path();
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF backgroundRect = new RectF();
    /**
     * Height that drawing is clipped to and that textIntersects tests against, derived in
     * setLayout.
     */
    private float shownHeight;
    
    // Text color override and its animated transition.
    private boolean colored, transitioning, uniform;
    /**
     * Last color passed to recolor while uniform; recolor compares the next call against it.
     */
    private int uniformColor;
    /**
     * color is the fixed override from setColor; transitionColor is the color shown at the current
     * animation frame.
     */
    private int color, transitionColor;
    /**
     * Target color of the running animator, so a repeat recolor to the same color leaves it
     * running.
     */
    private int transitionTo;
    private ValueAnimator colorTransition;
    
    boolean clip;
    
    A11y a11y;
    
    TextBox(Context context, Mounter mounter, int id) {
        super(context);
        this.id = id;
        this.mounter = mounter;
        // A ViewGroup skips onDraw unless this flag is cleared, and all text drawing happens in
        // onDraw.
        setWillNotDraw(false);
        setClipChildren(false);
        // The decor is installed as the background drawable, so draw and the touch checks below
        // can consult it.
        setBackground(decor);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    public void draw(Canvas canvas) {
        // The decor wraps the whole default draw, including background and onDraw, in its
        // clipping.
        decor.drawClipped(canvas, this, () -> super.draw(canvas));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN leaves the gesture unclaimed, so none of its later events
        // reach this box.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && Box.covered(this)) {
            return false;
        }
        // A down outside the decor's clipped shape is also left unclaimed, even if it lies inside
        // the rectangular bounds.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && decor.clipsOut(this, event.getX(), event.getY())) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public int nodeId() {
        return id;
    }
    
    /**
     * Nothing is positioned here; where the text sits comes from the content offsets given to
     * setLayout.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) { }
    @Override public boolean shouldDelayChildPressedState() { return false; }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh); decor.applyPivot(this); }
    /**
     * The click is always reported handled; press only learns of it after the standard listener
     * and accessibility handling in super.performClick.
     */
    @Override public boolean performClick() { super.performClick(); if (press != null) press.click(); return true; }

    void setSelectable(boolean selectable, boolean excluded, Integer selectionColor) {
        // Turning selection off drops any current selection before the flags change.
        if (!selectable) {
            clearSelection();
        }
        final boolean sameColor = Objects.equals(this.selectionColor, selectionColor);
        this.selectable = selectable;
        this.excluded = excluded;
        this.selectionColor = selectionColor;
        // On a color change the cached paint is discarded, the existing handles are retinted, and
        // a redraw happens only when something is highlighted.
        if (!sameColor) {
            highlightPaint = null;
            if (startHandle != null) {
                startHandle.tint(selectionColor);
            }
            if (endHandle != null) {
                endHandle.tint(selectionColor);
            }
            if (selStart >= 0 || areaStart >= 0) {
                invalidate();
            }
        }
    }

    Layout geometry() {
        return TextLayouts.geometry(layout);
    }

    Layout layout() {
        return layout;
    }

    float contentX() {
        return contentX;
    }

    float contentY() {
        return contentY;
    }

    float contentWidth() {
        return contentWidth;
    }

    float contentHeight() {
        return contentHeight;
    }

    Integer selectionColor() {
        return selectionColor;
    }

    void setAreaSelection(int areaStart, int areaEnd) {
        // Setting the same pair again returns early, so no redundant invalidate happens.
        if (areaStart == this.areaStart && areaEnd == this.areaEnd) {
            return;
        }
        this.areaStart = areaStart;
        this.areaEnd = areaEnd;
        invalidate();
    }

    private void forwardTaps(MotionEvent event, boolean selecting) {
        // While a selection gesture owns the touch, the tap forwarder only hears that a long press
        // happened; otherwise it gets the event along with whether this node handles taps.
        if (selecting) {
            taps.longPressed();
        } else {
            taps.forward(event, press != null && mounter.handlesTap(id), mounter);
        }
    }

    // While a selection gesture owns the touch, the press only sees a cancel.
    private void forwardPress(MotionEvent event, boolean selecting) {
        if (press == null) {
            return;
        }
        if (selecting) {
            // The cancel is a copy of the current event with its action changed, so its
            // coordinates and time still match, and the copy is recycled right after use.
            final MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            press.onTouchEvent(cancel);
            cancel.recycle();
        } else {
            press.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setLayout has supplied a layout.
        if (layout == null) {
            return;
        }
        canvas.save();
        canvas.translate(contentX, contentY);
        // Clip to the wider of the content and layout widths, and down to
        // the shown lines only (see shownHeight).
        canvas.clipRect(0, 0, Math.max(contentWidth, layout.getWidth()), shownHeight);
        // Backgrounds go first, then the highlight, then the glyphs, so each layer sits on top of
        // the one before.
        drawBackgrounds(canvas);
        // The box's own selection wins over an area selection; area offsets are clamped to the
        // text length because the area may extend past this text.
        if (selStart >= 0) {
            highlight(canvas, selStart, selEnd);
        } else if (areaStart >= 0) {
            highlight(canvas, Math.min(areaStart, layout.getText().length()),
                    Math.min(areaEnd, layout.getText().length()));
        }
        if (!colored && !transitioning) {
            layout.draw(canvas);
            drawDecorations(canvas);
        } else {
            // Tint only the drawn glyphs: draw them into a layer, then fill
            // it with the override (or transition) color via SRC_IN.
            int save = canvas.saveLayer(null, null);
            layout.draw(canvas);
            drawDecorations(canvas);
            // When both an override and a transition are active, the fixed override color is the
            // one used.
            canvas.drawColor(colored ? color : transitionColor, PorterDuff.Mode.SRC_IN);
            canvas.restoreToCount(save);
        }
        canvas.restore();
    }
    
    private void highlight(Canvas canvas, int start, int end) {
        // An empty or inverted range draws nothing and does not create the paint.
        if (start >= end) {
            return;
        }
        if (highlightPaint == null) {
            highlightPaint = new Paint();
            int color;
            if (selectionColor != null) {
                // The selection color keeps its RGB with the alpha forced to 0x55, so 0xFF3366CC
                // becomes 0x553366CC.
                color = 0x55000000 | (selectionColor & 0x00FFFFFF);
            } else {
                // Without an explicit color, the theme's highlight color is read, with a fixed
                // fallback when the theme lacks it.
                TypedArray values = getContext().obtainStyledAttributes(new int[]{android.R.attr.textColorHighlight});
                color = values.getColor(0, 0x553B82F6);
                values.recycle();
            }
            highlightPaint.setColor(color);
        }
        geometry().getSelectionPath(start, end, selectionPath);
        canvas.drawPath(selectionPath, highlightPaint);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The area is looked up once per gesture, so a later change of area membership cannot
            // split one touch stream.
            areaGesture = excluded ? null : mounter.selectableViewOf(this);
        }
        // Inside a selectable area the area handles the gesture until the
        // touch ends.
        if (areaGesture != null) {
            forwardPress(event, areaGesture.selecting());
            forwardTaps(event, areaGesture.selecting());
            // The area's answer becomes this view's answer, so the area decides whether the
            // gesture stays here.
            return areaGesture.onTextTouch(this, event);
        }
        if (!selectable) {
            // A non-selectable box claims the touch only when press does.
            return press != null && press.onTouchEvent(event);
        }
        // The press and tap forwarders still see the events; once extending is true they get a
        // cancel or a long-press notice instead.
        forwardPress(event, extending);
        forwardTaps(event, extending);
        // Own selection: a long press selects a word, a following drag
        // extends it from the anchored word.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                extending = false;
                // A fresh press cancels the old gesture: a stale timer
                // from a previous long press must not fire mid-drag.
                removeCallbacks(longPress);
                // The long-press timer starts on every down; it is the only way selection begins
                // from a touch.
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                if (extending) {
                    final int offset = offsetAt(event.getX(), event.getY());
                    // A point that hits no offset leaves the selection as it is.
                    if (offset < 0) {
                        break;
                    }
                    // With the anchored word at [10, 15), a finger at offset 4 selects [4, 15), at
                    // 12 keeps [10, 15) and at 20 selects [10, 20).
                    if (offset < anchorStart) {
                        setSelection(offset, anchorEnd, false);
                    } else {
                        setSelection(anchorStart, Math.max(offset, anchorEnd), false);
                    }
                } else {
                    // Before the long press fires, moving past the touch slop cancels it, so a
                    // scroll or swipe never starts a selection.
                    final float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                        removeCallbacks(longPress);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                // The toolbar appears only after the drag ends, not while the finger is still
                // moving.
                if (extending) {
                    extending = false;
                    showToolbar();
                }
                break;
        }
        // A selectable box claims every event so it keeps receiving the rest of the stream.
        return true;
    }
    
    private void selectWordAtDown() {
        // With no layout or empty text there is no word to select.
        if (layout == null || layout.getText().length() == 0) {
            return;
        }
        final long hit = hitAt(downX, downY);
        // An upstream hit belongs to the character before the hit offset, so one is subtracted; a
        // result below zero means nothing is selected.
        final int at = TextLayouts.hitOffset(hit) - (TextLayouts.hitUpstream(hit) ? 1 : 0);
        if (at < 0) {
            return;
        }
        CharSequence text = layout.getText();
        int length = text.length();
        // Clamping to the last character lets a press past the end of the text still select the
        // final word.
        int index = Math.min(at, length - 1);
        // Word selection uses the locale's word boundaries rather than a
        // space heuristic.
        final var breaker = BreakIterator.getWordInstance();
        // Offsets stay valid after toString because a String has the same UTF-16 indices as the
        // CharSequence.
        breaker.setText(text.toString());
        // preceding(index + 1) gives the boundary at or before index, and following(index) the
        // boundary after it: in "hello world" index 7 gives [6, 11), "world", and index 5 gives
        // [5, 6), the space.
        int start = breaker.preceding(index + 1);
        if (start == BreakIterator.DONE) {
            start = 0;
        }
        int end = breaker.following(index);
        if (end == BreakIterator.DONE) {
            end = length;
        }
        // If the boundaries give an empty range, a single character is selected instead.
        if (end <= start) {
            end = Math.min(length, start + 1);
        }
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // The press is now a selection drag: stop ancestors from treating
        // later movement as a scroll.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        extending = true;
        anchorStart = start;
        anchorEnd = end;
        // No toolbar yet; it is shown when the touch lifts.
        setSelection(start, end, false);
    }
    
    private long hitAt(float x, float y) {
        // Translates view coordinates into layout coordinates before the hit test.
        return TextLayouts.hitTest(layout, x - contentX, y - contentY, 1);
    }
    
    private int offsetAt(float x, float y) {
        // -1 is the no-hit value that callers check for.
        if (layout == null) {
            return -1;
        }
        return TextLayouts.hitOffset(hitAt(x, y));
    }
    
    private void setSelection(int start, int end, boolean showToolbar) {
        // Without a layout there is no text to index into, so the call does nothing.
        if (layout == null) {
            return;
        }
        int length = layout.getText().length();
        // Both ends are clamped into [0, length] with end not below start: start -3 and end 100 on
        // 20 characters give [0, 20].
        start = Math.max(0, Math.min(start, length));
        end = Math.max(start, Math.min(end, length));
        // An empty range clears the selection instead of keeping a zero-width one.
        if (start == end) {
            clearSelection();
            return;
        }
        // Taken before the fields are overwritten, so only the first selection of a gesture
        // registers with the mounter and adds the pre-draw listener.
        final var fresh = selStart < 0;
        selStart = start;
        selEnd = end;
        if (fresh) {
            if (startHandle == null) {
                // Drag handles move the endpoints; the toolbar vanishes
                // while dragging and reappears when the handle lifts.
                final var owner = new SelectionHandle.Owner() {
                    @Override public void handleDown() {
                        if (mode != null) {
                            // Hides the toolbar for the default duration while a handle is
                            // dragged; handleUp brings it back through showToolbar.
                            mode.hide(ViewConfiguration.getDefaultActionModeHideDuration());
                        }
                    }

                    @Override public void handleMoved(boolean start, float windowX, float windowY) {
                        dragHandle(start, windowX, windowY);
                    }

                    @Override public void handleUp() {
                        showToolbar();
                    }
                };
                startHandle = new SelectionHandle(this, true, selectionColor, owner);
                endHandle = new SelectionHandle(this, false, selectionColor, owner);
            }
            // Added once per selection here and removed in clearSelection, which keeps the add and
            // remove paired.
            getViewTreeObserver().addOnPreDrawListener(follow);
            // This selection displaces any area selection.
            if (mounter.selectedArea != null) {
                mounter.selectedArea.clear();
            }
            // This box becomes the mounter's selected text, after any area selection was cleared.
            mounter.selectedText = this;
            mounter.keepSelection();
            mounter.updateBack();
        }
        placeHandles();
        if (showToolbar) {
            showToolbar();
        } else if (mode != null) {
            // Without a new toolbar, the existing one is told to remeasure so it follows the moved
            // selection.
            mode.invalidateContentRect();
        }
        invalidate();
    }

    void clearSelection() {
        // The long-press timer is canceled even when no selection exists, so this doubles as a
        // gesture reset.
        removeCallbacks(longPress);
        if (selStart < 0) {
            return;
        }
        selStart = -1;
        selEnd = -1;
        extending = false;
        // The handles are non-null here because a selection only exists after setSelection created
        // them.
        startHandle.dismiss();
        endHandle.dismiss();
        getViewTreeObserver().removeOnPreDrawListener(follow);
        // The mounter is updated only if it still points at this box, so another box's
        // registration is left alone.
        if (mounter.selectedText == this) {
            mounter.selectedText = null;
            mounter.updateBack();
        }
        var dying = mode;
        // The field is nulled before finish, so onDestroyActionMode sees a different mode and does
        // not call back into clearSelection.
        mode = null;
        if (dying != null) {
            dying.finish();
        }
        invalidate();
    }
    
    /**
     * Whether a screen point lies on this selection's handles or within
     * this box's bounds.
     */
    boolean selectionContains(float screenX, float screenY) {
        // Handles are tested in screen coordinates, and endHandle is non-null whenever startHandle
        // is.
        if (startHandle != null
                && (startHandle.contains(screenX, screenY) || endHandle.contains(screenX, screenY))) {
            return true;
        }
        final int[] origin = new int[2];
        getLocationOnScreen(origin);
        // The bounds test is half-open: a point on the right or bottom edge lies outside.
        return screenX >= origin[0] && screenX < origin[0] + getWidth()
                && screenY >= origin[1] && screenY < origin[1] + getHeight();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing on detach drops the handles, the pre-draw listener and the toolbar together
        // with the view.
        clearSelection();
        // Let the area selection know this text is gone.
        if (mounter.selectedArea != null) {
            mounter.selectedArea.textChanged(this);
        }
        super.onDetachedFromWindow();
    }
    
    /**
     * The selected text as it is copied.
     */
    private String selectedText() {
        // Reads selStart and selEnd as they are; callers check first that a selection exists.
        return copied(selStart, selEnd);
    }
    
    /**
     * Text for {@code [start, end)} with the copy texts applied.
     */
    String copied(int start, int end) {
        // Without a layout the copied text is empty, and substitutions come from the latest
        // setCopyTexts.
        if (layout == null) {
            return "";
        }
        return TextLayouts.copied(layout.getText(), start, end, copyAt, copyTexts);
    }
    
    /**
     * The native floating toolbar: the standard android.R.id menu entries
     * handled locally (copy touches the clipboard, select-all widens,
     * share opens the chooser).
     */
    private void showToolbar() {
        // Without a selection there is nothing to show a toolbar for.
        if (selStart < 0) {
            return;
        }
        if (mode != null) {
            // A toolbar that already exists is remeasured, and hide(0) brings it back if
            // handleDown hid it.
            mode.invalidateContentRect();
            mode.hide(0);
            return;
        }
        mode = startActionMode(new ActionMode.Callback2() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                menu.add(0, android.R.id.copy, 0, android.R.string.copy).setAlphabeticShortcut('c');
                menu.add(0, android.R.id.selectAll, 1, android.R.string.selectAll).setAlphabeticShortcut('a');
                final var resources = Resources.getSystem();
                // The share label is looked up by name among system resources; when it is absent
                // the share entry is left out.
                final int share = resources.getIdentifier("share", "string", "android");
                if (share != 0) {
                    menu.add(0, android.R.id.shareText, 2, resources.getString(share));
                }
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Select-all is hidden once the whole text is already selected.
                final boolean all = layout != null
                        && selStart == 0
                        && selEnd == layout.getText().length();
                menu.findItem(android.R.id.selectAll).setVisible(!all);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
                // The selection may have been cleared while the menu was open; the click is then
                // left unhandled.
                if (selStart < 0) {
                    return false;
                }
                final int id = item.getItemId();
                if (id == android.R.id.copy) {
                    var text = selectedText();
                    // An empty copied string leaves the clipboard untouched, but the selection is
                    // still cleared.
                    if (!text.isEmpty()) {
                        SystemUi.setClipboard(getContext(), text);
                    }
                    clearSelection();
                    return true;
                } else if (id == android.R.id.selectAll) {
                    setSelection(0, layout.getText().length(), false);
                    // Invalidating the mode reruns onPrepareActionMode, which now hides
                    // select-all.
                    actionMode.invalidate();
                    return true;
                } else if (id == android.R.id.shareText) {
                    final var intent = Intent.createChooser(
                            new Intent(Intent.ACTION_SEND)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, selectedText()),
                            null);
                    // Starting an activity from a context that is not an activity requires a new
                    // task.
                    if (SystemUi.activity(getContext()) == null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    try {
                        getContext().startActivity(intent);
                    } catch (final ActivityNotFoundException ignored) {
                    }
                    clearSelection();
                    return true;
                }
                return false;
            }

            @Override public void onDestroyActionMode(ActionMode actionMode) {
                // When the system dismisses the toolbar, the selection goes with it; a mode
                // already detached by clearSelection is ignored here.
                if (mode == actionMode) {
                    mode = null;
                    clearSelection();
                }
            }

            @Override public void onGetContentRect(ActionMode actionMode, View view, Rect outRect) {
                if (layout == null || selStart < 0) {
                    // The whole view is the fallback rect when there is no selection to measure.
                    outRect.set(0, 0, getWidth(), getHeight());
                    return;
                }
                RectF rect = new RectF();
                geometry().getSelectionPath(selStart, selEnd, selectionPath);
                selectionPath.computeBounds(rect, true);
                // The selection path's bounds are in layout coordinates and are shifted by the
                // content offset into view coordinates.
                outRect.set(
                        Math.round(contentX + rect.left),
                        Math.round(contentY + rect.top),
                        Math.round(contentX + rect.right),
                        Math.round(contentY + rect.bottom));
            }
        }, ActionMode.TYPE_FLOATING);
    }
    
    private void placeHandles() {
        // Handles are placed only for a live selection in an attached view.
        if (selStart < 0 || layout == null || !isAttachedToWindow()) {
            return;
        }
        // While the view is not shown, the handles are dismissed rather than placed.
        if (!isShown()) {
            startHandle.dismiss();
            endHandle.dismiss();
            return;
        }
        final int[] origin = new int[2];
        getLocationInWindow(origin);
        final var layout = geometry();
        final int startLine = layout.getLineForOffset(selStart);
        // The start handle sits at the caret of selStart, on the bottom of its line, in window
        // coordinates.
        startHandle.place(origin[0] + contentX + layout.getPrimaryHorizontal(selStart),
                origin[1] + contentY + layout.getLineBottom(startLine));
        // When the selection ends at a line start, anchor the end handle at
        // the previous line's right edge; otherwise at the primary horizontal.
        int endLine = layout.getLineForOffset(selEnd);
        final float endX;
        if (endLine > 0 && selEnd == layout.getLineStart(endLine)) {
            endLine--;
            endX = layout.getLineRight(endLine);
        } else {
            endX = layout.getPrimaryHorizontal(selEnd);
        }
        endHandle.place(origin[0] + contentX + endX,
                origin[1] + contentY + layout.getLineBottom(endLine));
    }
    
    private void dragHandle(boolean start, float windowX, float windowY) {
        final int[] origin = new int[2];
        getLocationInWindow(origin);
        // Window coordinates are turned back into view coordinates, and the y is raised by 2 dp
        // before the hit test.
        final int offset = offsetAt(windowX - origin[0],
                windowY - origin[1] - getResources().getDisplayMetrics().density * 2);
        if (offset < 0 || selStart < 0) {
            return;
        }
        if (start) {
            // Each handle is kept one character short of the other, so the selection never
            // collapses: with [5, 9], dragging start to 12 gives [8, 9], and dragging end to 2
            // gives [5, 6].
            setSelection(Math.min(offset, selEnd - 1), selEnd, false);
        } else {
            setSelection(selStart, Math.max(offset, selStart + 1), false);
        }
    }
    
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Expose the shown text unless a content description is set.
        if (layout != null && getContentDescription() == null) {
            CharSequence visible = layout.getText();
            // The text is passed through TextLayouts.shown over its full range before it is
            // exposed.
            info.setText(TextLayouts.shown(visible, 0, visible.length()));
        }
        // Report as a TextView rather than a bare View.
        if (info.getClassName() == null || info.getClassName().equals(View.class.getName())) {
            info.setClassName("android.widget.TextView");
        }
    }

    void setCopyTexts(int[] copyAt, String[] copyTexts) {
        // The arrays are stored as given and must stay parallel.
        this.copyAt = copyAt;
        this.copyTexts = copyTexts;
    }

    /**
     * Clickable spans as packed [start, end, clickNodeId] triples, and the
     * per-span event bits.
     */
    void setLinks(int[] links, long[] events) {
        // links must hold three ints per entry of events, since linkAt and linkNode index it as
        // links[i * 3 + k].
        this.links = links;
        this.linkEvents = events;
    }

    boolean hasLinks() {
        // The link count comes from the event array alone.
        return linkEvents.length > 0;
    }

    /**
     * Index of the smallest clickable span under the point, or -1.
     */
    int linkAt(float x, float y) {
        if (layout == null || linkEvents.length == 0) {
            return -1;
        }
        // The point arrives in view coordinates and is moved into layout coordinates.
        x -= contentX;
        y -= contentY;
        // A little leniency around the text's lines.
        final float slop = 4 * getResources().getDisplayMetrics().density;
        // Points more than the slop above or below the text, or beyond a line's left or right end,
        // hit no link.
        if (y < -slop || y > layout.getHeight() + slop) {
            return -1;
        }
        final int line = layout.getLineForVertical((int) y);
        if (x < layout.getLineLeft(line) - slop || x > layout.getLineRight(line) + slop) {
            return -1;
        }
        long hit = TextLayouts.hitTest(layout, x, y, 1);
        int offset = TextLayouts.hitOffset(hit);
        boolean upstream = TextLayouts.hitUpstream(hit);
        // A downstream hit left of its caret belongs to the preceding character.
        if (!upstream && offset > layout.getLineStart(line)) {
            // The caret x of the downstream offset from caretRect decides whether the point really
            // lies on the preceding character.
            upstream = x < TextLayouts.caretRect(layout, offset, false, 1)[0];
        }
        if (upstream) {
            offset -= 1;
        }
        int best = -1;
        int bestLength = Integer.MAX_VALUE;
        // The smallest containing span wins and ties keep the earliest: with spans [0, 20) and [5,
        // 9), offset 6 picks the second.
        for (int i = 0; i < linkEvents.length; i++) {
            int start = links[i * 3];
            int end = links[i * 3 + 1];
            if (offset >= start && offset < end) {
                int length = end - start;
                if (best < 0 || length < bestLength) {
                    best = i;
                    bestLength = length;
                }
            }
        }
        return best;
    }

    int linkNode(int i) {
        // Third value of the packed triple for link i.
        return links[i * 3 + 2];
    }

    long linkEvents(int i) {
        return linkEvents[i];
    }

    void setLayout(Layout layout, float contentX, float contentY, float contentWidth, float contentHeight) {
        // Only a change of the text itself counts; identical text keeps the
        // selection.
        final boolean structural = this.layout == null || !TextUtils.equals(this.layout.getText(), layout.getText());
        // A selection indexes the text it was made on: once that text
        // changes, the offsets are stale.
        if (selStart >= 0 && structural) {
            clearSelection();
        }
        // An area selection is told of any text change to this box, whether or not the box had its
        // own selection.
        if (structural && mounter.selectedArea != null) {
            mounter.selectedArea.textChanged(this);
        }
        this.layout = layout;
        this.contentX = contentX;
        this.contentY = contentY;
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
        // When not all lines are shown, paint only down to the bottom of
        // the last shown line.
        final int shown = TextLayouts.shownLines(layout);
        shownHeight = shown < layout.getLineCount()
                ? Math.min(contentHeight, shown > 0 ? layout.getLineBottom(shown - 1) : 0)
                : contentHeight;
        invalidate();
    }

    // Whether the drawn text band intersects the given rect.
    boolean textIntersects(float left, float top, float right, float bottom) {
        if (layout == null) {
            return false;
        }
        // Uses the same width and height as the clip in onDraw; the comparisons are strict, so a
        // rect that only touches the band does not intersect it.
        return contentX < right && contentX + Math.max(contentWidth, layout.getWidth()) > left
                && contentY < bottom && contentY + shownHeight > top;
    }
    
    void setColor(boolean colored, int color) {
        // An unchanged override returns early without a redraw.
        if (this.colored == colored && this.color == color) {
            return;
        }
        this.colored = colored;
        this.color = color;
        invalidate();
    }

    /**
     * Records the uniform text color and, when the effects animate color
     * and the color was uniform before, eases from the old color (or the
     * one currently shown mid-transition) to the new one. Otherwise any
     * running transition stops.
     */
    void recolor(boolean colored, int newColor, Effects effects) {
        // The previous state is read before being overwritten, because whether to animate depends
        // on it.
        final boolean previousUniform = uniform;
        final int previousColor = uniformColor;
        uniform = colored;
        uniformColor = newColor;
        // Animating needs the lowest bit of transitionProps set, a positive total of duration and
        // delay, animators enabled and an attached view.
        final boolean live = effects != null
                && (effects.transitionProps & 1) != 0
                && effects.transitionDuration + effects.transitionDelay > 0
                && ValueAnimator.areAnimatorsEnabled()
                && isAttachedToWindow();
        if (!live || !colored || !previousUniform) {
            stopColorTransition();
            return;
        }
        // The same color again keeps a running animator only when it already heads to this color.
        if (previousColor == newColor) {
            if (colorTransition != null && transitionTo != newColor) {
                stopColorTransition();
            }
            return;
        }
        // Starting from the color shown mid-transition avoids a jump when a new color interrupts
        // an old fade.
        final int from = transitioning ? transitionColor : previousColor;
        final var old = colorTransition;
        final var colorAnimator = ValueAnimator.ofFloat(0, 1);
        colorAnimator.setDuration((long) effects.transitionDuration);
        colorAnimator.setStartDelay((long) effects.transitionDelay);
        colorAnimator.setInterpolator(effects.transitionInterpolator());
        colorAnimator.addUpdateListener(update -> {
            // Frames from a replaced animator are ignored, so only the current transition changes
            // transitionColor.
            if (colorTransition != update) {
                return;
            }
            transitionColor = Mounter.lerpColor(from, newColor, (float) update.getAnimatedValue());
            invalidate();
        });
        colorAnimator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // Canceling an animator also triggers onAnimationEnd; the identity check keeps a
                // replaced animator from resetting the state of its successor.
                if (colorTransition != animation) {
                    return;
                }
                colorTransition = null;
                transitioning = false;
                invalidate();
            }
        });
        // The new animator is stored before the old one is canceled, so the old one's end callback
        // sees a mismatch and returns.
        colorTransition = colorAnimator;
        transitionTo = newColor;
        if (old != null) {
            old.cancel();
        }
        transitioning = true;
        // transitionColor starts at the from color, so frames during the start delay show the old
        // color.
        transitionColor = from;
        invalidate();
        colorAnimator.start();
    }

    private void stopColorTransition() {
        // The field is nulled before cancel, so the end listener's identity check ignores this
        // cancel.
        final var old = colorTransition;
        colorTransition = null;
        if (old != null) {
            old.cancel();
        }
        // A redraw is needed only when a transition was actually showing.
        if (transitioning) {
            transitioning = false;
            invalidate();
        }
    }
    
    // Paint each background span's rounded, padded rect (in the span's
    // color) behind its lines. A span over several lines yields one rect
    // per line, each covering its visible characters only.
    private void drawBackgrounds(Canvas canvas) {
        // Only Spanned text can carry background spans.
        var text = layout.getText();
        if (!(text instanceof Spanned spanned)) {
            return;
        }
        final int length = text.length();
        var spans = spanned.getSpans(0, length, TextLayouts.Background.class);
        if (spans.length == 0) {
            return;
        }
        final int lines = layout.getLineCount();
        for (var span : spans) {
            final int start = spanned.getSpanStart(span);
            final int end = spanned.getSpanEnd(span);
            backgroundPaint.setColor(span.color);
            // Lines are scanned from the span's first line until one starts at or past the span
            // end.
            for (int line = layout.getLineForOffset(start); line < lines; line++) {
                final int lineStart = layout.getLineStart(line);
                // The visible end leaves out trailing whitespace, so a line where the span covers
                // only that whitespace gives from >= to and is skipped.
                final int lineEnd = layout.getLineVisibleEnd(line);
                if (lineStart >= end) {
                    break;
                }
                final int from = Math.max(start, lineStart);
                final int to = Math.min(end, lineEnd);
                if (from >= to) {
                    continue;
                }
                final float a = layout.getPrimaryHorizontal(from);
                // Inside the line, the end x is the caret at the span end; a span reaching the
                // line end extends to the line's right edge.
                float b = to < layout.getLineEnd(line)
                        ? layout.getPrimaryHorizontal(to)
                        : layout.getLineRight(line);
                // An RTL line's visible end lies at its left edge.
                if (layout.getParagraphDirection(line) < 0 && to >= lineEnd) {
                    b = layout.getLineLeft(line);
                }
                float baseline = layout.getLineBaseline(line);
                // The rect spans the run horizontally, with either order of a and b, and
                // vertically from the ascent plus top padding above the baseline to the descent
                // plus bottom padding below it.
                backgroundRect.set(Math.min(a, b),
                        baseline - span.ascentPx - span.topPx,
                        Math.max(a, b),
                        baseline + span.descentPx + span.bottomPx);
                // The radius is capped at half the shorter side: a 10 by 30 rect with a 12 px
                // radius uses 5.
                float radius = Math.min(span.radiusPx,
                        Math.min(backgroundRect.width(), backgroundRect.height()) / 2);
                canvas.drawRoundRect(backgroundRect, radius, radius, backgroundPaint);
            }
        }
    }

    // Draw underline/strikethrough rules of the decoration spans along
    // each line's visible run.
    private void drawDecorations(Canvas canvas) {
        // Only Spanned text can carry decoration spans.
        var text = layout.getText();
        if (!(text instanceof Spanned spanned)) {
            return;
        }
        var spans = spanned.getSpans(0, text.length(), TextLayouts.Decoration.class);
        if (spans.length == 0) {
            return;
        }
        final int lines = layout.getLineCount();
        for (var span : spans) {
            final int start = spanned.getSpanStart(span);
            final int end = spanned.getSpanEnd(span);
            decorationPaint.setColor(span.color);
            // Explicit thickness wins; 0 scales with the font size.
            final float thickness = span.thicknessPx > 0
                    ? span.thicknessPx
                    : Math.max(1, span.sizePx / 16f);
            // The paint is shared by all spans, so stroke width, style, path effect and cap are
            // set for each span and no state carries over from the previous one.
            decorationPaint.setStrokeWidth(thickness);
            decorationPaint.setStyle(Paint.Style.STROKE);
            switch (span.style) {
                case 2 -> { // dotted
                    // Zero-length dashes with round caps draw dots spaced twice the thickness
                    // apart.
                    decorationPaint.setPathEffect(new DashPathEffect(
                            new float[]{0, thickness * 2}, 0));
                    decorationPaint.setStrokeCap(Paint.Cap.ROUND);
                }
                case 3 -> { // dashed
                    // Dashes are three times the thickness long, with gaps of twice the thickness.
                    decorationPaint.setPathEffect(new DashPathEffect(
                            new float[]{thickness * 3, thickness * 2}, 0));
                    decorationPaint.setStrokeCap(Paint.Cap.BUTT);
                }
                default -> {
                    decorationPaint.setPathEffect(null);
                    decorationPaint.setStrokeCap(Paint.Cap.BUTT);
                }
            }
            // Same extents as drawBackgrounds.
            for (int line = layout.getLineForOffset(start); line < lines; line++) {
                final int lineStart = layout.getLineStart(line);
                final int lineEnd = layout.getLineVisibleEnd(line);
                if (lineStart >= end) {
                    break;
                }
                final int from = Math.max(start, lineStart);
                final int to = Math.min(end, lineEnd);
                if (from >= to) {
                    continue;
                }
                float a = layout.getPrimaryHorizontal(from);
                float b = to < layout.getLineEnd(line)
                        ? layout.getPrimaryHorizontal(to)
                        : layout.getLineRight(line);
                if (layout.getParagraphDirection(line) < 0 && to >= lineEnd) {
                    b = layout.getLineLeft(line);
                }
                float baseline = layout.getLineBaseline(line);
                if (span.underline) {
                    // An explicit offset places the rule; unset places it
                    // below the baseline by 0.11 of the font size.
                    float y = baseline + (Float.isNaN(span.offsetPx)
                            ? span.sizePx * 0.11f
                            : span.offsetPx + thickness / 2);
                    // With no offset, size 20 puts the rule 2.2 px below the baseline; an explicit
                    // offset adds half the thickness, so the stroke's top edge sits at the offset.
                    line(canvas, span.style, a, b, y, thickness);
                }
                if (span.strike) {
                    // The strike rule sits 0.27 of the font size above the baseline, 5.4 px for
                    // size 20.
                    line(canvas, span.style, a, b, baseline - span.sizePx * 0.27f, thickness);
                }
            }
        }
    }

    private void line(Canvas canvas, int style, float left, float right, float y, float thickness) {
        // The ends are swapped into order because an RTL run can give the right x before the left.
        if (right < left) {
            float swap = left;
            left = right;
            right = swap;
        }
        switch (style) {
            case 1 -> { // double
                // Two rules, one thickness above and below where the
                // single rule sat.
                float hairline = thickness;
                // The gap between the two rules' centers is twice the thickness.
                canvas.drawLine(left, y - hairline, right, y - hairline, decorationPaint);
                canvas.drawLine(left, y + hairline, right, y + hairline, decorationPaint);
            }
            case 4 -> { // wavy
                // Sine traced with straight segments: amplitude and
                // wavelength scale with the rule's thickness.
                float amplitude = 1.5f * thickness;
                // With thickness 2 the amplitude is 3 and the wavelength 8; a 40 px run then takes
                // 40 segments, 8 per wavelength, and never fewer than 2.
                float wavelength = Math.max(4f, thickness * 4f);
                // The shared path is reset first, so segments from an earlier call are not drawn
                // again.
                decorationPath.reset();
                decorationPath.moveTo(left, y);
                float span = right - left;
                int steps = Math.max(2, (int) Math.ceil(span / wavelength * 8));
                for (int i = 1; i <= steps; i++) {
                    float along = i * span / steps;
                    float phase = (float) Math.sin(along / wavelength * Math.PI * 2);
                    decorationPath.lineTo(left + along, phase * amplitude + y);
                }
                canvas.drawPath(decorationPath, decorationPaint);
            }
            default -> canvas.drawLine(left, y, right, y, decorationPaint);
        }
    }
}
