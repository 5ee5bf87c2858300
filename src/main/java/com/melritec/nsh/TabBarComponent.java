/*
 * Builds the native bottom tab bar as a horizontal strip holding one equally wide item view per
 * entry of the `items` prop. Props arrive through `setProp` and update the shared fields
 * `selected`, `tint` and `items`, which the inner `Item` and `Bar` views read directly. `select`
 * and `paint` then restyle each item, and a tap on an item updates the selection locally before
 * emitting `change` with its index. Hidden state from the app prop and from navigation goes
 * through `visibility` and then `apply`, which shows or hides the bar, optionally with a slide. On
 * each layout, `Bar` pads itself clear of system insets and reports its height, including the
 * bottom inset, through `events.setSize`.
 */
package com.melritec.nsh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The native bottom tab bar: an 80dp strip of icon and label items that
 * reports a selection change as a `change` component event.
 *
 * <p>Each item is clickable and exposes its selected state through
 * accessibility, and the bar exposes the tab collection.
 */
final class TabBarComponent implements NshComponent {
    /// The component's name.
    static final String NAME = "nsh/tab-bar";

    // Geometry and text sizes, in dp and sp.
    private static final float BAR_DP = 80;
    private static final float ICON_DP = 24;
    private static final float LABEL_SP = 12;
    private static final float BADGE_SP = 11;
    /**
     * The badge height: a text badge is at least this wide and at most twice this wide, with a
     * quarter of it as side padding and half of it as corner radius, which makes a full pill.
     */
    private static final float BADGE_DP = 16;
    /**
     * The diameter of the dot drawn for an empty badge.
     */
    private static final float DOT_DP = 6;
    /// The selection pill behind the icon.
    private static final float INDICATOR_W_DP = 64;
    private static final float INDICATOR_H_DP = 32;
    /// The icon names already reported as missing, so each is logged once.
    private static final Set<String> logged = Collections.synchronizedSet(new HashSet<>());

    private final Context context;
    private final NshComponentContext events;
    /**
     * Read on every paint rather than cached, so colours follow the current day/night state.
     */
    private final BooleanSupplier night;
    /**
     * Pixels per dp, used by `px` and to convert the bottom inset back to dp in `Bar.onLayout`.
     */
    private final float density;
    private final Bar bar;
    /**
     * Entry i is the item built from the i-th `items` entry and is also the i-th child of `bar`.
     */
    private final List<Item> items = new ArrayList<>();
    /// Combines the app's `hidden` prop with the navigation state.
    private final BottomBarVisibility visibility = new BottomBarVisibility();
    /// The bottom inset last reported, so the size is only set again when it
    /// changes.
    private int inset;
    /// The selected item's index.
    private int selected;
    /// The tint from the `tint` prop as ARGB, or null for the default colours.
    private Integer tint;
    /// The hidden state last applied to the bar.
    private boolean appliedHidden;

    TabBarComponent(Context context, NshComponentContext events,
            BooleanSupplier night) {
        this.context = context;
        this.events = events;
        this.night = night;
        density = context.getResources().getDisplayMetrics().density;
        bar = new Bar(context);
        // Reports the bare 80dp height before any inset is known; `inset` starts at 0, so a later
        // layout only resizes when the bar actually sits over a navigation inset.
        events.setSize(0, BAR_DP);
    }

    @Override
    public View view() {
        return bar;
    }

    @Override
    public void setProp(String name, Object value) {
        // A `$`-prefixed name is treated like the bare name, so `$tint` sets the tint.
        if (name.startsWith("$"))
            name = name.substring(1);
        switch (name) {
            case "items" -> setItems(value instanceof List<?> list ? list : null);
            case "selectedIndex" -> {
                // Only whole numbers are accepted: 2.0 gives 2, while 1.5 or a non-number gives 0.
                // A negative index or one past the end leaves no item selected.
                selected = value instanceof Number number && number.doubleValue() == number.intValue()
                        ? number.intValue()
                        : 0;
                select();
            }
            // Any value other than Boolean true shows the bar.
            case "hidden" -> setHidden(Boolean.TRUE.equals(value));
            // A colour string that does not parse, or a non-string value, gives null and restores
            // the default colours.
            case "tint" -> setTint(value instanceof String color ? argb(color) : null);
            default -> {
                // Other props are ignored.
            }
        }
    }

