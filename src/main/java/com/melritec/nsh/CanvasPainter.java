/*
 * Replays a drawing program, stored as a flat int array with strings in a parallel object array,
 * onto an Android Canvas as paths, styles, transforms, text and images. setDrawing attaches a
 * program and pre-scans it with Reader, which walks the same word layout as op without drawing, to
 * collect image names and decide whether a layer is needed and whether shadows occur. paint resets
 * the interpreter State and loops op over the words through one shared cursor pos that num, flt,
 * pathOp, readPath and rectPath all advance, so each handler must consume exactly its payload.
 * Numbers may be slot references that num resolves during replay, so values stored by setSlot take
 * effect on the next paint without a new program.
 */
package com.melritec.nsh;

import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Executes the recorded drawing program on an Android {@link Canvas}.
 *
 * State keeps its CTM as a {@link Matrix} and paths are accumulated already in DEVICE
 * coordinates (each cursor point mapped through the CTM once); fills draw the device
 * path directly, strokes transform that path back to local space and let the canvas
 * stroke it under the CTM.
 */
final class CanvasPainter {

    /**
     * A code word whose top 12 bits equal SLOT_BITS is a slot reference rather than literal float
     * bits; its low 20 bits give the slot index (see num).
     */
    private static final int SLOT_MASK = 0xFFF00000;
    private static final int SLOT_BITS = 0x7FA00000;

    /**
     * Opcode numbers; each command is one opcode word followed by a fixed or counted payload, and
     * Reader.skip must advance by exactly the number of words op consumes for the same opcode.
     */
    private static final int OP_SAVE = 0;
    private static final int OP_RESTORE = 1;
    private static final int OP_TRANSLATE = 2;
    private static final int OP_SCALE = 3;
    private static final int OP_ROTATE = 4;
    private static final int OP_TRANSFORM = 5;
    private static final int OP_SET_TRANSFORM = 6;
    private static final int OP_BEGIN_PATH = 7;
    private static final int OP_MOVE = 8;
    private static final int OP_LINE = 9;
    private static final int OP_QUAD = 10;
    private static final int OP_CUBIC = 11;
    private static final int OP_ARC = 12;
    private static final int OP_ARC_TO = 13;
    private static final int OP_ELLIPSE = 14;
    private static final int OP_RECT = 15;
    private static final int OP_ROUND_RECT = 16;
    private static final int OP_CLOSE = 17;
    private static final int OP_FILL = 18;
    private static final int OP_STROKE = 19;
    private static final int OP_CLIP = 20;
    private static final int OP_FILL_RECT = 21;
    private static final int OP_STROKE_RECT = 22;
    private static final int OP_CLEAR_RECT = 23;
    private static final int OP_FILL_STYLE = 24;
    private static final int OP_STROKE_STYLE = 25;
    private static final int OP_LINE_WIDTH = 26;
    private static final int OP_LINE_CAP = 27;
    private static final int OP_LINE_JOIN = 28;
    private static final int OP_MITER_LIMIT = 29;
    private static final int OP_LINE_DASH = 30;
    private static final int OP_LINE_DASH_OFFSET = 31;
    private static final int OP_ALPHA = 32;
    private static final int OP_COMPOSITE = 33;
    private static final int OP_SHADOW = 34;
    private static final int OP_SHADOW_BLUR = 35;
    private static final int OP_SHADOW_OFFSET = 36;
    private static final int OP_FONT = 37;
    private static final int OP_TEXT_ALIGN = 38;
    private static final int OP_TEXT_BASELINE = 39;
    private static final int OP_FILL_TEXT = 40;
    private static final int OP_STROKE_TEXT = 41;
    private static final int OP_IMAGE = 42;
    private static final int OP_NUMERIC = 43;

    /**
     * Codes stored in State.cap and State.join; 0 and any unlisted value fall back to butt cap and
     * miter join in stroke.
     */
    private static final int CAP_ROUND = 1;
    private static final int CAP_SQUARE = 2;
    private static final int JOIN_ROUND = 1;
    private static final int JOIN_BEVEL = 2;

    /**
     * Composite codes held in State.composite, where 0 is the default source-over; blend maps
     * every code, while porterDuff maps only up to COMP_LIGHTEN and draws the rest as source-over.
     */
    private static final int COMP_SOURCE_IN = 1;
    private static final int COMP_SOURCE_OUT = 2;
    private static final int COMP_SRC_ATOP = 3;
    private static final int COMP_DESTINATION_OVER = 4;
    private static final int COMP_DESTINATION_IN = 5;
    private static final int COMP_DESTINATION_OUT = 6;
    private static final int COMP_DESTINATION_ATOP = 7;
    private static final int COMP_LIGHTER = 8;
    private static final int COMP_COPY = 9;
    private static final int COMP_XOR = 10;
    private static final int COMP_MULTIPLY = 11;
    private static final int COMP_SCREEN = 12;
    private static final int COMP_OVERLAY = 13;
    private static final int COMP_DARKEN = 14;
    private static final int COMP_LIGHTEN = 15;
    private static final int COMP_COLOR_DODGE = 16;
    private static final int COMP_COLOR_BURN = 17;
    private static final int COMP_HARD_LIGHT = 18;
    private static final int COMP_SOFT_LIGHT = 19;
    private static final int COMP_DIFFERENCE = 20;
    private static final int COMP_EXCLUSION = 21;
    private static final int COMP_HUE = 22;
    private static final int COMP_SATURATION = 23;
    private static final int COMP_COLOR = 24;
    private static final int COMP_LUMINOSITY = 25;

    /**
     * Program words, the strings they index into, and slot values; num reads a slot past the end
     * of slots as 0.
     */
    private int[] code = new int[0];
    private Object[] objects = new Object[0];
    private float[] slots = new float[0];

    /**
     * Set by setDrawing when the program clears rectangles or uses a non-default composite; paint
     * then draws inside saveLayer so those modes act on the layer holding this drawing.
     */
    private boolean needsLayer;
    /**
     * True when the scan finds a shadow command with a non-zero color word.
     */
    boolean hasShadow;
    /**
     * Read position shared by every decoding helper during paint; Reader keeps its own.
     */
    private int pos;
    /**
     * One Paint reused for every draw; each draw calls reset first so a shader, shadow, xfermode
     * or path effect from the previous command does not carry over.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Decoded images keyed by the name the drawing refers to them by. */
    final HashMap<String, Images.Image> images = new HashMap<>();

    boolean isEmpty() {
        // True both before any program is attached and for an empty one.
        return code.length == 0;
    }

