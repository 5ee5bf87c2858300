/*
 * Robolectric tests of the clipboard and drag-and-drop paths. Each test launches a bundle through
 * StandIn and checks the engine's log with TouchTest.inOrder. fileDrop sends drag events to the
 * root view through drag, which builds them by reflection because DragEvent has no public
 * constructor.
 */
package com.melritec.nsh;

import static com.melritec.nsh.TouchTest.inOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.DragEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class TransferTest {
  /** Text is set and read back, an image written is peeked and read back, the clip's file is copied out, and HTML is set. */
  @Test
  public void clipboard() throws Exception {
    StandIn.launch("com/melritec/nsh/clipboard.nshc", null);
    // Reports 7, 8 and 11 must come in that order; 9 and 10 need only appear somewhere. (?s) lets
    // .* cross the log's line breaks. The file URL must lie under a cache directory, with an
    // nsh-clipboard- name and a .png ending.
    String log = inOrder("values=[7.0, true, \"copied\"]", "values=[8.0, true]", "values=[11.0, true, \"bold\"]");
    assertTrue(log, log.contains("values=[9.0, true, \"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==\", 1.0, 1.0]")
        && log.matches("(?s).*values=\\[10\\.0, true, \"file:///[^\"]*/cache/nsh-clipboard-[^\"]*\\.png\"\\].*"));
    // The system clipboard's first item is read on the main thread and must hold the HTML the
    // bundle set.
    assertEquals("<b>bold</b>", StandIn.onMain(() -> ((ClipboardManager) StandIn.current.view.getContext()
        .getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getHtmlText()));
  }

  /** A file dragged over 2, off it and back, then dropped: enter, leave, enter, and the drop of a copy in the cache, then leave. */
  @Test
  public void fileDrop() throws Exception {
    StandIn.launch("com/melritec/nsh/drop.nshc", null);
    NshView view = StandIn.current.view;
    Context context = view.getContext();
    File file = new File(context.getFilesDir(), "drop.png");
    Files.write(file.toPath(), new byte[] {1, 2, 3});
    // A three-byte file in the files directory is offered as a content URI from FilesProvider.
    ClipData clip = StandIn.onMain(() -> ClipData.newUri(context.getContentResolver(), "drop", FilesProvider.uriFor(context, file)));
    float[] at = TestAgent.bounds(view, 2);
    drag(DragEvent.ACTION_DRAG_STARTED, 0, 0, clip);
    // The first point is 10 px inside node 2, the second 300 px out, and the third 20 px inside
    // again, where the drop lands.
    drag(DragEvent.ACTION_DRAG_LOCATION, at[0] + 10, at[1] + 10, clip);
    drag(DragEvent.ACTION_DRAG_LOCATION, at[0] + 300, at[1] + 300, clip);
    drag(DragEvent.ACTION_DRAG_LOCATION, at[0] + 20, at[1] + 20, clip);
    drag(DragEvent.ACTION_DROP, at[0] + 20, at[1] + 20, clip);
    drag(DragEvent.ACTION_DRAG_ENDED, 0, 0, clip);
    MediaTest.waitFor("kind=55");
    // The main thread reports the drop (55) and then the leave (54) in one task; it ends before this runs.
    StandIn.onMain(() -> null);
    // The kind 53 piece appears twice with 54 between, so inOrder needs two separate matches.
    String log = inOrder("fileDrop(id=2, kind=53,", "event(id=2, kind=54,", "fileDrop(id=2, kind=53,",
        "fileDrop(id=2, kind=55, paths=[\"file://", "event(id=2, kind=54,");
    String path = log.substring(log.indexOf("file://") + 7, log.indexOf("\"]", log.indexOf("file://")));
    assertTrue(path, path.startsWith(context.getCacheDir().getPath()) && path.endsWith("/drop.png"));
    assertEquals(3, Files.readAllBytes(new File(path).toPath()).length);
  }

  /** A drag event as the system delivers it to the window; only a drop carries the clip. */
  static void drag(int action, float x, float y, ClipData clip) throws Exception {
    for (Method obtain : DragEvent.class.getDeclaredMethods()) {
      if (!obtain.getName().equals("obtain") || obtain.getParameterCount() < 8) continue;
      Class<?>[] types = obtain.getParameterTypes();
      Object[] args = new Object[types.length];
      int floats = 0;
      for (int i = 0; i < types.length; i++) {
        // The action goes to the first parameter only if it is an int; other ints get 0. Floats
        // are counted as they come: the first gets x (floats goes 0 → 1), the second gets y
        // (floats is then 2), and any later one gets 0f. Parameters of other types stay null.
        if (types[i] == int.class) args[i] = i == 0 ? action : 0;
        else if (types[i] == float.class) args[i] = floats++ == 0 ? x : floats == 2 ? y : 0f;
        else if (types[i] == boolean.class) args[i] = false;
        else if (types[i] == android.content.ClipDescription.class) args[i] = clip.getDescription();
        else if (types[i] == ClipData.class) args[i] = action == DragEvent.ACTION_DROP ? clip : null;
      }
      obtain.setAccessible(true);
      DragEvent event = (DragEvent) obtain.invoke(null, args);
      StandIn.onMain(() -> StandIn.current.view.getRootView().dispatchDragEvent(event));
      return;
    }
  }
}