    /// Hides or shows the bar for navigation, optionally animated.
    void setNavigationHidden(boolean hidden, boolean animated) {
        visibility.setNavigation(hidden);
        apply(animated);
    }

    private void setHidden(boolean value) {
        visibility.setApp(value);
        // A change to the app prop never animates.
        apply(false);
    }

    /// Applies the combined hidden state; when animated, the bar slides off or
    /// onto the bottom edge with a 250ms decelerate tween.
    private void apply(boolean animated) {
        var value = visibility.hidden();
        // Repeating the same state does nothing, so a running slide is not restarted.
        if (value == appliedHidden)
            return;
        appliedHidden = value;
        // The listener is cleared before cancelling so that a pending hide listener cannot receive
        // the cancellation's end callback.
        bar.animate().setListener(null);
        bar.animate().cancel();
        // A height of 0 means the bar has not been laid out and has no distance to slide, so it
        // switches directly and drops any leftover translation.
        if (!animated || bar.getHeight() == 0) {
            bar.setTranslationY(0);
            bar.setVisibility(value ? View.GONE : View.VISIBLE);
            return;
        }
        var duration = 250L;
        var curve = new DecelerateInterpolator(1.5f);
        if (value) {
            // Slides down by its own height, which moves it fully past its bottom edge.
            bar.animate()
                    .translationY(bar.getHeight())
                    .setDuration(duration)
                    .setInterpolator(curve)
                    .setListener(new AnimatorListenerAdapter() {
                        private boolean cancelled;
                        @Override public void onAnimationCancel(Animator animation) { cancelled = true; }
                        @Override public void onAnimationEnd(Animator animation) {
                            // The bar is removed only when this slide ran to completion and the
                            // state is still hidden; the translation is then reset so the next
                            // show starts from the laid-out position.
                            if (cancelled || !appliedHidden) return;
                            bar.setVisibility(View.GONE);
                            bar.setTranslationY(0);
                        }
                    })
                    .start();
        } else {
            // A bar that is gone starts one height below its place and slides up; a bar still
            // visible partway through a hide slides up from where it currently is.
            if (bar.getVisibility() != View.VISIBLE) {
                bar.setTranslationY(bar.getHeight());
                bar.setVisibility(View.VISIBLE);
            }
            bar.animate()
                    .translationY(0)
                    .setDuration(duration)
                    .setInterpolator(curve)
                    .setListener(null)
                    .start();
        }
    }

    private void setTint(Integer color) {
        // `Objects.equals` treats two nulls as equal, so an unchanged tint causes no repaint.
        if (Objects.equals(color, tint))
            return;
        tint = color;
        paint();
    }

    /// `#RRGGBB` or `#RRGGBBAA` (the `#` optional) as one ARGB int. Anything
    /// else reads as null (no tint).
    private static Integer argb(String hex) {
        var digits = hex.startsWith("#") ? hex.substring(1) : hex;
        if (digits.length() != 6 && digits.length() != 8) return null;
        try {
            // Example: "#336699" becomes 0x336699FF and "#33669980" becomes 0x33669980. A `long`
            // is used because eight hex digits can exceed the int range, and non-hex digits throw
            // and yield null.
            var value = digits.length() == 6 ? Long.parseLong(digits + "ff", 16)
                                             : Long.parseLong(digits, 16);
            // The trailing alpha byte moves to the top and RGB shifts down: 0x336699FF becomes
            // 0xFF336699.
            return (int) (((value & 0xFF) << 24) | (value >>> 8));
        } catch (NumberFormatException e) { return null; }
    }