    /**
     * Attach the current drawing program. Returns the image names it references.
     */
    List<String> setDrawing(int[] code, Object[] objects) {
        // The arrays are kept by reference; the scan below runs before returning.
        this.code = code;
        this.objects = objects;
        ArrayList<String> names = new ArrayList<>();
        needsLayer = false;
        hasShadow = false;
        Reader reader = new Reader();
        // The scan stops at the end or at the first opcode Reader does not know, so names and
        // flags after it are not collected; a repeated image name is added once per occurrence.
        while (reader.pos < this.code.length) {
            int op = this.code[reader.pos];
            // The first payload word of OP_IMAGE is the name's index in objects.
            if (op == OP_IMAGE) names.add((String) this.objects[this.code[reader.pos + 1]]);
            // Peeks at the first payload word: for OP_COMPOSITE it is the composite code, and only
            // a non-zero code forces a layer.
            if (op == OP_CLEAR_RECT || (op == OP_COMPOSITE && this.code[reader.pos + 1] != 0)) needsLayer = true;
            if (op == OP_SHADOW && this.code[reader.pos + 1] != 0) hasShadow = true;
            if (!reader.skip()) break;
        }
        return names;
    }

    /** Store a slot value; returns true if it changed. */
    boolean setSlot(int slot, float value) {
        // Growing fills new entries with 0, so an unset slot reads as 0 just as an out-of-range
        // one does in num. Example: slots of length 2 and slot 5 grow to length 6.
        if (slot >= slots.length) slots = Arrays.copyOf(slots, slot + 1);
        float current = slots[slot];
        // Raw bit comparison treats two identical NaN patterns as unchanged and 0.0 versus -0.0 as
        // changed, unlike float ==.
        if (Float.floatToRawIntBits(current) == Float.floatToRawIntBits(value)) return false;
        slots[slot] = value;
        return true;
    }

    /** Index just past a style-paint record (kind tag + payload), no side effects. */
    private int afterPaint(int pos) {
        int kind = code[pos++];
        if (kind == 0 || kind == 1) return pos + 1;            // kind + color

        // The geometry word count follows the gradient kind in the word after the style kind: 4
        // for kind 0, 6 for kind 1, 3 otherwise, matching gradient(). Example: a kind-0 gradient
        // with two stops starting at p ends at p + 1 + 1 + 4 + 1 + 4 = p + 11.
        int count = code[pos] == 0 ? 4 : code[pos] == 1 ? 6 : 3;
        pos += 1 + count;                                    // gradient kind + geometry
        int stops = code[pos++];
        return pos + stops * 2;                              // offset + color per stop
    }

    private float num() {   // literal bits, or a slot reference resolved now
        int v = code[pos++];
        // Example: a word whose top bits equal SLOT_BITS and whose low bits are 3 returns
        // slots[3], or 0 if fewer than four slots exist.
        if ((v & SLOT_MASK) == SLOT_BITS) {
            int slot = v & 0x000FFFFF;
            return slot < slots.length ? slots[slot] : 0f;
        }
        return Float.intBitsToFloat(v);
    }

    /**
     * Unlike num, never resolves slot references, so miter limit, dash values, shadow blur and
     * offset, font size, text max width and image source values are always literal.
     */
    private float flt() {   // always literal bits (style numbers)
        return Float.intBitsToFloat(code[pos++]);
    }

    /** The painter's interpreter state: style and transform. */
    private static final class State {
        /**
         * fillAt and strokeAt index the payload of the last style command in code; 0 means no
         * style was set and applyStyle falls back to black, which works because a real payload
         * index is never below 2.
         */
        int fillKind, fillColor, fillAt;
        int strokeKind, strokeColor, strokeAt;
        /**
         * Defaults before any style command: width 1, miter limit 10, opaque alpha, and cap and
         * join 0 (butt and miter).
         */
        float lineWidth = 1, miter = 10, dashOffset, alpha = 1;
        int cap, join;
        int composite; // 0=source-over
        float[] dash;
        int shadowColor;
        float shadowBlur, shadowX, shadowY;
        /**
         * Font defaults until OP_FONT runs are size 10 and weight 400; a null family is passed to
         * TextLayouts.typeface as is.
         */
        float fontSize = 10;
        int fontWeight = 400;
        boolean italic;
        String family;
        int variant;       // variant-feature bitmask
        int numeric;       // numeric-feature bitmask
        int align, baseline;
        /**
         * Transform from local drawing coordinates to the space paths are accumulated in; final,
         * so copy and OP_SET_TRANSFORM write into it with set rather than replacing it.
         */
        final Matrix ctm = new Matrix();

        /**
         * Snapshot pushed by OP_SAVE. The ctm values are copied while the dash array is shared,
         * which holds because OP_LINE_DASH installs a new array and no code writes into an
         * existing one.
         */
        State copy() {
            State s = new State();
            s.fillKind = fillKind;
            s.fillColor = fillColor;
            s.fillAt = fillAt;
            s.strokeKind = strokeKind;
            s.strokeColor = strokeColor;
            s.strokeAt = strokeAt;
            s.lineWidth = lineWidth;
            s.miter = miter;
            s.dashOffset = dashOffset;
            s.alpha = alpha;
            s.cap = cap;
            s.join = join;
            s.composite = composite;
            s.dash = dash;
            s.shadowColor = shadowColor;
            s.shadowBlur = shadowBlur;
            s.shadowX = shadowX;
            s.shadowY = shadowY;
            s.fontSize = fontSize;
            s.fontWeight = fontWeight;
            s.italic = italic;
            s.family = family;
            s.variant = variant;
            s.numeric = numeric;
            s.align = align;
            s.baseline = baseline;
            s.ctm.set(ctm);
            return s;
        }
    }

    /**
     * Replaced by a fresh State at the start of each paint and by the popped snapshot on
     * OP_RESTORE.
     */
    private State state;
    /**
     * Saved states, pushed and popped in step with canvas.save and canvas.restore.
     */
    private final ArrayDeque<State> stack = new ArrayDeque<>();
    /**
     * Current path in device coordinates, built by path commands and reset by OP_BEGIN_PATH; fill,
     * stroke and clip with a negative count use a copy of it.
     */
    private Path path = new Path();

    /** Cursor and subpath start in device space. Points are mapped through the CTM at cursor time. */
    private float curX, curY, startX, startY;
    /**
     * False after begin-path; the first lineTo, quadTo, cubicTo, arc or arcTo then starts a
     * subpath instead of drawing from a stale point.
     */
    private boolean hasPoint;

    /**
     * Maps points in place in the shared pts buffer; points counts (x, y) pairs from index 0.
     */
    private void map(Matrix matrix, int points) {
        matrix.mapPoints(pts, 0, pts, 0, points);
    }

    /**
     * Records the mapped point as both cursor and subpath start so close can return the cursor
     * there.
     */
    private void moveTo(Path out, Matrix ctm, float x, float y) {
        pts[0] = x;
        pts[1] = y;
        map(ctm, 1);
        out.moveTo(pts[0], pts[1]);
        hasPoint = true;
        curX = startX = pts[0];
        curY = startY = pts[1];
    }

