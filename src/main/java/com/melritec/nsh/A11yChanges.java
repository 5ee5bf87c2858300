package com.melritec.nsh;

import java.util.Locale;
import java.util.Objects;

/**
 * Android-free rules for {@code A11y}: which accessibility event a change sends, and the
 * localized state words.
 */
final class A11yChanges {
  private A11yChanges() {}

  /** How long an accessibility click counts for a following change. */
  static final long CLICK_MS = 1000;

  /** Delay before a selected event is sent. */
  static final long SELECTED_MS = 200;

  /** No event. */
  static final int NONE = 0;

  /** Send a click event. */
  static final int CLICKED = 1;

  /** Send a delayed selected event. */
  static final int SELECTED = 2;

  /** Send a content change of the state-description type. */
  static final int STATE_DESCRIPTION = 3;

  /** Notify the parent of a subtree change. */
  static final int CONTENT = 4;

  /**
   * Same value as AccessibilityEvent.CONTENT_CHANGE_TYPE_STATE_DESCRIPTION, which the platform
   * defines only from API 30.
   */
  static final int CONTENT_CHANGE_TYPE_STATE_DESCRIPTION = 64;

  static final String STATE_DESCRIPTION_KEY = "androidx.view.accessibility.AccessibilityNodeInfoCompat.STATE_DESCRIPTION_KEY";

  // Positions in the word lists.
  private static final int CHECKED = 0;
  private static final int NOT_CHECKED = 1;
  private static final int MIXED = 2;
  private static final int ON = 3;
  private static final int OFF = 4;
  private static final int EXPANDED = 5;
  private static final int COLLAPSED = 6;
  private static final int INVALID = 7;
  /**
   * Indexes 8 to 13 hold current tiers 1 to 6, reached through CURRENT - 1 + tier.
   */
  private static final int CURRENT = 8;

  /**
   * Which event a change earns: none when nothing changed; a state-description change when the
   * words changed to non-null; for a focused view, a click when it was just clicked and its
   * checked side flipped or it became selected, and for a range change a selected event below
   * API 30 or a state-description change otherwise; else a state-description change if the words
   * changed, or a content change.
   */
  static int event(int prevState, int state, String prevWords, String words,
      boolean rangeChanged, boolean semanticsChanged, boolean focused, boolean clicked, int sdk) {
    boolean wordsChanged = !Objects.equals(prevWords, words);
    if (prevState == state && !wordsChanged && !rangeChanged && !semanticsChanged) return NONE;
    // Changed non-null words take precedence over a click or range event.
    if (wordsChanged && words != null) return STATE_DESCRIPTION;
    if (focused) {
      if (clicked) {
        int prevChecked = checked(prevState);
        int checked = checked(state);
        // Both sides must be checkable or toggle for a flip to count, and mixed to checked counts
        // as one.
        if (prevChecked != NONE && checked != NONE && prevChecked != checked) return CLICKED;
        // became selected
        if ((prevState & 0x2) == 0
            && (state & 0x2) != 0) return CLICKED;
      }
      // Below API 30 the platform has no state-description change type.
      if (rangeChanged) return sdk < 30 ? SELECTED : STATE_DESCRIPTION;
    }
    return wordsChanged ? STATE_DESCRIPTION : CONTENT;
  }

  /**
   * The checked side of a toggle (on/mixed bits 0x200/0x400) or a checkable (0x10/0x20) state:
   * 0 neither, 1 not checked, 2 checked, 3 mixed.
   */
  static int checked(int state) {
    int on, mixed;
    // The toggle bit wins over the checkable bit.
    if ((state & 0x100) != 0) { on = 0x200; mixed = 0x400; }
    else if ((state & 0x8) != 0) { on = 0x10; mixed = 0x20; }
    else return NONE;
    // Mixed wins over on; for example, state 0x8|0x10|0x20 gives 3.
    if ((state & mixed) != 0) return 3;
    return (state & on) != 0 ? 2 : 1;
  }