    /// Rebuilds the item strip from the `items` prop.
    private void setItems(List<?> values) {
        // Every call discards all item views and builds new ones, even for an unchanged list.
        bar.removeAllViews();
        items.clear();
        if (values != null)
            for (var index = 0; index < values.size(); index++) {
                // A non-map entry still produces an item, with an empty title and no icon.
                var map = values.get(index) instanceof Map<?, ?> entry ? entry : Map.<Object, Object>of();
                var item = new Item(context, index, string(map.get("title")), string(map.get("icon")),
                        map.get("badge") instanceof String badge ? badge : null);
                items.add(item);
                // Zero width with weight 1 shares the bar's width equally among the items.
                bar.addView(item, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
        paint();
        // Runs after `paint`; each `setSelected` repaints its item again with the current
        // selection.
        select();
    }

    private static String string(Object value) {
        return value instanceof String string ? string : "";
    }

    private void select() {
        for (var item : items) {
            // With an out-of-range `selected`, no item matches.
            item.setSelected(item.index == selected);
        }
    }

    private void paint() {
        var dark = night.getAsBoolean();
        bar.setBackgroundColor(color(dark ? 0xFF21_1F26 : 0xFFF3_EDF7, dark ? android.R.color.system_neutral1_900 : android.R.color.system_neutral1_50));
        for (var item : items) {
            item.paint(dark);
        }
    }

    /// The system palette colour on API 31+, the given ARGB below it.
    private int color(int argb, int resId) {
        // From S onward, the palette resource replaces the ARGB fallback entirely.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? context.getColor(resId) : argb;
    }

    private int px(float dp) {
        // Example: 24dp at density 2.75 becomes 66px.
        return Math.round(dp * density);
    }

    private static int navigationInset(WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
        // Below R, the whole system-window bottom inset is used.
        return insets.getSystemWindowInsetBottom();
    }

    /// The horizontal insets (navigation bars plus the display cutout) as
    /// `[left, right]`.
    private static int[] sideInsets(WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            var sides = insets.getInsets(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
            return new int[] {sides.left, sides.right};
        }
        return new int[] {insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetRight()};
    }

    /**
     * Delegates to `Bar`, which repaints only when the day/night state has flipped.
     */
    void appearanceChanged() { bar.appearanceChanged(); }

    private static String spokenBadge(String badge) {
        if (badge == null) return null;
        // A badge with text is spoken as it is; an empty badge (the dot) is spoken as a platform
        // string looked up by name, or not at all if that string is absent.
        if (!badge.isEmpty()) return badge;
        var system = Resources.getSystem();
        var id = system.getIdentifier(
                "notification_hidden_text", "string", "android");
        return id != 0 ? system.getString(id) : null;
    }

    /// The drawable named by an item's icon, from the app's package or, with an
    /// `android:` prefix, the platform's. A missing name is logged once and
    /// yields null.
    private static Drawable drawable(Context context, String icon) {
        // An empty icon name leaves the item without an image and logs nothing.
        if (icon.isEmpty()) return null;
        var defaultPackage = context.getPackageName();
        if (icon.startsWith("android:")) {
            defaultPackage = "android";
            icon = icon.substring("android:".length());
        }
        var resources = context.getResources();
        // `getIdentifier` returns 0 when no drawable has that name in the chosen package.
        var id = resources.getIdentifier(icon, "drawable", defaultPackage);
        if (id == 0) {
            // `add` returns false for a name already present, so each missing name is warned about
            // once per process.
            if (logged.add(icon))
                Log.w("nsh", "TabBar: no drawable is named `" + icon + "`");
            return null;
        }
        try {
            // A failure while loading the drawable yields no image instead of propagating.
            return context.getDrawable(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /// One item: an icon with an optional badge in an indicator, the label below.
    /// Selection is a rounded background behind the icon and a tint on both.
    private final class Item extends LinearLayout {
        /**
         * The item's fixed position, compared with `selected` and reported to accessibility.
         */
        private final int index;
        private final FrameLayout indicator;
        private final ImageView icon;
        private final TextView label;
        private final TextView badge;
        /**
         * Serves as the indicator background when selected and as the template for the ripple
         * mask.
         */
        private final GradientDrawable pill = new GradientDrawable();
        private final GradientDrawable badgePill = new GradientDrawable();

        Item(Context context, int index, String title, String glyph, String badge) {
            super(context);
            this.index = index;
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            setPadding(0, px(12), 0, px(16));
            setClickable(true); setFocusable(true);
            var spokenBadge = spokenBadge(badge);
            // Example: title "Inbox" with badge "3" is announced as "Inbox, 3".
            setContentDescription(spokenBadge == null ? title : title + ", " + spokenBadge);
            // The selection updates locally before the event is emitted, so the bar shows the tap
            // without waiting for a new `selectedIndex` prop.
            setOnClickListener(view -> { selected = index; select(); events.emit("change", index); });
            pill.setCornerRadius(px(16));

            indicator = new FrameLayout(context);
            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            var image = drawable(context, glyph);
            if (image != null) icon.setImageDrawable(image);
            indicator.addView(icon,
                    new FrameLayout.LayoutParams(px(ICON_DP), px(ICON_DP), Gravity.CENTER));
            addView(indicator, new LayoutParams(px(INDICATOR_W_DP), px(INDICATOR_H_DP)));
            if (badge != null) {
                this.badge = new TextView(context);
                // The badge is already part of the item's content description, so its own node is
                // hidden to avoid reading it twice.
                this.badge.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                this.badge.setBackground(badgePill);
                FrameLayout.LayoutParams badgeParams;
                if (badge.isEmpty()) {
                    /// An empty badge is drawn as a dot.
                    badgePill.setCornerRadius(px(DOT_DP / 2));
                    badgeParams = new FrameLayout.LayoutParams(px(DOT_DP), px(DOT_DP), Gravity.TOP | Gravity.START);
                    // The icon is centred in the 64dp indicator and spans 20dp to 44dp, so a start
                    // margin of 32 + 12 − 6 = 38dp ends the dot at the icon's end edge; the top
                    // margin of (32 − 24) / 2 = 4dp aligns the dot with the icon's top.
                    badgeParams.setMarginStart(px(INDICATOR_W_DP / 2 + ICON_DP / 2 - DOT_DP));
                    badgeParams.topMargin = px((INDICATOR_H_DP - ICON_DP) / 2);
                } else {
                    this.badge.setText(badge); this.badge.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_LTR);
                    this.badge.setSingleLine(); this.badge.setEllipsize(TextUtils.TruncateAt.END);
                    this.badge.setGravity(Gravity.CENTER); this.badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, BADGE_SP);
                    this.badge.setTypeface(TextLayouts.weighted(Typeface.DEFAULT, 500, false, 500, false));
                    this.badge.setIncludeFontPadding(false); this.badge.setMinWidth(px(BADGE_DP));
                    this.badge.setMaxWidth(px(BADGE_DP * 2));
                    this.badge.setPadding(px(BADGE_DP / 4), 0, px(BADGE_DP / 4), 0);
                    badgePill.setCornerRadius(px(BADGE_DP / 2));
                    badgeParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, px(BADGE_DP), Gravity.TOP | Gravity.START);
                    // A text badge starts at the indicator's horizontal centre (32dp), 2dp from
                    // the top, and is 16dp to 32dp wide, with longer text ellipsized.
                    badgeParams.setMarginStart(px(INDICATOR_W_DP / 2));
                    badgeParams.topMargin = px(2);
                }
                indicator.addView(this.badge, badgeParams);
            } else {
                this.badge = null;
            }

            label = new TextView(context);
            label.setText(title);
            label.setSingleLine();
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setGravity(Gravity.CENTER);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, LABEL_SP);
            label.setTypeface(TextLayouts.weighted(Typeface.DEFAULT, 400, false, 500, false));
            var labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = px(4);
            addView(label, labelParams);
        }

        void textSize() {
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, LABEL_SP);
            // The dot badge has no text, so only a badge with text gets its size reapplied.
            if (badge != null && badge.length() > 0)
                badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, BADGE_SP);
        }

        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            // The pill sits behind the selected item's icon.
            indicator.setBackground(selected ? pill : null);
            // Repainting is needed because the label and icon colours depend on the selection.
            paint(night.getAsBoolean());
        }

        /// Recolours the item for the current selection, tint and day/night
        /// state.
        void paint(boolean dark) {
            var selected = isSelected();
            // With a tint, the pill keeps the tint's RGB and scales its alpha to 31/255: tint
            // 0xFF336699 gives a pill colour of 0x1F336699.
            pill.setColor(tint != null ? (tint & 0x00FF_FFFF) | (31 * (tint >>> 24) / 255) << 24 : color(dark ? 0xFF4A_4458 : 0xFFE8_DEF8, dark ? android.R.color.system_accent2_700 : android.R.color.system_accent2_100));
            var activeIcon = tint != null ? tint
                                         : color(dark ? 0xFFE8_DEF8 : 0xFF1D_192B, dark ? android.R.color.system_accent2_100 : android.R.color.system_accent2_900);
            // Unselected icons ignore the tint and always use the neutral colour.
            var iconTint = selected ? activeIcon
                         : color(dark ? 0xFFCA_C4D0 : 0xFF49_454F, dark ? android.R.color.system_neutral2_200 : android.R.color.system_neutral2_700);
            /// The selected label takes the tint or the strong neutral; an
            /// unselected label matches its icon.
            label.setTextColor(selected ? tint != null ? tint
                                                       : color(dark ? 0xFFE6_E0E9 : 0xFF1D_1B20, dark ? android.R.color.system_neutral1_100 : android.R.color.system_neutral1_900)
                                        : iconTint);
            icon.setImageTintList(ColorStateList.valueOf(iconTint));
            if (badge != null) {
                // Badge colours depend only on day/night and ignore both the tint and the system
                // palette.
                badgePill.setColor(dark ? 0xFFF2_B8B5 : 0xFFB3_261E);
                badge.setTextColor(dark ? 0xFF60_1410 : 0xFFFF_FFFF);
            }
            /// Press ripple in the icon colour, masked to the pill's shape.
            indicator.setForeground(new RippleDrawable(
                    ColorStateList.valueOf(iconTint & 0x00FF_FFFF | 0x1F00_0000),
                    null, pill.getConstantState().newDrawable()));
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName("android.widget.TabWidget");
            // Row 0, column `index`, single spans, not a heading; together with the bar's
            // collection info, this places each tab in a grid one row high with one column per
            // item.
            info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(
                    0, 1, index, 1, false, isSelected()));
            info.setSelected(isSelected());
        }
    }

    private final class Bar extends LinearLayout {
        /**
         * The day/night state at the last repaint, compared against the current state in
         * `appearanceChanged`.
         */
        private boolean wasNight;

        Bar(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.TOP);
            wasNight = night.getAsBoolean();
        }

        @Override
        public WindowInsets onApplyWindowInsets(WindowInsets insets) {
            // Forces a layout pass so that `onLayout` recomputes the padding and reported size
            // from the new insets.
            requestLayout();
            return super.onApplyWindowInsets(insets);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // While hidden, the last padding and reported size are kept unchanged.
            if (visibility.hidden() || getVisibility() != VISIBLE)
                return;
            // Pads the bar clear of the bottom navigation inset and the side
            // insets, and reports its height including the bottom inset.
            var insets = getRootWindowInsets();
            var inset = insets != null && getRootView() != null ? navigationInset(insets) : 0;
            var leftInset = 0;
            var rightInset = 0;
            if (insets != null && getRootView() != null) {
                var origin = new int[2];
                getLocationInWindow(origin);
                // Where the bar's bottom rests, without any in-flight slide.
                var restingBottom = (origin[1] - Math.round(getTranslationY()))
                        + getHeight();
                var windowBottom = getRootView().getHeight();
                var shown = navigationInset(insets);
                // The inset only counts when the bar reaches into it.
                if (shown > 0 && restingBottom < windowBottom - shown) shown = 0;
                inset = shown;
                var sides = sideInsets(insets);
                // Only the part of each side inset the bar itself sits under.
                leftInset = Math.max(0, sides[0] - origin[0]);
                rightInset = Math.max(0, sides[1] - (getRootView().getWidth()
                        - origin[0] - getWidth()));
            }
            if (inset != TabBarComponent.this.inset) {
                TabBarComponent.this.inset = inset;
                // The inset is converted back to dp: 132px at density 2.75 adds 48dp, giving a
                // reported height of 128dp.
                events.setSize(0, BAR_DP + inset / density);
            }
            if (leftInset != getPaddingLeft() || rightInset != getPaddingRight()
                    || inset != getPaddingBottom()) {
                // Padding set during layout takes effect only on the next pass, which is posted
                // rather than requested in place; that pass finds the padding unchanged and stops.
                setPadding(leftInset, 0, rightInset, inset);
                post(this::requestLayout);
            }
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfiguration) {
            super.onConfigurationChanged(newConfiguration);
            // Reapply colours and text sizes after a configuration change.
            appearanceChanged();
            // Reapplies the sp sizes to every item's label and to each badge that has text.
            for (var item : items) item.textSize();
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            // Describes one row with one column per item, not hierarchical, to match each item's
            // collection info.
            info.setCollectionInfo(AccessibilityNodeInfo.CollectionInfo.obtain(
                    1, items.size(), false));
        }

        void appearanceChanged() {
            var dark = night.getAsBoolean();
            // Unchanged day/night state skips the repaint.
            if (dark == wasNight) return;
            wasNight = dark;
            paint();
        }
    }

}
