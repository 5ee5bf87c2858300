/*
 * Paints a box view's decorations as a Drawable: draw() layers outer shadows, a blurred backdrop
 * clipped to the box shape, the fill, gradients, inset shadows, borders and the outline, in that
 * order. Every shape comes from shape() or grown(), which fit the corner radii to the bounds with
 * one shared ratio and then build either a platform round rect or a smoothed-corner path in
 * roundedRect. Paints, paths and radius arrays are fields reused across calls, so a result such as
 * the path from shape() or the array from fit() is only valid until the next such call. Shadows
 * are cast from a paint shadow layer whose source is moved off the canvas, or replayed from
 * bitmaps kept in a static byte-bounded LRU cache and stretched in slices. The class also resolves
 * the inset clip for drawing and hit tests, applies masks through an offscreen layer, and sets up
 * the view's outline, pivot and backface visibility.
 */
package com.melritec.nsh;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.View;

// Background, border, shadow, gradient, mask and outline painting for a box view.
final class Decor extends Drawable {
  // Corner radii in pixels: top-left, top-right, bottom-right, bottom-left.
  final float[] radii = new float[4];
  /**
   * When set, roundedRect draws smoothed corners that can reach 1.6 times the radius along each
   * edge. uniformRadius() then reports false, and shadow slice sizes are widened by the same 1.6
   * factor.
   */
  boolean continuous;
  /**
   * Read only by applyBackface, which then hides the view once its X and Y rotations turn it away
   * from the viewer.
   */
  boolean backfaceHidden;
  // Border widths and colors per side: top, right, bottom, left.
  final float[] borderWidths = new float[4];
  /**
   * ARGB colors in the same side order as borderWidths; a side with zero alpha counts as no border
   * in hasBorder().
   */
  final int[] borderColors = new int[4];
  /**
   * Consulted only for a uniform border. Style 1 strokes dashes and gaps of three widths each, and
   * style 2 strokes zero-length dashes with round caps every two widths; any other value strokes a
   * solid line.
   */
  int borderStyle;
  /**
   * Forces View.INVISIBLE in applyBackface, whatever the rotation.
   */
  boolean hidden;
  /**
   * Box shadow runs: `[dx, dy, blurRadius, spread, inset, ...]` per shadow.
   */
  float[] boxShadows = new float[0];
  /**
   * When true, draw() paints everything except the borders, leaving them to a separate drawBorders
   * call.
   */
  boolean bordersAbove;

  // Inset clip: four absolute side insets, four multipliers of the view size,
  // then four corner radii.
  float[] clipPath;

  /**
   * Returned by clipShape(), so every caller gets this same object, and its contents change on the
   * next call.
   */
  private final Path clipShape = new Path();

  /**
   * Output of resolveClip; clipsOut treats its right and bottom edges as exclusive.
   */
  private final RectF clipRect = new RectF();

  /**
   * Radius pairs (x, y) for top-left, top-right, bottom-right and bottom-left, as
   * Path.addRoundRect expects; both values of a pair are always equal.
   */
  private final float[] clipRadii = new float[8];

  /**
   * Shared by fills, strokes and shadows. Each user sets style and color first, and resets the
   * shader, path effect, cap or shadow layer afterwards.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Scratch result of shape(). ring() turns it into the border ring that drawBorders then fills,
   * so no shape() call may run in between.
   */
  private final Path path = new Path();

  /**
   * Hole of the border ring built by ring().
   */
  private final Path inner = new Path();

  /**
   * Union of the side regions that drawBorders fills in one color.
   */
  private final Path side = new Path();

  /**
   * Scratch rectangle overwritten by shape(), grown() and ring().
   */
  private final RectF rect = new RectF();

  /**
   * Eight radius values that shape() and grown() fill before each roundedRect call.
   */
  private final float[] corners = new float[8];

  /**
   * Returned by fit() and overwritten by every call, which is why the shadow code clones it before
   * calling shape() or fit() again.
   */
  private final float[] fitted = new float[4];

  /**
   * Created by setBackdrop only on API 31 and later; draw() paints it clipped to the box shape.
   */
  Backdrop backdrop;

  /**
   * ARGB background color; zero alpha means no fill is drawn.
   */
  int fill;

  /**
   * Outline fields mirror the border ones: style 1 gives dashes and style 2 round dots.
   * drawOutline paints only when both the width and the color alpha are positive.
   */
  int outlineColor;

  /**
   * Gap in pixels between the box edge and the inner edge of the outline stroke.
   */
  float outlineOffset;

  int outlineStyle;

  float outlineWidth;

  /**
   * Its length is the shadow count that every shadow loop uses, so boxShadows must hold five
   * floats per color.
   */
  int[] boxShadowColors = new int[0];

  /**
   * Painted from the last entry to the first, so index 0 ends up on top.
   */
  Gradient[] gradients = new Gradient[0];

  /**
   * Only masks[0] is applied. A non-empty array makes drawMasked paint into an offscreen layer.
   */
  Gradient[] masks = new Gradient[0];

  /**
   * Shared by castShadow and drawOutline, which both reset it first.
   */
  private final Path shadowPath = new Path();

  /**
   * Holds the rotation for sweep shaders and the vertical stretch for elliptical radial shaders.
   */
  private final Matrix gradientMatrix = new Matrix();

  /**
   * Polygon buffers of up to eight (x, y) vertices for addPart. A rectangle clipped by three
   * half-planes gains at most one vertex per cut, so at most seven vertices are needed.
   */
  private final float[] partIn = new float[16];

  private final float[] partOut = new float[16];

  /**
   * Per-corner x and y radii of the ring's hole; they differ when the adjoining border widths
   * differ.
   */
  private final float[] innerRadii = new float[8];

  /**
   * Transform origin. With the matching Fraction flag set it is a fraction of the view size,
   * otherwise a value in pixels.
   */
  float originX = 0.5f;

  float originY = 0.5f;

  boolean originXFraction = true;

  boolean originYFraction = true;

  /**
   * Created on first use with a DST_IN transfer mode.
   */
  private Paint maskPaint;

  /**
   * Box types are tested in this order, so a ScreenBox yields its root's decor rather than its
   * own. Any other view gives null.
   */
  static Decor of(View view) {
    if (view instanceof StackBox.ScreenBox) return ((StackBox.ScreenBox) view).root.decor;
    if (view instanceof StackBox) return ((StackBox) view).decor;
    if (view instanceof Box) return ((Box) view).decor;
    if (view instanceof TextBox) return ((TextBox) view).decor;
    if (view instanceof ImageBox) return ((ImageBox) view).decor;
    if (view instanceof ScrollBox) return ((ScrollBox) view).decor;
    if (view instanceof InputBox) return ((InputBox) view).decor;
    return null;
  }

  // Resolves [clipPath] against the given size into [clipRect] and [clipRadii].
  private void resolveClip(float width, float height) {
    // Requires clipPath to hold at least twelve values; width and height are clamped to zero
    // first.
    float[] p = clipPath;
    float w = Math.max(0f, width), h = Math.max(0f, height);
    float top = p[0] + p[4] * h, right = p[1] + p[5] * w;
    float bottom = p[2] + p[6] * h, left = p[3] + p[7] * w;
    // Opposite insets that together exceed the size are scaled in proportion, so the clip
    // collapses instead of inverting. Example: height 100 with top 10 + 0.5 × 100 and a matching
    // bottom sums to 120; both shrink by 100 / 120 to 50, and the clip height becomes 0.
    float vertical = top + bottom;
    if (vertical > h && vertical > 0f) {
      float shrink = h / vertical;
      top *= shrink;
      bottom *= shrink;
    }
    float horizontal = left + right;
    if (horizontal > w && horizontal > 0f) {
      float shrink = w / horizontal;
      left *= shrink;
      right *= shrink;
    }
    float cw = Math.max(0f, w - left - right);
    float ch = Math.max(0f, h - top - bottom);
    clipRect.set(left, top, left + cw, top + ch);
    // Negative radii count as zero. All four radii then share one scale factor, the smallest that
    // lets each pair of adjoining radii fit its edge. Example: clip width 100 with top radii 80
    // and 60 gives a scale of 100 / 140, about 0.714.
    float topLeft = Math.max(0f, p[8]);
    float topRight = Math.max(0f, p[9]);
    float bottomRight = Math.max(0f, p[10]);
    float bottomLeft = Math.max(0f, p[11]);
    float scale = 1f;
    if (topLeft + topRight > cw) scale = Math.min(scale, cw / (topLeft + topRight));
    if (bottomRight + bottomLeft > cw) scale = Math.min(scale, cw / (bottomRight + bottomLeft));
    if (topLeft + bottomLeft > ch) scale = Math.min(scale, ch / (topLeft + bottomLeft));
    if (topRight + bottomRight > ch) scale = Math.min(scale, ch / (topRight + bottomRight));
    scale = Math.max(0f, scale);
    float[] adjusted = new float[] {
            topLeft * scale, topRight * scale,
            bottomRight * scale, bottomLeft * scale
        };
    // The x and y radius of each corner are the same, so the clip corners are circular.
    for (int index = 0; index < 4; ++index) {
      clipRadii[index * 2] = adjusted[index];
      clipRadii[index * 2 + 1] = adjusted[index];
    }
  }

