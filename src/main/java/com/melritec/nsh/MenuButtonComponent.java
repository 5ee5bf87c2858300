/*
 * Provides a focusable, clickable plain View that reports itself to accessibility as a Button.
 * setProp stores menu items, a title, the enabled state and accessibility text. A click opens a
 * SystemMenus popup anchored to the view, and picking an entry emits "select" with that entry's
 * id. At most one popup is tracked in shown, and it is cleared on dismiss or by destroy.
 */
package com.melritec.nsh;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

final class MenuButtonComponent implements NshComponent
{
    static final String NAME = "nsh/menu-button";

    private final Context context;
    private final NshComponentContext events;
    /**
     * Read on each show, so every popup uses the current night setting.
     */
    private final BooleanSupplier night;
    private final View button;
    private SystemMenus.Popup shown;
    private List<SystemMenus.Entry> items = new ArrayList<>();
    private String title;
    private String accessibilityHint;

    MenuButtonComponent(Context context, NshComponentContext events, BooleanSupplier night)
    {
        this.context = context;
        this.events = events;
        this.night = night;
        button = new View(context) {
            @Override
            public CharSequence getAccessibilityClassName()
            {
                return Button.class.getName();
            }

            @Override
            public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
            {
                super.onInitializeAccessibilityNodeInfo(info);
                // The hint stored by setProp is applied each time the node info is built.
                info.setHintText(accessibilityHint);
            }
        };
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(v -> show());
    }

    @Override
    public View view()
    {
        return button;
    }

    @Override
    public void setProp(String name, Object value)
    {
        switch (name)
        {
            case "items" -> items = SystemMenus.parse(value);
            case "title" -> title = value instanceof String s ? s : null;
            // Any value other than Boolean.TRUE, including null, enables the button.
            case "disabled" -> button.setEnabled(!Boolean.TRUE.equals(value));
            case "accessibilityLabel" ->
                button.setContentDescription(value instanceof String s ? s : null);
            case "accessibilityHint" -> {
                String hint = value instanceof String s ? s : null;
                // Only a real change notifies, and only when the view has a parent, so
                // accessibility services rebuild the node and pick up the new hint.
                if (!Objects.equals(accessibilityHint, hint))
                {
                    accessibilityHint = hint;
                    ViewParent parent = button.getParent();
                    if (parent != null) parent.notifySubtreeAccessibilityStateChanged(button, button,
                            AccessibilityEvent.CONTENT_CHANGE_TYPE_UNDEFINED);
                }
            }
            default -> {}
        }
    }

    private void show()
    {
        // No second popup opens while one is shown, and none opens for an empty item list or a
        // detached button.
        if (shown != null || items.isEmpty() || !button.isAttachedToWindow())
            return;

        SystemMenus.Popup popup = SystemMenus.popup(context,
                night.getAsBoolean(), button, SystemMenus.gravity(button), title, items,
                id -> events.emit("select", id));
        popup.setOnDismissListener(() -> {
            // The identity check stops a late dismiss of an older popup from clearing a newer one.
            if (shown == popup) shown = null;
        });
        shown = popup;
        popup.show();
    }

    @Override
    public void destroy()
    {
        SystemMenus.Popup current = shown;
        // shown is cleared before dismiss, so the dismiss listener finds no match and leaves it
        // null.
        shown = null;
        if (current != null) current.dismiss();
    }
}
