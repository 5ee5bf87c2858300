/*
 * Makes a plain View into a region with a system popup menu. Props set the menu items, title,
 * enabled state, and the accessibility label and hint. A long press or context click calls show,
 * which opens one SystemMenus popup at a time and emits "select" with the chosen id. shown holds
 * the open popup; the dismiss listener clears it, and destroy clears it and dismisses the popup.
 */
package com.melritec.nsh;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * A region whose menu opens on a long press or a context click, reporting the chosen item as a
 * `select` component event.
 */
final class ContextMenuComponent implements NshComponent
{
    private final Context context;
    private final NshComponentContext events;
    /**
     * Read on every show, so each popup takes the appearance current at that moment.
     */
    private final BooleanSupplier night;
    private final View region;
    private SystemMenus.Popup shown;
    /**
     * Starts empty, so show refuses until an "items" prop has arrived.
     */
    private List<SystemMenus.Entry> items = new ArrayList<>();
    private String title;
    private String accessibilityHint;

    ContextMenuComponent(Context context, NshComponentContext events, BooleanSupplier night)
    {
        this.context = context;
        this.events = events;
        this.night = night;
        // The hint is re-applied every time node info is built.
        region = new View(context) {
            @Override
            public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
            {
                super.onInitializeAccessibilityNodeInfo(info);
                info.setHintText(accessibilityHint);
            }
        };
        // show's result is the long-click listener's answer, so a refused menu leaves the press
        // unhandled.
        region.setOnLongClickListener(v -> show());
        region.setOnContextClickListener(v -> show());
    }

    @Override
    public View view()
    {
        return region;
    }

    @Override
    public void setProp(String name, Object value)
    {
        switch (name)
        {
            // Props with unknown names are ignored.
            case "items" -> items = SystemMenus.parse(value);
            // Any non-String value, null included, clears the title.
            case "title" -> title = value instanceof String s ? s : null;
            // Only Boolean true disables the region; null or any other value enables it.
            case "disabled" -> region.setEnabled(!Boolean.TRUE.equals(value));
            case "accessibilityLabel" ->
                region.setContentDescription(value instanceof String s ? s : null);
            case "accessibilityHint" -> {
                String hint = value instanceof String s ? s : null;
                // Accessibility is notified only when the hint actually changes, so services
                // re-read the node info.
                if (!Objects.equals(accessibilityHint, hint))
                {
                    accessibilityHint = hint;
                    // A region with no parent sends no notification. The new hint is still used
                    // the next time node info is built.
                    ViewParent parent = region.getParent();
                    if (parent != null) parent.notifySubtreeAccessibilityStateChanged(region, region,
                            AccessibilityEvent.CONTENT_CHANGE_TYPE_UNDEFINED);
                }
            }
            default -> {}
        }
    }

    /** Returns whether a menu opened, which the long press takes as handled. */
    private boolean show()
    {
        // Only one popup is shown at a time. An empty item list, a detached region or a disabled
        // one, which a context click still reaches, does nothing.
        if (shown != null || items.isEmpty() || !region.isAttachedToWindow() || !region.isEnabled())
            return false;

        SystemMenus.Popup popup = SystemMenus.popup(context,
                night.getAsBoolean(), region, SystemMenus.gravity(region), title, items,
                id -> events.emit("select", id));
        popup.setOnDismissListener(() -> {
            // Clears shown only if this popup is still the current one, so a late dismiss cannot
            // clear a newer popup.
            if (shown == popup) shown = null;
        });
        // Set before show() so that any later press finds a popup already open and is refused.
        shown = popup;
        popup.show();
        return true;
    }

    @Override
    public void destroy()
    {
        SystemMenus.Popup current = shown;
        // shown is cleared first, so the dismiss listener finds a mismatch and leaves it null.
        shown = null;
        if (current != null) current.dismiss();
    }
}
