/*
 * Builds and shows dropdown menus from loosely typed list-of-map data: parse turns the data into
 * Entry trees, gravity picks the anchor side, and Popup renders one menu level at a time into a
 * PopupWindow. A submenu row rebuilds the same window's list in place through fill and then place,
 * so only one level is ever shown. The static open field tracks the shown Popup. It is set in show
 * and cleared by that popup's dismiss listener, and dismissOf uses it to close a menu that belongs
 * to a given Context. Icons are rasterized SVG bitmaps, shared across popups through an LRU cache.
 */
package com.melritec.nsh;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Dropdown menus shown as platform {@link PopupWindow}s with a rounded panel, ripple rows,
 * dividers and submenu drill-through.
 *
 * <p>Geometry:
 *
 * <ul>
 *   <li>panel width: content width clamped between 112dp and 280dp, within the visible frame
 *       minus an 8dp margin on each side;
 *   <li>panel vertical position: immediately below the anchor, with a 4dp gap;
 *   <li>panel height: natural height capped by the available space, with a 48dp minimum.
 * </ul>
 */
final class SystemMenus {

    /**
     * Applied to the icon, label and end widget of disabled rows. The int sizes below are dp
     * values passed through dp(), except the two *_SP text sizes.
     */
    private static final float DISABLED_ALPHA = 0.38f;
    private static final int LIST_PADDING = 8;
    private static final int ROW_HEIGHT = 48;
    private static final int ICON = 20;
    private static final int PADDING = 12;
    private static final int GAP = 12;
    private static final int CORNER = 12;
    private static final int ELEVATION = 8;
    private static final int OFFSET = 4;
    private static final int MARGIN = 8;
    private static final int MIN_WIDTH = 112;
    private static final int MAX_WIDTH = 280;
    private static final int TITLE_WIDTH = 200;
    /**
     * Limits Entry nesting: entries at depth 7 never get children, so at most 8 levels exist and
     * deeper items are dropped.
     */
    private static final int MAX_DEPTH = 8;
    private static final int TITLE_SP = 14;
    private static final int LABEL_SP = 16;

    /** Rasterized SVG icons, keyed by size and content. */
    private static final LruCache<String, Bitmap> BITMAPS = new LruCache<>(64);

    /** The currently shown menu, if any. */
    static Popup open;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private SystemMenus() {}

    /** Dismisses the open menu without an exit transition if it belongs to {@code owner}. */
    static void dismissOf(Context owner) {
        // Read once, so the check and the dismiss act on the same popup even if open is
        // reassigned.
        Popup popup = open;
        // Owner is matched by identity, not equals, so only the exact Context that created the
        // popup closes it.
        if (popup != null && popup.owner == owner) {
            // Clearing the exit transition makes the window vanish at once instead of animating
            // out.
            popup.window.setExitTransition(null);
            popup.dismiss();
        }
    }

    // ---------------------------------------------------------------------------------------- parsing

    /** Parses a list of menu maps into entries, skipping items that are not maps. */
    static List<Entry> parse(Object value) {
        return parse(value, 0);
    }

    /**
     * Recursive worker; depth counts from 0 at the top-level list. A non-list value gives an empty
     * list, and so does a null one.
     */
    private static List<Entry> parse(Object value, int depth) {
        List<Entry> result = new ArrayList<>();
        if (!(value instanceof List<?>)) return result;
        for (Object item : (List<?>) value) {
            if (item instanceof Map<?, ?>) {
                Map<?, ?> map = (Map<?, ?>) item;
                Entry entry = new Entry();
                // Missing or non-string id and label become "", so Entry text fields are never
                // null.
                entry.id = text(map.get("id"));
                entry.label = text(map.get("label"));
                entry.svg = map.get("svg") instanceof String ? (String) map.get("svg") : null;
                // Only a real Boolean sets checked. Any other value leaves it null, and row() then
                // shows no checkbox.
                entry.checked = map.get("checked") instanceof Boolean ? (Boolean) map.get("checked") : null;
                // The flags are true only for Boolean.TRUE, so strings like "true" or missing keys
                // count as false.
                entry.disabled = Boolean.TRUE.equals(map.get("disabled"));
                entry.destructive = Boolean.TRUE.equals(map.get("destructive"));
                entry.inline = Boolean.TRUE.equals(map.get("inline"));
                entry.singleSelection = Boolean.TRUE.equals(map.get("singleSelection"));
                // Once the depth limit is reached, the items are not parsed and the entry stays a
                // leaf, which selects its id instead of opening a submenu.
                if (depth + 1 < MAX_DEPTH) entry.items.addAll(parse(map.get("items"), depth + 1));
                result.add(entry);
            }
        }
        return result;
    }

