package com.melritec.nsh;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.view.ActionMode;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Magnifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

// Text selection across the TextBoxes inside one view, driven by a native selection engine.
final class SelectableView implements SelectionHandle.Owner {
  // Gesture kinds passed to the native engine.
  private static final int SELECT_WORD = 0;
  private static final int DRAG = 1;
  private static final int MOVE_START = 2;
  private static final int MOVE_END = 3;
  private static final int SELECT_ALL = 4;

  final View view;

  MenuEntry[] menu = new MenuEntry[0];
  private final Mounter mounter;
  private final int id;
  private long handle;
  private ViewTreeObserver observer;
  private ActionMode mode;
  private int toolbarWidth;
  private SelectionHandle startHandle, endHandle;
  // Start grip currently drawn on the end's side: the drag is crossing the other end. Logical
  // start/end mapping is unchanged — only which grip renders where.
  private boolean swapped;
  private Integer handleColor;
  private boolean recollectPosted, removed;

  private float downX, downY;
  private boolean extending;
  private TextBox touched;
  private TextBox chrome;
  private String reported = "";
  private int[] reportedEnds = new int[0];
  private final ArrayList<TextBox> texts = new ArrayList<>();
  private float[] origins = new float[0];
  private final ArrayList<TextBox> highlighted = new ArrayList<>();
  private final int[] at = new int[2], boxAt = new int[2];
  private final Path path = new Path();
  private final Runnable longPress = this::selectWordAtDown;
  private final Runnable recollect = SelectableView.this::recollect;
  private final ViewTreeObserver.OnPreDrawListener follow = () -> {
    follow();
    return true;
  };

  // Flattened group geometry for the native reading order. For every group with more than one
  // child, emitted after the group's subtree: the child count, then six floats per child —
  // its layout left, top, width, height, and the [start, end) range of its texts.
  private float[] runs = new float[64];
  private int runsLength;
  // Excluded caption text preceding each entry of texts, positional with texts.
  private final ArrayList<TextBox> chromes = new ArrayList<>();

  SelectableView(Mounter mounter, View view, int id) {
    this.mounter = mounter;
    this.view = view;
    this.id = id;
  }

  // Keep the floating affordances anchored through scroll and transforms.
  private void follow() {
    placeHandles();
    if (mode == null) return;
    // A width change re-lays out the toolbar.
    if (view.getWidth() != toolbarWidth) {
      toolbarWidth = view.getWidth();
      mode.invalidate();
    }
    mode.invalidateContentRect();
  }

  void remove() {
    removed = true;
    clear();
  }

  private void report(String text, int[] ends) {
    // Changed text OR changed ends must both notify.
    if (text.equals(reported) && Arrays.equals(ends, reportedEnds)) return;
    // Only sent when the node listens for selection changes.
    if (!mounter.wants(id, Native.SELECTION_CHANGE)) return;
    reported = text;
    reportedEnds = ends;
    // Without both ends only the text is reported.
    if (ends.length < 4) {
      mounter.eventMap(id, Native.SELECTION_CHANGE, new String[] {"text"}, new Object[] {text});
    } else {
      mounter.eventMap(
          id,
          Native.SELECTION_CHANGE,
          new String[] {"text", "anchorNode", "anchorNodeOffset", "focusNode", "focusNodeOffset"},
          new Object[] {text, ends[0], ends[1], ends[2], ends[3]});
    }
  }

  // True once long-press selection engaged: the touched text must then route its own
  // touches here so the drag keeps flowing across texts.
  boolean selecting() {
    return extending;
  }

