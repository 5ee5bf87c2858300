package com.melritec.nsh;

import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Arrays;
import java.util.Objects;

/**
 * The Android-side accessibility state of one mounted native view.
 *
 * <p>{@link #apply} sets importance, screen-reader focus, label, live region and heading on the
 * view; as its delegate this class reports class name, role word, hint, test id, state flags,
 * range, localized state words and actions, and turns accessibility actions into runtime events.
 *
 * <p>State bits: 0x1 disabled, 0x2 selected, 0x8 checkable, 0x10 checked, 0x20 mixed,
 * 0x40 expandable, 0x80 expanded, 0x100 toggle, 0x200 on, 0x400 toggle mixed,
 * bits 11-13 current tier, 0x4000 invalid.
 */
final class A11y extends View.AccessibilityDelegate {
  // Binding role numbers.
  private static final int ROLE_ADJUSTABLE = 8;
  private static final int ROLE_HEADER = 9;

  // className(): Android class name per binding role number.
  private static final String[] CLASS_NAMES = {
    null,
    "android.widget.Button",
    "android.widget.Button",
    "android.widget.EditText",
    "android.widget.ImageView",
    "android.widget.ImageButton",
    "android.inputmethodservice.Keyboard$Key",
    "android.widget.TextView",
    "android.widget.SeekBar",
    "android.view.View", "android.view.View", "android.view.View",
    "android.widget.CheckBox",
    "android.widget.Spinner",
    "android.view.View", "android.view.View", "android.view.View",
    "android.widget.ProgressBar",
    "android.widget.RadioButton",
    "android.widget.RadioGroup",
    "android.view.View",
    "android.widget.SpinButton",
    "android.widget.Switch",
    "android.view.View",
    "android.widget.TabWidget",
    "android.view.View",
    "android.widget.Toolbar",
    "android.widget.AbsListView",
    "android.widget.GridView",
    "android.widget.GridView",
    "android.view.View", "android.view.View", "android.view.View", "android.view.View",
    "android.widget.ListView",
    "android.view.View", "android.view.View", "android.view.View", "android.view.View", "android.view.View",
    "android.view.View", "android.view.View", "android.view.View", "android.view.View", "android.view.View",
    "android.widget.EditText",
    "android.view.View",
  };

  // onInitializeAccessibilityNodeInfo(): role words per binding role number, for roles
  // whose class name alone does not say what they are.
  private static final String[] ROLE_DESCRIPTIONS = {
    null,
    null, "link", null, null,
    null, null, null, null,
    null, "summary", "alert", null,
    null, "menu", "menu bar", "menu item",
    null, null, null, "scroll bar",
    null, null, "tab", "tab list", "timer",
    null, null, null, null,
    "row", "cell", "column header", "row group",
    null, "option", null,
    "region", "navigation",
    "tree", "tree item", "menu item", "menu item", "dialog", "alert dialog", null, "tab panel",
  };

  /**
   * Role number whose state words use on/off instead of checked/not checked.
   */
  private static final int ROLE_SWITCH = 22;

  /** Action id of the first custom action; custom action i gets this base plus i. */
  private static final int CUSTOM_ACTION_BASE = 0x3F000000;

  final Mounter mounter;
  final int id;
  private SelectedSender selectedSender;

  int role;
  int state;
  int accessible = -1; // 0 no, 1 yes, -1 auto (from label)
  int liveRegion;
  boolean hasValue;
  boolean hidden;
  String valueText;
  /**
   * NaN means unset, and any NaN among the three means there is no range.
   */
  float min = Float.NaN, max = Float.NaN, now = Float.NaN;
  String label, hint, testId;
  /**
   * actionLabels is read by index alongside actionNames, so it must be at least as long. A null
   * label falls back to the name, and names must not be null.
   */
  String[] actionNames = new String[0];
  String[] actionLabels = new String[0];

  A11y(Mounter mounter, int id) {
    this.mounter = mounter;
    this.id = id;
  }