    private void lineTo(Path out, Matrix ctm, float x, float y) {
        // Without a current point a line only sets the start point, so a path of lines alone draws
        // nothing until a second point arrives.
        if (!hasPoint) {
            moveTo(out, ctm, x, y);
            return;
        }
        pts[0] = x;
        pts[1] = y;
        map(ctm, 1);
        out.lineTo(pts[0], pts[1]);
        curX = pts[0];
        curY = pts[1];
    }

    private void quadTo(Path out, Matrix ctm, float cx, float cy, float ex, float ey) {
        // With no current point the control point becomes the start, and the curve is then
        // appended from there.
        if (!hasPoint) moveTo(out, ctm, cx, cy);
        pts[0] = cx;
        pts[1] = cy;
        pts[2] = ex;
        pts[3] = ey;
        map(ctm, 2);
        out.quadTo(pts[0], pts[1], pts[2], pts[3]);
        curX = pts[2];
        curY = pts[3];
    }

    private void cubicTo(Path out, Matrix ctm, float c1x, float c1y, float c2x, float c2y, float ex, float ey) {
        if (!hasPoint) moveTo(out, ctm, c1x, c1y);
        pts[0] = c1x;
        pts[1] = c1y;
        pts[2] = c2x;
        pts[3] = c2y;
        pts[4] = ex;
        pts[5] = ey;
        map(ctm, 3);
        out.cubicTo(pts[0], pts[1], pts[2], pts[3], pts[4], pts[5]);
        curX = pts[4];
        curY = pts[5];
    }

    /**
     * Closing returns the cursor to the subpath start in device space, so a following lineTo
     * continues from there.
     */
    private void close(Path out) {
        out.close();
        curX = startX;
        curY = startY;
    }

    /**
     * Scratch buffer for up to three points, shared by the cursor methods; each fills and consumes
     * it before the next call.
     */
    private final float[] pts = new float[6];

    /**
     * Remainder always in [0, m) for positive m. Example: mod(-1, 2π) is 2π - 1 rather than -1.
     */
    private static double mod(double a, double m) {
        double r = a % m;
        return r < 0 ? r + m : r;
    }

    /** Resolve a two-angle arc entry to a signed sweep (positive = clockwise). */
    private static float sweep(float start, float end, boolean counterclockwise) {
        // Sweeps of a full turn or more clamp to one turn; smaller ones wrap into [0, 2π) before
        // the sign is applied. Example: start 0, end -π/2 clockwise gives 3π/2; the same angles
        // counterclockwise give -π/2.
        double tau = Math.PI * 2;
        return (float) (counterclockwise ? -(start - end >= tau ? tau : mod(start - end, tau))
                : end - start >= tau ? tau : mod(end - start, tau));
    }

    /**
     * Clamps negative radii to 0, then shrinks all four by one common factor so no side's two
     * adjacent radii exceed its length; indices follow OP_ROUND_RECT: 0 top-left, 1 top-right, 2
     * bottom-right, 3 bottom-left. Example: width 100, height 40, all radii 30: each side sum is
     * 60, the smallest ratio is 40/60, so each radius becomes 20. The array is modified in place.
     */
    private static float[] fitRadii(float width, float height, float[] radii) {
        for (int i = 0; i < 4; i += 1) radii[i] = Math.max(0, radii[i]);
        float w = Math.abs(width);
        float h = Math.abs(height);
        float[] sums = {radii[0] + radii[1], radii[2] + radii[3], radii[0] + radii[3], radii[1] + radii[2]};
        float[] limits = {w, w, h, h};
        float scale = 1;
        for (int i = 0; i < 4; i += 1) {
            if (sums[i] > 0) scale = Math.min(scale, limits[i] / sums[i]);
        }
        for (int i = 0; i < 4; i += 1) radii[i] *= scale;
        return radii;
    }

    /** Bezier-approximate an ellipse arc (center, radii, rotation, start, sweep) onto {@code out}. */
    private void arc(Path out, Matrix ctm, float cx, float cy, float rx, float ry, float rotation, float start, float sweep) {
        // One cubic per quarter turn or less; the small epsilon keeps a sweep of exactly π/2 from
        // rounding up to two segments. Example: sweep π gives two segments of π/2, and a zero
        // sweep still yields one degenerate segment.
        int segments = Math.max(1, (int) Math.ceil(Math.abs(sweep) / (Math.PI / 2) - 1e-6));
        double step = (double) sweep / segments;
        // Control-point distance (4/3)·tan(step/4) of the usual cubic approximation to a circular
        // arc of angle step, scaled per axis by rx and ry below.
        double alpha = (4.0 / 3.0) * Math.tan(step / 4);
        // Each point is computed on the unrotated ellipse, rotated by rotation about the center,
        // then offset by (cx, cy) before cubicTo maps it through ctm.
        double ox = Math.cos(rotation), oy = Math.sin(rotation);
        double ax = Math.cos(start), ay = Math.sin(start);
        // Joins the current point to the arc start with a straight segment, or starts a subpath
        // there when there is none.
        lineTo(out, ctm, (float) (cx + rx * ax * ox - ry * ay * oy), (float) (cy + rx * ax * oy + ry * ay * ox));
        double angle = start;
        for (int segment = 0; segment < segments; segment += 1) {
            double next = angle + step;
            double c1 = Math.cos(angle), s1 = Math.sin(angle);
            double c2 = Math.cos(next), s2 = Math.sin(next);
            double x1 = (c1 - alpha * s1) * rx, y1 = (s1 + alpha * c1) * ry;
            double x2 = (c2 + alpha * s2) * rx, y2 = (s2 - alpha * c2) * ry;
            double ex = rx * c2, ey = ry * s2;
            cubicTo(out, ctm,
                    (float) (cx + x1 * ox - y1 * oy), (float) (cy + x1 * oy + y1 * ox),
                    (float) (cx + x2 * ox - y2 * oy), (float) (cy + x2 * oy + y2 * ox),
                    (float) (cx + ex * ox - ey * oy), (float) (cy + ex * oy + ey * ox));
            angle = next;
        }
    }