  /**
   * Rebuilt on every call from the current clipPath; the returned path is the shared clipShape
   * field.
   */
  Path clipShape(float width, float height) {
    resolveClip(width, height);
    clipShape.reset();
    clipShape.addRoundRect(clipRect, clipRadii, Path.Direction.CW);
    return clipShape;
  }

  /**
   * A point is clipped when it falls outside the rectangle, or when it lies inside a corner's
   * radius-sized square but farther than the radius from that corner's circle center.
   */
  boolean clipsOut(View view, float x, float y) {
    if (clipPath == null) return false;
    resolveClip(view.getWidth(), view.getHeight());
    RectF r = clipRect;
    if (x < r.left || y < r.top || x >= r.right || y >= r.bottom) return true;
    return outsideCorner(x, y, r.left + clipRadii[0], r.top + clipRadii[0], clipRadii[0], x < r.left + clipRadii[0] && y < r.top + clipRadii[0])
      || outsideCorner(x, y, r.right - clipRadii[2], r.top + clipRadii[2], clipRadii[2], x > r.right - clipRadii[2] && y < r.top + clipRadii[2])
      || outsideCorner(x, y, r.right - clipRadii[4], r.bottom - clipRadii[4], clipRadii[4], x > r.right - clipRadii[4] && y > r.bottom - clipRadii[4])
      || outsideCorner(x, y, r.left + clipRadii[6], r.bottom - clipRadii[6], clipRadii[6], x < r.left + clipRadii[6] && y > r.bottom - clipRadii[6]);
  }

  /**
   * `active` limits the distance test to the corner's square, and a zero radius never clips.
   */
  private static boolean outsideCorner(float x, float y, float cx, float cy, float r, boolean active) {
    if (r <= 0f || !active) return false;
    float dx = x - cx, dy = y - cy;
    return dx * dx + dy * dy > r * r;
  }

  /**
   * Without clipPath the draw runs unclipped. Otherwise, restoring to the saved count also unwinds
   * any saves the runnable leaves open.
   */
  void drawClipped(Canvas canvas, View view, Runnable draw) {
    if (clipPath == null) {
      draw.run();
      return;
    }
    int count = canvas.save();
    canvas.clipPath(clipShape(view.getWidth(), view.getHeight()));
    draw.run();
    canvas.restoreToCount(count);
  }

  /**
   * Index 4 of each five-value run is the inset flag; zero means an outer shadow. A fully
   * transparent color is ignored.
   */
  boolean hasOuterShadows() {
    for (int index = 0; index < boxShadowColors.length; ++index)
      if (boxShadows[index * 5 + 4] == 0f && Color.alpha(boxShadowColors[index]) > 0) return true;
    return false;
  }

  /**
   * Shadows and outline count here by presence alone, without checking their colors, unlike
   * hasBorder and onlyBackdrop.
   */
  boolean hasAnyDecoration() {
    return Color.alpha(fill) > 0 || hasBorder()
      || gradients.length > 0 || backdrop != null || masks.length > 0 || boxShadows.length > 0 || outlineWidth > 0f;
  }

  /**
   * True for no decoration, a fill alone, or a border alone whose four sides share width and
   * color. Any other feature makes it false.
   */
  boolean hasSingleDecoration() {
    if (gradients.length > 0 || backdrop != null || masks.length > 0 || boxShadows.length > 0 || outlineWidth > 0f) return false;
    if (Color.alpha(fill) > 0 && hasBorder()) return false;
    return !hasBorder() || uniformBorder();
  }

  /**
   * Continuous corners always report false, because their smoothed shape is not a plain round
   * rect.
   */
  boolean uniformRadius() {
    return !continuous && radii[0] == radii[1] && radii[1] == radii[2] && radii[2] == radii[3];
  }

  boolean rounded() {
    return radii[0] > 0 || radii[1] > 0 || radii[2] > 0 || radii[3] > 0;
  }

  /**
   * The rectangle shrinks by `inset` on every side and each fitted radius by the same amount,
   * clamped at zero, so the shape stays concentric with the outer one. Example: radius 10 and
   * inset 2 give 8. Radii are fitted to the uninset bounds, and `into` is reset and returned.
   */
  Path shape(Rect bounds, float inset, Path into) {
    rect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
    float[] r = fit(bounds);
    for (int index = 0; index < 4; ++index) {
      float radius = Math.max(0f, r[index] - inset);
      corners[index * 2] = radius;
      corners[index * 2 + 1] = radius;
    }
    into.reset();
    roundedRect(into, rect, corners, continuous);
    return into;
  }

  // Adds a rounded rectangle; with `smooth` the corners are drawn as smoothed
  // curves that may extend along the edges.
  static void roundedRect(Path into, RectF r, float[] radii, boolean smooth) {
    // Non-smooth corners use the platform round rect with the given elliptical radii.
    if (!smooth) {
      into.addRoundRect(r, radii, Path.Direction.CW);
      return;
    }
    // The smooth path runs clockwise, starting on the top edge before the top-right corner.
    // Straight edges come from the lineTo that opens each corner and from the final close().
    double left = r.left, top = r.top, right = r.right, bottom = r.bottom;
    double width = right - left, height = bottom - top;
    double topLeftX = radii[0], topLeftY = radii[1], topRightX = radii[2], topRightY = radii[3];
    double bottomRightX = radii[4], bottomRightY = radii[5], bottomLeftX = radii[6], bottomLeftY = radii[7];
    // Per corner: corner point, edge direction, inward direction, the two radii
    // and the share of each adjoining edge the corner may use.
    double[][] corners = new double[][] {
      {right, top, 1, 0, 0, 1, topRightX, topRightY, share(width, topRightX, topLeftX), share(height, topRightY, bottomRightY)},
      {right, bottom, 0, 1, -1, 0, bottomRightY, bottomRightX, share(height, bottomRightY, topRightY), share(width, bottomRightX, bottomLeftX)},
      {left, bottom, -1, 0, 0, -1, bottomLeftX, bottomLeftY, share(width, bottomLeftX, bottomRightX), share(height, bottomLeftY, topLeftY)},
      {left, top, 0, -1, 1, 0, topLeftY, topLeftX, share(height, topLeftY, bottomLeftY), share(width, topLeftX, topRightX)}
    };
    // Each corner below works in local coordinates: u runs along the incoming edge (negative
    // before the corner point) and v along the outgoing edge.
    double[] q = new double[2];
    for (int index = 0; index < 4; ++index) {
      double[] c = corners[index];
      // The larger radius sets the curve size. hx and hy then squash the curve along each edge for
      // elliptical corners, with the larger of the two equal to 1.
      double radius = Math.max(c[6], c[7]);
      // Sharp corners lie on the rectangle's extremes
      if (radius <= 0) {
        if (index == 0) into.moveTo((float) c[0], (float) c[1]);
        else into.lineTo((float) c[0], (float) c[1]);
        continue;
      }
      double hx = c[6] / radius, hy = c[7] / radius;
      // extent is the room left on the two edges in curve units, never less than the radius.
      // smoothing grows with any spare room, up to CORNER_SMOOTHING. Example: radius 10 with 20
      // units free gives extent 20, smoothing 0.6 and target 16.
      double extent = Math.min(c[8] / hx, c[9] / hy);
      extent = Math.max(radius, extent);
      double smoothing = Math.max(0, Math.min(CORNER_SMOOTHING, extent / radius - 1));
      double target = Math.min((1 + smoothing) * radius, extent);
      // a is the angle of the circular middle arc; the rest of the quarter turn goes to the two
      // cubic transitions. With smoothing 0, a is 90 degrees and target equals the radius, so
      // riser, curve, side and deviation are all zero and only the arc is drawn.
      double a = (1 - smoothing) * (Math.PI / 2);
      double line = Math.sin(a / 2) * radius * Math.sqrt(2);
      double turn = Math.tan((Math.PI / 2 - a) / 2 / 2) * radius;
      double side = Math.cos(Math.PI / 4 * smoothing) * turn;
      double deviation = Math.tan(Math.PI / 4 * smoothing) * side;
      double riser = Math.max(0, (target - line - side - deviation) / 3);
      double curve = 2 * riser;
      map(c, hx, hy, -target, 0, q);
      if (index == 0) into.moveTo((float) q[0], (float) q[1]);
      else into.lineTo((float) q[0], (float) q[1]);
      // Edge transitions are skipped when they would be vanishingly short, so no zero-length
      // cubics are added.
      boolean edges = curve + riser + side > 1e-9 * radius;
      if (edges) {
        double edge = -target + curve;
        cubic(into, c, hx, hy, edge, 0, edge + riser, 0, edge + riser + side, deviation);
      }
      // The arc is centered at (-radius, radius) in corner coordinates, with (ax, ay) and (bx, by)
      // as its ends. The handle length tan(a / 4) × 4 / 3 × radius is the usual cubic
      // approximation of a circular arc.
      double enter = -Math.PI / 4 - a / 2, leave = a / 2 - Math.PI / 4;
      double handle = Math.tan(a / 4) * (4 / 3.0) * radius;
      double ax = Math.cos(enter) * radius - radius, ay = radius + Math.sin(enter) * radius;
      double bx = -radius + Math.cos(leave) * radius, by = radius + Math.sin(leave) * radius;
      cubic(into, c, hx, hy,
        ax - Math.sin(enter) * handle, ay + Math.cos(enter) * handle,
        bx + Math.sin(leave) * handle, by - handle * Math.cos(leave), bx, by);
      if (edges) {
        double edge = target - curve;
        cubic(into, c, hx, hy, 0, edge - riser, 0, edge, 0, target);
      }
    }
    // Closing adds the left edge back to the first point.
    into.close();
  }