    private static String text(Object value) {
        return value instanceof String ? (String) value : "";
    }

    // ---------------------------------------------------------------------------------------- layout

    /** Aligns the menu to the anchor side nearer the window edge; honors RTL start/end semantics. */
    static int gravity(View anchor) {
        int[] xy = new int[2];
        anchor.getLocationInWindow(xy);
        int center = xy[0] + anchor.getWidth() / 2;
        int width = anchor.getRootView().getWidth();
        boolean rtl = anchor.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        return (center > width / 2) != rtl ? Gravity.END : Gravity.START;
    }

    /** Creates a menu popup for {@code anchor}. */
    static Popup popup(Context owner, boolean dark, View anchor, int gravity, String title,
            List<Entry> rows, Consumer<String> select) {
        return new Popup(owner, dark, anchor, gravity, title, rows, select);
    }

    /** Rasterize {@code svg} to a {@code size}-px bitmap, cached by (size, content). */
    private static Bitmap bitmap(String svg, int size) {
        // The size is part of the key, so one SVG at two pixel sizes is cached twice. LruCache(64)
        // with default sizing holds at most 64 bitmaps.
        String key = size + ":" + svg;
        Bitmap cached = BITMAPS.get(key);
        if (cached != null) return cached;
        int[] info = new int[4];
        byte[] pixels;
        try {
            // Uses the system display density, not the owner Context's density used for the pixel
            // size.
            float scale = Resources.getSystem().getDisplayMetrics().density;
            pixels = Native.svg(svg.getBytes(StandardCharsets.UTF_8), size, scale, info, new float[2]);
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
        // info[0] and info[1] are treated as the bitmap width and height. A non-positive value or
        // null pixels means nothing to draw.
        if (pixels == null || info[0] <= 0 || info[1] <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(info[0], info[1], Bitmap.Config.ARGB_8888);
        // The byte array is copied as-is, so it must hold width*height*4 bytes in ARGB_8888 buffer
        // order.
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
        BITMAPS.put(key, bitmap);
        return bitmap;
    }

    /**
     * Fixed ARGB colours per theme, chosen once per Popup from the dark flag.
     */
    private static final class Palette {
        final int container;
        final int text;
        final int secondary;
        final int error;
        final int divider;
        final int ripple;

        Palette(boolean dark) {
            container = dark ? 0xff2b2930 : 0xffffffff;
            text = dark ? 0xffe6e0e9 : 0xff1d1b20;
            secondary = dark ? 0xffcac4d0 : 0xff49454f;
            error = dark ? 0xfff2b8b5 : 0xffb3261e;
            divider = dark ? 0x1fffffff : 0x1f000000;
            // Keeps text's RGB and forces alpha 0x1a. For example, 0xff1d1b20 becomes 0x1a1d1b20,
            // a faint tint of the label colour.
            ripple = text & 0x00ffffff | 0x1a000000;
        }
    }

    /** Submenu chevron drawn as a stroked path; mirrored in RTL. */
    private static final class Chevron extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        Chevron(int color, float stroke) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            // Worked example for 20px bounds: dx = 2.5 and dy = 5, so the stroke runs from 5 above
            // the centre to 2.5 right of it, then back to 5 below it.
            Rect bounds = getBounds();
            float size = Math.min(bounds.width(), bounds.height());
            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            float dx = size * 0.125f;
            float dy = size * 0.25f;
            // Negating dx flips the tip to point left, so the chevron points toward the end side
            // in RTL.
            if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) dx = -dx;
            // The path is rewound and rebuilt on every draw, so it follows the current bounds and
            // direction.
            path.rewind();
            path.moveTo(cx - dx, cy - dy);
            path.lineTo(cx + dx, cy);
            path.lineTo(cx - dx, cy + dy);
            canvas.drawPath(path, paint);
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public boolean isAutoMirrored() { return true; }
    }