    private void arcTo(Path out, Matrix ctm, float x1, float y1, float x2, float y2, float radius) {
        if (!hasPoint) {
            moveTo(out, ctm, x1, y1);
            return;
        }
        // The corner math needs the current point in the same local space as x1..y2, so the
        // device-space cursor is mapped back through the inverse CTM; a non-invertible CTM adds
        // nothing.
        Matrix inverse = new Matrix();
        if (!ctm.invert(inverse)) return;
        float[] point = {curX, curY};
        inverse.mapPoints(point);
        float x0 = point[0], y0 = point[1];
        double ax = x0 - x1, ay = y0 - y1, bx = x2 - x1, by = y2 - y1;
        double d0 = Math.hypot(ax, ay), d1 = Math.hypot(bx, by);
        double cross = ax * by - ay * bx;
        // Zero radius, a leg of zero length or collinear legs fall back to a straight line to the
        // corner point.
        if (radius == 0 || d0 == 0 || d1 == 0 || Math.abs(cross) < 1e-9) {
            lineTo(out, ctm, x1, y1);
            return;
        }
        // theta is the angle between the legs at (x1, y1); each tangent point lies radius /
        // tan(theta/2) along its leg. Example: a right angle with radius 10 gives theta π/2 and
        // tan(π/4) = 1, so both tangent points are 10 units from the corner.
        double dot = (ax * bx + ay * by) / (d0 * d1);
        double theta = Math.acos(Math.max(-1.0, Math.min(1.0, dot)));
        double tangent = radius / Math.tan(theta / 2);
        double p0x = x1 + ax / d0 * tangent, p0y = y1 + ay / d0 * tangent;
        double p1x = x1 + bx / d1 * tangent, p1y = y1 + by / d1 * tangent;
        // Unit normal to the first leg, flipped by the sign of the cross product so its dot
        // product with the second leg is positive and the center lands on that leg's side.
        double nx = -ay / d0, ny = ax / d0;
        if (cross < 0) {
            nx = -nx;
            ny = -ny;
        }
        double cx = p0x + nx * radius, cy = p0y + ny * radius;
        double start = Math.atan2(p0y - cy, p0x - cx);
        // End angle minus start angle, wrapped into [-π, π] so the arc takes the short way between
        // the tangent points.
        double delta = Math.atan2(p1y - cy, p1x - cx) - start;
        while (delta > Math.PI) delta -= Math.PI * 2;
        while (delta < -Math.PI) delta += Math.PI * 2;
        lineTo(out, ctm, (float) p0x, (float) p0y);
        arc(out, ctm, (float) cx, (float) cy, radius, radius, 0, (float) start, (float) delta);
    }

    private boolean pathOp(Path out, Matrix ctm) {
        // Consumes the opcode itself; a non-path opcode still advances pos but returns false,
        // which makes readPath return null and stops the replay.
        int opcode = code[pos++];
        switch (opcode) {
            case OP_MOVE:
                // Java evaluates arguments left to right, so successive num() calls read the
                // payload in stored order, x before y.
                moveTo(out, ctm, num(), num());
                return true;
            case OP_LINE:
                lineTo(out, ctm, num(), num());
                return true;
            case OP_QUAD:
                quadTo(out, ctm, num(), num(), num(), num());
                return true;
            case OP_CUBIC:
                cubicTo(out, ctm, num(), num(), num(), num(), num(), num());
                return true;
            case OP_ARC: {
                float x = num();
                float y = num();
                float r = num();
                float start = num();
                float end = num();
                boolean counterclockwise = code[pos++] != 0;
                // A negative radius is drawn as radius 0 rather than rejected, still adding a line
                // to the center point.
                float radius = Math.max(0, r);
                arc(out, ctm, x, y, radius, radius, 0, start, sweep(start, end, counterclockwise));
                return true;
            }
            case OP_ARC_TO:
                arcTo(out, ctm, num(), num(), num(), num(), Math.max(0, num()));
                return true;
            case OP_ELLIPSE: {
                float x = num();
                float y = num();
                float rx = num();
                float ry = num();
                float rotation = num();
                float start = num();
                float end = num();
                boolean counterclockwise = code[pos++] != 0;
                // Negative radii skip drawing, but all eight payload words have already been read
                // so pos stays aligned.
                if (rx >= 0 && ry >= 0) {
                    arc(out, ctm, x, y, rx, ry, rotation, start, sweep(start, end, counterclockwise));
                }
                return true;
            }
            case OP_RECT: {
                float x = num();
                float y = num();
                float w = num();
                float h = num();
                // The rectangle is its own closed subpath; the trailing moveTo leaves (x, y) as a
                // new subpath start for what follows.
                moveTo(out, ctm, x, y);
                lineTo(out, ctm, x + w, y);
                lineTo(out, ctm, x + w, y + h);
                lineTo(out, ctm, x, y + h);
                close(out);
                moveTo(out, ctm, x, y);
                return true;
            }
            case OP_ROUND_RECT: {
                float x = num();
                float y = num();
                float w = num();
                float h = num();
                float[] radii = {num(), num(), num(), num()};
                // Corners run clockwise from top-left; each straight edge ends where the next
                // quarter arc begins, with arcs starting at -π/2, 0, π/2 and π.
                fitRadii(w, h, radii);
                moveTo(out, ctm, x + radii[0], y);
                lineTo(out, ctm, x + w - radii[1], y);
                arc(out, ctm, x + w - radii[1], y + radii[1], radii[1], radii[1], 0, (float) (-Math.PI / 2),
                        (float) (Math.PI / 2));
                lineTo(out, ctm, x + w, y + h - radii[2]);
                arc(out, ctm, x + w - radii[2], y + h - radii[2], radii[2], radii[2], 0, 0,
                        (float) (Math.PI / 2));
                lineTo(out, ctm, x + radii[3], y + h);
                arc(out, ctm, x + radii[3], y + h - radii[3], radii[3], radii[3], 0, (float) (Math.PI / 2),
                        (float) (Math.PI / 2));
                lineTo(out, ctm, x, y + radii[0]);
                arc(out, ctm, x + radii[0], y + radii[0], radii[0], radii[0], 0, (float) Math.PI,
                        (float) (Math.PI / 2));
                close(out);
                moveTo(out, ctm, x, y);
                return true;
            }
            case OP_CLOSE:
                close(out);
                return true;
            default:
                return false;
        }
    }

    /** Read an inline path sub-program onto a new device-space path, or copy the current path when the count is negative. */
    private Path readPath() {
        // A negative count means the accumulated current path; it is copied so setting a fill type
        // here leaves that path untouched.
        int count = code[pos++];
        if (count < 0) return new Path(path);
        Path out = new Path();
        // The inline program builds a separate path, so the current path's cursor is saved and
        // restored around it; otherwise a later lineTo would continue from the inline path's last
        // point.
        boolean savedHas = hasPoint;
        float savedX = curX, savedY = curY, savedStartX = startX, savedStartY = startY;
        hasPoint = false;
        boolean ok = true;
        // Inline ops use the current CTM; one non-path opcode ends the loop and the whole command
        // is rejected.
        for (int i = 0; i < count && ok; i += 1) ok = pathOp(out, state.ctm);
        hasPoint = savedHas;
        curX = savedX;
        curY = savedY;
        startX = savedStartX;
        startY = savedStartY;
        return ok ? out : null;
    }