  /**
   * Splits an edge between its two corners in proportion to their radii. Example: edge 100 with
   * radii 30 and 10 gives this corner 75. Two zero radii give 0.
   */
  private static double share(double edge, double ours, double theirs) {
    double shared = theirs + ours;
    return shared > 0 ? edge * ours / shared : 0;
  }

  // Maps corner-local coordinates (along the edge, into the box) to canvas space.
  private static void map(double[] corner, double hx, double hy, double u, double v, double[] into) {
    // u moves along the corner's edge direction, scaled by hx, and v along its inward direction,
    // scaled by hy.
    into[0] = corner[0] + corner[2] * u * hx + corner[4] * v * hy;
    into[1] = corner[1] + corner[3] * u * hx + corner[5] * v * hy;
  }

  private static void cubic(Path into, double[] c, double hx, double hy, double u1, double v1, double u2, double v2, double u3, double v3) {
    // Allocates a fresh scratch array on each call.
    double[] q = new double[2];
    map(c, hx, hy, u1, v1, q);
    float c1x = (float) q[0], c1y = (float) q[1];
    map(c, hx, hy, u2, v2, q);
    float c2x = (float) q[0], c2y = (float) q[1];
    map(c, hx, hy, u3, v3, q);
    into.cubicTo(c1x, c1y, c2x, c2y, (float) q[0], (float) q[1]);
  }

  // Scales all radii down uniformly so adjoining corners fit the bounds.
  private float[] fit(Rect bounds) {
    // One ratio, the smallest needed on any edge, is applied to all four corners. Example: width
    // 100 with top radii 80 and 40 gives 100 / 120, so every radius is multiplied by about 0.833.
    // The shared fitted array is returned.
    float width = bounds.width(), height = bounds.height();
    float ratio = Math.min(1f, ratio(width, radii[0], radii[1]));
    ratio = Math.min(ratio, ratio(width, radii[3], radii[2]));
    ratio = Math.min(ratio, ratio(height, radii[0], radii[3]));
    ratio = Math.min(ratio, ratio(height, radii[1], radii[2]));
    for (int index = 0; index < 4; ++index) fitted[index] = radii[index] * ratio;
    return fitted;
  }

  private static float ratio(float size, float a, float b) {
    // A radius pair longer than the side yields size / sum. A zero side with positive radii yields
    // 0.
    float sum = a + b;
    return sum > size ? size / sum : 1f;
  }

  void setBackdrop(View view, float blur) {
    // Does nothing below API 31.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) return;
    Backdrop node = backdrop;
    // A non-positive blur releases and drops the backdrop node and repaints; when there is no
    // node, nothing happens.
    if (blur <= 0f) {
      if (node != null) {
        node.release();
        backdrop = null;
        invalidateSelf();
      }
      return;
    }
    // The view is bound only when the node is first created; later calls just update the blur.
    if (node == null) backdrop = new Backdrop(view);
    backdrop.setBlur(blur);
  }

  boolean onlyBackdrop() {
    // True only when the backdrop is the sole visible paint: no fill, gradient, border, visible
    // outline or visible shadow. Masks are not considered.
    if (backdrop == null || Color.alpha(fill) > 0 || gradients.length > 0 || hasBorder()) return false;
    if (outlineWidth > 0f && Color.alpha(outlineColor) > 0) return false;
    for (int c : boxShadowColors) if (Color.alpha(c) > 0) return false;
    return true;
  }

  // Detaches the callback so a visibility change does not invalidate the host.
  @Override
  public boolean setVisible(boolean visible, boolean restart) {
    // Drawable.setVisible invalidates itself when visibility changes. With the callback cleared,
    // that invalidation does not reach the host view, and the callback is put back afterwards.
    Callback callback = getCallback();
    setCallback(null);
    boolean changed = super.setVisible(visible, restart);
    setCallback(callback);
    return changed;
  }

  @Override
  public void draw(Canvas layer) {
    // Paint order, from bottom to top: outer shadows, backdrop, fill, gradients, inset shadows,
    // borders, outline.
    Rect bounds = getBounds();
    drawOuterShadows(layer, bounds);
    if (backdrop != null) {
      // Clipping to the box shape keeps the blur from showing past rounded corners.
      layer.save();
      layer.clipPath(shape(bounds, 0f, path));
      backdrop.draw(layer);
      layer.restore();
    }
    if (Color.alpha(fill) > 0) {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(fill);
      layer.drawPath(shape(bounds, 0f, path), paint);
    }
    drawGradients(layer, bounds);
    drawInsetShadows(layer, bounds);
    if (!bordersAbove) drawBorders(layer);
    drawOutline(layer, bounds);
  }

  // Converts a blur length to a shadow layer radius.
  private static float shadowRadius(float blur) {
    // 1.7320508 is the square root of 3. The floor of 0.01 keeps setShadowLayer from receiving 0,
    // which removes the layer. Example: blur 10 gives (5 - 0.5) × 1.732, about 7.79.
    return Math.max(0.01f, (blur / 2f - 0.5f) * 1.7320508f);
  }

  private static boolean softwareShadows(Canvas layer) {
    // Before API 28 a hardware-accelerated canvas applies paint shadow layers only to text, so
    // shapes' shadows go through a software bitmap instead.
    return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P
      && layer.isHardwareAccelerated();
  }

  private static boolean cachedShadows(Canvas layer) {
    // Checked after softwareShadows, so the per-shadow bitmap cache is used on hardware canvases
    // from API 28 on, while bitmap canvases cast shadows directly.
    return layer.isHardwareAccelerated();
  }

  // Renders all outer or inset shadows once into a cached bitmap of a shrunken
  // box and stretches its middle slices over the real bounds.
  private void drawShadowSlices(Canvas layer, Rect bounds, boolean inset) {
    // blur becomes the padding that every matching shadow's offset, spread and blur can reach,
    // plus 4 pixels.
    float blur = 0f;
    for (int index = 0; index < boxShadowColors.length; ++index) {
      if ((boxShadows[index * 5 + 4] != 0f) != inset || Color.alpha(boxShadowColors[index]) == 0) continue;
      float reach = Math.abs(boxShadows[index * 5]) + Math.abs(boxShadows[index * 5 + 1])
        + Math.abs(boxShadows[index * 5 + 3]);
      blur = Math.max(blur, reach + boxShadows[index * 5 + 2] * 2f + 4f);
    }
    int pad = (int) Math.ceil(blur);
    // Cloned because the shape() calls made while rendering overwrite the shared fitted array.
    float[] r = fit(bounds).clone();
    // Each slice covers the largest adjoining corner plus the padding, times 1.6 for smooth
    // corners, plus that side's border width. Example: radius 8, pad 20, plain corners and no
    // border give slices of 28.
    float curve = continuous ? 1.6f : 1f;
    int left = (int) Math.ceil((Math.max(r[0], r[3]) + pad) * curve + borderWidths[3]);
    int rightPad = (int) Math.ceil((Math.max(r[1], r[2]) + pad) * curve + borderWidths[1]);
    int top = (int) Math.ceil((Math.max(r[0], r[1]) + pad) * curve + borderWidths[0]);
    int bottom = (int) Math.ceil((Math.max(r[3], r[2]) + pad) * curve + borderWidths[2]);
    int width = bounds.width(), height = bounds.height();
    // An axis is sliced only when the box exceeds both slices plus a two-pixel middle that gets
    // stretched; otherwise the bitmap spans the full size on that axis. Example: two slices of 28
    // need a width over 58.
    boolean showLeft = width > left + rightPad + 2;
    boolean showTop = height > top + bottom + 2;
    int bitmapWidth = showLeft ? left + rightPad + 2 : width;
    int bitmapHeight = showTop ? top + bottom + 2 : height;
    if (bitmapWidth <= 0 || bitmapHeight <= 0) return;
    // The key covers everything that changes the picture; border widths matter only to inset
    // shadows.
    StringBuilder key = new StringBuilder(inset ? "i" : "o").append(bitmapWidth).append(',').append(bitmapHeight)
      .append(',').append(continuous);
    for (float v : r) key.append(',').append(v);
    if (inset) for (float v : borderWidths) key.append(',').append(v);
    for (float v : boxShadows) key.append(',').append(v);
    for (int s : boxShadowColors) key.append(',').append(s);
    String hash = key.toString();
    Bitmap face = SHADOWS.get(hash);
    if (face == null) {
      // The bitmap canvas is not hardware-accelerated, so the nested shadow call casts each shadow
      // directly instead of coming back here.
      face = Bitmap.createBitmap(bitmapWidth + 2 * pad, 2 * pad + bitmapHeight, Bitmap.Config.ARGB_8888);
      Canvas surface = new Canvas(face);
      surface.translate(pad, pad);
      Rect frame = new Rect(0, 0, bitmapWidth, bitmapHeight);
      if (inset) drawInsetShadows(surface, frame);
      else drawOuterShadows(surface, frame);
      SHADOWS.put(hash, face);
    }
    // Each axis maps source slice edges to destination edges: the two-pixel middle stretches over
    // the box interior while the ends keep their size, giving up to nine drawBitmap calls.
    int[] srcX = showLeft ? new int[] { 0, pad + left, pad + left + 2, bitmapWidth + 2 * pad } : new int[] { 0, bitmapWidth + 2 * pad };
    int[] dstX = showLeft ? new int[] { bounds.left - pad, bounds.left + left, bounds.right - rightPad, bounds.right + pad } : new int[] { bounds.left - pad, bounds.right + pad };
    int[] srcY = showTop ? new int[] { 0, pad + top, pad + top + 2, bitmapHeight + 2 * pad } : new int[] { 0, bitmapHeight + 2 * pad };
    int[] dstY = showTop ? new int[] { bounds.top - pad, bounds.top + top, bounds.bottom - bottom, bounds.bottom + pad } : new int[] { bounds.top - pad, bounds.bottom + pad };
    Rect source = new Rect();
    Rect target = new Rect();
    for (int y = 0; y + 1 < srcY.length; ++y)
      for (int x = 0; x + 1 < srcX.length; ++x) {
        source.set(srcX[x], srcY[y], srcX[x + 1], srcY[y + 1]);
        target.set(dstX[x], dstY[y], dstX[x + 1], dstY[y + 1]);
        layer.drawBitmap(face, source, target, null);
      }
  }