    /** One parsed menu row. */
    static final class Entry {
        /**
         * Defaults mirror parse: empty text, null svg and checked, all flags false, and no
         * children.
         */
        String id = "";
        String label = "";
        String svg;
        Boolean checked;
        boolean disabled;
        boolean destructive;
        boolean inline;
        boolean singleSelection;
        final List<Entry> items = new ArrayList<>();
    }

    /** A single platform list popup plus submenu drill-through on one ViewTree. */
    static final class Popup {
        private final Context owner;
        /**
         * Themed wrapper used for every child view, so widgets such as RadioButton and CheckBox
         * match the dark or light Material theme.
         */
        private final Context context;
        private final Palette palette;
        private final float density;
        private final LinearLayout list;
        private final FrameLayout root;
        private final PopupWindow window;
        private final View anchor;
        private final int gravity;
        private final Consumer<String> select;
        /**
         * Runs after the static open field is cleared, whether the dismissal came from a
         * selection, an outside touch or dismissOf.
         */
        private Runnable onDismiss;
        /**
         * Counts only clickable rows in the current level. It feeds the list's collection size and
         * each row's item index.
         */
        private int rowCount;

        Popup(Context owner, boolean dark, View anchor, int gravity, String title, List<Entry> rows,
                Consumer<String> select) {
            this.owner = owner;
            context = new ContextThemeWrapper(owner, dark
                    ? android.R.style.Theme_Material
                    : android.R.style.Theme_Material_Light);
            palette = new Palette(dark);
            density = owner.getResources().getDisplayMetrics().density;
            this.anchor = anchor;
            this.gravity = gravity;
            this.select = select;

            window = new PopupWindow(context, null, 0, dark
                    ? android.R.style.Widget_Material_ListPopupWindow
                    : android.R.style.Widget_Material_Light_ListPopupWindow);
            GradientDrawable background = new GradientDrawable();
            background.setColor(palette.container);
            background.setCornerRadius(dp(CORNER));
            window.setBackgroundDrawable(background);
            window.setElevation(dp(ELEVATION));
            window.setOverlapAnchor(false);
            // A focusable window receives key events, so Back dismisses it. Outside touches are
            // handled by the interceptor instead of setOutsideTouchable.
            window.setFocusable(true);
            window.setOutsideTouchable(false);
            MenuOutsideTouch outsideTouch = new MenuOutsideTouch();
            window.setTouchInterceptor((view, event) -> {
                float x = event.getX();
                float y = event.getY();
                // Coordinates are relative to the popup view, so anything beyond its bounds counts
                // as outside.
                boolean outside = x < 0f || y < 0f || x >= view.getWidth() || y >= view.getHeight();
                // TAKE consumes the event, DISMISS closes the menu and consumes it, and any other
                // result lets the touch reach the popup normally.
                switch (outsideTouch.on(event.getActionMasked(), outside)) {
                    case MenuOutsideTouch.TAKE:
                        return true;
                    case MenuOutsideTouch.DISMISS:
                        window.dismiss();
                        return true;
                    default:
                        return false;
                }
            });
            window.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            window.setOnDismissListener(() -> {
                // Cleared only if this popup is still the registered one, so a newer menu shown in
                // the meantime is not forgotten.
                if (open == this) open = null;
                if (onDismiss != null) onDismiss.run();
            });

            list = new LinearLayout(context) {
                @Override
                public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(info);
                    // Reports rowCount rows in one column, as read when the node is built, so
                    // headers and dividers are not counted as items.
                    info.setCollectionInfo(AccessibilityNodeInfo.CollectionInfo.obtain(
                            rowCount, 1, false));
                }
            };
            list.setOrientation(LinearLayout.VERTICAL);
            list.setPadding(0, dp(LIST_PADDING), 0, dp(LIST_PADDING));
            ScrollView scroll = new ScrollView(context);
            scroll.addView(list, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root = new FrameLayout(context);
            root.addView(scroll, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Clips content to the same radius as the background, so row ripples and scrolled rows
            // do not paint past the rounded corners.
            root.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(CORNER));
                }
            });
            root.setClipToOutline(true);
            window.setContentView(root);
            // Builds the top level without inherited single selection; place() is deferred until
            // show().
            fill(title, rows, false);
        }

        void setOnDismissListener(Runnable action) { onDismiss = action; }

        void show() {
            // Positions and shows the window first, then registers it as the open menu.
            place(false);
            open = this;
        }

        void dismiss() { window.dismiss(); }

        /**
         * Returns the top of the view tree that holds root. The PopupWindow may wrap root in its
         * own container.
         */
        View windowRoot() { return root.getRootView(); }

        /** Finds a clickable row by its content description. */
        View row(String label) {
            // Searches only the currently filled level, so after drilling into a submenu it finds
            // submenu rows only. The first match wins.
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                CharSequence description = child.getContentDescription();
                if (child.isClickable() && description != null && label.contentEquals(description)) {
                    return child;
                }
            }
            return null;
        }

        /** Labels of the clickable rows, excluding section headers and dividers. */
        List<String> labels() {
            List<String> labels = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                // Clickability separates rows from headers and dividers, which are never made
                // clickable.
                if (child.isClickable()) labels.add(String.valueOf(child.getContentDescription()));
            }
            return labels;
        }

        /**
         * Rounds to the nearest pixel; for example, 1.5dp at density 2.75 gives 4.125, which
         * rounds to 4px.
         */
        private int dp(float value) { return Math.round(value * density); }

        private void place(boolean preserveAnchor) {
            Rect visible = new Rect();
            anchor.getWindowVisibleDisplayFrame(visible);
            int margin = dp(MARGIN);
            // Worked example at density 2 with a visible width of 1080: space = max(224, 1048) =
            // 1048 and maximum = min(560, 1048) = 560. On a frame narrower than the minimum plus
            // margins, space falls back to 224, so the panel may touch the edges.
            int space = Math.max(dp(MIN_WIDTH), visible.width() - margin * 2);
            int maximum = Math.min(dp(MAX_WIDTH), space);
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int preferred = 0;
            for (int index = 0; index < list.getChildCount(); index++) {
                View child = list.getChildAt(index);
                child.measure(unspecified, unspecified);
                int childWidth = child.getMeasuredWidth();
                // Only headers are TextViews, since rows are LinearLayouts, so a long title wraps
                // at 200dp instead of widening the panel.
                if (child instanceof TextView) childWidth = Math.min(childWidth, dp(TITLE_WIDTH));
                preferred = Math.max(preferred, childWidth);
            }
            int minimum = Math.min(dp(MIN_WIDTH), maximum);
            // Preferred 300 gives max(224, min(300, 560)) = 300. A tiny preferred width is raised
            // to 224, and a huge one is cut to 560.
            int width = Math.max(minimum, Math.min(preferred, maximum));
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), unspecified);
            int offset = dp(OFFSET);
            // The space the window can use below the anchor at this vertical offset, less a margin
            // so the panel does not touch the frame edge.
            int maxHeight = window.getMaxAvailableHeight(anchor, offset) - margin;
            // The natural height is cut to the available space, and the ScrollView then scrolls
            // the rest. It never drops below one row height.
            int height = Math.max(dp(ROW_HEIGHT), Math.min(root.getMeasuredHeight(), maxHeight));

            int absolute = Gravity.getAbsoluteGravity(gravity, anchor.getLayoutDirection())
                    & Gravity.HORIZONTAL_GRAVITY_MASK;
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            int x;
            if (absolute == Gravity.RIGHT) {
                // For right alignment, the panel's right edge lines up with the anchor's right
                // edge. For example, an anchor at 900 with width 100 and a panel width of 300
                // gives x = 700.
                x = location[0] + anchor.getWidth() - width;
            } else {
                x = location[0];
            }
            // Keeps the panel inside the visible frame minus the margin. For example, x = 5 with
            // left 0 and margin 16 clamps to 16, which gives an offset of 11.
            int clamped = Math.max(visible.left + margin, Math.min(x, visible.right - margin - width));
            // The offset is relative to where the platform's own left or right drop-down alignment
            // would place the panel, which equals x.
            int horizontalOffset = clamped - x;
            window.setWidth(width);
            window.setHeight(height);
            if (preserveAnchor) {
                // Drill-through reuses the shown window and only moves or resizes it. Showing it
                // again while visible is not attempted.
                window.update(anchor, horizontalOffset, offset, width, height);
            } else {
                window.showAsDropDown(anchor, horizontalOffset, offset,
                        absolute == Gravity.RIGHT ? Gravity.RIGHT : Gravity.LEFT);
            }
        }

        private void fill(String title, List<Entry> rows, boolean singleSelection) {
            // Rebuilds the level from scratch and restarts row indices at 0 for accessibility. For
            // example, [A, inline "Sort"{x, y}, B] becomes A, divider, header, x, y, divider, B,
            // with rowCount 4.
            list.removeAllViews();
            rowCount = 0;
            // Decided across the whole level, including inline sections, so every row reserves the
            // icon slot and labels line up.
            boolean withIcons = hasIcon(rows);
            if (title != null && !title.isEmpty()) list.addView(header(title));
            boolean needsDivider = false;
            for (Entry row : rows) {
                // An inline entry with no items falls through and is drawn as a plain leaf row.
                if (row.inline && !row.items.isEmpty()) {
                    // Inline sections get a leading divider only when rows precede them.
                    if (rowCount > 0) list.addView(divider());
                    if (!row.label.isEmpty()) list.addView(header(row.label));
                    for (Entry child : row.items) {
                        // Section rows take the section's own singleSelection, not the level's.
                        list.addView(row(child, row.singleSelection, withIcons));
                    }
                    // Makes the next plain row start with a divider. Consecutive sections get
                    // theirs from the rowCount check instead.
                    needsDivider = true;
                } else {
                    if (needsDivider) {
                        list.addView(divider());
                        needsDivider = false;
                    }
                    list.addView(row(row, singleSelection, withIcons));
                }
            }
        }

        /**
         * Replaces the current level inside the same window and repositions it. The earlier
         * level's views are discarded.
         */
        private void open(Entry row) {
            fill(row.label, row.items, row.singleSelection);
            place(true);
            // Move accessibility focus to the first view of the submenu.
            View first = list.getChildAt(0);
            if (first != null) {
                // Posted so focus is requested after the new views have been attached and laid
                // out.
                first.post(() -> first.performAccessibilityAction(
                        AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null));
            }
        }

        private static boolean hasIcon(List<Entry> rows) {
            for (Entry row : rows) {
                if (row.svg != null && !row.svg.isEmpty()) return true;
                // Recurses only into inline sections. Submenu children render on their own level
                // and decide icons there.
                if (row.inline && hasIcon(row.items)) return true;
            }
            return false;
        }

        private TextView header(String title) {
            TextView view = new TextView(context);
            view.setText(title);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_SP);
            view.setTextColor(palette.secondary);
            // Lets titles wrap to two lines, which pairs with the 200dp width cap in place().
            view.setMaxLines(2);
            view.setEllipsize(TextUtils.TruncateAt.END);
            view.setPadding(dp(PADDING), dp(4), dp(PADDING), dp(8));
            // Headings are marked only on API 28 and up, where this call exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setAccessibilityHeading(true);
            return view;
        }

        private View divider() {
            View view = new View(context);
            view.setBackgroundColor(palette.divider);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
            params.setMargins(0, dp(8), 0, dp(8));
            view.setLayoutParams(params);
            return view;
        }

        private View row(Entry row, boolean inheritedSingle, boolean withIcons) {
            boolean submenu = !row.items.isEmpty();
            // Submenu rows never take a choice role. Radio semantics apply only to leaves inside a
            // single-selection level, even when checked is null.
            boolean single = !submenu && inheritedSingle;
            boolean checkbox = !submenu && !single && row.checked != null;
            boolean checked = Boolean.TRUE.equals(row.checked);
            int labelColor = row.destructive ? palette.error : palette.text;
            // Zero-based position among clickable rows, reported as the accessibility collection
            // item index.
            int index = rowCount++;
            LinearLayout view = new LinearLayout(context) {
                @Override
                public CharSequence getAccessibilityClassName() {
                    // Screen readers distinguish choice semantics from their explicit checked state.
                    if (single) return RadioButton.class.getName();
                    if (checkbox) return CheckBox.class.getName();
                    return Button.class.getName();
                }

                @Override
                public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(info);
                    if (single || checkbox) {
                        info.setCheckable(true);
                        info.setChecked(checked);
                    }
                    info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(
                            index, 1, 0, 1, false));
                }
            };
            view.setOrientation(LinearLayout.HORIZONTAL);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setMinimumHeight(dp(ROW_HEIGHT));
            view.setPadding(dp(PADDING), 0, dp(PADDING), 0);
            // The opaque mask only bounds the ripple to the row. With null content, the row has no
            // fill of its own.
            view.setBackground(new RippleDrawable(ColorStateList.valueOf(palette.ripple), null,
                    new ColorDrawable(0xffffffff)));
            view.setContentDescription(row.label);
            // A disabled row stays clickable but delivers no clicks, and its children are faded
            // through alpha.
            view.setEnabled(!row.disabled);
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(ignored -> {
                if (submenu) {
                    open(row);
                } else {
                    // The selection callback runs before dismiss, so it fires ahead of the dismiss
                    // listener.
                    select.accept(row.id);
                    window.dismiss();
                }
            });
            float alpha = row.disabled ? DISABLED_ALPHA : 1f;

            if (withIcons) {
                ImageView icon = new ImageView(context);
                Drawable drawable = icon(row, labelColor);
                // The ImageView is added even without a drawable, keeping the slot so labels stay
                // aligned with icon rows.
                if (drawable != null) icon.setImageDrawable(drawable);
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                icon.setAlpha(alpha);
                icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(ICON), dp(ICON));
                params.setMarginEnd(dp(GAP));
                view.addView(icon, params);
            }

            TextView text = new TextView(context);
            text.setText(row.label);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, LABEL_SP);
            text.setTextColor(labelColor);
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setAlpha(alpha);
            text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Zero width with weight 1 lets the label take the leftover space and ellipsize, which
            // pushes the end widget to the row's end.
            view.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            View end = null;
            if (submenu) {
                end = new ImageView(context);
                ((ImageView) end).setImageDrawable(new Chevron(palette.secondary, dp(1.5f)));
                view.addView(end, endParams(dp(ICON)));
            } else if (single || checkbox) {
                CompoundButton control = single ? new RadioButton(context) : new CheckBox(context);
                control.setChecked(checked);
                // Shows the checked state at once instead of animating into it when the row is
                // built.
                control.jumpDrawablesToCurrentState();
                control.setButtonTintList(ColorStateList.valueOf(palette.text));
                control.setBackground(null);
                // Not clickable or focusable, so taps and focus go to the row, whose click
                // listener selects it.
                control.setClickable(false);
                control.setFocusable(false);
                end = control;
                view.addView(end, endParams(ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            if (end != null) {
                end.setAlpha(alpha);
                // Hidden from accessibility because the row node already reports the checked state
                // and role.
                end.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
            return view;
        }

        private LinearLayout.LayoutParams endParams(int size) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMarginStart(dp(GAP));
            return params;
        }

        private Drawable icon(Entry row, int color) {
            if (row.svg == null || row.svg.isEmpty()) return null;
            // Rasterized at the icon's pixel size, so the bitmap fills the 20dp slot without
            // scaling.
            Bitmap bitmap = SystemMenus.bitmap(row.svg, dp(ICON));
            if (bitmap == null) return null;
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            drawable.setTint(color);
            // SRC_IN keeps the bitmap's alpha shape but replaces its colour with the label colour,
            // so destructive rows get error-coloured icons.
            drawable.setTintMode(PorterDuff.Mode.SRC_IN);
            return drawable;
        }
    }
}