    /**
     * Reads x, y, width, height and maps all four corners through the CTM in one call, giving a
     * closed quadrilateral in device space without touching the current path or cursor.
     */
    private Path rectPath() {
        float x = num();
        float y = num();
        float w = num();
        float h = num();
        Path out = new Path();
        float[] p = {x, y, x + w, y, x + w, y + h, x, y + h};
        state.ctm.mapPoints(p);
        out.moveTo(p[0], p[1]);
        out.lineTo(p[2], p[3]);
        out.lineTo(p[4], p[5]);
        out.lineTo(p[6], p[7]);
        out.close();
        return out;
    }

    /**
     * Scales the color's own alpha byte rather than replacing it. Example: opaque black (alpha
     * 255) with alpha 0.5 gives round(127.5) = 128.
     */
    private static int withAlpha(int argb, float alpha) {
        int a = Math.round((argb >>> 24 & 0xff) * alpha);
        return (argb & 0x00FFFFFF) | (a << 24);
    }

    /** Apply the current fill/stroke paint. {@code ctm} becomes the gradient's local matrix. */
    private void applyStyle(boolean fill, Matrix ctm) {
        int kind = fill ? state.fillKind : state.strokeKind;
        int at = fill ? state.fillAt : state.strokeAt;
        // An index of 0 means no style command has run for this state, so black is used.
        if (at == 0) {
            paint.setColor(withAlpha(Color.BLACK, state.alpha));
            return;
        }
        if (kind == 0) {
            paint.setColor(withAlpha(code[at], state.alpha));
        } else if (kind == 1) {
            // Slot-bound colors store ARGB as raw float bits and are read at draw time, so a
            // setSlot before the next paint changes the color; a missing slot gives 0, fully
            // transparent.
            int slot = code[at];
            int color = slot < slots.length ? Float.floatToRawIntBits(slots[slot]) : 0;
            paint.setColor(withAlpha(color, state.alpha));
        } else {
            // The black base color carries state.alpha, since Paint applies its alpha to the
            // shader's output; with no stops the shader is skipped and plain black at that alpha
            // is drawn.
            paint.setColor(withAlpha(Color.BLACK, state.alpha));
            Shader shader = gradient(at, ctm);
            if (shader != null) paint.setShader(shader);
        }
    }

    /**
     * Decodes the gradient payload at pos: geometry floats, a stop count, then offset and color
     * per stop. The geometry is local, so a copy of ctm becomes the shader's local matrix to line
     * it up with a device-space path.
     */
    private Shader gradient(int pos, Matrix ctm) {
        int kind = code[pos++];
        int geo = kind == 0 ? 4 : kind == 1 ? 6 : 3;
        float[] g = new float[geo];
        for (int i = 0; i < geo; i += 1) g[i] = Float.intBitsToFloat(code[pos++]);
        int stops = code[pos++];
        if (stops == 0) return null;
        // Android gradients need at least two colors, so a single stop is padded to two: the same
        // color, the second at offset 1.
        int[] colors = new int[Math.max(2, stops)];
        float[] offsets = new float[colors.length];
        for (int i = 0; i < stops; i += 1) {
            offsets[i] = Float.intBitsToFloat(code[pos++]);
            colors[i] = code[pos++];
        }
        if (stops == 1) {
            colors[1] = colors[0];
            offsets[1] = 1;
        }
        Matrix m = new Matrix(ctm);
        Shader shader;
        if (kind == 0) {
            shader = new LinearGradient(g[0], g[1], g[2], g[3], colors, offsets, Shader.TileMode.CLAMP);
        } else if (kind == 1) {
            // Only the outer circle's center and radius reach RadialGradient; the inner radius is
            // folded into the offsets as a start fraction. Example: inner 20 and outer 100 give
            // scale 0.2, mapping offsets 0, 0.5 and 1 to 0.2, 0.6 and 1. The outer radius is
            // floored at 0.001 to stay positive.
            float rOuter = Math.max(0.001f, g[5]);
            float scale = Math.max(0, Math.min(1, g[2] / rOuter));
            for (int i = 0; i < offsets.length; i += 1) offsets[i] = offsets[i] * (1 - scale) + scale;
            shader = new RadialGradient(g[3], g[4], rOuter, colors, offsets, Shader.TileMode.CLAMP);
        } else {
            shader = new SweepGradient(g[1], g[2], colors, offsets);
            // g[0] is the start angle in radians, applied as a rotation about the center (g[1],
            // g[2]) on top of the CTM.
            m.preRotate((float) Math.toDegrees(g[0]), g[1], g[2]);
        }
        shader.setLocalMatrix(m);
        return shader;
    }

    /** Apply the current composite mode and drop shadow to the paint. */
    private void compositing() {
        // A shadow is set only when its color has non-zero alpha and it has blur or an offset; the
        // radius is half the blur, floored at 0.01 because a zero radius removes the shadow layer.
        // Its color is scaled by the global alpha like other colors.
        if ((state.shadowColor >>> 24) != 0 && (state.shadowBlur > 0 || state.shadowX != 0 || state.shadowY != 0)) {
            paint.setShadowLayer(Math.max(0.01f, state.shadowBlur / 2), state.shadowX, state.shadowY,
                    withAlpha(state.shadowColor, state.alpha));
        }
        if (state.composite != 0) {
            // BlendMode needs API 29; older versions fall back to PorterDuff modes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) paint.setBlendMode(blend(state.composite));
            else paint.setXfermode(new PorterDuffXfermode(porterDuff(state.composite)));
        }
    }