  private void drawOuterShadows(Canvas layer, Rect bounds) {
    if (!hasOuterShadows()) return;
    if (softwareShadows(layer)) {
      drawShadowSlices(layer, bounds, false);
      return;
    }
    // Shadows are drawn from last to first, so the first shadow lands on top.
    for (int i = boxShadowColors.length - 1; i >= 0; --i) {
      if (boxShadows[i * 5 + 4] != 0f || Color.alpha(boxShadowColors[i]) == 0) continue;
      if (cachedShadows(layer) && drawCachedShadow(layer, bounds, i)) continue;
      layer.save();
      // Clipping out the box shape keeps the shadow from showing through a translucent fill.
      layer.clipOutPath(shape(bounds, 0f, path));
      castShadow(layer, bounds, i);
      layer.restore();
    }
  }

  private void drawInsetShadows(Canvas layer, Rect bounds) {
    // Same inset-flag and alpha test as hasOuterShadows, with the flag inverted.
    boolean any = false;
    for (int index = 0; index < boxShadowColors.length; ++index)
      any |= boxShadows[index * 5 + 4] != 0f && Color.alpha(boxShadowColors[index]) > 0;
    if (!any) return;
    if (softwareShadows(layer)) {
      drawShadowSlices(layer, bounds, true);
      return;
    }
    for (int i = boxShadowColors.length - 1; i >= 0; --i) {
      if (boxShadows[i * 5 + 4] == 0f || Color.alpha(boxShadowColors[i]) == 0) continue;
      if (cachedShadows(layer) && drawCachedShadow(layer, bounds, i)) continue;
      layer.save();
      // Inset shadows stay inside the padding box.
      layer.clipPath(shape(padding(bounds), 0f, path));
      castShadow(layer, bounds, i);
      layer.restore();
    }
  }

  private Rect padding(Rect bounds) {
    // Each side is rounded to whole pixels; widths larger than the box can give an inverted
    // rectangle.
    float top = borderWidths[0], right = borderWidths[1], bottom = borderWidths[2], left = borderWidths[3];
    return new Rect(Math.round(bounds.left + left), Math.round(bounds.top + top),
      Math.round(bounds.right - right), Math.round(bounds.bottom - bottom));
  }

