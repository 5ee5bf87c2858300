/*
 * Wraps an EditText in a FrameLayout and turns its typing, IME composition, selection, caret,
 * scrolling, focus, paste and submit activity into events sent through the mounter. The host
 * pushes properties through configure and text through setValue, while the text watcher reports
 * each change with a running count that setValue must echo back, so stale host values are
 * rejected. While the IME is composing, host text is parked in pendingText and applied by
 * syncComposition once the composition ends. Focus requests wait on layout and window-focus
 * listeners until the field can take focus, and cancelPendingFocus removes them again.
 */
package com.melritec.nsh;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * The box's padding is the gap between its own bounds and the content rect set by setContent, and
 * touches landing in that padding are moved onto the EditText child.
 */
final class InputBox extends FrameLayout implements Node {
    /**
     * Drawn as the background, and also used to clip drawing and to reject touch downs that fall
     * outside its shape.
     */
    final Decor decor = new Decor();
    final Mounter mounter;
    final int id;
    final EditText edit;
    private boolean configured;
    /**
     * The values 1 and 2 make dispatchTouchEvent decline every touch.
     */
    int pointerEvents;
    /**
     * Gets each original touch event after the field has handled it.
     */
    Pressable press;
    /**
     * The last tint given to the selection handles, where null means untinted; tintHandles skips
     * the work when the colour has not changed.
     */
    private Integer handleColor;
    /**
     * When set, reportScroll sends the viewport and content size, and the reported fields below
     * hold the last values sent so that repeats are skipped; they start at -1 so the first real
     * values differ.
     */
    private boolean reportsScroll;
    private int reportedY = -1;
    private int reportedContent = -1;
    private int reportedWidth = -1;
    private int reportedHeight = -1;
    /**
     * The last caret rectangle sent as x, y, width and height in density-independent units.
     */
    private final float[] caret = new float[4];
    /**
     * The floating menu opened by openEditMenu; the menu fields below hold its anchor rectangle
     * and action bit mask, which are read whenever the menu is prepared or positioned.
     */
    private ActionMode editMenu;
    private float menuX;
    private float menuY;
    private float menuWidth;
    private float menuHeight;
    private int menuActions;
    /**
     * The EditText's own selection or insertion toolbar, which is kept so it can be closed after a
     * paste or an insert.
     */
    private ActionMode textActions;
    /**
     * Captured before any configure call, so that later calls can restore the widget defaults.
     */
    private final boolean defaultVerticalBar;
    private final ColorStateList defaultHintColors;
    private boolean multiline;
    /**
     * SUBMIT_AND_BLUR submits and then blurs, NEWLINE lets Enter insert a line break in multiline
     * fields, and any other value submits without blurring.
     */
    private static final int SUBMIT_AND_BLUR = 1;
    private static final int NEWLINE = 2;
    private int submit = SUBMIT_AND_BLUR;
    /**
     * The number of text changes reported so far; each CHANGE_TEXT carries it, and setValue
     * accepts a host value only when its sequence equals it.
     */
    int count;
    /**
     * The last text reported or applied; the watcher reports only when the text differs from this.
     */
    private String known = "";
    /**
     * True while afterTextChanged runs, so that syncComposition posts a pending value instead of
     * changing the text inside the watcher.
     */
    private boolean watching;
    /**
     * True while setValue writes text, which makes the watcher skip reporting and the length
     * filter let the text through.
     */
    private boolean applying;
    /**
     * The composition state last sent by syncComposition.
     */
    private boolean inComposition;
    private String composed = "";
    /**
     * A host value held back while composing, together with its sequence number.
     */
    private String pendingText;
    private int pendingCount;
    private boolean editable = true;
    /**
     * When false, below Android 12 a paste that the host receives is not inserted into the field.
     */
    boolean pasteInserts = true;
    /**
     * Negative means no size limit on pasted images.
     */
    int pasteMaxSize = -1;
    private ViewTreeObserver.OnGlobalLayoutListener pendingFocus;
    /**
     * The content rect in pixels; contentW of -1 means none has been set.
     */
    private int contentX, contentY, contentW = -1, contentH = -1;
    /**
     * Fixed at ACTION_DOWN for the whole gesture: whether the gesture began in the padding, and
     * the offset that moves its events onto the nearest point of the field.
     */
    private boolean padTouch;
    private float padDx, padDy;
    /**
     * Layout may already be finished when the window regains focus, so the pending focus check
     * runs again here.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener pendingWindowFocus = hasFocus -> {
        if (hasFocus && pendingFocus != null) pendingFocus.onGlobalLayout();
    };

    /**
     * Builds the EditText subclass with its hooks, strips its own spacing, and installs the
     * listeners and action mode tracking.
     */
    InputBox(Context context, Mounter mounter, int id) {
        super(context);
        this.mounter = mounter;
        this.id = id;
        setBackground(decor);
        edit = new EditText(context) {
            @Override protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // Setting the current break strategy again makes TextView drop an existing layout
                // and lay the text out afresh once the field is attached.
                if (getLayout() != null) setBreakStrategy(getBreakStrategy());
            }
            @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
                // Unless the mode is NEWLINE, the Enter key up is consumed; onKeyDown has already
                // reported it and the editor action decides whether to submit.
                if (keyCode == KeyEvent.KEYCODE_ENTER && submit != NEWLINE) return true;
                return super.onKeyUp(keyCode, event);
            }
            @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
                // Delete reports Backspace, Enter reports Enter, and printable keys report their
                // character, while other keys report nothing; every key is still passed on to the
                // widget.
                if (keyCode == KeyEvent.KEYCODE_DEL) key("Backspace");
                else if (keyCode == KeyEvent.KEYCODE_ENTER) key("Enter");
                else if (event.getUnicodeChar() != 0) key(String.valueOf((char) event.getUnicodeChar()));
                return super.onKeyDown(keyCode, event);
            }
            @Override public InputConnection onCreateInputConnection(EditorInfo info) {
                InputConnection connection = super.onCreateInputConnection(info);
                // A multiline field normally suppresses the IME action key, and clearing that flag
                // brings the key back so that Enter can submit; turning off extract and fullscreen
                // keeps the field itself visible while typing.
                if (multiline && submit != NEWLINE) info.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
                info.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
                return connection == null ? null : new KeyConnection(connection);
            }
            @Override protected void onSelectionChanged(int start, int end) {
                super.onSelectionChanged(start, end);
                // Start and end go out as doubles, and the caret report follows.
                if (mounter != null && mounter.wants(id, Native.SELECTION_CHANGE))
                    mounter.eventMap(id, Native.SELECTION_CHANGE, new String[]{"start", "end"},
                            new Object[]{(double) start, (double) end});
                reportCaret(this);
            }
            @Override public boolean onDragEvent(DragEvent event) {
                // Returning false at DRAG_STARTED keeps this field out of a drag that offers
                // files, so Android sends it none of that drag's later events.
                if (event.getAction() == DragEvent.ACTION_DRAG_STARTED
                        && FileDrops.offersFiles(event.getClipDescription())) return false;
                return super.onDragEvent(event);
            }
            @Override public boolean onTextContextMenuItem(int itemId) {
                if (itemId == android.R.id.paste || itemId == android.R.id.pasteAsPlainText) {
                    boolean consumed = false;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        // Below Android 12 the paste is reported here; the editor
                        // only receives it when the host lets pastes insert.
                        ClipboardManager manager = (ClipboardManager) getContext()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = manager == null ? null : manager.getPrimaryClip();
                        // pasted returns true only when the host listens for PASTE, and the menu
                        // item is then swallowed only if pasteInserts is false; otherwise the
                        // widget still performs the paste.
                        if (clip != null && pasted(clip) && !pasteInserts) consumed = true;
                    }
                    if (!consumed) consumed = super.onTextContextMenuItem(itemId);
                    // Closes the text toolbar whether or not the paste was swallowed.
                    finishTextActions();
                    return consumed;
                }
                return super.onTextContextMenuItem(itemId);
            }
            @Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                // Scrolling moves the caret on screen, so it is reported again.
                reportCaret(this);
                if (reportsScroll) reportScroll();
            }
            @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
                super.onSizeChanged(w, h, ow, oh);
                // Report once the new size has been laid out.
                post(() -> {
                    reportCaret(this);
                    if (reportsScroll) reportScroll();
                });
            }
            @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                if (reportsScroll) reportScroll();
            }
            @Override protected void onTextChanged(CharSequence text, int start, int before, int added) {
                super.onTextChanged(text, start, before, added);
                // Posted because the layout height may not reflect the new text until the next
                // layout pass.
                if (reportsScroll) post(InputBox.this::reportScroll);
            }
        };
        // With no background, padding or font padding, the text fills exactly the area that
        // setContent leaves for the child.
        edit.setBackground(new ColorDrawable(Color.TRANSPARENT));
        edit.setPadding(0, 0, 0, 0);
        edit.setIncludeFontPadding(false);
        // Turning off fallback and locale minimum line spacing makes line heights follow the set
        // font alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) edit.setFallbackLineSpacing(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) edit.setLocalePreferredLineHeightForMinimumUsed(false);
        defaultVerticalBar = edit.isVerticalScrollBarEnabled();
        defaultHintColors = edit.getHintTextColors();
        edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { }
            // When composing, the composition is reported before the change; otherwise the change
            // comes first. For example, when an IME commits "hi", CHANGE_TEXT is sent and then
            // COMPOSITION_CHANGE with composing false. While watching is true, any pending host
            // value is posted rather than written here.
            @Override public void afterTextChanged(Editable editable) {
                if (applying) return;
                String text = editable.toString();
                boolean composing = BaseInputConnection.getComposingSpanStart(editable) >= 0;
                watching = true;
                try {
                    if (composing) syncComposition();
                    if (!text.equals(known)) {
                        known = text;
                        // The count is raised before the event so that the event carries the new
                        // value, which the host echoes back through setValue.
                        count += 1;
                        mounter.event(id, Native.CHANGE_TEXT, text, count, 0, 0);
                    }
                    if (!composing) syncComposition();
                } finally {
                    watching = false;
                }
            }
        });
        // A hardware Enter in a multiline field inserts a newline when the mode is NEWLINE or
        // Shift or Alt is held. A null event means the IME action button, which is reported as an
        // Enter key. A non-down key event is consumed without submitting, so a hardware Enter
        // submits only once.
        edit.setOnEditorActionListener((view, actionId, event) -> {
            if (multiline && event != null && (submit == NEWLINE || event.isShiftPressed() || event.isAltPressed())) return false;
            if (event == null) key("Enter");
            if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
            submit();
            return true;
        });
        edit.setOnFocusChangeListener((view, hasFocus) -> {
            // Losing focus commits any composition and reports that it has ended.
            if (!hasFocus) {
                edit.clearComposingText();
                syncComposition();
            }
            // While the mounter is moving views, focus changes are not reported.
            if (mounter != null && mounter.moving) return;
            mounter.inputFocused(InputBox.this, hasFocus);
            mounter.reportState(id, Mounter.STATE_FOCUSED, hasFocus);
            if (mounter.wants(id, hasFocus ? Native.FOCUS : Native.BLUR))
                mounter.event(id, hasFocus ? Native.FOCUS : Native.BLUR);
        });
        addView(edit, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Tracks the widget's own text action mode so it can be finished after a paste.
        ActionMode.Callback textAction = new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                textActions = mode;
                return true;
            }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) {
                // A mode is cleared only if it is still the current one, so ending an older mode
                // cannot drop a newer one.
                if (textActions == mode) textActions = null;
            }
        };
        edit.setCustomSelectionActionModeCallback(textAction);
        edit.setCustomInsertionActionModeCallback(textAction);
        // From Android 12 on, InputContent is installed to receive pasted content for the field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) InputContent.install(edit, this);
    }

    @Override public void draw(Canvas canvas) {
        // Drawing is clipped to the decor's shape.
        decor.drawClipped(canvas, this, () -> super.draw(canvas));
    }

    /**
     * When the decor draws outer shadows, the view reports no overlapping rendering, so alpha is
     * applied without an offscreen buffer.
     */
    @Override public boolean hasOverlappingRendering() { return !decor.hasOuterShadows(); }

    boolean isConfigured() { return configured; }

    // Touches on the padding are moved onto the nearest point of the field.
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // Declining the down means none of that gesture's later events reach this box.
        if (pointerEvents == 1 || pointerEvents == 2) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                && decor.clipsOut(this, event.getX(), event.getY())) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && Box.covered(this)) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Example: if the field spans x from 10 to 110 and the down lands at x 4, padDx is 10
            // - 4 = 6, so every event in the gesture arrives at x 10. Using right - 1 keeps the
            // moved point inside onField.
            padTouch = !onField(event.getX(), event.getY());
            padDx = clamp(event.getX(), edit.getLeft(), edit.getRight() - 1) - event.getX();
            padDy = clamp(event.getY(), edit.getTop(), edit.getBottom() - 1) - event.getY();
        }
        boolean claimed;
        if (padTouch) {
            // A moved copy goes to the field and is then recycled, leaving the original untouched
            // for press.
            MotionEvent onField = MotionEvent.obtain(event);
            onField.offsetLocation(padDx, padDy);
            claimed = super.dispatchTouchEvent(onField);
            onField.recycle();
        } else claimed = super.dispatchTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) padTouch = false;
        // The press handler sees the original coordinates.
        if (press != null) press.onTouchEvent(event);
        return claimed;
    }

    private boolean onField(float x, float y) {
        return x >= edit.getLeft() && x < edit.getRight()
                && y >= edit.getTop() && y < edit.getBottom();
    }

    private static float clamp(float value, float lo, float hi) {
        return Math.max(lo, Math.min(hi, value));
    }

    /**
     * Sorts the clip items: plain items are coerced to text and joined with no separator, file
     * URIs are passed on as strings, and content URIs of an image type are read up to the size
     * limit. A read image goes inline as bytes if Picker returns bytes, and otherwise only its
     * name, type and length are sent. An image that cannot be read is logged and skipped, and
     * other content URIs are coerced to text. Returns false without sending anything when the host
     * does not listen for PASTE.
     */
    boolean pasted(ClipData clip) {
        if (!mounter.wants(id, Native.PASTE)) return false;
        StringBuilder text = new StringBuilder();
        ArrayList<byte[]> inline = new ArrayList<>();
        ArrayList<String> imageFiles = new ArrayList<>();
        ArrayList<String> imageNames = new ArrayList<>();
        ArrayList<String> imageTypes = new ArrayList<>();
        ArrayList<Long> imageLengths = new ArrayList<>();
        // A negative pasteMaxSize becomes Integer.MAX_VALUE, so there is no limit.
        int size = pasteMaxSize < 0 ? Integer.MAX_VALUE : pasteMaxSize;
        ContentResolver resolver = getContext().getContentResolver();
        for (int i = 0; i < clip.getItemCount(); i++) {
            ClipData.Item item = clip.getItemAt(i);
            Uri uri = item.getUri();
            if (uri == null) {
                CharSequence coerced = item.coerceToText(getContext());
                if (coerced != null) text.append(coerced);
            } else if ("file".equals(uri.getScheme())) {
                imageFiles.add(uri.toString());
            } else {
                String type = resolver.getType(uri);
                if (type != null && type.startsWith("image/")) {
                    try {
                        Picker.Picked picked = Picker.readFile(resolver, uri, size);
                        if (picked.bytes != null) inline.add(picked.bytes);
                        else {
                            imageNames.add(picked.name);
                            imageTypes.add(picked.type);
                            imageLengths.add(picked.length);
                        }
                    } catch (Exception e) {
                        Log.w("nsh", "a pasted image could not be read: " + e);
                    }
                } else {
                    CharSequence coerced = item.coerceToText(getContext());
                    if (coerced != null) text.append(coerced);
                }
            }
        }
        // Unboxes the lengths into the primitive array that mounter.paste takes.
        long[] lengths = new long[imageLengths.size()];
        for (int i = 0; i < lengths.length; i++) lengths[i] = imageLengths.get(i);
        mounter.paste(id, text.toString(), inline.toArray(new byte[0][]),
                imageFiles.toArray(new String[0]), imageNames.toArray(new String[0]),
                imageTypes.toArray(new String[0]), lengths);
        return true;
    }

    /**
     * Applies every property in one pass. The selection is saved before setSingleLine and
     * setInputType run, because those calls can reset it.
     */
    void configure(float fontSize, int weight, boolean italic, int color, String fontFamily,
                   float letterSpacing, int align, String placeholder, boolean hasPlaceholderColor,
                   int placeholderColor, boolean secure, int keyboard, int returnKey, int autocapitalize,
                   boolean autocorrect, boolean multiline, int maxLength, boolean editable, boolean autofocus,
                   boolean selectTextOnFocus, boolean hasSelectionColor, int selectionColor,
                   boolean hasCursorColor, int cursorColor, int submit, boolean rtl, int fontFeatures) {
        // A changed submit mode alters the IME options, which a focused field
        // only picks up after its input is restarted.
        boolean restartInput = this.submit != submit && multiline && configured;
        this.multiline = multiline;
        this.editable = editable;
        this.submit = submit;
        // The size is scaled to pixels, so 16 at density 2 becomes 32 px.
        edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * mounter.density);
        edit.setTextColor(color);
        edit.setLetterSpacing(TextLayouts.letterSpacing(letterSpacing, fontSize));
        edit.setFontFeatureSettings(TextLayouts.features(fontFeatures));
        // Multiline text starts at the top, while single-line text is centred vertically.
        edit.setGravity(TextLayouts.horizontalGravity(align, rtl) | (multiline ? Gravity.TOP : Gravity.CENTER_VERTICAL));
        edit.setHint(placeholder);
        if (hasPlaceholderColor) edit.setHintTextColor(placeholderColor);
        else if (defaultHintColors != null) edit.setHintTextColor(defaultHintColors);

        int type;
        // Keyboards 6 and 7 give the same signed decimal pad, 8 gives visible password, and any
        // unknown value gives plain text.
        switch (keyboard) {
            case 1: type = InputType.TYPE_CLASS_NUMBER; break;
            case 2: type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL; break;
            case 3: type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; break;
            case 4: type = InputType.TYPE_CLASS_PHONE; break;
            case 5: type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI; break;
            case 6:
            case 7: type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED; break;
            case 8: type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD; break;
            default: type = InputType.TYPE_CLASS_TEXT; break;
        }
        // Capitalization, autocorrect and multiline flags apply only to the text class.
        if ((type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
            // Visible passwords get no capitalization and no autocorrection.
            switch (keyboard == 8 ? 0 : autocapitalize) {
                case 1: type |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES; break;
                case 2: type |= InputType.TYPE_TEXT_FLAG_CAP_WORDS; break;
                case 3: type |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS; break;
                default: break;
            }
            // Without autocorrect, suggestions are turned off altogether.
            type |= (autocorrect && keyboard != 8)
                    ? InputType.TYPE_TEXT_FLAG_AUTO_CORRECT : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            if (multiline) type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            // Only the variation is replaced, so an email field becomes TEXT | PASSWORD and keeps
            // its capitalization flags.
            if (secure) type = (type & ~InputType.TYPE_MASK_VARIATION)
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        } else if (secure && (type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) {
            // A secure number field hides its digits.
            type |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        }
        int selectionStart = edit.getSelectionStart();
        int selectionEnd = edit.getSelectionEnd();
        edit.setSingleLine(!multiline);
        if (multiline) edit.setMaxLines(Integer.MAX_VALUE);
        edit.setInputType(type);
        // setInputType can change the typeface, so the typeface is set after it.
        edit.setTypeface(TextLayouts.typeface(fontFamily, weight, italic));
        // The saved selection is restored only if it still fits the text.
        if (selectionStart >= 0 && selectionEnd >= 0
                && Math.max(selectionStart, selectionEnd) <= edit.length())
            edit.setSelection(selectionStart, selectionEnd);
        // A returnKey of 1 always gives DONE. Unknown values give DONE, or NONE for a multiline
        // field in NEWLINE mode.
        int ime = EditorInfo.IME_ACTION_DONE;
        switch (returnKey) {
            case 1: break;
            case 2: ime = EditorInfo.IME_ACTION_GO; break;
            case 3: ime = EditorInfo.IME_ACTION_NEXT; break;
            case 4: ime = EditorInfo.IME_ACTION_SEARCH; break;
            case 5: ime = EditorInfo.IME_ACTION_SEND; break;
            default:
                if (multiline && submit == NEWLINE) ime = EditorInfo.IME_ACTION_NONE;
                break;
        }
        edit.setImeOptions(ime);
        // Replaces any earlier filters; a negative maxLength leaves the field with no filter.
        edit.setFilters(maxLength >= 0
                ? new InputFilter[]{new CharLengthFilter(maxLength)} : new InputFilter[0]);
        if (!editable) {
            // Read-only, but the text can still be selected and copied.
            edit.setKeyListener(null);
            edit.setTextIsSelectable(true);
        } else if (edit.isTextSelectable()) {
            // Leaving read-only: restore the key listener and movement for typing.
            edit.setTextIsSelectable(false);
            // Making the text not selectable does not bring back the key listener, and setting the
            // input type again restores it; the typeface then follows, for the reason given above.
            edit.setInputType(type);
            edit.setTypeface(TextLayouts.typeface(fontFamily, weight, italic));
            edit.setMovementMethod(ArrowKeyMovementMethod.getInstance());
            edit.setFocusableInTouchMode(true);
        }
        if (hasCursorColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A solid caret two density-independent pixels wide.
            edit.setTextCursorDrawable(new ColorDrawable(cursorColor) {
                @Override public int getIntrinsicWidth() {
                    return Math.round(mounter.density * 2f);
                }
            });
        }
        edit.setSelectAllOnFocus(selectTextOnFocus);
        // The selection colour keeps its RGB and takes 0x55 as its alpha.
        edit.setHighlightColor(hasSelectionColor
                ? (selectionColor & 0xFFFFFF) | 0x55000000 : 0x5533B5E5);
        // Passing null gives the handles back without a tint.
        tintHandles(hasSelectionColor ? selectionColor : null);
        boolean first = !configured;
        configured = true;
        // Autofocus acts only on the first configure and is posted so that it runs after the
        // current pass.
        if (first && autofocus) post(this::focus);
        if (restartInput && edit.hasFocus()) {
            InputMethodManager manager = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) manager.restartInput(edit);
        }
    }

    // Tints the selection handles; the handle setters need Android 10.
    private void tintHandles(Integer color) {
        // mutate gives this field its own copy of each drawable, so tinting it does not change
        // other users of the theme drawable; with a null colour a fresh untinted copy is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Objects.equals(handleColor, color)) return;
        int[] attrs = {android.R.attr.textSelectHandleLeft, android.R.attr.textSelectHandleRight,
                android.R.attr.textSelectHandle};
        for (int slot = 0; slot < 3; slot++) {
            TypedArray typed = getContext().obtainStyledAttributes(new int[]{attrs[slot]});
            Drawable drawable = typed.getDrawable(0);
            typed.recycle();
            if (drawable == null) continue;
            drawable = drawable.mutate();
            if (color != null) drawable.setTint(color);
            if (slot == 0) edit.setTextSelectHandleLeft(drawable);
            else if (slot == 1) edit.setTextSelectHandleRight(drawable);
            else edit.setTextSelectHandle(drawable);
        }
        handleColor = color;
    }

    private void submit() {
        // Finish any composition before reporting the submitted text.
        Editable text = edit.getText();
        if (text != null) BaseInputConnection.removeComposingSpans(text);
        syncComposition();
        mounter.event(id, Native.SUBMIT_EDITING, edit.getText().toString(), count, 0, 0);
        if (submit == SUBMIT_AND_BLUR) blur();
    }

    /**
     * The caret's position is computed in the box's coordinates, from the child's left and top
     * plus its padding minus its scroll, and then divided by density. For example, with density 2,
     * left 20, scroll 0 and a horizontal offset of 60, x is 40. The width is always 2, and nothing
     * is sent unless the field is focused.
     */
    private void reportCaret(TextView view) {
        if (mounter == null || !mounter.wants(id, Native.CARET_MOVE) || !view.hasFocus()) return;
        Layout layout = view.getLayout();
        int offset = view.getSelectionEnd();
        if (layout == null || offset < 0) return;
        int line = layout.getLineForOffset(offset);
        float scale = mounter.density;
        float originX = view.getLeft() + view.getTotalPaddingLeft() - view.getScrollX();
        float originY = view.getTop() + view.getTotalPaddingTop() - view.getScrollY();
        float x = (originX + layout.getPrimaryHorizontal(offset)) / scale;
        float y = (originY + layout.getLineTop(line)) / scale;
        float width = 2;
        float height = (layout.getLineBottom(line) - layout.getLineTop(line)) / scale;
        // Skip reporting an unchanged caret.
        if (Arrays.equals(new float[]{x, y, width, height}, caret)) return;
        System.arraycopy(new float[]{x, y, width, height}, 0, caret, 0, 4);
        mounter.eventMap(id, Native.CARET_MOVE,
                new String[]{"caretX", "caretY", "caretWidth", "caretHeight"},
                new Object[]{(double) x, (double) y, (double) width, (double) height});
    }

    private void key(String key) {
        if (mounter.wants(id, Native.KEY_PRESS))
            mounter.eventMap(id, Native.KEY_PRESS, new String[]{"key"}, new Object[]{key});
    }

    /**
     * Composition counts only when the span is non-empty. An event is sent only when the composing
     * state or the composed text changes, and the end of a composition releases any pending host
     * value.
     */
    private void syncComposition() {
        Editable text = edit.getText();
        int start = text == null ? -1 : BaseInputConnection.getComposingSpanStart(text);
        int end = text == null ? -1 : BaseInputConnection.getComposingSpanEnd(text);
        boolean composing = start >= 0 && end >= 0 && start != end;
        String current = composing
                ? text.subSequence(Math.min(start, end), Math.max(start, end)).toString() : "";
        if (composing == inComposition && current.equals(composed)) return;
        inComposition = composing;
        composed = current;
        if (mounter.wants(id, Native.COMPOSITION_CHANGE))
            mounter.eventMap(id, Native.COMPOSITION_CHANGE,
                    new String[]{"composing", "text"}, new Object[]{composing, current});
        if (!composing && pendingText != null) {
            if (watching) post(this::applyPending);
            else applyPending();
        }
    }

    private void applyPending() {
        // Checks again, because a new composition can begin before a posted call runs.
        if (inComposition || pendingText == null) return;
        String text = pendingText;
        pendingText = null;
        setValue(text, pendingCount);
    }

    /**
     * If the menu is already open, only its stored rectangle and actions change, and invalidating
     * it refreshes which items are visible and where it sits. The host is the anchor when the
     * field is in the host's window, and otherwise the field's own root view is used.
     */
    void openEditMenu(float x, float y, float width, float height, int actions) {
        menuX = x;
        menuY = y;
        menuWidth = width;
        menuHeight = height;
        menuActions = actions;
        if (editMenu != null) {
            editMenu.invalidate();
            editMenu.invalidateContentRect();
            return;
        }
        View anchor = edit.getRootView() == mounter.host.getRootView() ? mounter.host : edit.getRootView();
        editMenu = anchor.startActionMode(new ActionMode.Callback2() {
            @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                menu.add(0, android.R.id.cut, 0, android.R.string.cut);
                menu.add(0, android.R.id.copy, 1, android.R.string.copy);
                menu.add(0, android.R.id.paste, 2, android.R.string.paste);
                menu.add(0, android.R.id.selectAll, 3, android.R.string.selectAll);
                return true;
            }
            @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                ClipboardManager clipboard = (ClipboardManager) getContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                boolean hasClip = clipboard != null && clipboard.hasPrimaryClip();
                // Each item is shown only if its bit is set, and paste also needs a clip on the
                // clipboard.
                menu.findItem(android.R.id.cut).setVisible((menuActions & EDIT_CUT) != 0);
                menu.findItem(android.R.id.copy).setVisible((menuActions & EDIT_COPY) != 0);
                menu.findItem(android.R.id.paste).setVisible((menuActions & EDIT_PASTE) != 0 && hasClip);
                menu.findItem(android.R.id.selectAll).setVisible((menuActions & EDIT_SELECT_ALL) != 0);
                return true;
            }
            @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Cut, copy and select all are left to the host; paste goes through the widget.
                int id = item.getItemId();
                String operation = null;
                if (id == android.R.id.cut) operation = "cut";
                else if (id == android.R.id.copy) operation = "copy";
                else if (id == android.R.id.selectAll) operation = "selectAll";
                if (operation != null) mounter.event(InputBox.this.id, Native.EDIT_ACTION, operation, 0, 0, 0);
                else if (id == android.R.id.paste) edit.onTextContextMenuItem(android.R.id.paste);
                else return false;
                mode.finish();
                return true;
            }
            @Override public void onDestroyActionMode(ActionMode mode) {
                if (editMenu == mode) editMenu = null;
            }
            @Override public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
                // The menu rectangle is in density-independent units relative to the anchor root,
                // so it is scaled and shifted into the given view's coordinates. For example,
                // menuX 10 at density 3 with both views at screen x 0 gives left 30.
                View root = view.getRootView() == mounter.host.getRootView() ? mounter.host : view.getRootView();
                int[] rootPos = new int[2];
                int[] viewPos = new int[2];
                root.getLocationOnScreen(rootPos);
                view.getLocationOnScreen(viewPos);
                float scale = mounter.density;
                int left = Math.round(menuX * scale) + rootPos[0] - viewPos[0];
                int top = Math.round(menuY * scale) + rootPos[1] - viewPos[1];
                int right = left + Math.round(menuWidth * scale);
                int bottom = top + Math.round(menuHeight * scale);
                outRect.set(left, top, right, bottom);
            }
        }, ActionMode.TYPE_FLOATING);
    }

    void closeEditMenu() {
        // The field is cleared before finish, so onDestroyActionMode finds nothing to clear and
        // the next openEditMenu starts a new menu.
        ActionMode mode = editMenu;
        editMenu = null;
        if (mode != null) mode.finish();
    }

    private void finishTextActions() {
        ActionMode mode = textActions;
        textActions = null;
        if (mode != null) mode.finish();
    }

    /**
     * Replaces the selection with the text, or inserts it at the caret. A read-only field only
     * logs the call.
     */
    void insertText(String text) {
        if (!editable) {
            Log.w("nsh", "insertText: the input is read-only");
            return;
        }
        Editable current = edit.getText();
        if (current == null) return;
        // Commit any composition first and let the IME resync with the text.
        if (BaseInputConnection.getComposingSpanStart(current) >= 0) {
            BaseInputConnection.removeComposingSpans(current);
            syncComposition();
            // Restarting input makes the IME read the text again now that the composition has been
            // committed.
            InputMethodManager manager = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) manager.restartInput(edit);
        }
        // CRLF and lone CR become LF. In a single-line field, trailing newlines are dropped and
        // the rest become spaces, so "a\r\nb\n" becomes "a b".
        String value = text.replace("\r\n", "\n").replace('\r', '\n');
        if (!multiline) {
            int end = value.length();
            while (end > 0 && value.charAt(end - 1) == '\n') end -= 1;
            value = value.substring(0, end).replace('\n', ' ');
        }
        int first = Math.max(0, edit.getSelectionStart());
        int second = Math.max(0, edit.getSelectionEnd());
        int start = Math.min(first, second);
        int end = Math.max(first, second);
        int before = current.length();
        current.replace(start, end, value);
        // The caret lands after the inserted text, measured from how much the length changed so
        // that text cut by the length filter is allowed for. For example, replacing 1..3 in
        // "hello" with "XY" leaves the length at 5, giving a caret of 3.
        int caret = end + current.length() - before;
        edit.setSelection(Math.max(start, Math.min(current.length(), caret)));
        finishTextActions();
    }

    void select(int start, int end) {
        int length = edit.length();
        // Both ends are capped at the text length, and an end before start collapses the selection
        // at start.
        edit.setSelection(Math.min(start, length), Math.min(Math.max(start, end), length));
    }

    void setAutofill(String hints) {
        // Null returns to automatic autofill and clears the hints, while an empty string keeps the
        // field out of autofill.
        if (hints == null) {
            edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_AUTO);
            edit.setAutofillHints(null);
        } else if (hints.isEmpty()) {
            edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        } else {
            edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
            edit.setAutofillHints(hints);
        }
    }

    // Returns true when the sequence does not match the current change count.
    boolean setValue(String text, int sequence) {
        // During a composition the value is parked and false is returned, and it is applied later
        // with its own sequence. A stale sequence is rejected: with count at 5, a value tagged 4
        // returns true. Since applying stops the watcher from reporting, known is set here and
        // count does not change.
        if (inComposition) {
            pendingText = text;
            pendingCount = sequence;
            return false;
        }
        pendingText = null;
        if (sequence != count) return true;
        if (text.contentEquals(edit.getText())) return false;
        applying = true;
        known = text;
        int caret = edit.getSelectionEnd();
        edit.setText(text);
        edit.setSelection(Math.min(Math.max(caret, 0), text.length()));
        applying = false;
        return false;
    }

    void setScrollbar(boolean visible, boolean report) {
        // The bar shows only if it is requested and the widget has one by default.
        edit.setVerticalScrollBarEnabled(visible && defaultVerticalBar);
        reportsScroll = report;
        if (!report) return;
        // Forget what was last reported so the current state goes out again.
        reportedHeight = -1;
        reportedWidth = -1;
        reportedContent = -1;
        reportedY = -1;
        post(this::reportScroll);
    }

    /**
     * The laid-out text height plus padding, but never less than the view's height.
     */
    private int textHeight() {
        Layout layout = edit.getLayout();
        int textHeight = (layout == null ? 0 : layout.getHeight()) + edit.getTotalPaddingTop() + edit.getTotalPaddingBottom();
        return Math.max(textHeight, edit.getHeight());
    }

    private void reportScroll() {
        if (!reportsScroll || mounter == null) return;
        int viewportY = edit.getScrollY();
        int textHeight = textHeight();
        int viewWidth = edit.getWidth();
        int viewHeight = edit.getHeight();
        if (viewportY == reportedY && textHeight == reportedContent
                && viewWidth == reportedWidth && viewHeight == reportedHeight) return;
        reportedY = viewportY;
        reportedContent = textHeight;
        reportedWidth = viewWidth;
        reportedHeight = viewHeight;
        float density = mounter.density;
        // Pixel values are divided by density, and the width is sent twice, once as the content
        // width and once as the viewport width.
        mounter.inputScroll(id, viewportY / density, viewWidth / density, textHeight / density,
                viewWidth / density, viewHeight / density);
    }

    /**
     * Single-line fields ignore this. Example: with text 900 px high, a view 300 px high and
     * density 2, a viewportY of 400 becomes 800 and is clamped to 600.
     */
    void scrollTextTo(float viewportY) {
        if (!multiline) return;
        int target = Math.round(viewportY * mounter.density);
        int maxScroll = Math.max(0, textHeight() - edit.getHeight());
        target = Math.max(0, Math.min(target, maxScroll));
        edit.scrollTo(edit.getScrollX(), target);
    }

    /**
     * The values are pixels in the box's own space, and they are turned into padding at once and
     * again at each measure.
     */
    void setContent(int x, int y, int width, int height) {
        contentX = x;
        contentY = y;
        contentW = width;
        contentH = height;
        applyContent(getWidth(), getHeight());
    }

    private void applyContent(int width, int height) {
        // No content rect has been set yet.
        if (contentW < 0) return;
        // The right and bottom padding are whatever is left over, floored at 0; a width of 200
        // with x 10 and w 150 gives a right padding of 40.
        setPadding(contentX, contentY, Math.max(0, width - contentX - contentW),
                Math.max(0, height - contentY - contentH));
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // The padding is set from the spec sizes before the children are measured, so the child is
        // measured inside the content rect.
        applyContent(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
        super.onMeasure(widthSpec, heightSpec);
    }

    void focus() {
        // Focus now only if the field is shown, laid out and in a focused window;
        // otherwise wait for layout or window focus.
        if (edit.isShown() && edit.hasWindowFocus() && edit.getWidth() > 0) {
            edit.requestFocus();
            showKeyboard();
            return;
        }
        // A second call while a focus is already waiting does nothing.
        if (pendingFocus != null) return;
        pendingFocus = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                if (!edit.isShown() || !edit.hasWindowFocus() || edit.getWidth() <= 0) return;
                // The listeners are removed before focus is requested, so the check runs only
                // once.
                cancelPendingFocus();
                edit.requestFocus();
                // Ask for the keyboard on the next frame.
                edit.post(InputBox.this::showKeyboard);
            }
        };
        getViewTreeObserver().addOnGlobalLayoutListener(pendingFocus);
        getViewTreeObserver().addOnWindowFocusChangeListener(pendingWindowFocus);
        // Tells the mounter that a focus is waiting; cancelPendingFocus tells it when the wait
        // ends.
        if (mounter != null) mounter.inputFocusWaits(this);
    }

    boolean focusPending() {
        return pendingFocus != null;
    }

    void cancelPendingFocus() {
        if (pendingFocus == null) return;
        getViewTreeObserver().removeOnGlobalLayoutListener(pendingFocus);
        getViewTreeObserver().removeOnWindowFocusChangeListener(pendingWindowFocus);
        pendingFocus = null;
        if (mounter != null) mounter.inputFocusWaitEnded(this);
    }

    @Override protected void onDetachedFromWindow() {
        // Drop the view tree listeners of a focus that is still waiting.
        cancelPendingFocus();
        super.onDetachedFromWindow();
    }

    /**
     * If the IME refuses the first request, it is asked once more on the next frame, but only if
     * the field still has focus.
     */
    private void showKeyboard() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager == null) return;
        if (manager.showSoftInput(edit, 0)) return;
        edit.post(() -> {
            if (!edit.hasFocus()) return;
            InputMethodManager again = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (again != null) again.showSoftInput(edit, 0);
        });
    }

    void blur() {
        // Any waiting focus is dropped even when the field is not yet focused.
        cancelPendingFocus();
        if (!edit.hasFocus()) return;
        hideKeyboard();
        mounter.releaseFocusOf(this);
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    @Override public int nodeId() { return id; }

    /**
     * Limits the text to max code points. An insert that is too long is cut at a grapheme
     * boundary, so no cluster is split. Example: with max 5 and "abcd", inserting "e😀" leaves room
     * for 1; "e" fits, but "😀" would make 2, so only "e" is kept.
     */
    private final class CharLengthFilter implements InputFilter {
        private final int max;
        CharLengthFilter(int max) {
            this.max = max;
        }
        @Override public CharSequence filter(CharSequence source, int start, int end, Spanned destination, int dstart, int dend) {
            // Text written by setValue is not limited.
            if (applying) return null;
            int kept = Character.codePointCount(destination, 0, dstart)
                    + Character.codePointCount(destination, dend, destination.length());
            int allowed = max - kept;
            int incoming = Character.codePointCount(source, start, end);
            if (incoming <= allowed) return null;
            // Returning an empty string rejects the whole insert, while returning null accepts it
            // unchanged.
            if (allowed <= 0) return "";
            BreakIterator graphemes = BreakIterator.getCharacterInstance();
            String candidate = source.subSequence(start, end).toString();
            graphemes.setText(candidate);
            int fit = graphemes.next();
            int previous = 0;
            int count = 0;
            while (fit != BreakIterator.DONE) {
                count += candidate.codePointCount(previous, fit);
                if (count > allowed) break;
                previous = fit;
                fit = graphemes.next();
            }
            return source.subSequence(start, start + previous);
        }
    }

    /**
     * Bits of the actions mask that the host passes to openEditMenu.
     */
    private static final int EDIT_CUT = 1, EDIT_COPY = 2, EDIT_PASTE = 4, EDIT_SELECT_ALL = 8;

    /**
     * Wraps the IME connection to turn composing and committing into key events, and calls
     * syncComposition after each change. The composing field holds the text already reported, so
     * that a commit reports only what is new: composing "the" and then committing "the " reports
     * just " ".
     */
    private final class KeyConnection extends InputConnectionWrapper {
        private CharSequence composing;

        KeyConnection(InputConnection target) {
            super(target, true);
        }

        @Override public boolean setComposingText(CharSequence text, int cursorPosition) {
            int previous = composing == null ? 0 : composing.length();
            // Growth reports the last character, so "he" to "hel" reports "l"; shrinking reports
            // Backspace, and a change of the same length reports nothing.
            if (text.length() > previous) key(text.subSequence(text.length() - 1, text.length()).toString());
            else if (text.length() < previous) key("Backspace");
            composing = text;
            boolean result = super.setComposingText(text, cursorPosition);
            syncComposition();
            return result;
        }

        @Override public boolean setComposingRegion(int start, int end) {
            boolean result = super.setComposingRegion(start, end);
            syncComposition();
            return result;
        }

        @Override public boolean finishComposingText() {
            composing = null;
            boolean result = super.finishComposingText();
            syncComposition();
            return result;
        }

        @Override public boolean commitText(CharSequence content, int cursorPosition) {
            String text = content.toString();
            if (composing != null && text.startsWith(composing.toString())) {
                text = text.substring(composing.length());
            }
            composing = null;
            if (text.equals("\n")) key("Enter");
            else if (!text.isEmpty()) key(text);
            // The test uses the full committed text, so only a lone newline submits, and it is not
            // inserted.
            if (multiline && submit != NEWLINE && content.toString().equals("\n")) {
                submit();
                return true;
            }
            boolean result = super.commitText(content, cursorPosition);
            syncComposition();
            return result;
        }

        @Override public boolean deleteSurroundingText(int before, int after) {
            // Any deletion reports a single Backspace, whatever its size.
            if (before > 0 || after > 0) key("Backspace");
            boolean result = super.deleteSurroundingText(before, after);
            syncComposition();
            return result;
        }

        @Override public boolean endBatchEdit() {
            // Span changes made inside a batch are reported once the batch ends.
            boolean result = super.endBatchEdit();
            syncComposition();
            return result;
        }

        @Override public void closeConnection() {
            // Reports any composition state that is left when the IME disconnects.
            super.closeConnection();
            syncComposition();
        }
    }
}