  /**
   * The checks run in a fixed order. Hidden wins over everything, then an explicit no, then an
   * explicit yes or any label, so a non-null label makes an auto view important.
   */
  void apply(View view) {
    view.setAccessibilityDelegate(this);
    if (hidden) {
      view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    } else if (accessible == 0) {
      view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    } else if (accessible == 1 || label != null) {
      view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    } else {
      view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }
    // Screen-reader focus is granted only for an explicit yes, never for auto with a label.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setScreenReaderFocusable(accessible == 1);
    view.setContentDescription(label); // a null label clears the description
    switch (liveRegion) {
      case 2: view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE); break;
      case 1: view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); break;
      default: view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setAccessibilityHeading(role == ROLE_HEADER);
  }

  void changed(View view, A11y prev) {
    // A first mount has no previous state and announces nothing.
    if (prev == null) return;
    // carry a pending selected event over to this delegate
    if (prev.selectedSender != null && prev.selectedSender.view == view) {
      selectedSender = prev.selectedSender;
    }
    // The selected-event carry-over above runs before these returns, so a pending event survives
    // even when nothing is sent now.
    if (hidden || prev.hidden) return;
    AccessibilityManager manager = mounter.host.accessibility();
    if (manager == null || !manager.isEnabled()) return;

    // A range appearing or disappearing counts as a semantics change; rangeChanged covers only the
    // case where both sides have a range.
    boolean hadRange = prev.hasRange();
    boolean hasRange = hasRange();
    boolean rangeChanged = hasRange && prev.hasRange()
        && (Float.compare(min, prev.min) != 0
            || Float.compare(max, prev.max) != 0
            || Float.compare(now, prev.now) != 0);
    // a role, hint, testId, or available-action change has no dedicated AccessibilityEvent;
    // report it as content change.
    boolean semanticsChanged = hadRange != hasRange
        || role != prev.role
        || !Objects.equals(hint, prev.hint)
        || !Objects.equals(testId, prev.testId)
        || !Arrays.equals(actionNames, prev.actionNames)
        || !Arrays.equals(actionLabels, prev.actionLabels);
    // A role change also counts as a state change, since the class name and the on/off versus
    // checked words depend on the role.
    boolean stateChanged = state != prev.state
        || role != prev.role
        || !Objects.equals(shownValueText(), prev.shownValueText());
    if (!stateChanged && !rangeChanged && !semanticsChanged) return;
    // This runs after the comparisons, and a view not on screen sends nothing.
    if (!view.isShown()) return;

    // The click window is A11yChanges.CLICK_MS, one second.
    boolean focused = focused(view);
    // focused, and inside the view clicked through accessibility within the last second
    boolean clickedHere = focused && mounter.accessibilityClicked != null
        && SystemClock.uptimeMillis() - mounter.accessibilityClickedAt <= A11yChanges.CLICK_MS
        && within(view, mounter.accessibilityClicked);
    // Words are built only when stateChanged; otherwise both are null, so A11yChanges sees no
    // words change.
    int event = A11yChanges.event(prev.state, state,
        stateChanged ? prev.stateDescription() : null, stateChanged ? stateDescription() : null,
        rangeChanged, semanticsChanged, focused, clickedHere, Build.VERSION.SDK_INT);
    switch (event) {
      case A11yChanges.STATE_DESCRIPTION -> sendContentChange(view, A11yChanges.CONTENT_CHANGE_TYPE_STATE_DESCRIPTION);
      case A11yChanges.CLICKED -> {
        // Cleared so one accessibility click earns at most one click event.
        mounter.accessibilityClicked = null;
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
      }
      case A11yChanges.SELECTED -> {
        // delayed and restarted, so a burst of changes sends one event
        if (selectedSender == null) selectedSender = new SelectedSender(view);
        // Removing first restarts the SELECTED_MS timer. With changes 100 ms apart, one event goes
        // out 200 ms after the last.
        view.removeCallbacks(selectedSender);
        view.postDelayed(selectedSender, A11yChanges.SELECTED_MS);
      }
      case A11yChanges.CONTENT -> {
        ViewParent parent = view.getParent();
        // A detached view has no parent, and nothing is sent.
        if (parent != null) parent.notifySubtreeAccessibilityStateChanged(view, view,
            AccessibilityEvent.CONTENT_CHANGE_TYPE_UNDEFINED);
      }
      default -> {}
    }
  }

  /** Sends a window-content-changed event of the given change type from the view. */
  private static void sendContentChange(View v, int changeType) {
    AccessibilityEvent ev = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    ev.setContentChangeTypes(changeType);
    // The unchecked send skips the platform's own enabled check; changed() has already returned
    // when the manager is off.
    v.sendAccessibilityEventUnchecked(ev);
  }

  /** Whether the view or one of its ancestors holds accessibility focus. */
  private static boolean focused(View view) {
    // Returns false on reaching the root, whose parent is not a View.
    while (!view.isAccessibilityFocused()) {
      ViewParent parent = view.getParent();
      if (!(parent instanceof View)) return false;
      view = (View) parent;
    }
    return true;
  }

  /** Whether {@code ancestor} is the node itself or one of its ancestors. */
  private static boolean within(View node, View ancestor) {
    while (node != ancestor) {
      ViewParent parent = node.getParent();
      if (!(parent instanceof View)) return false;
      node = (View) parent;
    }
    return true;
  }

  @Override
  public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
    super.onInitializeAccessibilityEvent(host, event);
    String cls = className();
    if (cls != null) event.setClassName(cls);
    if ((state & 0x1) != 0) event.setEnabled(false); // disabled
    // A toggle's on bit decides checked even when the checkable bit is also set.
    if ((state & 0x100) != 0) { // toggle
      event.setChecked((state & 0x200) != 0);
    } else if ((state & 0x8) != 0) { // checkable
      event.setChecked((state & 0x10) != 0);
    }
    // The range is reported as a 0-100 percentage, and max > min avoids dividing by zero. For
    // example, min 0, max 200, now 50 gives index 25; a value outside the range clamps to 0 or
    // 100.
    if (hasRange() && max > min) {
      event.setItemCount(100);
      event.setCurrentItemIndex(
          Math.max(0, Math.min(100, Math.round(((now - min) / (max - min)) * 100))));
    }
  }

  @Override
  public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(host, info);
    String cls = className();
    if (cls != null) info.setClassName(cls);
    // role word via the extras bundle (API 30+)
    String roleDesc = role < ROLE_DESCRIPTIONS.length ? ROLE_DESCRIPTIONS[role] : null;
    // Roles past the end of the table get no role word.
    if (roleDesc != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      info.getExtras().putCharSequence("AccessibilityNodeInfo.roleDescription", roleDesc);
    }
    if (hint != null) info.setHintText(hint);
    if (testId != null) info.setViewIdResourceName(testId);
    if ((state & 0x1) != 0) info.setEnabled(false); // disabled
    if ((state & 0x2) != 0) info.setSelected(true); // selected
    if ((state & 0x4000) != 0) info.setContentInvalid(true); // invalid
    if ((state & 0x8) != 0) { // checkable
      info.setCheckable(true);
      info.setChecked((state & 0x10) != 0);
    }
    // This runs after the checkable block, so a toggle's on bit overrides the checked value.
    if ((state & 0x100) != 0) { // toggle
      info.setCheckable(true);
      info.setChecked((state & 0x200) != 0);
    }
    // Offers whichever of expand or collapse moves away from the current state.
    if ((state & 0x40) != 0) { // expandable
      info.addAction((state & 0x80) != 0
          ? AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE
          : AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND);
    }
    if (hasRange()) {
      info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
          AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, min, max, now));
    }
    // localized state words: the API 30+ setter, else the extras key AccessibilityNodeInfoCompat reads
    String stateDesc = stateDescription();
    if (stateDesc != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        info.setStateDescription(stateDesc);
      } else {
        info.getExtras().putCharSequence(
            A11yChanges.STATE_DESCRIPTION_KEY,
            stateDesc);
      }
    }
    // an adjustable role always offers stepping; other roles only with a declared handler
    if (role == ROLE_ADJUSTABLE || has("increment")) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
    // An adjustable role without declared 'increment'/'decrement' handlers still offers the steps,
    // but performAccessibilityAction then leaves them to super.
    if (role == ROLE_ADJUSTABLE || has("decrement")) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
    if (has("activate") || pressListener(host, Native.PRESS)) {
      info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
      info.setClickable(true);
    }
    if (has("longpress") || pressListener(host, Native.LONG_PRESS)) {
      info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK);
      info.setLongClickable(true);
    }
    for (int i = 0; i < actionNames.length; i++) {
      // Skipped standard names still use up their index, so an action id minus CUSTOM_ACTION_BASE
      // is always an index into actionNames. For example, names [activate, share] give share the
      // id 0x3F000001.
      if (isStandard(actionNames[i])) continue;
      String name = actionLabels[i] != null ? actionLabels[i] : actionNames[i];
      info.addAction(new AccessibilityNodeInfo.AccessibilityAction(CUSTOM_ACTION_BASE + i, name));
    }
  }

  @Override
  public boolean performAccessibilityAction(View host, int action, Bundle args) {
    // Reverses the id mapping used in onInitializeAccessibilityNodeInfo.
    if (action >= CUSTOM_ACTION_BASE && action < CUSTOM_ACTION_BASE + actionNames.length) {
      report(actionNames[action - CUSTOM_ACTION_BASE]);
      return true;
    }
    // a declared 'activate'/'longpress' action wins over the press listener
    if (action == AccessibilityNodeInfo.ACTION_CLICK && has("activate")) {
      // Recorded so that a checked or selected change arriving within a second is announced as a
      // click.
      clickedBy(host);
      report("activate");
      return true;
    }
    if (action == AccessibilityNodeInfo.ACTION_CLICK && pressListener(host, Native.PRESS)) {
      clickedBy(host);
      mounter.event(id, Native.PRESS);
      return true;
    }
    // Long clicks are not recorded for the click window.
    if (action == AccessibilityNodeInfo.ACTION_LONG_CLICK) {
      if (has("longpress")) { report("longpress"); return true; }
      if (pressListener(host, Native.LONG_PRESS)) { mounter.event(id, Native.LONG_PRESS); return true; }
    }
    if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD && has("increment")) { report("increment"); return true; }
    if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD && has("decrement")) { report("decrement"); return true; }
    if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND.getId() && has("expand")) {
      report("expand"); return true;
    }
    if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE.getId() && has("collapse")) {
      report("collapse"); return true;
    }
    return super.performAccessibilityAction(host, action, args);
  }

  /** Whether the runtime listens for press kind {@code kind} on this element; input boxes excluded. */
  private boolean pressListener(View view, int kind) {
    return !(view instanceof InputBox) && mounter.wants(id, kind);
  }

  /** Remembers which view was clicked through accessibility, and when. */
  private void clickedBy(View host) {
    mounter.accessibilityClicked = host;
    mounter.accessibilityClickedAt = SystemClock.uptimeMillis();
  }

  private String className() {
    // The toggle bit overrides the role's class name.
    if ((state & 0x100) != 0) return "android.widget.ToggleButton";
    return role < CLASS_NAMES.length ? CLASS_NAMES[role] : null;
  }

  private boolean hasRange() {
    // a value with text is announced as text, not as a range
    return hasValue && valueText == null && !Float.isNaN(now) && !Float.isNaN(min) && !Float.isNaN(max);
  }

  private String shownValueText() {
    // Value text only counts while hasValue is set.
    return hasValue ? valueText : null;
  }

  /** The localized state words for the current state (rules in {@link A11yChanges}); toggles
   *  and switches use on/off instead of checked/not checked. */
  private String stateDescription() {
    return A11yChanges.stateDescription(state, shownValueText(),
        (state & 0x100) != 0 || role == ROLE_SWITCH, mounter.textLocale);
  }

  /** Tells the parent that this view's state words changed without a state change. */
  void wordsChanged(View view) {
    // Nothing is sent when there are no words to announce.
    if (hidden || !view.isShown() || stateDescription() == null) return;
    ViewParent parent = view.getParent();
    if (parent != null) parent.notifySubtreeAccessibilityStateChanged(view, view,
        AccessibilityEvent.CONTENT_CHANGE_TYPE_UNDEFINED);
  }

  private boolean has(String name) {
    // The match is exact and case-sensitive, and a null entry in actionNames throws.
    for (String action : actionNames) if (action.equals(name)) return true;
    return false;
  }

  private static boolean isStandard(String a) {
    switch (a) {
      case "activate", "increment", "decrement", "longpress",
           "expand", "collapse", "magicTap", "escape" -> { return true; }
      default -> { return false; }
    }
  }

  private void report(String actionName) {
    mounter.event(id, Native.ACCESSIBILITY_ACTION, actionName, 0, 0, 0);
  }

  /** One pending selected event; sent only if the view is still shown. */
  private static final class SelectedSender implements Runnable {
    final View view;
    SelectedSender(View view) { this.view = view; }
    @Override public void run() {
      // Checked at run time, since the view may have left the screen during the delay.
      if (view.isShown()) view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
    }
  }
}