  /**
   * The state words in {@code locale}: expanded/collapsed, the current tier, the value text and
   * invalid, joined by ", ", with the checked word in front. Checked and not checked only show
   * next to other words; mixed always shows. Null when there is nothing to say.
   */
  static String stateDescription(int state, String valueText, boolean toggle, Locale locale) {
    String[] words = words(locale);
    StringBuilder d = null;
    if ((state & 0x40) != 0)
      d = append(d, words[(state & 0x80) != 0 ? EXPANDED : COLLAPSED]);
    // For example, state 0x1000 gives tier 2, which reads "current page". Tier 7 lies outside 1 to
    // 6 and is ignored.
    int current = (state >> 11) & 7;
    if (current != 0 && current <= 6) d = append(d, words[CURRENT - 1 + current]);
    if (valueText != null) d = append(d, valueText);
    if ((state & 0x4000) != 0) d = append(d, words[INVALID]);
    int checked = checked(state);
    // For example, a toggle that is on with value "50%" gives "on, 50%". The same toggle with
    // nothing else gives null, while mixed alone gives "mixed".
    String checkedWord = checked == 3 ? words[MIXED] : (checked != NONE && d != null
        ? words[checked == 2 ? (toggle ? ON : CHECKED) : (toggle ? OFF : NOT_CHECKED)] : null);
    // The separator is inserted first and the word in front of it, so the result reads "word,
    // rest".
    if (checkedWord != null) d = d == null ? new StringBuilder(checkedWord) : d.insert(0, ", ").insert(0, checkedWord);
    return d != null ? d.toString() : null;
  }

  private static StringBuilder append(StringBuilder d, String part) {
    return d == null ? new StringBuilder(part) : d.append(", ").append(part);
  }

  // Word order: checked, not checked, mixed, on, off, expanded, collapsed, invalid data,
  // then the current tiers: current, current page, current step, current location,
  // current date, current time.
  private static final String[] EN = {"checked", "not checked", "mixed", "on", "off",
      "expanded", "collapsed", "invalid data", "current", "current page", "current step",
      "current location", "current date", "current time"};

  /**
   * Every word list keeps the EN order and its 14 entries, because the position constants index
   * them.
   */
  private static final String[] ZH_HANS = {"已选中", "未选中", "部分选中", "开", "关", "已展开", "已收起",
      "数据无效", "当前", "当前页面", "当前步骤", "当前位置", "当前日期", "当前时间"};

  private static final String[] ZH_HANT = {"已選取", "未選取", "部分選取", "開啟", "關閉", "已展開",
      "已收合", "資料無效", "目前", "目前頁面", "目前步驟", "目前位置", "目前日期", "目前時間"};

  private static final String[] JA = {"チェックあり", "チェックなし", "一部選択", "オン", "オフ",
      "展開", "折りたたみ", "無効なデータ", "現在", "現在のページ", "現在のステップ",
      "現在の場所", "現在の日付", "現在の時刻"};

  private static final String[] KO = {"선택됨", "선택 안 됨", "일부 선택됨", "켬", "끔",
      "펼쳐짐", "접힘", "잘못된 데이터", "현재", "현재 페이지", "현재 단계",
      "현재 위치", "현재 날짜", "현재 시간"};

  static String[] words(Locale locale) {
    if (locale == null) return EN;
    switch (locale.getLanguage()) {
      case "zh": {
        // The script decides first, then the country. A zh locale with neither gets the Hans
        // words.
        String script = locale.getScript();
        if ("Hant".equals(script)) return ZH_HANT;
        if ("Hans".equals(script)) return ZH_HANS;
        String country = locale.getCountry();
        return ("TW".equals(country) || "HK".equals(country) || "MO".equals(country))
            ? ZH_HANT : ZH_HANS;
      }
      case "ja": return JA;
      case "ko": return KO;
      default: return EN;
    }
  }
}
