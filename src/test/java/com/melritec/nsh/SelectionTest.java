/*
 * Checks text selection through long presses and the floating toolbar. A selection's ActionMode
 * sits in a private field named mode on TextBox or SelectableView; copy reads it by reflection,
 * presses the toolbar's Copy item on the main thread and returns the clipboard's first item. Each
 * case must select first, or the field holds no mode to press.
 */
package com.melritec.nsh;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.ActionMode;
import android.view.MotionEvent;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectionTest {
  /** A long press selects a word of a selectable text and of a region, Select all takes the region's texts, and Copy puts each on the clipboard. */
  @Test
  public void selectAndCopy() throws Exception {
    StandIn.launch("com/melritec/nsh/select.nshc", null);
    NshView view = StandIn.current.view;
    Mounter mounter = view.mounter();
    assertEquals("hello", copy(TextBox.class, mounter.views.get(2)));

    float[] at = TestAgent.bounds(view, 4);
    // Holding the touch down for 600 ms of clock before the up makes it a long press at a point 5
    // px right of and 15 px below node 4's reported origin.
    TestAgent.touch(view, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 15);
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    TestAgent.touch(view, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 15);
    // Looked up on the main thread; the region is the selectable view that the mounter holds for
    // node 3.
    SelectableView region = StandIn.onMain(() -> mounter.selectableViewOf(mounter.views.get(3)));
    assertEquals("alpha", copy(SelectableView.class, region));

    StandIn.current.submit("all");
    // Select all takes both of the region's texts, joined by a newline.
    assertEquals("alpha beta\ngamma", copy(SelectableView.class, region));
  }

  /** Presses Copy on the owner's floating toolbar and reads the clipboard. */
  private static String copy(Class<?> type, Object owner) throws Exception {
    Field mode = type.getDeclaredField("mode");
    mode.setAccessible(true);
    return StandIn.onMain(() -> {
      ((ActionMode) mode.get(owner)).getMenu().performIdentifierAction(android.R.id.copy, 0);
      ClipboardManager clipboard = (ClipboardManager) StandIn.current.view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
      // Only the first clip item is read; copy puts the selected text there.
      return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    });
  }
}
