package com.melritec.nsh;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.Objects;

/**
 * One selection handle, drawn from the theme's text-select-handle drawable
 * in its own popup window. Touches on the handle are reported to its
 * {@link Owner} as positions of the handle's bearing point.
 */
final class SelectionHandle extends View {

    /** Drag owner: notified on grab, on each move, and on release. */
    interface Owner {
        void handleDown();
        void handleMoved(boolean start, float windowX, float windowY);
        void handleUp();
    }

    final boolean start;

    private final View anchor;
    private final Owner owner;
    private final PopupWindow popup;
    // the bearing point's offset from the popup's left edge
    private final int hotspot;
    // app tint (null = keep the themed drawable)
    private Integer color;
    private Drawable drawable;

    private int x, y; // popup position, px
    private float touchDx, touchDy; // grab offset to the bearing point, px

    /**
     * @param anchor the view whose window the popup is shown in
     * @param start which endpoint: selection-start (left) vs selection-end
     *     (right) drawable
     * @param color the app tint, or {@code null} to keep the themed drawable
     */
    SelectionHandle(View anchor, boolean start, Integer color, Owner owner) {
        super(anchor.getContext());
        this.anchor = anchor;
        this.start = start;
        this.owner = owner;
        this.drawable = themed();
        // The size is read once. The popup and hotspot keep it even if a later tint reloads the
        // drawable.
        int width = drawable.getBounds().width();
        int height = drawable.getBounds().height();
        // the bearing point sits 3/4 along the width for the start handle
        // and 1/4 for the end handle
        hotspot = start ? width * 3 / 4 : width / 4;
        tint(color);
        popup = new PopupWindow(this, width, height, false);
        // With clipping off, the handle can be placed partly past the screen edges.
        popup.setClippingEnabled(false);
        popup.setSplitTouchEnabled(true);
        popup.setBackgroundDrawable(null);
        popup.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
    }

    private Drawable themed() {
        int attr = start ? android.R.attr.textSelectHandleLeft
                         : android.R.attr.textSelectHandleRight;
        TypedArray typed = getContext().obtainStyledAttributes(new int[] { attr });
        Drawable source = typed.getDrawable(0);
        typed.recycle();
        // plain color fill when the theme carries no drawable
        if (source == null) source = new ColorDrawable(0xFF3B82F6);
        // Mutating gives this handle its own drawable state, so tinting doesn't recolor other
        // users of the themed drawable.
        Drawable drawable = source.mutate();
        // Bounds are at least 1×1, because a ColorDrawable reports -1 as its intrinsic size.
        drawable.setBounds(0, 0,
                Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()));
        return drawable;
    }

    /** Recolors this handle, or restores the themed drawable when the color
      * clears, unless already applied. */
    void tint(Integer color) {
        // The same color, including null with null, changes nothing.
        if (Objects.equals(this.color, color)) return;
        if (color != null) {
            drawable.setTint(color);
        } else if (this.color != null) {
            // drop a previous tint by reloading the themed drawable
            drawable = themed();
        }
        this.color = color;
        invalidate();
    }

    /** Shows or moves the popup so the bearing point lands at the given
      * coordinates. */
    void place(float windowX, float windowY) {
        // Only x is shifted by the hotspot. The bearing point sits on the popup's top edge.
        int nx = Math.round(windowX) - hotspot, ny = Math.round(windowY);
        if (popup.isShowing()) {
            // skip no-op placements
            if (nx != x || ny != y) popup.update(nx, ny, -1, -1);
        } else {
            // Gravity 0 places the popup at absolute coordinates in the anchor's window.
            popup.showAtLocation(anchor, Gravity.NO_GRAVITY, nx, ny);
        }
        x = nx;
        y = ny;
    }

    void dismiss() {
        if (popup.isShowing()) popup.dismiss();
    }

    /** Hit test in screen coordinates against the shown handle's bounds. */
    boolean contains(float screenX, float screenY) {
        if (!popup.isShowing()) return false;
        int[] at = new int[2];
        getLocationOnScreen(at);
        // The test covers this view's own laid-out width and height.
        return screenX >= at[0] && screenX < at[0] + getWidth()
                && screenY >= at[1] && screenY < at[1] + getHeight();
    }

    /** The offset of the view's window on screen. */
    static int[] windowOffset(View anchor) {
        int[] screen = new int[2], window = new int[2];
        anchor.getLocationOnScreen(screen);
        anchor.getLocationInWindow(window);
        // For example, screen (0,300) and window (0,240) give an offset of (0,60).
        return new int[] { screen[0] - window[0], screen[1] - window[1] };
    }

    @Override
    protected void onDraw(Canvas c) {
        drawable.draw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // remember the grab offset so the handle doesn't jump to the
                // finger
                int[] origin = windowOffset(anchor);
                float windowX = ev.getRawX() - origin[0];
                float windowY = ev.getRawY() - origin[1];
                // For example, with a popup x of 100, a hotspot of 22 and a touch at 130, touchDx
                // is -8. Moves then report finger x minus 8, so the bearing point keeps its place
                // under the finger.
                touchDx = (x + hotspot) - windowX;
                touchDy = y - windowY;
                owner.handleDown();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                int[] origin = windowOffset(anchor);
                owner.handleMoved(start,
                        ev.getRawX() - origin[0] + touchDx,
                        ev.getRawY() - origin[1] + touchDy);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                owner.handleUp();
                return true;
        }
        return true;
    }
}
