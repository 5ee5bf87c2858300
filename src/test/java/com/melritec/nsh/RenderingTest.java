package com.melritec.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderingTest {
  static String log() {
    return String.join("\n", StandIn.LOG);
  }

  static View view(int id) throws Exception {
    return StandIn.onMain(() -> StandIn.current.view.mounter().views.get(id));
  }

  static Bitmap screenshot() {
    byte[] png = TestAgent.screenshot(StandIn.current.view);
    return BitmapFactory.decodeByteArray(png, 0, png.length);
  }

  /** Boxes mount, nest and take their style; a tap in an overflow rect reaches the child there; remove, delete, dynamic. */
  @Test
  public void boxes() throws Exception {
    StandIn.launch("com/melritec/nsh/boxes.nshc", null);
    assertTrue(log(), log().contains("press(id=6, kind=0,"));
    View two = view(2), three = view(3);
    assertEquals(6f, two.getElevation(), 0f);
    assertEquals(0.2f, three.getAlpha(), 0f);
    assertEquals(5f, three.getTranslationX(), 0f);
    Bitmap shot = screenshot();
    assertEquals(0xFFFF0000, shot.getPixel(30, 100));
    assertEquals(0xFF0000FF, shot.getPixel(22, 100));
    assertTrue(shot.getPixel(21, 21) != 0xFFFF0000 && shot.getPixel(21, 21) != 0xFF0000FF);
    StandIn.current.submit("change");
    assertEquals(0.5f, StandIn.onMain(three::getAlpha), 0f);
    assertEquals(0xFF807F00, screenshot().getPixel(90, 50));
    String tree = StandIn.tree();
    assertTrue(tree, !tree.contains("#4 ") && !tree.contains("#5 ") && view(4) != null && view(5) == null);
  }
}