  // Long-press on `touched` selects the word under the finger; further moves extend the
  // selection until the finger lifts.
  boolean onTextTouch(TextBox touched, MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        this.touched = touched;
        downX = event.getRawX();
        downY = event.getRawY();
        view.removeCallbacks(longPress);
        view.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
        break;
      case MotionEvent.ACTION_MOVE:
        if (extending) {
          var area = toArea(event.getRawX(), event.getRawY());
          if (gesture(DRAG, area[0], area[1])) tick();
          view.getLocationOnScreen(at);
          magnify(-1, event.getRawX() - at[0], event.getRawY() - at[1]);
        } else
          // A decisive slide is scrolling, not a long press.
          if (Math.hypot(event.getRawX() - downX, event.getRawY() - downY)
              > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
            view.removeCallbacks(longPress);
          }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        view.removeCallbacks(longPress);
        dismissMagnifier();
        if (extending) {
          extending = false;
          // Keep the selection: the toolbar offers its explicit actions.
          showToolbar();
        }
        break;
    }
    return true;
  }

  private void selectWordAtDown() {
    // The post can outlive the attachment: never select unattached.
    if (!view.isAttachedToWindow() || !begin()) return;
    var area = toArea(downX, downY);
    gesture(SELECT_WORD, area[0], area[1]);
    // A long press that lands on no word tears down the engine that begin() just created.
    if (empty()) {
      clear();
      return;
    }
    if (touched != null) {
      touched.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
      // Stops a scrolling parent from taking over the drag once the selection has engaged.
      if (touched.getParent() != null)
        touched.getParent().requestDisallowInterceptTouchEvent(true);
    }
    extending = true;
  }

  // Selects everything selectable in the region and offers the toolbar.
  void selectAll() {
    // An active selection reuses its engine and texts. Only a fresh one collects through begin().
    if (!view.isAttachedToWindow() || handle == 0 && !begin()) return;
    gesture(SELECT_ALL, 0, 0);
    if (empty()) {
      clear();
      return;
    }
    showToolbar();
  }

  // Collects the texts, pushes them to the engine and makes this the surface's selection owner.
  private boolean begin() {
    collect();
    if (texts.isEmpty()) return false;
    // An existing engine is reused and only gets new texts.
    if (handle == 0) handle = nativeCreate();
    nativeSetTexts(
        handle, this, contents(), keys(), continues(), frames(), chromeTexts(), chromeFrames());
    // One selection across the surface: drop the other selection owner's state.
    if (mounter.selectedText != null) mounter.selectedText.clearSelection();
    if (mounter.selectedArea != null && mounter.selectedArea != this) mounter.selectedArea.clear();
    mounter.selectedArea = this;
    mounter.keepSelection();
    mounter.updateBack();
    observer = view.getViewTreeObserver();
    // The listener keeps the grips and toolbar following scroll until clear() removes it. A
    // reused engine already has it, and clear() removes one copy only.
    observer.removeOnPreDrawListener(follow);
    observer.addOnPreDrawListener(follow);
    return true;
  }

  void clear() {
    view.removeCallbacks(longPress);
    dismissMagnifier();
    extending = false;
    if (handle == 0) return;
    // The handle is zeroed before any teardown. Re-entrant calls (from finish() or listeners) then
    // return at the check above, and the engine is destroyed only once, last.
    long engine = handle;
    handle = 0;
    for (var box : highlighted) box.setAreaSelection(-1, -1);
    highlighted.clear();
    texts.clear();
    swapped = false;
    if (startHandle != null) {
      startHandle.dismiss();
      endHandle.dismiss();
    }
    // A ViewTreeObserver can die when the view is reattached. Only the live one that received the
    // listener can remove it.
    if (observer != null && observer.isAlive()) observer.removeOnPreDrawListener(follow);
    observer = null;
    if (mounter.selectedArea == this) {
      mounter.selectedArea = null;
      mounter.updateBack();
    }
    // Passes an empty list in place of the kept set that update pushes from nativeKept.
    Native.keepRendered(mounter.handle(), new int[0]);
    // Nulling mode before finish() makes onDestroyActionMode see a different mode, so it does not
    // call clear() again.
    var active = mode;
    mode = null;
    if (active != null) active.finish();
    nativeDestroy(engine);
    // A removed region notifies nothing; it only resets its reported state.
    if (removed) {
      reported = "";
      reportedEnds = new int[0];
    } else {
      report("", new int[0]);
    }
  }

  boolean selectionContains(float rawX, float rawY) {
    return startHandle != null
        && (startHandle.contains(rawX, rawY) || endHandle.contains(rawX, rawY));
  }

  void textChanged(TextBox box) {
    // Several text changes in one frame coalesce into a single posted recollect while one is
    // pending.
    if (handle == 0 || recollectPosted) return;
    if (!texts.contains(box) && !inside(box)) return;
    recollectPosted = true;
    view.post(recollect);
  }

  private boolean inside(View candidate) {
    for (Object parent = candidate; parent instanceof View; parent = ((View) parent).getParent())
      if (parent == view) return true;
    return false;
  }

  private void recollect() {
    // Reset first so a change that arrives during this recollect can post another one.
    recollectPosted = false;
    if (handle == 0) return;
    // A removed text must never strand an empty selection mode.
    if (!view.isAttachedToWindow()) {
      clear();
      return;
    }
    collect();
    if (texts.isEmpty()) {
      clear();
      return;
    }
    nativeSetTexts(
        handle, this, contents(), keys(), continues(), frames(), chromeTexts(), chromeFrames());
    update();
    if (empty() && !extending) clear();
  }

  private void collect() {
    texts.clear();
    chromes.clear();
    chrome = null;
    // Cleared per collect, since runs describe only the current tree.
    runsLength = 0;
    collect(view);
    // Reorder the texts (and their captions) into the engine's reading order.
    if (texts.size() < 2) return;
    // runs is copied to its used length, because the buffer past runsLength holds stale values
    // from earlier collects.
    var order = nativeReadingOrder(texts.size(), Arrays.copyOf(runs, runsLength));
    // A missing or wrong-sized order keeps the tree order instead of dropping texts.
    if (order == null || order.length != texts.size()) return;
    var previousTexts = new ArrayList<>(texts);
    var previousChromes = new ArrayList<>(chromes);
    // order[i] is the old index placed at position i. With order {2, 0, 1}, texts [a, b, c] become
    // [c, a, b], and captions move with their texts.
    for (int i = 0; i < order.length; ++i) {
      texts.set(i, previousTexts.get(order[i]));
      chromes.set(i, previousChromes.get(order[i]));
    }
  }

  /**
   * The pending caption survives the recursion. An excluded box attaches to the next selectable
   * text in tree order, a later excluded box replaces an earlier pending one, and a caption with
   * no text after it is dropped.
   */
  private void collect(View candidate) {
    // A text with no layout yet never becomes a selection candidate.
    if (candidate instanceof TextBox box && box.layout() != null) {
      // Excluded (chrome) text is captured as a caption instead of a candidate.
      if (box.excluded) chrome = box;
      else {
        texts.add(box);
        // A null entry means the text has no caption, which keeps chromes the same length as
        // texts.
        chromes.add(chrome);
        chrome = null;
      }
    }
    if (candidate instanceof ViewGroup group) {
      int children = group.getChildCount();
      // Headers are buffered, not appended directly, because each child's own runs are appended
      // during its recursion. A start equal to the end means the child holds no texts. A group of
      // 3 children appends 1 + 18 = 19 floats.
      int headerLength = children * 6;
      float[] headers = new float[headerLength];
      for (int i = 0; i < children; ++i) {
        View child = group.getChildAt(i);
        int start = texts.size();
        collect(child);
        int j = i * 6;
        headers[j] = child.getLeft();
        headers[j + 1] = child.getTop();
        headers[j + 2] = child.getWidth();
        headers[j + 3] = child.getHeight();
        headers[j + 4] = start;
        headers[j + 5] = texts.size();
      }
      // Emitted after the subtree, so the children's runs precede their group's.
      if (children > 1) {
        // Single-child groups emit nothing, because they cannot affect ordering among siblings.
        appendRun(children);
        for (int j = 0; j < headerLength; ++j) appendRun(headers[j]);
      }
    }
  }

  private void appendRun(float value) {
    // Doubling keeps appends amortised constant: 64, 128, 256 floats.
    if (runsLength == runs.length) runs = Arrays.copyOf(runs, runs.length * 2);
    runs[runsLength++] = value;
  }

  // Node ids, positional with texts.
  private int[] keys() {
    int[] out = new int[texts.size()];
    for (int i = 0; i < out.length; ++i) out[i] = texts.get(i).id;
    return out;
  }

  private boolean[] continues() {
    boolean[] out = new boolean[texts.size()];
    for (int i = 0; i < out.length; ++i) out[i] = texts.get(i).continuesText;
    return out;
  }

  private String[] contents() {
    String[] out = new String[texts.size()];
    for (int i = 0; i < out.length; ++i) out[i] = texts.get(i).layout().getText().toString();
    return out;
  }

  private float[] frames() {
    // Origins are kept in pixels for offsetAt. They are reallocated only when the text count
    // changes and refreshed on every frames() call.
    if (origins.length != texts.size() * 2) origins = new float[texts.size() * 2];
    float[] out = new float[texts.size() * 4];
    float density = mounter.density;
    view.getLocationOnScreen(at);
    for (int i = 0; i < texts.size(); ++i) {
      TextBox box = texts.get(i);
      // The content box, not the padded box: geometry must match what paints. Positions are
      // relative to the region, in screen space like the touch coordinates.
      box.getLocationOnScreen(boxAt);
      float x = boxAt[0] - at[0] + box.contentX();
      float y = boxAt[1] - at[1] + box.contentY();
      origins[i * 2] = x;
      origins[i * 2 + 1] = y;
      // Frames go to the engine in dp. At density 2.5, an x of 250 px is 100 dp.
      out[i * 4] = x / density;
      out[i * 4 + 1] = y / density;
      out[i * 4 + 2] = box.contentWidth() / density;
      out[i * 4 + 3] = box.contentHeight() / density;
    }
    return out;
  }

  private String[] chromeTexts() {
    String[] out = new String[chromes.size()];
    for (int i = 0; i < out.length; ++i) {
      TextBox box = chromes.get(i);
      // A caption without a layout contributes no text.
      if (box != null && box.layout() != null) out[i] = box.layout().getText().toString();
    }
    return out;
  }

  // Caption geometry in dp relative to the region, positional with chromeTexts; missing
  // captions leave their rect zeroed.
  private float[] chromeFrames() {
    float[] out = new float[chromes.size() * 4];
    float density = mounter.density;
    view.getLocationOnScreen(at);
    for (int i = 0; i < chromes.size(); ++i) {
      TextBox box = chromes.get(i);
      if (box == null) continue;
      box.getLocationOnScreen(boxAt);
      out[i * 4] = (boxAt[0] - at[0] + box.contentX()) / density;
      out[i * 4 + 1] = (boxAt[1] - at[1] + box.contentY()) / density;
      out[i * 4 + 2] = box.contentWidth() / density;
      out[i * 4 + 3] = box.contentHeight() / density;
    }
    return out;
  }

  // Raw screen coords to the region's local dp. Screen, not window, so they share the space
  // the frames are measured in.
  private float[] toArea(float rawX, float rawY) {
    view.getLocationOnScreen(at);
    float density = mounter.density;
    return new float[] {(rawX - at[0]) / density, (rawY - at[1]) / density};
  }

  // The copied text of a range within one text.
  String copiedText(int text, int start, int end) {
    if (text < 0 || text >= texts.size()) return "";
    return texts.get(text).copied(start, end);
  }

  // Character offset in a text at a region-local dp position.
  int offsetAt(int text, float x, float y) {
    if (text < 0 || text >= texts.size() || text * 2 + 1 >= origins.length) return 0;
    Layout layout = texts.get(text).layout();
    if (layout == null) return 0;
    float density = mounter.density;
    // The dp position goes back to pixels relative to the text's content box. At density 2.5 with
    // origin x 200 px, 100 dp becomes 250 − 200 = 50 px into the text.
    return TextLayouts.hitOffset(
            TextLayouts.hitTest(
                layout,
                x * density - origins[text * 2],
                y * density - origins[text * 2 + 1],
                1));
  }

  // Light haptic tick as the selection moves.
  private void tick() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
      view.performHapticFeedback(HapticFeedbackConstants.TEXT_HANDLE_MOVE);
  }

  // Runs a gesture in the engine; false when the engine did not move.
  private boolean gesture(int kind, float x, float y) {
    if (handle == 0) return false;
    boolean moved = nativeGesture(handle, this, frames(), kind, x, y);
    if (moved) update();
    return moved;
  }

  private int[] bounds() {
    if (handle == 0) return null;
    var out = nativeBounds(handle);
    return out != null && out.length == 4 ? out : null;
  }

  // Nothing is selected when the engine reports no bounds.
  private boolean empty() {
    return bounds() == null;
  }

  // Reports state, keeps styling, and redraws the floating affordances.
  private void update() {
    if (handle == 0) return;
    int[] keep = nativeKept(handle);
    if (keep != null) Native.keepRendered(mounter.handle(), keep);
    if (mounter.wants(id, Native.SELECTION_CHANGE)) {
      String text = empty() ? "" : nativeText(handle, this);
      int[] ends = empty() ? null : nativeEnds(handle, this);
      report(text != null ? text : "", ends == null ? new int[0] : ends);
    }
    var ranges = nativeRanges(handle, this);
    var seen = new ArrayList<TextBox>();
    if (ranges != null)
      for (int i = 0; i + 2 < ranges.length; i += 3)
        if (ranges[i] >= 0 && ranges[i] < texts.size()) {
          TextBox box = texts.get(ranges[i]);
          box.setAreaSelection(ranges[i + 1], ranges[i + 2]);
          seen.add(box);
        }
    // Boxes highlighted before but absent from the new ranges lose their highlight. Boxes still
    // present were restyled above.
    for (var box : highlighted) if (!seen.contains(box)) box.setAreaSelection(-1, -1);
    highlighted.clear();
    highlighted.addAll(seen);
    placeHandles();
    if (mode != null) mode.invalidateContentRect();
  }

  // Two draggable grips at the current range ends, placed in window coordinates.
  private void placeHandles() {
    if (handle == 0 || !view.isAttachedToWindow()) return;
    var b = bounds();
    // Bounds can index texts that a recollect removed. Out-of-range bounds hide both grips rather
    // than reading past the list.
    if (b == null || !view.isShown() || b[0] >= texts.size() || b[2] >= texts.size()) {
      if (startHandle != null) {
        startHandle.dismiss();
        endHandle.dismiss();
      }
      return;
    }
    TextBox s = texts.get(b[0]), t = texts.get(b[2]);
    // Grip colors follow the start text's selection color.
    var color = s.selectionColor();
    if (startHandle == null) {
      startHandle = new SelectionHandle(view, true, color, this);
      endHandle = new SelectionHandle(view, false, color, this);
      handleColor = color;
    } else if (!Objects.equals(color, handleColor)) {
      startHandle.tint(color);
      endHandle.tint(color);
      handleColor = color;
    }
    // While swapped, the end grip is drawn at the start and the start grip at the end.
    SelectionHandle start = swapped ? endHandle : startHandle;
    SelectionHandle end = swapped ? startHandle : endHandle;
    var sl = s.geometry();
    if (sl != null && s.isShown()) {
      // Engine offsets are clamped to the laid-out text, which can be shorter.
      int off = Math.min(b[1], sl.getText().length());
      s.getLocationInWindow(at);
      start.place(
          at[0] + s.contentX() + sl.getPrimaryHorizontal(off),
          at[1] + s.contentY() + sl.getLineBottom(sl.getLineForOffset(off)));
    } else start.dismiss();
    var el = t.geometry();
    if (el != null && t.isShown()) {
      int off = Math.min(b[3], el.getText().length());
      int line = el.getLineForOffset(off);
      // An end at a line start sits at the end of the previous line.
      float active;
      if (line > 0 && off == el.getLineStart(line)) {
        --line;
        active = el.getLineRight(line);
      } else active = el.getPrimaryHorizontal(off);
      // The grip hangs below the line the range ends on.
      t.getLocationInWindow(at);
      end.place(
          at[0] + t.contentX() + active,
          at[1] + t.contentY() + el.getLineBottom(line));
    } else end.dismiss();
  }

  // Grip drag started: hide the toolbar while dragging.
  @Override
  public void handleDown() {
    if (mode != null) mode.hide(ViewConfiguration.getDefaultActionModeHideDuration());
  }

  @Override
  public void handleMoved(boolean start, float windowX, float windowY) {
    var b = bounds();
    if (b == null) return;
    // 1 when the dragged grip currently drives the selection start.
    int edge = start != swapped ? 1 : 0;
    view.getLocationInWindow(at);
    // The drag point is converted to dp relative to the region before it is passed to the engine.
    float density = mounter.density;
    // Lifted by 2 dp so the touch point sits just above the finger.
    if (gesture(edge != 0 ? MOVE_START : MOVE_END, (windowX - at[0]) / density, (windowY - at[1]) / density - 2)) tick();
    // `b` holds the bounds before the gesture and `a` the bounds after. Moving the start from
    // (text 0, 5) across an end at (text 1, 3) yields a start of (1, 3) and a new end. That means
    // the engine flipped the range, so grip identity must flip too.
    var a = bounds();
    if (a == null) return;
    // The dragged end crossed the other end: the new opposite end is where the other end was.
    boolean crossedNow =
        edge != 0
            ? a[0] == b[2] && a[1] == b[3]
                && (a[2] != b[2] || a[3] != b[3])
            : a[2] == b[0] && a[3] == b[1]
                && (a[0] != b[0] || a[1] != b[1]);
    // After a crossing, the dragged grip is over the opposite bound. With edge 1 the magnifier
    // follows the start (0) until a crossing, then the end (1).
    if (crossedNow) {
      swapped = !swapped;
      placeHandles();
    }
    // Magnify the bound now under the dragged grip.
    magnify(edge != (crossedNow ? 1 : 0) ? 0 : 1, windowX - at[0], windowY - at[1]);
  }

  private Magnifier magnifier;

  // Shows the platform magnifier (API 28+) on the selection bound nearest the finger.
  // whichEdge: 0 = start bound only, 1 = end bound only, -1 = both, nearest line wins.
  private void magnify(int whichEdge, float anchorX, float anchorY) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || handle == 0 || !view.isAttachedToWindow())
      return;
    var b = bounds();
    if (b == null) return;
    view.getLocationInWindow(at);
    float x = 0, y = 0, nearest = Float.NaN;
    for (int edge = 0; edge < 2; ++edge) {
      if (whichEdge >= 0 && edge != whichEdge) continue;
      int text = b[edge * 2], offset = b[edge * 2 + 1];
      if (text < 0 || text >= texts.size()) continue;
      var box = texts.get(text);
      Layout layout = box.layout();
      if (layout == null || !box.isShown()) continue;
      int off = Math.min(offset, layout.getText().length());
      // An end at a line start belongs to the previous line.
      var line = layout.getLineForOffset(off);
      if (edge == 1 && line > 0 && off == layout.getLineStart(line)) --line;
      box.getLocationInWindow(boxAt);
      float gx = boxAt[0] - at[0] + box.contentX();
      float gy = boxAt[1] - at[1] + box.contentY();
      float cy = gy + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
      // The line closest to the finger wins; x follows the finger clamped to that line.
      float d = Math.abs(cy - anchorY);
      // Equal distances keep the earlier edge, so on a tie the start bound wins over the end
      // bound.
      if (Float.isNaN(nearest) || !(d >= nearest)) {
        nearest = d;
        // Clamped into the line's horizontal extent. With a line spanning 40 to 300 px and the
        // finger at 350, x is 300.
        x = Math.max(gx + layout.getLineLeft(line), Math.min(gx + layout.getLineRight(line), anchorX));
        y = cy;
      }
    }
    if (Float.isNaN(nearest)) return;
    if (magnifier == null) {
      // Magnifier.Builder exists from API 29. API 28 uses the constructor.
      magnifier =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
              ? new Magnifier.Builder(view).build()
              : new Magnifier(view);
    }
    magnifier.show(x, y);
  }

  private void dismissMagnifier() {
    if (magnifier != null) magnifier.dismiss();
  }

  // Grip released: restore grip identity and offer the toolbar, or clear an emptied selection.
  @Override
  public void handleUp() {
    dismissMagnifier();
    if (swapped) {
      swapped = false;
      placeHandles();
    }
    if (empty()) clear();
    else showToolbar();
  }

  // True when the range starts at the first text's head and reaches the last text's end.
  private boolean selectsAll(int[] range) {
    int last = texts.size() - 1;
    if (range == null || last < 0) return false;
    Layout tail = texts.get(last).layout();
    return range[0] == 0
        && range[1] == 0
        && range[2] == last
        && tail != null
        && range[3] >= tail.getText().length();
  }

  // App menu entries; an entry with id -1 starts a new group.
  private void addAppItems(Menu menu) {
    // Group 0 holds the built-in items, and app groups start at 1. Entries [A, -1, B] give A group
    // 1 order 50 and B group 2 order 52. The -1 entry still uses an order slot.
    int group = 1;
    for (int i = 0; i < this.menu.length; ++i) {
      var entry = this.menu[i];
      if (entry.id == -1) {
        ++group;
        continue;
      }
      // Item ids are APP_ITEM plus the entry's index into menu, and onActionItemClicked maps them
      // back. Orders stay below the process-text items (100+) only while there are fewer than 50
      // entries.
      menu.add(group, APP_ITEM + i, 50 + i, entry.label).setEnabled(entry.enabled);
    }
  }

  /**
   * App item ids are 65536 + index. The upper check in onActionItemClicked (id − APP_ITEM <
   * menu.length) rejects the android.R.id values, which are far larger.
   */
  private static final int APP_ITEM = 1 << 16;

  private void showToolbar() {
    if (handle == 0 || empty()) return;
    // Already visible: just reposition it.
    if (mode != null) {
      mode.invalidateContentRect();
      // hide(0) ends a timed hide started by handleDown, so the toolbar reappears at the new
      // content rect.
      mode.hide(0);
      return;
    }
    mode =
        view.startActionMode(
            new ActionMode.Callback2() {
              @Override
              public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                menu.add(0, android.R.id.copy, 0, android.R.string.copy)
                    .setAlphabeticShortcut('c');
                menu.add(0, android.R.id.selectAll, 1, android.R.string.selectAll)
                    .setAlphabeticShortcut('a');
                // Share, labelled with the system's own string when it exists.
                var resources = Resources.getSystem();
                int label =
                    resources.getIdentifier("share", "string", "android");
                if (label != 0)
                  menu.add(0, android.R.id.shareText, 2, resources.getString(label));
                SelectableView.this.addTextActions(menu);
                SelectableView.this.addAppItems(menu);
                return true;
              }

              @Override
              public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Select all is hidden when the range already covers everything, as selectsAll
                // defines it.
                menu.findItem(android.R.id.selectAll)
                    .setVisible(!SelectableView.this.selectsAll(SelectableView.this.bounds()));
                return true;
              }

              @Override
              public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (handle == 0) return false;
                int id = item.getItemId();
                if (id >= APP_ITEM && id - APP_ITEM < menu.length) {
                  // The entry id is sent as its unsigned 32-bit value.
                  var entry = menu[id - APP_ITEM];
                  // Ids 0 and −1 send nothing, but the selection is still cleared. An id of −2 is
                  // sent as 4294967294.0.
                  if (entry.id > 0 || entry.id < -1)
                    mounter.eventMap(
                        1, Native.MENU, new String[] {"id"}, new Object[] {(double) (entry.id & 0xFFFF_FFFFL)});
                  clear();
                  return true;
                }
                if (id == android.R.id.copy) {
                  String text = nativeText(handle, SelectableView.this);
                  if (text != null && !text.isEmpty())
                    SystemUi.setClipboard(SelectableView.this.view.getContext(), text);
                  clear();
                  return true;
                }
                if (id == android.R.id.selectAll) {
                  // Keep the toolbar open on the new range.
                  gesture(SELECT_ALL, 0, 0);
                  // The selection is not cleared here. Re-preparing the menu hides Select all once
                  // the whole region is selected.
                  mode.invalidate();
                  return true;
                }
                if (id == android.R.id.shareText) {
                  var context = SelectableView.this.view.getContext();
                  var send =
                      Intent.createChooser(
                          new Intent(Intent.ACTION_SEND)
                              .setType("text/plain")
                              .putExtra(
                                  Intent.EXTRA_TEXT, nativeText(handle, SelectableView.this)),
                          null);
                  // Starting an activity from a non-activity context requires NEW_TASK.
                  if (SystemUi.activity(context) == null) send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  try {
                    context.startActivity(send);
                  } catch (ActivityNotFoundException ignored) {
                  }
                  clear();
                  return true;
                }
                var intent = item.getIntent();
                // Process-text items receive the selected text, read-only.
                if (intent != null && Intent.ACTION_PROCESS_TEXT.equals(intent.getAction())) {
                  var context = SelectableView.this.view.getContext();
                  var deliver =
                      new Intent(intent)
                          .putExtra(
                              Intent.EXTRA_PROCESS_TEXT,
                              nativeText(handle, SelectableView.this))
                          .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true);
                  if (SystemUi.activity(context) == null) deliver.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  try {
                    context.startActivity(deliver);
                  } catch (RuntimeException ignored) {
                  }
                  clear();
                  return true;
                }
                return false;
              }

              @Override
              public void onDestroyActionMode(ActionMode mode) {
                // Only the mode this view still owns triggers a clear. A mode replaced or already
                // nulled by clear() is ignored.
                if (SelectableView.this.mode == mode) {
                  SelectableView.this.mode = null;
                  SelectableView.this.clear();
                }
              }

              @Override
              public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
                var overall = new RectF();
                // Relative to the region's window position.
                SelectableView.this.view.getLocationInWindow(SelectableView.this.at);
                int ox = SelectableView.this.at[0], oy = SelectableView.this.at[1];
                RectF areaRect = null;
                if (handle != 0) {
                  var ranges = nativeRanges(handle, SelectableView.this);
                  // Ranges come as triplets [text index, start, end]. Indices outside texts are
                  // skipped rather than failing.
                  for (int i = 0; ranges != null && i + 2 < ranges.length; i += 3) {
                    if (ranges[i] < 0 || ranges[i] >= texts.size()) continue;
                    // Each range's selection path, offsets clamped to the text length.
                    TextBox box = texts.get(ranges[i]);
                    Layout layout = box.geometry();
                    if (layout == null || !box.isShown()) continue;
                    int length = layout.getText().length();
                    layout.getSelectionPath(
                        Math.min(ranges[i + 1], length), Math.min(ranges[i + 2], length), path);
                    path.computeBounds(overall, true);
                    box.getLocationInWindow(boxAt);
                    overall.offset(
                        boxAt[0] - ox + box.contentX(), boxAt[1] - oy + box.contentY());
                    if (areaRect == null) areaRect = new RectF(overall);
                    else areaRect.union(overall);
                  }
                }
                // The union of the selected ranges, or the whole view when nothing was measured.
                if (areaRect == null)
                  outRect.set(0, 0, SelectableView.this.view.getWidth(), SelectableView.this.view.getHeight());
                else
                  outRect.set(
                      Math.round(areaRect.left),
                      Math.round(areaRect.top),
                      Math.round(areaRect.right),
                      Math.round(areaRect.bottom));
              }
            },
            ActionMode.TYPE_FLOATING);
  }

  // Adds other apps' exported PROCESS_TEXT activities for plain text as toolbar items.
  private void addTextActions(Menu menu) {
    Context context = view.getContext();
    PackageManager manager = context.getPackageManager();
    Intent query = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain");
    List<ResolveInfo> supported;
    try {
      supported = manager.queryIntentActivities(query, 0);
    } catch (RuntimeException swallowed) {
      return;
    }
    // Text actions all get item id 0, so onActionItemClicked falls through to the intent check for
    // them.
    int item = 100; // after the app items (50+)
    for (ResolveInfo info : supported) {
      ActivityInfo target = info.activityInfo;
      if (target == null || !target.exported) continue;
      // This app's own activities are left out.
      if (target.packageName.equals(context.getPackageName())) continue; // not ourselves
      // The explicit component makes the item open only the resolved activity.
      Intent actionIntent =
          new Intent(query)
              .setClassName(target.packageName, target.name);
      menu.add(0, 0, item++, info.loadLabel(manager))
          .setIntent(actionIntent)
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }
  }

  private static native long nativeCreate();

  private static native void nativeDestroy(long handle);

  private static native boolean nativeSetTexts(
      long handle,
      SelectableView owner,
      String[] texts,
      int[] keys,
      boolean[] continues,
      float[] frames,
      String[] chromes,
      float[] chromeFrames);

  // Reading order of `count` texts from the flattened group geometry (see runs).
  private static native int[] nativeReadingOrder(int count, float[] runs);

  private static native boolean nativeGesture(
      long handle, SelectableView owner, float[] frames, int kind, float x, float y);

  // [start text, start offset, end text, end offset].
  private static native int[] nativeBounds(long handle);

  private static native int[] nativeRanges(long handle, SelectableView owner);

  private static native int[] nativeKept(long handle);

  // [anchor text, anchor offset, focus text, focus offset] for selection listeners.
  private static native int[] nativeEnds(long handle, SelectableView owner);

  private static native String nativeText(long handle, SelectableView owner);

  // One app menu entry: an id other than 0 and -1 emits on action, -1 marks a group break.
  // Declared order is the display order.
  static final class MenuEntry {
    final int id;
    final boolean enabled;
    final String label;

    MenuEntry(int id, boolean enabled, String label) {
      this.id = id;
      this.enabled = enabled;
      this.label = label;
    }
  }
}
