/*
 * Checks text input through the engine's call log and the mounted InputBox views: typing, submit,
 * the edit menu, a secure field, a pasted image and keyboard avoidance. inOrder returns the log it
 * matched, so follow-up checks search the same text. The private editMenu field is read by
 * reflection to see whether the edit ActionMode is open. Pasting puts a file URI from
 * FilesProvider on the clipboard, so the engine receives the file's bytes as media.
 */
package com.melritec.nsh;

import static com.melritec.nsh.TouchTest.inOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Insets;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.WindowInsets;
import java.time.Duration;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class TextInputTest {
  /**
   * Typing reports each change with its count, Enter submits and blurs, the commands focus, select
   * and insert, the edit menu opens, copies and closes, a stray insert leaves the batch whole, a
   * secure field hides its text, and a pasted image reaches the engine.
   */
  @Test
  public void typing() throws Exception {
    StandIn.launch("com/melritec/nsh/input.nshc", null);
    NshView view = StandIn.current.view;
    String log = inOrder("step tap 2", "event(id=2, kind=11,", "event(id=2, kind=9, text=\"h\", n=1,",
        "kind=40, keys=[\"start\", \"end\"], values=[1.0, 1.0]", "event(id=2, kind=9, text=\"hi\", n=2,",
        "step key 66 0", "event(id=2, kind=10, text=\"hi\", n=2,", "event(id=2, kind=12,", "submit again",
        "values=[0.0, 2.0]", "event(id=2, kind=9, text=\"X\", n=3,");
    // The event logged right after "step tap 2" must occur again after "submit again", so the
    // command brings the focus back.
    assertTrue(log, log.indexOf("event(id=2, kind=11,", log.indexOf("submit again")) > 0);
    assertEquals("pw", TestAgent.inputText(view, 3));
    InputBox input = (InputBox) view.mounter().views.get(2), secure = (InputBox) view.mounter().views.get(3);
    // The secure field's drawn layout must not show the typed "pw", though its value is "pw".
    assertFalse(StandIn.onMain(() -> secure.edit.getLayout().getText().toString()).contains("pw"));

    Field editMenu = InputBox.class.getDeclaredField("editMenu");
    editMenu.setAccessible(true);
    ActionMode menu = (ActionMode) StandIn.onMain(() -> editMenu.get(input));
    assertNotNull(menu);
    // Copy goes through the open menu on the main thread, and the log must record the action.
    StandIn.onMain(() -> menu.getMenu().performIdentifierAction(android.R.id.copy, 0));
    inOrder("event(id=2, kind=77, text=\"copy\"");
    StandIn.current.submit("menu");
    assertNotNull(StandIn.onMain(() -> editMenu.get(input)));
    StandIn.current.submit("nomenu");
    assertNull(StandIn.onMain(() -> editMenu.get(input)));
    // Node 3's text after the stray insert shows the batch still applied whole.
    assertEquals("kept", TestAgent.inputText(view, 3));

    StandIn.onMain(() -> {
      Context context = view.getContext();
      File png = new File(context.getCacheDir(), "pasted.png");
      // Writes eight bytes, the count the paste entry below must report.
      Files.write(png.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
      ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
          ClipData.newUri(context.getContentResolver(), "image", FilesProvider.uriFor(context, png)));
      // Pastes through the EditText's own context-menu handler, the path a user's Paste takes.
      return input.edit.onTextContextMenuItem(android.R.id.paste);
    });
    inOrder("paste(id=2, text=\"\", media=[<8 bytes>]");
  }

  /** The keyboard comes up over the focused field; after the engine's settle the scroll box pads by the keyboard and scrolls the field above it. */
  @Test
  public void keyboardAvoidance() throws Exception {
    StandIn.launch("com/melritec/nsh/keyboard.nshc", null);
    NshView view = StandIn.current.view;
    ScrollBox scroll = (ScrollBox) view.mounter().views.get(2);
    View field = view.mounter().views.get(3);
    // A 300 px IME inset is dispatched from the root view, as if the keyboard opened.
    StandIn.onMain(() -> view.getRootView().dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).setVisible(WindowInsets.Type.ime(), true).build()));
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    inOrder("settleKeyboard()", "scroll(id=2, dx=0.0, dy=282.0,");
    // The scroll content's bottom padding equals the 300 px inset.
    assertEquals(300, (int) StandIn.onMain(() -> scroll.getChildAt(0).getPaddingBottom()));
    int[] at = new int[2];
    StandIn.onMain(() -> { field.getLocationInWindow(at); return null; });
    // Node 3's top plus 40 must be at or above 470 − 300 = 170, so the field sits clear of the
    // keyboard.
    assertTrue(at[1] + " over the keyboard", at[1] + 40 <= 470 - 300);
  }
}