  // Draws one shadow. The source shape is moved [AWAY] off the canvas and its
  // shadow layer offset back, so only the shadow is visible.
  private void castShadow(Canvas layer, Rect bounds, int index) {
    // For outer shadows, the shape grown by spread is drawn AWAY pixels to the left with its
    // shadow offset by dx + AWAY, so the shadow lands at (dx, dy) while the black shape itself is
    // off the canvas.
    int at = index * 5;
    float dx = boxShadows[at], dy = boxShadows[at + 1], blur = boxShadows[at + 2], spread = boxShadows[at + 3];
    shadowPath.reset();
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.BLACK);
    if (boxShadows[at + 4] == 0f) {
      grown(bounds, spread, shadowPath);
      paint.setShadowLayer(shadowRadius(blur), dx + AWAY, dy, boxShadowColors[index]);
    } else {
      Rect padding = padding(bounds);
      // reach keeps the blurred outer edge of the frame beyond the clip. Example: dx 4, dy 4,
      // spread 2 and blur 6 give 4 + 4 + 2 + 12 + 4 = 26.
      float reach = Math.abs(dx) + Math.abs(dy) + Math.abs(spread) + 2f * blur + 4f;
      // A large rect with the shrunken, offset padding shape cut out.
      shadowPath.setFillType(Path.FillType.EVEN_ODD);
      shadowPath.addRect(padding.left - reach, padding.top - reach, padding.right + reach, padding.bottom + reach, Path.Direction.CW);
      Path hole = new Path();
      // The hole is the padding shape shrunk by spread and moved by the offset. Even-odd filling
      // makes it empty, so the frame's shadow falls inward along its edge.
      grown(padding, -spread, hole);
      hole.offset(dx, dy);
      shadowPath.addPath(hole);
      paint.setShadowLayer(shadowRadius(blur), AWAY, 0f, boxShadowColors[index]);
    }
    // Both cases shift the path left by AWAY, and the shadow layer's x offset brings the shadow
    // back.
    shadowPath.offset(-AWAY, 0f);
    layer.drawPath(shadowPath, paint);
    // Clearing the layer keeps later fills with the shared paint free of shadows.
    paint.clearShadowLayer();
  }

  // Draws one shadow from a cached, downscaled nine-slice bitmap plus a cached
  // corner bitmap. Returns false when the cache cannot be used.
  private boolean drawCachedShadow(Canvas layer, Rect bounds, int index) {
    int at = index * 5;
    boolean inset = boxShadows[at + 4] != 0f;
    float blur = boxShadows[at + 2];
    float reach = Math.abs(boxShadows[at]) + Math.abs(boxShadows[at + 1])
      + Math.abs(boxShadows[at + 3]) + blur * 2f + 4f;
    // Wider blurs are cached at reduced resolution, one bitmap pixel per bin.
    int binSize = Math.max(1, (int) (blur / 4f));
    // At binSize 1 (blur under 8) the bitmap is full resolution with the clip baked in, so no
    // corner bitmap or cell sorting is needed. Example: blur 20 gives binSize 5, so the face is
    // drawn at one fifth scale.
    boolean flatShadow = binSize == 1;
    // Padding and slice sizes are rounded up to whole bins, so slice edges fall on bitmap pixels.
    int pad = units(reach, binSize);
    float[] r = fit(bounds).clone();
    float curve = continuous ? 1.6f : 1f;
    int left = units((Math.max(r[0], r[3]) + pad) * curve + borderWidths[3], binSize);
    int rightPad = units((Math.max(r[1], r[2]) + pad) * curve + borderWidths[1], binSize);
    int top = units((Math.max(r[0], r[1]) + pad) * curve + borderWidths[0], binSize);
    int bottom = units((Math.max(r[3], r[2]) + pad) * curve + borderWidths[2], binSize);
    int width = bounds.width(), height = bounds.height();
    // The middle strip is two bitmap pixels wide, which is 2 × binSize box pixels.
    boolean showLeft = width > left + rightPad + 2 * binSize;
    boolean showTop = height > top + bottom + 2 * binSize;
    int bitmapWidth = showLeft ? left + rightPad + 2 * binSize : width;
    int bitmapHeight = showTop ? top + bottom + 2 * binSize : height;
    if (bitmapWidth <= 0 || bitmapHeight <= 0) return false;
    Rect own = new Rect(0, 0, bitmapWidth, bitmapHeight);
    // source is the shape the shadow is clipped against in box space; basisCache is the same shape
    // in the bitmap's own frame.
    Rect source = inset ? padding(bounds) : bounds;
    Rect basisCache = inset ? padding(own) : own;
    float[] q = fit(source);
    // Brims are the corner squares, rounded up with one spare pixel, and are zero when the corner
    // radius is zero.
    int brim = curve(Math.max(q[0], q[3]), curve);
    int brimRight = curve(Math.max(q[1], q[2]), curve);
    int brimTop = curve(Math.max(q[0], q[1]), curve);
    int brimBottom = curve(Math.max(q[3], q[2]), curve);
    // A separate full-resolution corner bitmap is needed only for downscaled shadows with a
    // rounded corner on both axes.
    boolean casing = !flatShadow && brim + brimRight > 0 && brimTop + brimBottom > 0;
    int faceWidth = units(bitmapWidth + 2 * pad, binSize) / binSize;
    int faceHeight = units(bitmapHeight + 2 * pad, binSize) / binSize;
    // Entries larger than a quarter of the cache's byte limit (2 MiB of the 8 MiB) are not cached;
    // returning false makes the caller cast the shadow directly. Example: a 600 × 600 face takes
    // 1,440,000 bytes and fits.
    long faceBytes = faceHeight * (faceWidth * 4L);
    long cornerBytes = casing ? (brimTop + brimBottom) * ((brim + brimRight) * 4L) : 0L;
    if (faceBytes + cornerBytes > SHADOWS.maxSize() / 4)
      return false;
    // The key is per shadow, with raw radii and all border widths; the corner bitmap uses the same
    // key plus 'c'.
    StringBuilder key = new StringBuilder("l").append(bitmapWidth).append(',').append(bitmapHeight).append(',').append(continuous);
    for (float v : radii) key.append(',').append(v);
    for (float v : borderWidths) key.append(',').append(v);
    for (int k = at; k < at + 5; ++k) key.append(',').append(boxShadows[k]);
    key.append(',').append(boxShadowColors[index]);
    String hash = key.toString();
    Bitmap face = SHADOWS.get(hash);
    if (face == null) {
      face = Bitmap.createBitmap(faceWidth, faceHeight, Bitmap.Config.ARGB_8888);
      Canvas surface = new Canvas(face);
      // Scaling by 1 / binSize draws the full-size box into the small bitmap. Only full-resolution
      // faces get the clip baked in, since blurred ones are clipped later by cell choice.
      surface.scale(1f / binSize, 1f / binSize);
      surface.translate(pad, pad);
      if (flatShadow && inset) surface.clipPath(shape(basisCache, 0f, path));
      else if (flatShadow) surface.clipOutPath(shape(basisCache, 0f, path));
      castShadow(surface, own, index);
      SHADOWS.put(hash, face);
    }
    // Full-resolution corners, rendered separately so downscaling does not blur them.
    Bitmap casingFace = casing ? SHADOWS.get(hash + 'c') : null;
    if (casing && casingFace == null) {
      casingFace = Bitmap.createBitmap(brim + brimRight, brimTop + brimBottom, Bitmap.Config.ARGB_8888);
      Canvas casingSurface = new Canvas(casingFace);
      // The corner bitmap has four brim-sized quadrants: k % 2 picks the left or right corner and
      // k / 2 the top or bottom. Each translate puts that corner of basisCache into its quadrant
      // before clipping and casting at full resolution.
      for (int k = 0; k < 4; ++k) {
        int fromX = k % 2 == 0 ? 0 : brim, fromY = k / 2 == 0 ? 0 : brimTop;
        int toX = k % 2 == 0 ? brim : brim + brimRight, toY = k / 2 == 0 ? brimTop : brimTop + brimBottom;
        casingSurface.save();
        casingSurface.clipRect(fromX, fromY, toX, toY);
        casingSurface.translate(fromX - (k % 2 == 0 ? basisCache.left : basisCache.right - brimRight),
          fromY - (k / 2 == 0 ? basisCache.top : basisCache.bottom - brimBottom));
        if (inset) casingSurface.clipPath(shape(basisCache, 0f, path));
        else casingSurface.clipOutPath(shape(basisCache, 0f, path));
        castShadow(casingSurface, own, index);
        casingSurface.restore();
      }
      SHADOWS.put(hash + 'c', casingFace);
    }
    // Without slicing on an axis, the face is drawn once at its own size times binSize, starting
    // pad before the box.
    int[] dstX = showLeft ? new int[] { bounds.left - pad, bounds.left + left, bounds.right - rightPad, bounds.right + pad }
      : new int[] { bounds.left - pad, bounds.left - pad + face.getWidth() * binSize };
    // pad + left is a multiple of binSize, so the division lands exactly on a bitmap pixel.
    int[] srcX = showLeft ? new int[] { 0, (pad + left) / binSize, (pad + left) / binSize + 2, face.getWidth() }
      : new int[] { 0, face.getWidth() };
    int[] dstY = showTop ? new int[] { bounds.top - pad, bounds.top + top, bounds.bottom - bottom, bounds.bottom + pad }
      : new int[] { bounds.top - pad, bounds.top - pad + face.getHeight() * binSize };
    int[] srcY = showTop ? new int[] { 0, (pad + top) / binSize, (pad + top) / binSize + 2, face.getHeight() }
      : new int[] { 0, face.getHeight() };
    // Blurred shadows add the shape's edges and corner limits as extra cuts, so every cell lies
    // wholly inside or outside the shape and wholly inside or outside a corner zone.
    int[] columnCuts = flatShadow ? dstX : cuts(dstX, source.left, source.right, brim, brimRight);
    int[] rowCuts = flatShadow ? dstY : cuts(dstY, source.top, source.bottom, brimTop, brimBottom);
    // Bitmap filtering smooths the stretched and upscaled slices.
    if (shadowPaint == null) {
      shadowPaint = new Paint();
      shadowPaint.setFilterBitmap(true);
    }
    BitmapShader faceShader = new BitmapShader(face, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    BitmapShader casingShader = casingFace == null ? null : new BitmapShader(casingFace, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    Matrix matrix = new Matrix();
    // Cell kinds: 0 nothing, 1 stretched slice of the face, 2 corner bitmap.
    // Neighbouring cells of the same kind and column are drawn as one piece.
    for (int iy = 0; iy + 1 < rowCuts.length; ++iy) {
      // Each row is classified at its midpoint; lower selects the bottom corners of the corner
      // bitmap.
      float y = (rowCuts[iy] + rowCuts[iy + 1]) / 2f;
      boolean outV = y < source.top || y > source.bottom;
      boolean curveV = y < source.top + brimTop || y > source.bottom - brimBottom;
      int row = slice(dstY, y);
      boolean lower = !(y < source.top + brimTop);
      int start = 0, kind = 0, col = -1;
      // The extra last iteration is a sentinel of kind 0 and column -1 that flushes the final run.
      for (int ix = 0; ix < columnCuts.length; ++ix) {
        int cellKind, cellCol;
        if (ix + 1 < columnCuts.length) {
          float x = (columnCuts[ix] + columnCuts[ix + 1]) / 2f;
          boolean outside = outV || x < source.left || x > source.right;
          boolean corner = casing && !outside && curveV && (x < source.left + brim || x > source.right - brimRight);
          boolean middle = showLeft && showTop && slice(dstX, x) == 1 && row == 1;
          // Full-resolution shadows skip only the interior middle cell. Blurred ones also skip
          // cells on the side the shape hides: inside for outer shadows, outside for inset ones.
          if (flatShadow) cellKind = middle ? 0 : 1;
          else if (corner) cellKind = 2;
          else if (outside == inset || middle) cellKind = 0;
          else cellKind = 1;
          // Corner cells use column 0 or 1 for the left or right corner, and other cells use their
          // slice index, so a run never spans two slices with different scales.
          cellCol = corner ? (x < source.left + brim ? 0 : 1) : slice(dstX, x);
        } else {
          cellCol = -1;
          cellKind = 0;
        }
        if (cellKind != kind || cellCol != col) {
          if (kind == 1) {
            // Maps this slice of the face onto its destination slice. Drawing through the shader
            // lets the rectangle cover just part of the slice.
            float sx = (float) (dstX[col + 1] - dstX[col]) / (srcX[col + 1] - srcX[col]);
            float sy = (float) (dstY[row + 1] - dstY[row]) / (srcY[row + 1] - srcY[row]);
            matrix.setScale(sx, sy);
            matrix.postTranslate(dstX[col] - srcX[col] * sx, dstY[row] - srcY[row] * sy);
            drawPiece(layer, faceShader, matrix, columnCuts[start], rowCuts[iy], columnCuts[ix], rowCuts[iy + 1]);
          } else if (kind == 2) {
            // Places the corner bitmap so the chosen quadrant lines up with that corner of the
            // source shape; the right and lower quadrants start at brim and brimTop, hence the
            // extra subtraction.
            matrix.setTranslate(col == 0 ? source.left : source.right - brimRight - brim,
              lower ? source.bottom - brimBottom - brimTop : source.top);
            drawPiece(layer, casingShader, matrix, columnCuts[start], rowCuts[iy], columnCuts[ix], rowCuts[iy + 1]);
          }
          start = ix;
          kind = cellKind;
          col = cellCol;
        }
      }
    }
    // Clearing the shader drops the paint's reference to the cached bitmap.
    shadowPaint.setShader(null);
    return true;
  }

  private static int curve(float length, float peak) {
    // Example: length 10 with peak 1.6 gives ceil(16) + 1 = 17.
    return length > 0 ? (int) Math.ceil(length * peak) + 1 : 0;
  }

  private void drawPiece(Canvas layer, BitmapShader shader, Matrix matrix, int left, int top, int right, int bottom) {
    // Pieces are shader-filled rectangles, so a run may start or stop in the middle of a slice.
    shader.setLocalMatrix(matrix);
    shadowPaint.setShader(shader);
    layer.drawRect(left, top, right, bottom, shadowPaint);
  }

  // Adds the corner boundaries of [start, end] to the slice edges, clamped to their range.
  private static int[] cuts(int[] edges, int start, int end, int brimStart, int brimEnd) {
    // Marks are clamped into the first-to-last range, and the sorted set drops duplicates.
    // Example: edges -20, 28, 72, 120 with start 0, end 100 and brims of 9 give -20, 0, 9, 28, 72,
    // 91, 100, 120.
    int first = edges[0], last = edges[edges.length - 1];
    java.util.TreeSet<Integer> seen = new java.util.TreeSet<>();
    for (int v : edges) seen.add(v);
    int[] marks = new int[] { start, brimStart + start, end - brimEnd, end };
    for (int v : marks) seen.add(Math.max(first, Math.min(last, v)));
    int[] into = new int[seen.size()];
    int i = 0;
    for (int v : seen) into[i++] = v;
    return into;
  }

  private static int slice(int[] cuts, float at) {
    // Returns the slice containing `at`, capped at the last slice. Example: cuts -20, 28, 72, 120
    // with at 50 give 1.
    int index = 0;
    while (index + 2 < cuts.length && at >= cuts[index + 1]) ++index;
    return index;
  }

  // Rounds up to a multiple of binSize.
  private static int units(float length, int binSize) {
    // Example: 13 with binSize 5 gives 15.
    return (int) Math.ceil(length / binSize) * binSize;
  }

  // Appends the bounds' rounded shape grown outward by `inset`; square corners stay square.
  private void grown(Rect bounds, float inset, Path into) {
    // A negative inset shrinks the shape. Example: radius 10 grown by 4 becomes 14, and shrunk by
    // 12 becomes 0. Radii are fitted to the original bounds, and rect and corners are shared
    // scratch.
    float[] r = fit(bounds);
    rect.set(bounds.left - inset, bounds.top - inset, bounds.right + inset, bounds.bottom + inset);
    for (int k = 0; k < 4; ++k) {
      float radius = r[k] > 0 ? Math.max(0f, r[k] + inset) : 0f;
      corners[k * 2] = radius;
      corners[k * 2 + 1] = radius;
    }
    roundedRect(into, rect, corners, continuous);
  }

  private void drawGradients(Canvas layer, Rect bounds) {
    if (gradients.length == 0) return;
    paint.setStyle(Paint.Style.FILL);
    // The shape is built once and reused for every gradient layer.
    Path shaped = shape(bounds, 0f, path);
    for (int index = gradients.length - 1; index >= 0; --index) {
      paint.setShader(shader(gradients[index], bounds));
      // With a shader set, the opaque paint color keeps the paint's alpha from fading the
      // gradient.
      paint.setColor(Color.BLACK);
      layer.drawPath(shaped, paint);
      paint.setShader(null);
    }
  }

  private Shader shader(Gradient gradient, Rect bounds) {
    // Sizes are at least 1 pixel, so fractions and divisions stay finite.
    float width = Math.max(1, bounds.width()), height = Math.max(1, bounds.height());
    switch (gradient.kind) {
    // A SweepGradient starts at 3 o'clock, so rotating by angle - 90 makes angle 0 start at 12
    // o'clock. Stops are placed on a zero-length line, so pixel stops resolve to 0 or 1.
    case 3: {
      float cx = bounds.left + gradient.x * width, cy = bounds.top + gradient.y * height;
      gradient.place(0f, 1f);
      Shader shader = new android.graphics.SweepGradient(cx, cy, gradient.drawnColors, gradient.drawnPositions);
      gradientMatrix.setRotate(gradient.angle - 90f, cx, cy);
      shader.setLocalMatrix(gradientMatrix);
      return shader;
    }
    // Per axis, size 0 takes the nearest side, 1 the nearest side × √2, 2 the farthest side, and
    // anything else the farthest side × √2. Example: center 0.5 in 200 × 100 gives distances 100
    // and 50, so size 3 gives 141.4 and 70.7.
    case 2: {
      float cx = bounds.left + gradient.x * width, cy = bounds.top + gradient.y * height, reachX, reachY;
      float distance = gradient.x * width, distanceY = gradient.y * height;
      switch (gradient.size) {
      case 0: reachX = Math.min(distance, width - distance); reachY = Math.min(distanceY, height - distanceY); break;
      case 1: reachX = Math.min(distance, width - distance) * 1.4142135f; reachY = Math.min(distanceY, height - distanceY) * 1.4142135f; break;
      case 2: reachX = Math.max(distance, width - distance); reachY = Math.max(distanceY, height - distanceY); break;
      default: reachX = Math.max(distance, width - distance) * 1.4142135f; reachY = Math.max(distanceY, height - distanceY) * 1.4142135f; break;
      }
      // Circles use one radius: the nearer or farther of the two for sizes 0 and 2, otherwise the
      // distance to the corner. Example continued: hypot(100, 50) is about 111.8.
      if (gradient.circle) {
        if (gradient.size == 0) reachX = Math.min(reachX, reachY);
        else if (gradient.size == 2) reachX = Math.max(reachX, reachY);
        else reachX = (float) Math.hypot(reachX / 1.4142135f, reachY / 1.4142135f);
        reachY = reachX;
      }
      // Repeating gradients extend far enough to cover the farthest corner.
      float lap = gradient.repeating && reachX > 0 && reachY > 0 ? Math.max(1f, (float) Math.hypot(Math.max(distance, width - distance) / reachX, Math.max(distanceY, height - distanceY) / reachY)) : 1f;
      // Stops are resolved against the x radius. The shader is a circle of that radius times lap,
      // stretched vertically by reachY / reachX around the center into an ellipse.
      gradient.place(reachX, lap);
      Shader shader = new android.graphics.RadialGradient(cx, cy, Math.max(0.5f, reachX) * lap, gradient.drawnColors, gradient.drawnPositions, Shader.TileMode.CLAMP);
      gradientMatrix.setScale(1f, reachY / Math.max(0.5f, reachX), cx, cy);
      shader.setLocalMatrix(gradientMatrix);
      return shader;
    }
    default: {
      // Angle 0 runs from bottom to top and 90 from left to right, because the screen y axis
      // points down.
      float angle = gradient.angle;
      // Corner keywords point the gradient line at the chosen corner.
      if (gradient.kind == 1) {
        // Example: 200 × 100 gives centered of about 26.57, so toward the bottom right the angle
        // is about 116.57, whose direction runs along the diagonal.
        float centered = (float) Math.toDegrees(Math.atan2(height, width));
        if (gradient.right) angle = gradient.bottom ? centered + 90f : 90f - centered;
        else angle = gradient.bottom ? 270f - centered : centered + 270f;
      }
      double radians = Math.toRadians(angle);
      float vectorX = (float) Math.sin(radians), vectorY = (float) Math.cos(radians);
      // The line length is the box's projection on the direction, so the corners project exactly
      // onto its ends. Example: 200 × 100 at 90 degrees gives 200, running from the left edge to
      // the right edge at mid height.
      float extent = Math.abs(width * vectorX) + Math.abs(height * vectorY);
      float cx = bounds.left + width / 2f, cy = bounds.top + height / 2f;
      float halfX = vectorX * extent / 2f, halfY = -vectorY * extent / 2f;
      gradient.place(extent, 1f);
      return new android.graphics.LinearGradient(cx - halfX, cy - halfY, cx + halfX, cy + halfY, gradient.drawnColors, gradient.drawnPositions, Shader.TileMode.CLAMP);
    }
    }
  }

  private void drawMask(Canvas layer, Rect bounds) {
    if (maskPaint == null) {
      maskPaint = new Paint();
      // DST_IN keeps the drawn content only where the mask shader has alpha, scaled by that alpha.
      maskPaint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
    }
    maskPaint.setShader(shader(masks[0], bounds));
    layer.drawRect(bounds, maskPaint);
    maskPaint.setShader(null);
  }

  void drawMasked(Canvas layer, View home, Runnable draw) {
    if (masks.length == 0) {
      draw.run();
      return;
    }
    // The layer covers the home view's size from the origin; anything drawn outside it is dropped.
    Rect bounds = new Rect(0, 0, home.getWidth(), home.getHeight());
    // The offscreen layer keeps DST_IN from affecting what lies beneath, so the mask applies only
    // to what draw paints.
    int saved = layer.saveLayer(0, 0, bounds.right, bounds.bottom, null);
    draw.run();
    drawMask(layer, bounds);
    layer.restoreToCount(saved);
  }

  private void drawOutline(Canvas layer, Rect bounds) {
    if (outlineWidth <= 0f || Color.alpha(outlineColor) == 0) return;
    float width = outlineWidth;
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(width);
    paint.setColor(outlineColor);
    if (outlineStyle == 1) {
      paint.setPathEffect(new android.graphics.DashPathEffect(new float[] { 3 * width, 3 * width }, 0f));
    } else if (outlineStyle == 2) {
      paint.setPathEffect(new android.graphics.DashPathEffect(new float[] { 0f, width * 2f }, 0f));
      paint.setStrokeCap(Paint.Cap.ROUND);
    }
    // Growing the path by offset plus half the width puts the stroke's inner edge outlineOffset
    // away from the box. Example: width 4 and offset 2 grow the path by 4, so the stroke covers 2
    // to 6 pixels outside.
    shadowPath.reset();
    grown(bounds, outlineOffset + width / 2f, shadowPath);
    layer.drawPath(shadowPath, paint);
    paint.setPathEffect(null);
    paint.setStrokeCap(Paint.Cap.BUTT);
  }

  void drawBorders(Canvas layer) {
    if (!hasBorder()) return;
    Rect bounds = getBounds();
    // A uniform border is a single stroke centered half a width inside the edge, so it covers
    // exactly the border width.
    if (uniformBorder()) {
      float width = borderWidths[0];
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(width);
      paint.setColor(borderColors[0]);
      if (borderStyle == 1) {
        paint.setPathEffect(new android.graphics.DashPathEffect(new float[] { 3 * width, 3 * width }, 0f));
        paint.setStrokeCap(Paint.Cap.BUTT);
      } else if (borderStyle == 2) {
        paint.setPathEffect(new android.graphics.DashPathEffect(new float[] { 0f, width * 2f }, 0f));
        paint.setStrokeCap(Paint.Cap.ROUND);
      }
      layer.drawPath(shape(bounds, width / 2f, path), paint);
      paint.setPathEffect(null);
      paint.setStrokeCap(Paint.Cap.BUTT);
      return;
    }
    // Uneven sides fill the ring built into path, either whole or clipped to each color's side
    // parts.
    ring(bounds);
    paint.setStyle(Paint.Style.FILL);
    // Sides sharing a color are filled together, clipped to their parts of the ring.
    int painted = 0;
    for (int index = 0; index < 4; ++index) {
      // painted holds one bit per side, so a side already gathered under an earlier color is
      // skipped; zero-width or invisible sides are never drawn on their own.
      if ((painted & 1 << index) != 0 || borderWidths[index] <= 0f || Color.alpha(borderColors[index]) == 0) continue;
      side.reset();
      // alone ends true only when every side with a positive width shares this color, and then the
      // ring is filled without a clip.
      boolean alone = true;
      for (int j = index; j < 4; ++j) {
        if (borderWidths[j] <= 0f) continue;
        if (borderColors[j] != borderColors[index]) alone = false;
        else {
          painted |= 1 << j;
          addPart(bounds, j, side);
        }
      }
      for (int j = 0; j < index; ++j)
        if (borderWidths[j] > 0f) alone = false;
      paint.setColor(borderColors[index]);
      if (alone) layer.drawPath(path, paint);
      else {
        layer.save();
        layer.clipPath(side);
        layer.drawPath(path, paint);
        layer.restore();
      }
    }
  }

  // Adds the region of the bounds that belongs to one side, split from its
  // neighbours along lines weighted by the border widths.
  private void addPart(Rect bounds, int side, Path into) {
    // Works in box-local coordinates: it starts from the full rectangle and cuts away whatever
    // each neighbouring side claims more strongly.
    float width = bounds.width(), height = bounds.height();
    float[] in = partIn, out = partOut;
    in[0] = 0f;
    in[1] = 0f;
    in[2] = width;
    in[3] = 0f;
    in[4] = width;
    in[5] = height;
    in[6] = 0f;
    in[7] = height;
    float own = borderWidths[side];
    int count = 4;
    // For each other side j, this keeps points where distance to this side / own ≤ distance to j /
    // other, so each dividing line runs from an outer corner to the inner corner. Example: top 10
    // and left 20 split along y / 10 = x / 20, through (0, 0) and (20, 10). A neighbour of width 0
    // claims nothing.
    for (int j = 0; j < 4 && count > 0; ++j) {
      if (j == side) continue;
      float other = borderWidths[j];
      count = clipHalf(in, count, out,
        sideDx(side) * other - sideDx(j) * own,
        sideDy(side) * other - sideDy(j) * own,
        sideDc(side, width, height) * other - sideDc(j, width, height) * own);
      // The clipped polygon becomes the next input; when fewer than three vertices remain, nothing
      // is added.
      System.arraycopy(out, 0, in, 0, count * 2);
    }
    if (count < 3) return;
    into.moveTo(bounds.left + in[0], bounds.top + in[1]);
    for (int index = 1; index < count; ++index) into.lineTo(bounds.left + in[index * 2], bounds.top + in[index * 2 + 1]);
    into.close();
  }

  private static float sideDx(int side) {
    // Together with sideDy and sideDc this gives the distance from a side: y for top, width - x
    // for right, height - y for bottom, x for left.
    return side == 1 ? -1f : side == 3 ? 1f : 0f;
  }

  private static float sideDy(int side) {
    return side == 0 ? 1f : side == 2 ? -1f : 0f;
  }

  private static float sideDc(int side, float width, float height) {
    return side == 1 ? width : side == 2 ? height : 0f;
  }

  // Clips a polygon to the half plane a*x + b*y + limit <= 0; returns the new vertex count.
  private static int clipHalf(float[] in, int count, float[] out, float a, float b, float limit) {
    // One pass of polygon clipping against a single line: vertices on the kept side (zero
    // included) are copied, and where an edge strictly crosses the line, the crossing point is
    // added.
    int kept = 0;
    for (int index = 0; index < count; ++index) {
      int j = (index + 1) % count;
      float px = in[index * 2], py = in[index * 2 + 1];
      float qx = in[j * 2], qy = in[j * 2 + 1];
      float dp = a * px + b * py + limit, dq = a * qx + b * qy + limit;
      if (dp <= 0f) {
        out[kept * 2] = px;
        out[kept * 2 + 1] = py;
        ++kept;
      }
      if (dp < 0f && dq > 0f || dp > 0f && dq < 0f) {
        // step is the fraction from p to q where the edge meets the line. Example: dp 2 and dq -6
        // give 0.25.
        float step = dp / (dp - dq);
        out[kept * 2] = px + (qx - px) * step;
        out[kept * 2 + 1] = py + (qy - py) * step;
        ++kept;
      }
    }
    return kept;
  }

  boolean hasBorder() {
    // A side counts only with a positive width and a visible color.
    for (int index = 0; index < 4; ++index) if (borderWidths[index] > 0 && Color.alpha(borderColors[index]) > 0) return true;
    return false;
  }

  boolean uniformBorder() {
    // Widths and colors must match exactly on all four sides.
    for (int index = 1; index < 4; ++index) if (borderWidths[index] != borderWidths[0] || borderColors[index] != borderColors[0]) return false;
    return true;
  }

  // Builds the border ring into [path]: outer shape with the padding shape as hole.
  private void ring(Rect bounds) {
    // shape() resets path first; the inner hole is then added under even-odd fill.
    shape(bounds, 0f, path);
    float top = borderWidths[0], right = borderWidths[1], bottom = borderWidths[2], left = borderWidths[3];
    float[] r = fit(bounds);
    float[][] insets = { { left, top }, { right, top }, { right, bottom }, { left, bottom } };
    // Inner radii shrink by the adjoining widths separately along x and y, so unequal borders give
    // elliptical inner corners. Example: radius 20 with left 5 and top 10 gives a top-left hole
    // radius of 15 by 10.
    for (int index = 0; index < 4; ++index) {
      innerRadii[index * 2] = Math.max(0f, r[index] - insets[index][0]);
      innerRadii[index * 2 + 1] = Math.max(0f, r[index] - insets[index][1]);
    }
    rect.set(bounds.left + left, bounds.top + top, bounds.right - right, bounds.bottom - bottom);
    inner.reset();
    // Borders that meet or cross leave no hole, so the whole outer shape is filled.
    if (rect.width() > 0 && rect.height() > 0) roundedRect(inner, rect, innerRadii, continuous);
    path.setFillType(Path.FillType.EVEN_ODD);
    path.addPath(inner);
  }

  void applyPivot(View view) {
    // The default 50% / 50% origin hands the pivot back to the view on API 28 and later; below
    // that, a previously set pivot stays.
    if (originXFraction && originYFraction && originX == 0.5f && originY == 0.5f) {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P && view.isPivotSet()) view.resetPivot();
      return;
    }
    // Pixel pivots are computed from the current size, so they go stale when the view is resized
    // until this runs again.
    view.setPivotX(originXFraction ? originX * view.getWidth() : originX);
    view.setPivotY(originYFraction ? originY * view.getHeight() : originY);
  }

  // Hides the view when it is hidden or its back face is turned towards the viewer.
  void applyBackface(View view) {
    boolean gone = hidden;
    if (backfaceHidden && !gone) {
      // cos(rx) × cos(ry) gives the sign of the facing direction after both rotations, and a
      // negative value means the back faces the viewer. Example: rotationY 120 gives -0.5 and
      // hides the view, while 180 on both axes gives 1 and shows it.
      double rx = Math.toRadians(view.getRotationX()), ry = Math.toRadians(view.getRotationY());
      gone = Math.cos(rx) * Math.cos(ry) < 0;
    }
    int visibility = gone ? View.INVISIBLE : View.VISIBLE;
    // Visibility is set only when it differs, so an unchanged state makes no call.
    if (view.getVisibility() != visibility) view.setVisibility(visibility);
  }

  void clip(View view, boolean rounded) {
    // Continuous Box views are never clipped to the outline, and other views with uneven radii are
    // clipped only from API 33.
    boolean smoothBox = continuous && view instanceof Box;
    view.setClipToOutline(rounded && !smoothBox && (uniformRadius() || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU));
    // The provider reads the radii each time the outline is queried, so later radius changes show
    // after invalidateOutline.
    view.setOutlineProvider(new android.view.ViewOutlineProvider() {
      @Override
      public void getOutline(View view, Outline outline) {
        Rect bounds = new Rect(0, 0, view.getWidth(), view.getHeight());
        // Uniform radii become a round rect, and from API 30 the exact shape becomes a path.
        // Before that, continuous corners fall back to a round rect with the smallest fitted
        // radius, and other shapes to a convex path.
        if (uniformRadius()) outline.setRoundRect(bounds, fit(bounds)[0]);
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
          outline.setPath(shape(bounds, 0f, new Path()));
        else if (continuous) {
          float[] r = fit(bounds);
          float least = Float.MAX_VALUE;
          for (float h : r) least = Math.min(least, h);
          outline.setRoundRect(bounds, least);
        } else outline.setConvexPath(shape(bounds, 0f, new Path()));
      }
    });
    view.invalidateOutline();
  }

  boolean needsPathClip(boolean hasOpaqueBackground) {
    // True when an opaque background needs a path clip: with continuous corners, or with uneven
    // radii before API 33.
    return hasOpaqueBackground && (continuous || !uniformRadius() && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU);
  }

  @Override
  public void setAlpha(int alpha) {}

  @Override
  public void setColorFilter(ColorFilter filter) {}

  @Override
  public int getOpacity() {
    // Always reported as translucent.
    return PixelFormat.TRANSLUCENT;
  }

  /**
   * One gradient layer or mask. kind 3 is drawn as a sweep, 2 as radial, 1 as linear toward a
   * corner, and anything else as linear at `angle`.
   */
  static final class Gradient {
    int kind;

    /**
     * Selects the radial extent as in shader(): 0 and 1 use the nearest sides, 2 and others the
     * farthest.
     */
    int size;

    /**
     * Repeating stops are unrolled in place(); radial ones also extend by lap to reach the
     * farthest corner.
     */
    boolean repeating;

    /**
     * Parallel to positions; resolve() rewrites positions whenever units is set.
     */
    int[] colors;

    float[] positions;

    /**
     * Raw stop values, read together with units.
     */
    float[] values;

    int[] units;

    /**
     * x and y are the center as fractions of the box; angle is in degrees.
     */
    float x = 0.5f, y = 0.5f, angle;

    /**
     * Pick the target corner when kind is 1.
     */
    boolean right, bottom;

    /**
     * Makes a radial gradient use one radius for both axes.
     */
    boolean circle;

    /**
     * Shader inputs produced by place().
     */
    int[] drawnColors;

    float[] drawnPositions;

    /**
     * NaN never equals any argument, so the first place() call always computes.
     */
    private float placedLine = Float.NaN, placedReach = Float.NaN;

    // Resolves the stops for a gradient line of length `line`; repeating
    // gradients are unrolled over `reach` times the line.
    void place(float line, float reach) {
      // The cached result is reused for an identical line and reach; setting drawnColors to null
      // forces a rebuild.
      if (drawnColors != null && line == placedLine && reach == placedReach) return;
      placedLine = line;
      placedReach = reach;
      resolve(line);
      // span is the reach, kept above zero, by which positions are divided.
      float span = Math.max(reach, 1e-6f);
      int count = positions.length;
      // ramp is the length of one repeat.
      float ramp = count > 0 ? positions[count - 1] - positions[0] : 0f;
      double first = 0, last = 0;
      if (ramp > 1e-4f) {
        // first and last are the repeat indices whose copies still touch 0 and span. Example:
        // positions 0.2 and 0.5 give ramp 0.3; with span 1, first is floor(-0.5 / 0.3) = -2 and
        // last is ceil(0.8 / 0.3) = 3, so six copies.
        first = Math.floor(-positions[count - 1] / ramp);
        last = Math.ceil((span - positions[0]) / ramp);
      }
      drawnColors = colors;
      // Non-repeating gradients, degenerate ramps, and unrolls over MAX_UNROLLED_STOPS stops fall
      // back to the stops scaled by 1 / span.
      if (!repeating || ramp <= 1e-4f || count * (last - first + 1) > MAX_UNROLLED_STOPS) {
        drawnPositions = positions;
        if (span != 1f) {
          drawnPositions = new float[count];
          for (int index = 0; index < count; ++index) drawnPositions[index] = positions[index] / span;
        }
        return;
      }
      int copies = (int) (last - first + 1);
      int unrolled = copies * count;
      int[] unrolledColors = new int[unrolled];
      float[] unrolledPositions = new float[unrolled];
      // previous is a running maximum, so positions never decrease across copies.
      float previous = Float.NEGATIVE_INFINITY;
      for (int copy = 0; copy < copies; ++copy) {
        float offset = (float) (copy + first) * ramp;
        for (int index = 0; index < count; ++index) {
          previous = Math.max(previous, positions[index] + offset);
          unrolledPositions[copy * count + index] = previous;
          unrolledColors[copy * count + index] = colors[index];
        }
      }
      // Only stops strictly inside (0, span) are kept. The ends get colors interpolated at 0 and
      // span, and position 0 stays at its array default.
      int interior = 0;
      for (int index = 0; index < unrolled; ++index) if (unrolledPositions[index] > 0 && unrolledPositions[index] < span) ++interior;
      drawnColors = new int[interior + 2];
      drawnPositions = new float[interior + 2];
      drawnColors[0] = colorAt(unrolledColors, unrolledPositions, 0f);
      int write = 1;
      for (int index = 0; index < unrolled; ++index) {
        if (unrolledPositions[index] <= 0 || unrolledPositions[index] >= span) continue;
        drawnColors[write] = unrolledColors[index];
        drawnPositions[write] = unrolledPositions[index] / span;
        ++write;
      }
      drawnColors[write] = colorAt(unrolledColors, unrolledPositions, span);
      drawnPositions[write] = 1f;
    }

    private static int colorAt(int[] stops, float[] at, float target) {
      // Finds the last stop at or before target and blends toward the next one if it lies strictly
      // later; a target before every stop takes the first color.
      int left = at.length - 1;
      while (left >= 0 && at[left] > target) --left;
      if (left < 0) return stops[0];
      if (left + 1 < at.length && at[left + 1] > at[left])
        return mix(stops[left], stops[left + 1], (target - at[left]) / (at[left + 1] - at[left]));
      return stops[left];
    }

    // Interpolates two colors in premultiplied space.
    private static int mix(int a, int b, float fraction) {
      // Channels are premultiplied, blended, then divided by the blended alpha, and a fully
      // transparent result returns 0. Example: opaque red toward transparent at 0.5 gives alpha
      // 127.5, rounded to 128, while red stays 255.
      float alphaA = a >>> 24, alphaB = b >>> 24;
      float alpha = (alphaB - alphaA) * fraction + alphaA;
      int out = Math.round(Math.max(0f, Math.min(255f, alpha))) << 24;
      if (alpha <= 0f) return out;
      // Shifts 0, 8 and 16 cover blue, green and red.
      for (int shift = 0; shift <= 16; shift += 8) {
        float colorA = (a >>> shift & 0xff) * alphaA;
        float colorB = (b >>> shift & 0xff) * alphaB;
        float channel = colorA + (colorB - colorA) * fraction;
        out |= Math.round(Math.max(0f, Math.min(255f, channel / alpha))) << shift;
      }
      return out;
    }

    /**
     * Resolves stop positions from [values] by [units]: 0 unset, 1 fraction,
     * otherwise pixels along a line of length `line`. Unset stops are spread
     * evenly between their neighbours.
     */
    void resolve(float line) {
      // Without units, positions are used as stored.
      if (units == null) return;
      int count = positions.length;
      if (count == 0) return;
      for (int index = 0; index < count; ++index) switch (units[index]) {
        case 1: positions[index] = values[index]; break;
        case 0: positions[index] = Float.NaN; break;
        // Pixel stops are divided by the line length; on a zero line, a positive value lands at 1
        // and anything else at 0.
        default: positions[index] = line > 0 ? values[index] / line : (values[index] > 0 ? 1f : 0f); break;
      }
      // Missing end stops default to 0 and 1.
      if (Float.isNaN(positions[0])) positions[0] = 0f;
      if (Float.isNaN(positions[count - 1])) positions[count - 1] = 1f;
      // Each set stop is raised to at least 0 and to every earlier set stop, so positions never go
      // backwards.
      float running = 0f;
      for (int index = 0; index < count; ++index) {
        if (Float.isNaN(positions[index])) continue;
        running = Math.max(running, positions[index]);
        positions[index] = running;
      }
      // Each run of unset stops is spread evenly between the set stops around it; the last entry
      // is always set, so the forward search ends. Example: 0, unset, unset, 0.9 become 0, 0.3,
      // 0.6, 0.9.
      int from = 1;
      while (from < count) {
        if (!Float.isNaN(positions[from])) {
          ++from;
          continue;
        }
        int backward = from - 1;
        int forward = from;
        while (Float.isNaN(positions[forward])) ++forward;
        float a = positions[backward], b = positions[forward];
        for (; from < forward; ++from) positions[from] = (b - a) * (from - backward) / (forward - backward) + a;
        from = forward;
      }
    }

    private static final int MAX_UNROLLED_STOPS = 16384;
  }

  /**
   * Maximum smoothing. Corners may then extend 1 + 0.6 = 1.6 radii along each edge, the factor
   * used in the shadow slice sizes.
   */
  private static final double CORNER_SMOOTHING = 0.6;

  // Offset that moves shadow sources off the canvas so only their shadows show.
  private static final float AWAY = 16384f;

  /**
   * Created on the first cached draw; its shader is swapped for each piece and cleared afterwards.
   */
  private Paint shadowPaint;

  // Rendered shadow bitmaps, keyed by geometry and colors, bounded by byte size.
  private static final LruCache<String, Bitmap> SHADOWS = new LruCache<String, Bitmap>(8 << 20) {
    // Static, so all decors share up to 8 MiB (8 << 20 bytes) of shadow bitmaps, evicted least
    // recently used first.
    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
      // Counting bytes makes the limit a memory size rather than an entry count.
      return bitmap.getByteCount();
    }
  };
}
