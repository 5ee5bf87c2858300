/*
 * Renders the engine's test programs with native graphics and checks the results through view
 * properties, text layouts, the engine call log and PNG screenshots. A screenshot comes from
 * TestAgent as PNG bytes and is decoded into a Bitmap, whose pixels are read as exact ARGB ints
 * or, through rgb, as the top four bits of each channel so that anti-aliasing and blending
 * tolerate small differences. The log helper here is shared with the other test classes, which
 * read StandIn's recorded calls as one newline-joined string.
 */
package com.melritec.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.View;
import java.nio.ByteBuffer;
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
    // Pixel (21, 21) must be neither the red nor the blue of the two boxes.
    assertTrue(shot.getPixel(21, 21) != 0xFFFF0000 && shot.getPixel(21, 21) != 0xFF0000FF);
    StandIn.current.submit("change");
    // Read on the main thread, where the change's update is applied.
    assertEquals(0.5f, StandIn.onMain(three::getAlpha), 0f);
    // An exact blended colour after the change. Through rgb it would read "870".
    assertEquals(0xFF807F00, screenshot().getPixel(90, 50));
    String tree = StandIn.tree();
    // Node 4 has left the tree dump but stays in the mounter's map; node 5 is gone from both.
    assertTrue(tree, !tree.contains("#4 ") && !tree.contains("#5 ") && view(4) != null && view(5) == null);
  }

  /** Gradients, an outline, a blend mode, a colour matrix, a blur and a backdrop blur show in the screenshot. */
  @Test
  public void effects() throws Exception {
    StandIn.launch("com/melritec/nsh/effects.nshc", null);
    Bitmap shot = screenshot();
    assertEquals("linear gradient", "f00,00f", rgb(shot, 21, 30) + "," + rgb(shot, 118, 30));
    assertEquals("outline", "0f0", rgb(shot, 16, 30));
    assertEquals("radial gradient's white multiplied over yellow", "ff0", rgb(shot, 170, 40));
    assertEquals("inverting matrix", 0xFF00FFFF, shot.getPixel(30, 100));
    int blurred = shot.getPixel(58, 100), edge = shot.getPixel(170, 100);
    // Red minus green above 0x30 at a point outside the box shows the blur carried red past the
    // box's edge.
    assertTrue("blur spreads red past the box", (blurred >> 16 & 255) - (blurred >> 8 & 255) > 0x30);
    // The blue channel strictly between 0x60 and 0xE0 means the white edge is neither kept nor
    // blacked out.
    assertTrue("backdrop blur greys the white edge", (edge & 255) > 0x60 && (edge & 255) < 0xE0);
  }

  /** Weight, colour, underline, line height, centring, an ellipsis and a right-to-left paragraph after a left-to-right one show; a tap on a link presses the link's node. */
  @Test
  public void text() throws Exception {
    StandIn.launch("com/melritec/nsh/text.nshc", null);
    assertTrue(log(), log().contains("press(id=6, kind=0,"));
    Layout two = StandIn.onMain(() -> ((TextBox) view(2)).layout()), four = StandIn.onMain(() -> ((TextBox) view(4)).layout());
    TextPaint bold = new TextPaint();
    // Applies every metric-affecting span over the first four characters to a fresh paint, so the
    // resulting typeface shows the weight the text is set in.
    for (MetricAffectingSpan span : ((Spanned) two.getText()).getSpans(0, 4, MetricAffectingSpan.class)) span.updateMeasureState(bold);
    assertEquals(700, bold.getTypeface().getWeight());
    assertEquals(40, two.getLineBottom(0));
    assertTrue(four.getLineCount() == 1 && four.getEllipsisCount(0) > 0);
    // The second line's right edge at about 200 px checks the right-to-left paragraph's alignment.
    assertEquals(200f, StandIn.onMain(() -> ((TextBox) view(7)).layout()).getLineRight(1), 1f);
    float[] mid = TestAgent.textBounds(StandIn.current.view, 3, 0, 3);
    // The first value plus half the third gives the horizontal centre of node 3's characters 0 to
    // 3, which must be at about 110 px.
    assertEquals(110f, mid[0] + mid[2] / 2, 2f);
    Bitmap shot = screenshot();
    assertEquals(0xFFFFFFFF, shot.getPixel(13, 30));
    boolean underlined = false;
    // Scans rows 25 to 49 for one where every pixel from x 58 to 87 reads blue, with red and green
    // nibbles at 0–3 and blue at 8–f. The scan stops at the first such row.
    for (int y = 25; y < 50 && !underlined; y++) {
      underlined = true;
      for (int x = 58; x < 88; x++) underlined &= rgb(shot, x, y).matches("[0-3][0-3][8-f]");
    }
    assertTrue("blue underline", underlined);
  }

  /** A canvas program paints with the engine's slot values and rounds a corner with arcTo; command 55 renders one to PNG bytes for the engine. */
  @Test
  public void canvas() throws Exception {
    StandIn.launch("com/melritec/nsh/canvas.nshc", null);
    assertTrue(log(), log().contains("canvasImage(id=9, bytes=<") && log().contains("bytes>, ticket=0, type=null)"));
    Bitmap shot = screenshot();
    assertEquals("f00,333,0f0", rgb(shot, 65, 30) + "," + rgb(shot, 75, 30) + "," + rgb(shot, 100, 100));
    // Near the arc the blue fill is present, and just outside the rounded corner the background
    // 333 shows through.
    assertEquals("a corner rounded inward", "00f,333", rgb(shot, 105, 35) + "," + rgb(shot, 108, 12));
  }

  /** A shader box reports its size to the engine; a frame the engine hands back shows under its children; an effect box's content reaches the engine and the frame handed back replaces its children; a transition starts from the box's picture. */
  @Test
  public void shader() throws Exception {
    StandIn.launch("com/melritec/nsh/shader.nshc", null);
    assertTrue(log(), log().contains("shaderSize(id=2, width=100, height=100)"));
    ByteBuffer frame = ByteBuffer.allocateDirect(100 * 100 * 4);
    while (frame.hasRemaining()) frame.putInt(0x00FF00FF); // green and opaque in RGBA or BGRA
    frame.rewind();
    StandIn.onMain(() -> {
      // The frame is 100×100 RGBA bytes for node 2, not flagged finished.
      StandIn.current.view.shaderFrame(2, frame, 100, 100, false, 0f);
      return null;
    });
    Bitmap shot = screenshot();
    // At x 40 a red child is drawn over the frame; at x 100 the green frame shows under the
    // children.
    assertEquals("f00,0f0", rgb(shot, 40, 50) + "," + rgb(shot, 100, 50));
    assertTrue(log(), log().contains("shaderInput(id=4, role=0, width=100, height=100)"));
    assertEquals("frame's blue, cut at the box", "00f,333", rgb(shot, 100, 190) + "," + rgb(shot, 140, 190));
    assertTrue(log(), log().contains("shaderTransition(id=6, duration=300.0)"));
  }

  /** A pixel's colour as three hex digits, each channel's top four bits. */
  static String rgb(Bitmap shot, int x, int y) {
    int c = shot.getPixel(x, y);
    // Shifts of 20, 12 and 4 take the top nibble of red, green and blue: 0xFF807F00 gives "870".
    return Integer.toHexString(c >> 20 & 15) + Integer.toHexString(c >> 12 & 15) + Integer.toHexString(c >> 4 & 15);
  }
}