    /**
     * Draws a path already in device space, so the gradient gets the CTM as its local matrix and
     * the canvas matrix is left as paint set it.
     */
    private void fill(Canvas canvas, Path devicePath) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        applyStyle(true, state.ctm);
        compositing();
        canvas.drawPath(devicePath, paint);
    }

    private void stroke(Canvas canvas, Path devicePath) {
        // Width, dashes and joins must be in local units, so the device path is mapped back
        // through the inverse CTM and drawn under canvas.concat(ctm); a non-invertible CTM, such
        // as a zero scale, draws nothing.
        Matrix inverse = new Matrix();
        if (!state.ctm.invert(inverse)) return;
        Path local = new Path();
        devicePath.transform(inverse, local);

        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(state.lineWidth);
        paint.setStrokeCap(state.cap == CAP_ROUND ? Paint.Cap.ROUND : state.cap == CAP_SQUARE ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
        paint.setStrokeJoin(state.join == JOIN_ROUND ? Paint.Join.ROUND : state.join == JOIN_BEVEL ? Paint.Join.BEVEL : Paint.Join.MITER);
        paint.setStrokeMiter(state.miter);
        // A dash list with fewer than two entries or a non-positive total is drawn solid. Example:
        // [5, 5] dashes, [0, 0] does not.
        if (state.dash != null && state.dash.length >= 2) {
            float sum = 0;
            for (float d : state.dash) sum += d;
            if (sum > 0) paint.setPathEffect(new DashPathEffect(state.dash, state.dashOffset));
        }
        // The canvas already carries the CTM here, so the gradient gets an identity local matrix
        // to avoid applying the CTM twice.
        applyStyle(false, new Matrix());
        compositing();

        canvas.save();
        canvas.concat(state.ctm);
        canvas.drawPath(local, paint);
        canvas.restore();
    }

    private void text(Canvas canvas, String text, float x, float y, float maxWidth, boolean stroke) {

        if (text.isEmpty()) return;
        paint.reset();
        paint.setAntiAlias(true);
        paint.setTextSize(state.fontSize);
        paint.setTypeface(TextLayouts.typeface(state.family, state.fontWeight, state.italic));
        // When numeric features are set they are combined with bit 0 of the variant mask;
        // otherwise the variant mask is used alone, and the resulting settings apply only when
        // non-null.
        int feature = state.numeric != 0 ? state.numeric | (state.variant & 1) : state.variant;
        String features = TextLayouts.features(feature);

        if (features != null) paint.setFontFeatureSettings(features);
        float advance = paint.measureText(text);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float ascent = -metrics.ascent, descent = metrics.descent;
        // align 1 or 3 shifts the text left by its full advance, 4 by half; any other value starts
        // it at x.
        float originX = state.align == 1 || state.align == 3 ? -advance
                : state.align == 4 ? -advance / 2 : 0;
        // Moves the baseline relative to y using font metrics. Example: ascent 8 and descent 2
        // give 8 for baseline 1, 6.4 for 2, 3 for 3, -2 for 4 or 5, and 0 otherwise.
        float originY = state.baseline == 1 ? ascent
                : state.baseline == 2 ? ascent * 0.8f
                : state.baseline == 3 ? (ascent - descent) / 2
                : state.baseline == 4 || state.baseline == 5 ? -descent : 0;
        // A NaN maxWidth means no limit; wider text is squeezed horizontally. Example: advance 200
        // and maxWidth 150 give scaleX 0.75, and a negative maxWidth gives 0.
        float scaleX = Float.isNaN(maxWidth) || maxWidth >= advance || advance <= 0 ? 1 : Math.max(0, maxWidth / advance);
        if (stroke) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(state.lineWidth);
        }
        // Fill text takes the fill style and stroke text the stroke style, both with identity
        // gradient matrices because the canvas carries the CTM.
        applyStyle(!stroke, new Matrix());
        compositing();
        canvas.save();
        canvas.concat(state.ctm);
        // Translation comes before the scale, so the squeeze acts about the anchor x and the
        // alignment shift in originX is squeezed too.
        canvas.translate(x, y + originY);
        canvas.scale(scaleX, 1);
        canvas.drawText(text, originX, 0, paint);
        canvas.restore();
    }

    private void image(Canvas canvas, String name, boolean sourceRect, float sx, float sy, float sw, float sh,
                       float scale, float dx, float dy, float dw, float dh) {
        Images.Image image = images.get(name);
        if (image == null) return;
        // Source coordinates are rounded to whole units in the image's own width and height scale.
        Rect source = sourceRect ? new Rect(Math.round(sx), Math.round(sy), Math.round(sx + sw), Math.round(sy + sh)) : null;
        // A NaN destination size defaults to the source size, or the image's size, divided by
        // scale. Example: an image 200 wide with scale 2 and no width draws 100 units wide.
        float width = Float.isNaN(dw) ? (sourceRect ? sw : image.width) / scale : dw;
        float height = Float.isNaN(dh) ? (sourceRect ? sh : image.height) / scale : dh;
        paint.reset();
        paint.setFilterBitmap(true);
        paint.setAlpha(Math.round(state.alpha * 255));
        compositing();
        canvas.save();
        canvas.concat(state.ctm);
        RectF destination = new RectF(dx, dy, dx + width, dy + height);
        if (image.content instanceof Bitmap) {
            Bitmap bitmap = (Bitmap) image.content;
            if (source != null && image.width > 0) {
                // Source rectangles are expressed against image.width and are rescaled to the
                // bitmap's pixels. Example: a 400-pixel bitmap for an image 200 wide gives factor
                // 2, and the same factor applies vertically.
                float factor = (float) bitmap.getWidth() / image.width;
                source.set(Math.round(source.left * factor), Math.round(source.top * factor),
                        Math.round(source.right * factor), Math.round(source.bottom * factor));
            }
            canvas.drawBitmap(bitmap, source, destination, paint);
        } else if (image.content instanceof Drawable) {
            Drawable drawable = (Drawable) image.content;
            // The drawable is clipped to the destination and stretched to its rounded bounds, all
            // under the CTM.
            canvas.clipRect(destination);
            drawable.setBounds(Math.round(destination.left), Math.round(destination.top), Math.round(destination.right),
                    Math.round(destination.bottom));
            drawable.draw(canvas);
        }
        canvas.restore();
    }

    /**
     * Composite codes to BlendMode for API 29 and later; 0 and unknown codes give source-over.
     */
    private static BlendMode blend(int code) {
        switch (code) {
            case COMP_SOURCE_IN: return BlendMode.SRC_IN;
            case COMP_SOURCE_OUT: return BlendMode.SRC_OUT;
            case COMP_SRC_ATOP: return BlendMode.SRC_ATOP;
            case COMP_DESTINATION_OVER: return BlendMode.DST_OVER;
            case COMP_DESTINATION_IN: return BlendMode.DST_IN;
            case COMP_DESTINATION_OUT: return BlendMode.DST_OUT;
            case COMP_DESTINATION_ATOP: return BlendMode.DST_ATOP;
            case COMP_LIGHTER: return BlendMode.PLUS;
            case COMP_COPY: return BlendMode.SRC;
            case COMP_XOR: return BlendMode.XOR;
            case COMP_MULTIPLY: return BlendMode.MULTIPLY;
            case COMP_SCREEN: return BlendMode.SCREEN;
            case COMP_OVERLAY: return BlendMode.OVERLAY;
            case COMP_DARKEN: return BlendMode.DARKEN;
            case COMP_LIGHTEN: return BlendMode.LIGHTEN;
            case COMP_COLOR_DODGE: return BlendMode.COLOR_DODGE;
            case COMP_COLOR_BURN: return BlendMode.COLOR_BURN;
            case COMP_HARD_LIGHT: return BlendMode.HARD_LIGHT;
            case COMP_SOFT_LIGHT: return BlendMode.SOFT_LIGHT;
            case COMP_DIFFERENCE: return BlendMode.DIFFERENCE;
            case COMP_EXCLUSION: return BlendMode.EXCLUSION;
            case COMP_HUE: return BlendMode.HUE;
            case COMP_SATURATION: return BlendMode.SATURATION;
            case COMP_COLOR: return BlendMode.COLOR;
            case COMP_LUMINOSITY: return BlendMode.LUMINOSITY;
            default: return BlendMode.SRC_OVER;
        }
    }

    /**
     * PorterDuff fallback before API 29; lighter maps to ADD, and codes above COMP_LIGHTEN draw as
     * source-over.
     */
    private static PorterDuff.Mode porterDuff(int code) {
        switch (code) {
            case COMP_SOURCE_IN: return PorterDuff.Mode.SRC_IN;
            case COMP_SOURCE_OUT: return PorterDuff.Mode.SRC_OUT;
            case COMP_SRC_ATOP: return PorterDuff.Mode.SRC_ATOP;
            case COMP_DESTINATION_OVER: return PorterDuff.Mode.DST_OVER;
            case COMP_DESTINATION_IN: return PorterDuff.Mode.DST_IN;
            case COMP_DESTINATION_OUT: return PorterDuff.Mode.DST_OUT;
            case COMP_DESTINATION_ATOP: return PorterDuff.Mode.DST_ATOP;
            case COMP_LIGHTER: return PorterDuff.Mode.ADD;
            case COMP_COPY: return PorterDuff.Mode.SRC;
            case COMP_XOR: return PorterDuff.Mode.XOR;
            case COMP_MULTIPLY: return PorterDuff.Mode.MULTIPLY;
            case COMP_SCREEN: return PorterDuff.Mode.SCREEN;
            case COMP_OVERLAY: return PorterDuff.Mode.OVERLAY;
            case COMP_DARKEN: return PorterDuff.Mode.DARKEN;
            case COMP_LIGHTEN: return PorterDuff.Mode.LIGHTEN;
            default: return PorterDuff.Mode.SRC_OVER;
        }
    }

    /** Replays one whole drawing, interpreting the recorded commands into {@code canvas}. */
    void paint(Canvas canvas, int widthPx, int heightPx, float scale) {
        // Each replay starts from a default state, an empty stack and an empty path, so nothing
        // from a previous paint leaks in.
        if (this.code.length == 0) return;
        this.state = new State();
        this.stack.clear();
        this.path = new Path();
        this.hasPoint = false;
        // The returned save count lets restoreToCount undo the clip, the scale, the optional layer
        // and any saves the program left unmatched.
        int base = canvas.save();
        // The clip is in pixels because it comes before the scale; everything after is in drawing
        // units multiplied by scale.
        canvas.clipRect(0, 0, widthPx, heightPx);
        canvas.scale(scale, scale);
        if (needsLayer) canvas.saveLayer(null, null);
        pos = 0;
        // Runs until the end or the first command op rejects; commands already drawn stay drawn.
        while (pos < code.length && op(canvas)) {
        }
        canvas.restoreToCount(base);
    }

    /** Execute one recorded command. Returns false to stop the replay on an unknown command or a bad path. */
    private boolean op(Canvas canvas) {
        // Each case must advance pos over exactly its payload, matching Reader.skip.
        int opcode = code[pos++];
        switch (opcode) {
            case OP_SAVE:
                // State and canvas are saved together so clips made by OP_CLIP are undone with the
                // state they belong to.
                stack.push(state.copy());
                canvas.save();
                return true;
            case OP_RESTORE:
                // A restore without a matching save is ignored, so the program can never pop the
                // base save taken in paint.
                if (!stack.isEmpty()) {
                    state = stack.pop();
                    canvas.restore();
                }
                return true;
            case OP_TRANSLATE: {
                float x = num();
                float y = num();
                // The pre-operations apply the new transform in local space before the existing
                // CTM. Example: after scale(2, 2), translate(5, 0) moves by 10 units in the outer
                // space.
                state.ctm.preTranslate(x, y);
                return true;
            }
            case OP_SCALE: {
                float x = num();
                float y = num();
                state.ctm.preScale(x, y);
                return true;
            }
            case OP_ROTATE:
                // Angles are recorded in radians and Matrix takes degrees.
                state.ctm.preRotate((float) Math.toDegrees(num()));
                return true;
            case OP_TRANSFORM: {
                Matrix m = matrix();
                state.ctm.preConcat(m);
                return true;
            }
            case OP_SET_TRANSFORM: {
                Matrix m = matrix();
                state.ctm.set(m);
                return true;
            }
            case OP_BEGIN_PATH:
                path = new Path();
                hasPoint = false;
                return true;
            case OP_MOVE:
            case OP_LINE:
            case OP_QUAD:
            case OP_CUBIC:
            case OP_ARC:
            case OP_ARC_TO:
            case OP_ELLIPSE:
            case OP_RECT:
            case OP_ROUND_RECT:
            case OP_CLOSE:
                // Rewinds so pathOp reads the opcode itself, the same entry readPath uses.
                pos--;
                return pathOp(path, state.ctm);
            case OP_FILL: {
                // Fill rule 1 is even-odd; any other value is nonzero winding.
                int rule = code[pos++];
                Path p = readPath();
                if (p == null) return false;
                p.setFillType(rule == 1 ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
                fill(canvas, p);
                return true;
            }
            case OP_STROKE: {
                Path p = readPath();
                if (p == null) return false;
                stroke(canvas, p);
                return true;
            }
            case OP_CLIP: {
                int rule = code[pos++];
                Path p = readPath();
                if (p == null) return false;
                p.setFillType(rule == 1 ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
                // The clip path is in device space under only the base scale from paint, and lasts
                // until the matching OP_RESTORE or the end of the replay.
                canvas.clipPath(p);
                return true;
            }
            case OP_FILL_RECT:
                fill(canvas, rectPath());
                return true;
            case OP_STROKE_RECT:
                stroke(canvas, rectPath());
                return true;
            case OP_CLEAR_RECT: {
                Path p = rectPath();
                // The reset drops any shadow or mode left by the previous draw; with needsLayer
                // set by the scan, the clear acts inside the layer opened in paint.
                paint.reset();
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawPath(p, paint);
                paint.setXfermode(null);
                return true;
            }
            case OP_FILL_STYLE:
                // Style commands record the style kind and the payload index instead of decoding
                // it; applyStyle reads those words when something is drawn, and afterPaint skips
                // the payload.
                state.fillKind = code[pos];
                state.fillAt = pos + 1;
                pos = afterPaint(pos);
                return true;
            case OP_STROKE_STYLE:
                state.strokeKind = code[pos];
                state.strokeAt = pos + 1;
                pos = afterPaint(pos);
                return true;
            case OP_LINE_WIDTH: {
                float value = num();
                // Non-positive, infinite or NaN widths are ignored and the previous width stays.
                if (value > 0 && !Float.isInfinite(value) && !Float.isNaN(value)) state.lineWidth = value;
                return true;
            }
            case OP_LINE_CAP:
                state.cap = code[pos++];
                return true;
            case OP_LINE_JOIN:
                state.join = code[pos++];
                return true;
            case OP_MITER_LIMIT:
                state.miter = flt();
                return true;
            case OP_LINE_DASH: {
                // Count 0 clears the dash so strokes are solid; values are literal, not slot
                // references.
                int count = code[pos++];
                float[] values = new float[count];
                for (int i = 0; i < count; i += 1) values[i] = flt();
                state.dash = count == 0 ? null : values;
                return true;
            }
            case OP_LINE_DASH_OFFSET:
                state.dashOffset = num();
                return true;
            case OP_ALPHA: {
                float value = num();
                // Values outside [0, 1], including NaN, leave alpha unchanged.
                if (value >= 0 && value <= 1) state.alpha = value;
                return true;
            }
            case OP_COMPOSITE:
                state.composite = code[pos++];
                return true;
            case OP_SHADOW:
                // Stored as literal ARGB; compositing draws a shadow only when its alpha byte is
                // non-zero.
                state.shadowColor = code[pos++];
                return true;
            case OP_SHADOW_BLUR:
                state.shadowBlur = flt();
                return true;
            case OP_SHADOW_OFFSET:
                state.shadowX = flt();
                state.shadowY = flt();
                return true;
            case OP_FONT: {
                state.fontSize = flt();
                state.fontWeight = code[pos++];
                state.italic = code[pos++] != 0;
                int slot = code[pos++];
                // A negative index means no family; otherwise the string comes from objects.
                state.family = slot >= 0 ? (String) objects[slot] : null;
                state.variant = code[pos++];
                return true;
            }
            case OP_TEXT_ALIGN:
                state.align = code[pos++];
                return true;
            case OP_TEXT_BASELINE:
                state.baseline = code[pos++];
                return true;
            case OP_FILL_TEXT:
            case OP_STROKE_TEXT:
                // The string index is read first, then x and y through num, then maxWidth through
                // flt, in argument order.
                text(canvas, (String) objects[code[pos++]], num(), num(), flt(), opcode == OP_STROKE_TEXT);
                return true;
            case OP_IMAGE: {
                String name = (String) objects[code[pos++]];
                boolean sourceRect = code[pos++] != 0;
                // Source rectangle and scale are literal; only the destination can use slots. The
                // source values are read even when sourceRect is false, keeping the payload at 11
                // words.
                float sx = flt(), sy = flt(), sw = flt(), sh = flt(), scale = flt();
                float dx = num(), dy = num(), dw = num(), dh = num();
                image(canvas, name, sourceRect, sx, sy, sw, sh, scale, dx, dy, dw, dh);
                return true;
            }
            case OP_NUMERIC: {
                state.numeric = code[pos++];
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Reads a, b, c, d, tx, ty and places them into Matrix's row-major 3×3 so x' = a·x + c·y + tx
     * and y' = b·x + d·y + ty. Example: 1, 0, 0, 1, 5, 7 is a translation by (5, 7).
     */
    private Matrix matrix() {
        float a = num(), b = num(), c = num(), d = num(), tx = num(), ty = num();
        Matrix m = new Matrix();
        m.setValues(new float[]{a, c, tx, b, d, ty, 0, 0, 1});
        return m;
    }

    /** Walks past one command payload without executing it; used to scan the program. */
    private final class Reader {
        /**
         * Independent of the painter's pos, so scanning in setDrawing does not disturb replay
         * position.
         */
        int pos;

        /**
         * Advances over one command by the word counts op consumes and returns false for an
         * unknown opcode, ending the scan. Example: OP_IMAGE is the name index, the source flag,
         * five source and scale floats and four destination numbers, 11 words.
         */
        boolean skip() {
            int op = code[pos++];
            switch (op) {
                case OP_TRANSLATE:
                case OP_SCALE:
                case OP_MOVE:
                case OP_LINE:
                    pos += 2;
                    return true;
                case OP_ROTATE:
                case OP_LINE_WIDTH:
                case OP_LINE_CAP:
                case OP_LINE_JOIN:
                case OP_MITER_LIMIT:
                case OP_LINE_DASH_OFFSET:
                case OP_ALPHA:
                case OP_COMPOSITE:
                case OP_SHADOW:
                case OP_SHADOW_BLUR:
                case OP_TEXT_ALIGN:
                case OP_TEXT_BASELINE:
                    pos++;
                    return true;
                case OP_NUMERIC:
                    pos++;
                    return true;
                case OP_TRANSFORM:
                case OP_SET_TRANSFORM:
                case OP_CUBIC:
                    pos += 6;
                    return true;
                case OP_QUAD:
                case OP_RECT:
                case OP_FILL_RECT:
                case OP_STROKE_RECT:
                case OP_CLEAR_RECT:
                    pos += 4;
                    return true;
                case OP_ARC:
                    pos += 6;
                    return true;
                case OP_ARC_TO:
                    pos += 5;
                    return true;
                case OP_ELLIPSE:
                case OP_ROUND_RECT:
                    pos += 8;
                    return true;
                case OP_FILL:
                case OP_CLIP:
                    pos++;
                    return skipPath();
                case OP_STROKE:
                    return skipPath();
                case OP_FILL_STYLE:
                case OP_STROKE_STYLE:
                    return skipPaint();
                case OP_LINE_DASH:
                    // The first payload word is the dash count, followed by that many values.
                    pos += code[pos] + 1;
                    return true;
                case OP_SHADOW_OFFSET:
                    pos += 2;
                    return true;
                case OP_FONT:
                    pos += 5;
                    return true;
                case OP_FILL_TEXT:
                case OP_STROKE_TEXT:
                    pos += 4;
                    return true;
                case OP_IMAGE:
                    pos += 11;
                    return true;
                case OP_SAVE:
                case OP_RESTORE:
                case OP_BEGIN_PATH:
                case OP_CLOSE:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Mirrors readPath: a negative count refers to the current path and has no inline ops, so
         * the loop does nothing; otherwise each inline op is skipped in turn.
         */
        boolean skipPath() {
            int count = code[pos++];
            for (int i = 0; i < count; i += 1) if (!skip()) return false;
            return true;
        }

        /**
         * Uses the same layout arithmetic as op, so the scan and the replay agree on style payload
         * sizes.
         */
        boolean skipPaint() {
            pos = afterPaint(pos);
            return true;
        }
    }
}
