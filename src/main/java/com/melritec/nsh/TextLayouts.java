/*
 * Converts a flat UTF-16 string and its packed per-span int and float tables into an Android
 * Spanned carrying size, colour, font, line-height, decoration, hidden, background, attachment,
 * alignment and indent spans, then wraps the result in a Prepared that builds and caches
 * StaticLayouts by pixel width. Font names are resolved as CSS-style family lists against faces
 * added through registerFont (held in FAMILIES) and against system families, and each result is
 * memoised in RESOLVED until the next registration clears it. Callers run prepare first, then
 * measure or layout, and then pass the returned layout to lines, attachments, hitTest, caretRect
 * or rangeRects. Those query methods route PrecomputedText layouts through geometry() and return
 * positions divided by density.
 */
package com.melritec.nsh;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.Build;
import android.text.Layout;
import android.text.PrecomputedText;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineHeightSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.ReplacementSpan;
import android.text.style.UpdateAppearance;
import android.view.Gravity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * Text layout engine.
 *
 * Text arrives as a flat UTF-16 string plus index-aligned span tables. This
 * file turns those tables into Android Spanned styling, prepares it once and
 * caches the StaticLayouts built from it for drawing and geometry queries.
 *
 * Coordinates returned here are divided by the density.
 */
final class TextLayouts {

    /**
     * These values are the low four bits of paragraphFlags in prepare and the align argument of
     * horizontalGravity; any other value is treated like ALIGN_AUTO by both.
     */
    static final int ALIGN_AUTO = 0;
    static final int ALIGN_LEFT = 1;
    static final int ALIGN_CENTER = 2;
    static final int ALIGN_RIGHT = 3;
    static final int ALIGN_JUSTIFY = 4;

    /** Directory where registered font files are cached. */
    static volatile File cacheDir;

    /**
     * Maps the exact family string passed to registerFont to its faces in registration order.
     * Every access synchronizes on this map, and lookups use the trimmed, unquoted names produced
     * by families().
     */
    private static final HashMap<String, java.util.List<Face>> FAMILIES =
            new HashMap<>();
    /**
     * Keys are the raw family list, a slash, the weight and an optional "i" for italic. This map
     * and generation are both guarded by this map's monitor.
     */
    private static final HashMap<String, Typeface> RESOLVED = new HashMap<>();
    /** Counts the clears of RESOLVED, so a resolution begun before one is not stored. */
    private static int generation;

    /**
     * One entry of a parsed family list. The quoted flag keeps installed() and chained() from
     * reading a quoted name such as "serif" as a generic keyword.
     */
    private static final class Family {
        final String name;
        final boolean quoted;
        Family(String name, boolean quoted) {
            this.name = name;
            this.quoted = quoted;
        }
    }

    /**
     * A registered face. Its file decides duplicate detection in registerFont, and chained() loads
     * the face from that file through Font.Builder.
     */
    private static final class Face {
        final int weight;
        final boolean italic;
        final Typeface typeface;
        final File file;
        Face(int weight, boolean italic, Typeface typeface, File file) {
            this.weight = weight;
            this.italic = italic;
            this.typeface = typeface;
            this.file = file;
        }
    }

    private TextLayouts() {}

    /**
     * Registers raw TrueType/OpenType bytes for a CSS family name. The bytes
     * are cached in the app cache directory and backed by Typeface.createFromFile.
     * Returns an error string, or null on success.
     */
    static String registerFont(String family, byte[] bytes, int weight,
                               boolean italic) {
        // Any exception thrown while writing the file, loading the typeface or updating the tables
        // is returned as its string form, and the tables are left as they were at that point.
        try {
            File dir = new File(cacheDir, "nsh-fonts");
            dir.mkdirs();
            // The file name is the hex form of the bytes' array hash, so registering the same
            // bytes again reuses the file already on disk instead of rewriting it.
            File file = new File(dir,
                    Integer.toHexString(java.util.Arrays.hashCode(bytes)) +
                    ".ttf");
            if (!file.exists()) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(bytes);
                }
            }
            Typeface typeface = Typeface.createFromFile(file);
            synchronized (FAMILIES) {
                // A family name seen for the first time gets an empty list, which the face is then
                // added to.
                java.util.List<Face> faces =
                        FAMILIES.computeIfAbsent(family,
                                name -> new java.util.ArrayList<>());
                // A face whose file is already listed under this family is not added again, even
                // if the weight or italic flag differs. The method returns early in that case, so
                // RESOLVED is not cleared.
                for (Face existing : faces) {
                    if (file.equals(existing.file)) return null;
                }
                faces.add(new Face(weight, italic, typeface, file));
            }
            // The FAMILIES lock has been released before this one is taken, so the two locks are
            // never held at the same time.
            synchronized (RESOLVED) {
                // A newly loaded face changes which family-list entry owns each
                // weight, so every previously resolved CSS stack is stale.
                RESOLVED.clear();
                generation++;
            }
            return null;
        } catch (Exception e) {
            return String.valueOf(e);
        }
    }

    /**
     * Example key: family "Inter, sans-serif", weight 700, italic gives "Inter, sans-serif/700i".
     * A null family gives "null/400" for weight 400 and resolves to the default typeface.
     */
    static Typeface typeface(String family, int weight, boolean italic) {
        String key = family + "/" + weight + (italic ? "i" : "");
        int seen;
        synchronized (RESOLVED) {
            Typeface cached = RESOLVED.get(key);
            if (cached != null) return cached;
            // The generation is read under the same lock as the cache lookup. A registration that
            // finishes after this point changes generation, so the put below can detect it.
            seen = generation;
        }
        // Resolution runs outside the lock. Two concurrent misses may both resolve the key, and
        // the later put wins; one that a font registration overtook is not kept.
        Typeface resolved = resolve(family, weight, italic);
        synchronized (RESOLVED) {
            // When generation has moved on, the freshly resolved typeface is still returned to
            // this caller but is not cached, and the next call resolves it again against the new
            // faces.
            if (seen == generation) RESOLVED.put(key, resolved);
        }
        return resolved;
    }

    /**
     * Walks the family list in order and stops at the first name that is either registered or
     * available as an installed or generic font; if none matches, it falls back to
     * Typeface.DEFAULT. Example: "Brand, serif" with Brand registered only at 400, asked for 700.
     * On API 29+, chained() builds Brand plus a system serif fallback at style 700. Below API 29,
     * chained returns null and the weights differ, so weighted synthesises 700 from the 400 face.
     */
    private static Typeface resolve(String family, int weight, boolean italic) {
        java.util.List<Family> names = families(family);
        for (int i = 0; i < names.size(); i++) {
            Face face = registered(names.get(i).name, weight, italic);
            if (face != null) {
                // The names after the matched one become the candidate fallbacks. Names before it
                // have already failed both the registered and the installed lookups.
                java.util.List<Family> fallbacks =
                        names.subList(i + 1, names.size());
                Typeface chain = chained(face, fallbacks, weight, italic);
                if (chain != null) return chain;
                if (face.weight == weight && face.italic == italic) {
                    return face.typeface;
                }
                return weighted(face.typeface, face.weight, face.italic,
                        weight, italic);
            }
            // Installed and generic fonts are assumed to be regular weight and upright, so
            // weighted synthesises any other weight or slant from that baseline.
            Typeface installed = installed(names.get(i));
            if (installed != null) {
                return weighted(installed, FontStyle.FONT_WEIGHT_NORMAL, false, weight, italic);
            }
        }
        return weighted(Typeface.DEFAULT, FontStyle.FONT_WEIGHT_NORMAL, false, weight, italic);
    }

    /**
     * Applies the requested weight and slant to a typeface whose own style is
     * known. API 28+ uses Typeface.create with a weight; older versions try
     * the Roboto weight families for the default typeface first.
     */
    static Typeface weighted(Typeface source, int sourceWeight,
                             boolean sourceItalic, int weight, boolean italic) {
        // On API 28+ the requested weight and slant go directly to Typeface.create, and the
        // source's own weight and slant are not used. clamp keeps the weight within the platform's
        // 1 to 1000 range.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Typeface.create(source, clamp(weight), italic);
        }
        // This branch runs only for the DEFAULT instance itself, compared by reference. Other
        // typefaces go straight to the style flags below.
        if (source == Typeface.DEFAULT) {
            String roboto = robotoFamily(weight);
            if (roboto != null) {
                Typeface optical = Typeface.create(roboto, italic
                        ? Typeface.ITALIC : Typeface.NORMAL);
                // A result equal to Typeface.DEFAULT counts as not found, so the weight then falls
                // through to the style-flag path.
                if (optical != null && !optical.equals(Typeface.DEFAULT)) {
                    return optical;
                }
            }
        }
        // Otherwise add the missing boldness or slant through the style flags.
        boolean boost = weight >= 600 && sourceWeight < 600;
        boolean slantBoost = italic && !sourceItalic;
        if (!boost && !slantBoost) return source;
        int style = boost
                ? (slantBoost ? Typeface.BOLD_ITALIC : Typeface.BOLD)
                : Typeface.ITALIC;
        return Typeface.create(source, style);
    }

    /**
     * Maps a CSS weight to a Roboto weight family. Example: 300 gives "sans-serif-light" and 900
     * gives "sans-serif-black". For 350 to 499 and 600 to 799 it returns null, so weighted uses
     * DEFAULT as is or adds BOLD.
     */
    private static String robotoFamily(int weight) {
        if (weight < 250) return "sans-serif-thin";
        if (weight < 350) return "sans-serif-light";
        if (weight < 500) return null;             // regular/400
        if (weight < 600) return "sans-serif-medium";
        if (weight < 800) return null;             // bold
        return "sans-serif-black";
    }

    /**
     * Parses a CSS font-family list into trimmed names and drops empty ones. Example: `"My
     * \"Font\"" x, serif ,` yields the quoted name My "Font" and the unquoted name serif. The " x"
     * after the closing quote is skipped, and the trailing comma adds nothing.
     */
    private static java.util.List<Family> families(String family) {
        java.util.List<Family> names = new java.util.ArrayList<>();
        if (family == null) return names;
        for (int i = 0, n = family.length(); i < n; ) {
            while (i < n && Character.isWhitespace(family.charAt(i))) i++;
            if (i >= n) break;
            // A double or single quote opens a quoted name, and only the same character closes it.
            // An unclosed quote takes everything to the end of the string.
            char quote = family.charAt(i);
            boolean quoted = quote == '"' || quote == '\'';
            String name;
            if (quoted) {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < n) {
                    char c = family.charAt(i);
                    // A backslash keeps the next character literally. A backslash at the very end
                    // of the input is kept as itself.
                    if (c == '\\') {
                        if (++i < n) sb.append(family.charAt(i));
                        else sb.append('\\');
                        i++;
                    } else if (c == quote) {
                        i++;
                        break;
                    } else {
                        sb.append(c);
                        i++;
                    }
                }
                name = sb.toString().trim();
                // Any text between the closing quote and the next comma is ignored.
                i = family.indexOf(',', i);
            } else {
                int comma = family.indexOf(',', i);
                name = family.substring(i, comma < 0 ? n : comma).trim();
                i = comma;
            }
            // No further comma means this was the last name, so the index jumps to the end.
            // Otherwise it steps past the comma.
            if (i < 0) i = n; else i++;
            if (!name.isEmpty()) names.add(new Family(name, quoted));
        }
        return names;
    }

    /**
     * Picks the registered face with the smallest weight distance and adds 1000 for a slant
     * mismatch, so for weights within 1 to 1000 a face with the matching slant always wins. Ties
     * keep the earlier-registered face. Example: faces 400 upright, 700 upright and 400 italic,
     * asked for 600 italic. The penalties are 1200, 1100 and 200, so the 400 italic face is
     * chosen.
     */
    private static Face registered(String family, int weight, boolean italic) {
        synchronized (FAMILIES) {
            java.util.List<Face> faces = FAMILIES.get(family);
            if (faces == null) return null;
            Face best = null;
            int bestPenalty = Integer.MAX_VALUE;
            for (Face candidate : faces) {
                int penalty = Math.abs(candidate.weight - weight)
                        + (candidate.italic == italic ? 0 : 1000);
                if (penalty < bestPenalty) {
                    best = candidate;
                    bestPenalty = penalty;
                }
            }
            return best;
        }
    }

    private static Typeface installed(Family family) {
        // Switching on the empty string sends every quoted name to the default branch, so quoted
        // names skip the keyword mapping and are only looked up by name.
        switch (family.quoted ? "" : family.name) {
            case "system-ui":
            case "-apple-system":
            case "BlinkMacSystemFont":
            case "sans-serif":
            case "ui-sans-serif": return Typeface.DEFAULT;
            case "serif":
            case "ui-serif": return Typeface.SERIF;
            case "monospace":
            case "ui-monospace": return Typeface.MONOSPACE;
            default:
                // A lookup that yields DEFAULT means no family by that name, so null is returned
                // and resolve moves on to the next name in the list.
                if (family.name.isEmpty()) return null;
                Typeface named = Typeface.create(family.name, Typeface.NORMAL);
                return named == null || named.equals(Typeface.DEFAULT)
                        ? null : named;
        }
    }

    /**
     * Builds a fallback chain (API 29+) from the head face, the registered
     * fallback faces and the first generic system family, with the requested
     * weight and slant.
     */
    private static Typeface chained(Face head,
                                    java.util.List<Family> fallbacks,
                                    int weight, boolean italic) {
        // CustomFallbackBuilder needs API 29, and the head face must be backed by a file so it can
        // be reopened through Font.Builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || head.file == null) {
            return null;
        }
        java.util.List<Face> registered = new java.util.ArrayList<>();
        boolean system = false;
        String generic = "sans-serif";
        // A registered face other than the head joins the custom chain. Otherwise the first
        // unquoted generic keyword picks the system fallback, and any later generic keyword is
        // ignored. The -apple-system and BlinkMacSystemFont keywords are not recognised here.
        for (Family fallback : fallbacks) {
            Face face = registered(fallback.name, weight, italic);
            if (face != null && face.file != null && face != head) {
                registered.add(face);
            } else if (!system && !fallback.quoted) {
                switch (fallback.name) {
                    case "system-ui":
                    case "sans-serif":
                    case "ui-sans-serif":
                        system = true;
                        generic = "sans-serif";
                        break;
                    case "serif":
                    case "ui-serif":
                        system = true;
                        generic = "serif";
                        break;
                    case "monospace":
                    case "ui-monospace":
                        system = true;
                        generic = "monospace";
                        break;
                }
            }
        }
        // A chain with no registered fallbacks and the default sans-serif system fallback is not
        // built, so the caller uses the head face directly or via weighted. Example: "Brand,
        // sans-serif" returns null here.
        if (registered.isEmpty() && generic.equals("sans-serif")) return null;
        try {
            Typeface.CustomFallbackBuilder builder =
                    new Typeface.CustomFallbackBuilder(fontFamily(head));
            for (Face face : registered) {
                builder.addCustomFallback(fontFamily(face));
            }
            builder.setSystemFallback(generic);
            // The chain resolves this requested style within each family, which is why each Font
            // is declared with its own weight and slant in fontFamily.
            builder.setStyle(new FontStyle(clamp(weight),
                    italic ? FontStyle.FONT_SLANT_ITALIC
                            : FontStyle.FONT_SLANT_UPRIGHT));
            return builder.build();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Wraps one face's file in a single-font FontFamily, declaring the face's registered weight
     * and slant so that the chain's style matching can compare against them.
     */
    private static FontFamily fontFamily(Face face)
            throws java.io.IOException {
        Font font = new Font.Builder(face.file)
                .setWeight(clamp(face.weight))
                .setSlant(face.italic ? FontStyle.FONT_SLANT_ITALIC
                        : FontStyle.FONT_SLANT_UPRIGHT)
                .build();
        return new FontFamily.Builder(font).build();
    }

    /**
     * Example: 0 becomes 1 and 1200 becomes 1000. Both are the platform's FontStyle weight bounds.
     */
    private static int clamp(int weight) {
        return Math.max(FontStyle.FONT_WEIGHT_MIN, Math.min(FontStyle.FONT_WEIGHT_MAX, weight));
    }

    /**
     * Reads maxLines from the Prepared linked by the Owner span. Text without an Owner, such as
     * empty text, and maxLines of zero or less both leave the full line count. SpannableString
     * copies made by Prepared.geometry keep the Owner span, so their layouts are capped the same
     * way.
     */
    static int shownLines(Layout layout) {
        int count = layout.getLineCount();
        CharSequence text = layout.getText();
        if (!(text instanceof Spanned)) return count;
        Owner[] owners = ((Spanned) text).getSpans(
                0, text.length(), Owner.class);
        if (owners.length == 0 || owners[0].prepared == null ||
                owners[0].prepared.maxLines <= 0) return count;
        return Math.min(count, owners[0].prepared.maxLines);
    }

    /**
     * Returns the layout to use for coordinates. A PrecomputedText layout is
     * mapped to one rebuilt from a plain spanned copy of its text.
     */
    static Layout geometry(Layout layout) {
        // Layouts over plain spanned text, for example below API 28 or copies already made by
        // Prepared.geometry, are used as they are.
        if (layout == null || !(layout.getText() instanceof PrecomputedText)) {
            return layout;
        }
        // PrecomputedText implements Spanned, so this cast holds for every layout that reaches
        // this line.
        Spanned text = (Spanned) layout.getText();
        Owner[] owners = text.getSpans(0, text.length(), Owner.class);
        return owners.length == 0 || owners[0].prepared == null
                ? layout : owners[0].prepared.geometry(layout);
    }

    /**
     * Builds character-aligned Spanned data and returns a private Prepared.
     * It performs PrecomputedText.create on API 28+, but does not size or
     * ellipsize any layout; that happens in layout(width).
     */
    static Object prepare(String text, int[] spans, float[] slots,
                          String[] names, int paragraphFlags, int maxLines,
                          int ellipsis, float density, float indentXdp,
                          int shadowColour, float shadowX, float shadowY,
                          float shadowRadius, float[] attachments) {
        // The SpannableString receives every style span, and the base paint carries the density,
        // the shadow and, further down, the first span's size and typeface.
        SpannableString span = new SpannableString(text);
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.density = density;
        // The shadow is applied only when the colour's alpha byte is non-zero. The radius is kept
        // above zero because a zero radius would remove the shadow layer.
        if ((shadowColour >>> 24) != 0) {
            paint.setShadowLayer(Math.max(0.01f, shadowRadius * density),
                    shadowX * density, shadowY * density, shadowColour);
        }

        // The count comes from the int table alone. The float table must hold SPAN_FLOATS entries
        // for each of those spans.
        int count = spans.length / SPAN_INTS;
        // These are shared scratch objects, reused for every background span to read that run's
        // font ascent and descent.
        Paint.FontMetrics extent = new Paint.FontMetrics();
        TextPaint probe = new TextPaint();
        Background background = null;
        int bgStart = 0, bgEnd = 0;
        // Each span has 11 ints in spans and 8 floats in slots.
        for (int i = 0; i < count; i++) {
            // Span entry i uses ints start, end, weight, style bits, colour, decoration colour, family
            // name index, feature bits, decoration style, background fill and node, plus floats
            // size, line height, spacing, decoration thickness, decoration offset, radius, top and
            // bottom. All floats are in xdp and scaled by density.
            int start = spans[i * SPAN_INTS];
            // The end is clamped to the text length. Empty or inverted ranges are skipped
            // entirely, including any background they request.
            int end = Math.min(spans[i * SPAN_INTS + 1], text.length());
            if (start >= end) continue;

            int weight = spans[i * SPAN_INTS + 2];
            int style = spans[i * SPAN_INTS + 3];
            int colour = spans[i * SPAN_INTS + 4];
            // A negative name index means no family, which resolves to the default typeface at the
            // requested weight and slant.
            String family = spans[i * SPAN_INTS + 6] >= 0
                    ? names[spans[i * SPAN_INTS + 6]] : null;
            // Example: a 14 xdp size at density 2.625 gives 36.75 px. The paint and Decoration
            // keep that exact value, while the AbsoluteSizeSpan below rounds it to 37.
            float size = slots[i * SPAN_FLOATS] * density;
            float lineHeight = slots[i * SPAN_FLOATS + 1] * density;
            float spacing = slots[i * SPAN_FLOATS + 2] * density;
            float thickness = slots[i * SPAN_FLOATS + 3] * density;
            float offset = slots[i * SPAN_FLOATS + 4] * density;
            Typeface typeface = typeface(
                    family, weight, (style & ITALIC) != 0);

            // The first span's size and typeface become the paint defaults. PrecomputedText
            // params, Layout.getDesiredWidth and the cap-height and x-height probes in lines() all
            // read these defaults.
            if (i == 0) {
                paint.setTextSize(size);
                paint.setTypeface(typeface);
            }
            span.setSpan(new AbsoluteSizeSpan(Math.round(size)), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(colour), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // FontSpan turns the pixel spacing into an em fraction from the paint's text size when
            // it is applied, and feature bits of zero give null settings.
            span.setSpan(new FontSpan(typeface, spacing,
                    features(spans[i * SPAN_INTS + 7])),
                    start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A line height of zero or less leaves the natural font height. A positive value is
            // rounded, with a minimum of 1 px, in ExactLineHeight.
            if (lineHeight > 0f) {
                span.setSpan(new ExactLineHeight(lineHeight), start, end,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            // The run's decoration colour (int 5), decoration style (int 8), thickness and offset
            // are recorded in pixels together with the run's exact font size.
            if ((style & (UNDERLINE | STRIKE)) != 0) {
                span.setSpan(new Decoration((style & UNDERLINE) != 0,
                        (style & STRIKE) != 0, spans[i * SPAN_INTS + 5],
                        size, spans[i * SPAN_INTS + 8], thickness, offset),
                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Hidden text still takes up its normal space in the layout. It is drawn transparent
            // and left out by copied() and shown().
            if ((style & HIDDEN) != 0) {
                span.setSpan(new Hidden(), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Example: runs [0,5) and [5,9) with equal fill, node, radius, top and bottom become
            // one Background over [0,9) whose ascent and descent are the larger of the two fonts'.
            // If the second run started at 6, or a field differed, the first background would be
            // set and a new one begun.
            if ((style & BACKGROUND) != 0) {
                probe.setTypeface(typeface);
                probe.setTextSize(size);
                // FontMetrics.ascent is negative above the baseline, so negating it gives the
                // positive height that the box needs above the baseline.
                probe.getFontMetrics(extent);
                float radius = slots[i * SPAN_FLOATS + 5] * density;
                float top = slots[i * SPAN_FLOATS + 6] * density;
                float bottom = slots[i * SPAN_FLOATS + 7] * density;
                int fill = spans[i * SPAN_INTS + 9];
                int node = spans[i * SPAN_INTS + 10];
                // Extend the open background only when the same box
                // continues directly after it.
                if (background != null && background.same(fill, node, radius,
                        top, bottom) && bgEnd == start) {
                    background.ascentPx = Math.max(background.ascentPx,
                            -extent.ascent);
                    background.descentPx = Math.max(background.descentPx,
                            extent.descent);
                } else {
                    if (background != null) {
                        span.setSpan(background, bgStart, bgEnd,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    background = new Background(fill, node, radius, top,
                            bottom, -extent.ascent, extent.descent);
                    bgStart = start;
                }
                bgEnd = end;
            }
        }
        // The last open background run is never followed by a non-matching run, so it is set here
        // after the loop.
        if (background != null) {
            span.setSpan(background, bgStart, bgEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Each attachment takes five floats: character offset, width, height, alignment and
        // baseline, with sizes in xdp. A trailing incomplete group is ignored.
        for (int i = 0; i + 4 < attachments.length; i += 5) {
            int offset = (int) attachments[i];
            // Offsets outside the text are skipped. Each attachment replaces the single character
            // at its offset.
            if (offset < 0 || offset >= text.length()) continue;
            // A negative baseline is passed as -1, which the Attachment constructor reads as
            // putting the box bottom on the text baseline. Other values are scaled and rounded to
            // pixels.
            float baseline = attachments[i + 4];
            span.setSpan(new Attachment(
                    Math.round(attachments[i + 1] * density),
                    Math.round(attachments[i + 2] * density),
                    (int) attachments[i + 3], baseline < 0
                    ? -1 : Math.round(baseline * density)),
                    offset, offset + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Bits 4 and 5 force the direction (1 for LTR, 2 for RTL, anything else for first-strong
        // detection), and bit 8 makes the fallback direction RTL.
        int dir = (paragraphFlags >> 4) & 3;
        int paraDir = (paragraphFlags & 0x100) != 0
                ? Layout.DIR_RIGHT_TO_LEFT : Layout.DIR_LEFT_TO_RIGHT;
        int align = paragraphFlags & 15;
        // Example: paragraphFlags 0x103 has align 3 (right), dir 0 and bit 8 set, so the direction
        // is FIRSTSTRONG_RTL, which still yields LTR for a paragraph whose first strong character
        // is Latin.
        TextDirectionHeuristic direction = dir == 1 ? TextDirectionHeuristics.LTR
                : dir == 2 ? TextDirectionHeuristics.RTL
                : paraDir == Layout.DIR_RIGHT_TO_LEFT
                ? TextDirectionHeuristics.FIRSTSTRONG_RTL
                : TextDirectionHeuristics.FIRSTSTRONG_LTR;
        // Auto alignment in an RTL-default paragraph becomes physical right, which the
        // per-paragraph pass below then resolves.
        if (align == ALIGN_AUTO && paraDir == Layout.DIR_RIGHT_TO_LEFT) {
            align = ALIGN_RIGHT;
        }
        // Only centre alignment maps to a Layout alignment directly. Left, right, justify and auto
        // all start from ALIGN_NORMAL, and left and right are then corrected per paragraph.
        Layout.Alignment alignment = align == ALIGN_CENTER
                ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL;
        boolean override = false;
        // Example: ALIGN_RIGHT in an LTR paragraph gives physicalEnd false, so the paragraph gets
        // ALIGN_OPPOSITE and override becomes true. ALIGN_RIGHT in an RTL paragraph gives
        // ALIGN_NORMAL, which is already the right edge there.
        if (align == ALIGN_LEFT || align == ALIGN_RIGHT) {
            // The loop runs while start equals the length so that a final paragraph with no
            // newline is reached. After a trailing newline that pass finds limit equal to start
            // and sets no span, and empty text sets none.
            for (int start = 0; start <= text.length();) {
                int end = text.indexOf('\n', start);
                if (end < 0) end = text.length();
                boolean physicalEnd = (align == ALIGN_LEFT) !=
                        direction.isRtl(text, start, end - start);
                // The override flag becomes Prepared.endAligned, which stops layout() from reusing
                // the narrower desired-width layout.
                override |= !physicalEnd;
                // The span includes the paragraph's trailing newline.
                int limit = Math.min(end + 1, text.length());
                if (limit > start) span.setSpan(new AlignmentSpan.Standard(
                    physicalEnd ? Layout.Alignment.ALIGN_NORMAL
                                : Layout.Alignment.ALIGN_OPPOSITE),
                    start, limit,
                    Spannable.SPAN_PARAGRAPH);
                start = end + 1;
            }
        }

        // The indent is rounded to whole pixels and negative values become zero. The unrounded
        // pixel value is passed to Prepared for desired().
        int indent = Math.round(Math.max(0f, indentXdp) * density);
        if (indent > 0) {
            for (int start = 0; start < text.length();) {
                int end = text.indexOf('\n', start);
                int limit = Math.min((end < 0 ? text.length() : end) + 1,
                        text.length());
                // The first-line margin is the indent and the rest margin is zero, so only the
                // first line of each paragraph is indented.
                span.setSpan(new LeadingMarginSpan.Standard(indent, 0), start,
                        limit, Spannable.SPAN_PARAGRAPH);
                // Text that ends with a newline leaves the loop through the while condition,
                // because start then equals the length.
                if (end < 0) break;
                start = end + 1;
            }
        }

        TextUtils.TruncateAt truncate;
        // Code 1 is start, 2 is middle, 3 is clip and any other value is end. Ellipsizing takes
        // effect only when maxLines is positive, as set in Prepared.build.
        switch (ellipsis) {
            case 1: truncate = TextUtils.TruncateAt.START; break;
            case 2: truncate = TextUtils.TruncateAt.MIDDLE; break;
            case 3: truncate = null; break; // clip, rather than dots
            default: truncate = TextUtils.TruncateAt.END; break;
        }

        // The owner span lets a Layout of this text find its Prepared.
        Owner owner = null;
        // setSpan rejects a zero-length EXCLUSIVE_EXCLUSIVE span, so empty text gets no Owner, and
        // shownLines and geometry then fall back to their defaults.
        if (span.length() > 0) {
            owner = new Owner();
            span.setSpan(owner, 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        CharSequence prepared = span;
        // These params use the same break strategy, hyphenation and direction as Prepared.build,
        // so the later StaticLayout can reuse this precomputed measurement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            prepared = PrecomputedText.create(span,
                    new PrecomputedText.Params.Builder(paint)
                            .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
                            .setHyphenationFrequency(
                                    Layout.HYPHENATION_FREQUENCY_NONE)
                            .setTextDirection(direction)
                            .build());
        }

        // Justify comes from the original align value. The indent is passed as unrounded pixels
        // and is used only by desired().
        Prepared result = new Prepared(prepared, paint, alignment,
                align == ALIGN_JUSTIFY, override, maxLines, truncate, density,
                Math.max(0f, indentXdp) * density, direction);
        // The same Owner instance ends up inside the precomputed text, so filling in its field
        // after the text is built still reaches every layout made from it.
        if (owner != null) owner.prepared = result;
        return result;
    }

    /**
     * Values within 0.001 of a whole pixel snap to it, which absorbs float noise. Anything else is
     * rounded up or down as asked. Example: 100 xdp at density 2.625 is 262.5, which gives 263
     * upward and 262 downward.
     */
    private static int toPixels(float xdp, float density, boolean up) {
        float exact = xdp * density;
        int rounded = Math.round(exact);
        if (Math.abs(exact - rounded) < 0.001f) return rounded;
        return (int) (up ? Math.ceil(exact) : Math.floor(exact));
    }

    /** Returns packed xdp width and height without drawing. */
    static long measure(Object object, float maxWidthXdp) {
        // The object must be a Prepared returned by prepare.
        Prepared prepared = (Prepared) object;
        int desired = prepared.desired();
        // NaN means unbounded. Otherwise the desired width is capped at the rounded-down pixel
        // width.
        if (!Float.isNaN(maxWidthXdp)) {
            desired = Math.min(desired, toPixels(
                    maxWidthXdp, prepared.density, false));
        }
        // The layout comes from the Prepared's width cache, so a following layout() call at the
        // same pixel width reuses it.
        Layout layout = prepared.layout(desired);
        int lines = layout.getLineCount();
        if (prepared.maxLines > 0) {
            lines = Math.min(lines, prepared.maxLines);
        }
        float maxWidth = 0f;
        for (int i = 0; i < lines; i++) {
            maxWidth = Math.max(maxWidth, layout.getLineWidth(i));
        }
        float width = (float) Math.ceil(Math.min(
                maxWidth + prepared.negativeSpacing(), desired))
                / prepared.density;
        // The top of the line after the last shown line equals the bottom of the last shown line.
        float height = layout.getLineTop(lines) / prepared.density;
        // The width bits go in the high half. The mask keeps the height's int from sign-extending
        // over the width bits.
        return ((long) Float.floatToRawIntBits(width) << 32)
                | Float.floatToRawIntBits(height) & 0xffffffffL;
    }

    /** Returns a cached layout for the given width. */
    static Object layout(Object object, float widthXdp,
                         float heightXdp) {
        // The object must be a Prepared. The returned StaticLayout is the object that the query
        // methods below expect.
        Prepared prepared = (Prepared) object;
        // Start-aligned left-to-right text that fits reuses the layout at its
        // desired width.
        int width = toPixels(widthXdp, prepared.density, true);
        // The desired-width layout can be reused only when every line starts at the left edge.
        // Centre, justify and per-paragraph end alignment all position text relative to the full
        // width.
        if (prepared.alignment == Layout.Alignment.ALIGN_NORMAL &&
                !prepared.justify && !prepared.endAligned &&
                width >= prepared.desired()) {
            StaticLayout probe = prepared.layout(prepared.desired());
            // Every paragraph's direction is checked.
            boolean ltr = true;
            // An RTL paragraph under ALIGN_NORMAL sits at the right edge, so it needs the real
            // width.
            for (int i = 0; i < probe.getLineCount(); i++) {
                ltr &= probe.getParagraphDirection(i) == Layout.DIR_LEFT_TO_RIGHT;
            }
            if (ltr) {
                return probe;
            }
        }
        // Narrower widths and the other alignments build at the requested width through the
        // four-slot cache.
        return prepared.layout(width);
    }

    /** Line table: 10 floats per shown line, with text offsets. */
    static float[] lines(Object object, float density) {
        // Anything that is not a Layout yields an empty table.
        if (!(object instanceof Layout)) return new float[0];
        Layout layout = (Layout) object;
        int count = shownLines(layout);
        // Ten floats per shown line: start, end, left, top, width, height, ascent, descent, cap
        // height and x-height, with offsets in characters and the rest divided by density.
        float[] out = new float[count * LINE_FLOATS];
        Rect glyphs = new Rect();
        // Cap height and x-height are measured once with the layout's base paint, which holds the
        // first span's size and typeface, and the same values are repeated on every line.
        TextPaint probe = new TextPaint(layout.getPaint());
        probe.getTextBounds("H", 0, 1, glyphs);
        float capHeight = glyphs.height();
        probe.getTextBounds("x", 0, 1, glyphs);
        float xHeight = glyphs.height();
        for (int i = 0; i < count; i++) {
            int k = i * LINE_FLOATS;
            // A line's end offset includes its trailing line separator, if it has one.
            out[k] = layout.getLineStart(i);
            out[k + 1] = layout.getLineEnd(i);
            out[k + 2] = layout.getLineLeft(i) / density;
            out[k + 3] = layout.getLineTop(i) / density;
            out[k + 4] = layout.getLineWidth(i) / density;
            out[k + 5] = (layout.getLineBottom(i) - layout.getLineTop(i)) / density;
            out[k + 6] = -layout.getLineAscent(i) / density;
            out[k + 7] = layout.getLineDescent(i) / density;
            out[k + 8] = capHeight / density;
            out[k + 9] = xHeight / density;
        }
        return out;
    }

    /** Returns one visible visual-left x/top pair per attachment, or NaN. */
    static float[] attachments(Object object, float density) {
        // Each pair is a position in xdp. Attachments that are cut off by maxLines or ellipsis get
        // NaN for both values.
        if (!(object instanceof Layout)) return new float[0];
        Layout layout = (Layout) object;
        CharSequence text = layout.getText();
        if (!(text instanceof Spanned)) return new float[0];
        Spanned spanned = (Spanned) text;
        Attachment[] boxes = spanned.getSpans(
                0, text.length(), Attachment.class);
        // Sorting by start offset makes the i-th output pair belong to the i-th attachment in text
        // order, which is also the order in which prepare listed attachments with valid offsets.
        java.util.Arrays.sort(boxes, (a, b) -> spanned.getSpanStart(a)
                - spanned.getSpanStart(b));
        float[] output = new float[boxes.length * 2];
        int visible = shownLines(layout);
        for (int i = 0; i < boxes.length; i++) {
            Attachment box = boxes[i];
            int offset = spanned.getSpanStart(box);
            int line = layout.getLineForOffset(offset);
            // An offset past the end of the last shown line was cut off by maxLines. On the line
            // that is partly ellipsized, anything from the ellipsis start onward is hidden.
            boolean shown = visible > 0 && offset < layout.getLineEnd(visible - 1);
            if (shown && layout.getEllipsisCount(line) > 0) {
                int cut = layout.getLineStart(line) +
                        layout.getEllipsisStart(line);
                shown = offset < cut;
            }
            if (!shown) {
                output[i * 2] = Float.NaN;
                output[i * 2 + 1] = Float.NaN;
                continue;
            }
            // In RTL text the primary edge is the box's right side.
            float primary = layout.getPrimaryHorizontal(offset);
            // Example: an RTL character's primary edge at 120 px with a box width of 30 and
            // density 2 gives a left edge of 45 xdp.
            output[i * 2] = (layout.isRtlCharAt(offset)
                    ? primary - box.width : primary) / density;
            // The line baseline minus the box's ascent is the box top. Example: a baseline of 40
            // px, an ascent of 30 and density 2 give 5 xdp.
            output[i * 2 + 1] = (layout.getLineBaseline(line)
                    - box.ascent) / density;
        }
        return output;
    }

    /**
     * Example: offset 17 upstream packs to 0x1_0000_0011. The offset is masked so that a negative
     * int cannot set the flag bits.
     */
    private static long packHit(int offset, boolean trailing) {
        return (offset & 0xffffffffL) | (trailing ? 1L << 32 : 0L);
    }

    /**
     * The cast keeps the low 32 bits, which recovers the offset that packHit stored.
     */
    static int hitOffset(long hit) { return (int) hit; }
    static boolean hitUpstream(long hit) { return hit >>> 32 != 0; }

    /** Packs offset in the low 32 bits and an upstream flag above them. */
    static long hitTest(Object object, float xdp, float ydp,
                        float density) {
        // A non-Layout object or a layout with no lines gives offset 0, downstream.
        if (!(object instanceof Layout)) return 0;
        Layout layout = geometry((Layout) object);
        int lines = layout.getLineCount();
        if (lines == 0) return 0;
        float x = xdp * density;
        // Positions below the text map to the last line, and the clamp then keeps the hit on the
        // last line actually shown when maxLines cuts the layout.
        int line = layout.getLineForVertical((int) (ydp * density));
        int drawnLines = shownLines(layout);
        line = Math.min(line, Math.max(0, drawnLines - 1));
        int offset = layout.getOffsetForHorizontal(line, x);
        int end = layout.getLineEnd(line);
        // At a soft wrap the end of this line and the start of the next share
        // one offset; a pointer closer to the wrapped line's visual end
        // selects the upstream position.
        if (line < lines - 1 && end > layout.getLineStart(line) &&
                breakStart(layout, line) == end &&
                layout.isRtlCharAt(end - 1) ==
                (layout.getParagraphDirection(line) == Layout.DIR_RIGHT_TO_LEFT)) {
            float wrappedX = wrappedEndX(layout, line);
            if (offset == layout.getOffsetForHorizontal(line, wrappedX) &&
                    Math.abs(x - wrappedX) <
                    Math.abs(x - layout.getPrimaryHorizontal(offset))) {
                return packHit(end, true);
            }
        }
        return packHit(offset, false);
    }

    /** Returns x, line top and line height at a character/caret offset. */
    static float[] caretRect(Object object, int offset, boolean upstream,
                             float density) {
        // The result is x, top and height in xdp. An empty array means there is no layout or no
        // lines.
        if (!(object instanceof Layout)) return new float[0];
        Layout layout = geometry((Layout) object);
        if (layout.getLineCount() == 0) return new float[0];
        // The offset is clamped to the text range, so out-of-range callers get a caret at the
        // start or the end.
        offset = Math.max(0, Math.min(offset, layout.getText().length()));
        int line = layout.getLineForOffset(offset);
        if (upstream && line > 0 && offset == layout.getLineStart(line)) {
            // An upstream caret belongs at the previous line's visual end.
            line--;
        }
        // A caret after a line's newline is pulled back before the separator, so it stays on that
        // line. A CRLF pair counts as one separator.
        offset = Math.min(offset, breakStart(layout, line));
        // Only a soft-wrapped line can still have the offset at its end here, and that offset is
        // drawn at the line's visual end rather than at the start of the next line.
        float x = offset == layout.getLineEnd(line) &&
                line < layout.getLineCount() - 1
                ? wrappedEndX(layout, line)
                : layout.getPrimaryHorizontal(offset);
        int top = layout.getLineTop(line);
        return new float[] { x / density, top / density,
                             (layout.getLineBottom(line) - top) /
                             density };
    }

    /** Returns packed per-visual-run rectangles in drawing xdp. */
    static float[] rangeRects(Object object, int start, int end,
                              float density) {
        // Each rectangle is left, top, width and height in xdp, with one or more per line after
        // adjacent runs are merged.
        if (!(object instanceof Layout)) return new float[0];
        Layout layout = geometry((Layout) object);
        start = Math.max(0, start);
        end = Math.min(end, layout.getText().length());
        int lines = layout.getLineCount();
        if (start >= end || lines == 0) return new float[0];
        Boxes boxes = new Boxes();
        // Lines past maxLines are not skipped here; the loop stops only when a line starts at or
        // after the range end.
        for (int line = layout.getLineForOffset(start); line < lines; line++) {
            int layoutStart = layout.getLineStart(line);
            if (layoutStart >= end) break;
            int first = Math.max(start, layoutStart);
            // Line separators are left out, so a selection crossing a newline does not get a box
            // for it.
            int last = Math.min(end, breakStart(layout, line));
            int before = boxes.count;
            // Example: on a line starting at 0 with an ellipsis at 12 covering 5 characters, the
            // range 8 to 20 produces runs 8 to 12 and 17 to 20.
            if (layout.getEllipsisCount(line) > 0) {
                int cut = layoutStart + layout.getEllipsisStart(line);
                // Skip the ellipsized part of the line.
                addRuns(layout, line, first, Math.min(last, cut), boxes);
                addRuns(layout, line, Math.max(first,
                        cut + layout.getEllipsisCount(line)), last, boxes);
            } else {
                addRuns(layout, line, first, last, boxes);
            }
            // Merging only this line's boxes keeps boxes on different lines apart even when their
            // x ranges overlap.
            boxes.merge(before);
        }
        return boxes.rects(density);
    }

    /**
     * Returns where the line's content ends, before any trailing line separator. Example: "ab\r\n"
     * returns 2, "ab\n" returns 2, a soft-wrapped "ab" returns its end, and an empty line returns
     * its end.
     */
    private static int breakStart(Layout layout, int line) {
        int start = layout.getLineStart(line);
        int end = layout.getLineEnd(line);
        if (end <= start) return end;
        CharSequence text = layout.getText();
        // The separators checked are LF, CR, NEL, LINE SEPARATOR and PARAGRAPH SEPARATOR.
        char last = text.charAt(end - 1);
        if (last != '\n' && last != '\r' && last != '\u0085' &&
                last != '\u2028' && last != '\u2029') return end;
        // Cut at the start of the line's separator; CRLF counts as one.
        if (last == '\n' && end - 1 > start &&
                text.charAt(end - 2) == '\r') return end - 2;
        return end - 1;
    }

    /**
     * Measures from the x of the line's start offset along the paragraph direction. Example: an
     * RTL line starting at x=300 with a width of 120 ends at 180.
     */
    private static float wrappedEndX(Layout layout, int line) {
        float width = layout.getLineWidth(line);
        float left = layout.getPrimaryHorizontal(layout.getLineStart(line));
        return layout.getParagraphDirection(line) == Layout.DIR_RIGHT_TO_LEFT
                ? left - width : left + width;
    }

    /**
     * Lists the x positions where a boundary offset can sit. At a bidi boundary the primary and
     * secondary positions differ, so both are candidates.
     */
    private static float[] edges(Layout layout, int line, int offset) {
        if (offset == layout.getLineEnd(line) &&
                line < layout.getLineCount() - 1) {
            // The end of a wrapped line is its visual end.
            return new float[] { wrappedEndX(layout, line) };
        }
        // getPrimaryHorizontal and getSecondaryHorizontal place the offset using the paragraph
        // direction and the opposite direction respectively.
        float a = layout.getPrimaryHorizontal(offset);
        float b = layout.getSecondaryHorizontal(offset);
        if (a == b) return new float[] { a };
        return new float[] { a, b };
    }

    private static void addRuns(Layout layout, int line, int start, int end,
                                Boxes boxes) {
        float top = layout.getLineTop(line);
        float bottom = layout.getLineBottom(line);
        // Group adjacent characters by direction and box each group between
        // the candidate edges of its two ends.
        for (int run = start; run < end;) {
            // Each run is a maximal stretch of characters with the same direction.
            boolean rtl = layout.isRtlCharAt(run);
            int next = run + 1;
            while (next < end && layout.isRtlCharAt(next) == rtl) next++;
            float[] a = edges(layout, line, run);
            float[] b = edges(layout, line, next);
            // For an RTL run the visual left comes from its end offset and the visual right from
            // its start offset, so the candidate sets are swapped.
            if (!addBox(rtl ? b : a, rtl ? a : b, top, bottom, boxes) &&
                    next == layout.getLineEnd(line) &&
                    line < layout.getLineCount() - 1) {
                // No box in the run's direction at a wrap: try every pair of
                // edges.
                float[] joined = new float[a.length + b.length];
                System.arraycopy(a, 0, joined, 0, a.length);
                System.arraycopy(b, 0, joined, a.length, b.length);
                addBox(joined, joined, top, bottom, boxes);
            }
            run = next;
        }
    }

    /**
     * Chooses the narrowest pair with a right candidate strictly to the right of a left candidate.
     * It returns false when no such pair exists, for example when every candidate x is equal.
     */
    private static boolean addBox(
            float[] left, float[] right, float top, float bottom, Boxes boxes) {
        float bestStart = 0, bestEnd = 0, bestWidth = Float.MAX_VALUE;
        for (float a : left) for (float b : right) {
            if (b > a && b - a < bestWidth) {
                bestStart = a; bestEnd = b; bestWidth = b - a;
            }
        }
        // Width was never updated, so no pair qualified and no box is added.
        if (bestWidth == Float.MAX_VALUE) return false;
        boxes.add(bestStart, top, bestEnd, bottom);
        return true;
    }

    /** Boxes in drawing pixels: left, top, right, bottom per box. */
    private static final class Boxes {
        /**
         * v stores four floats per box and count is the number of boxes. The array starts with
         * room for four boxes and doubles as needed.
         */
        float[] v = new float[16]; int count;
        void add(float a, float b, float c, float d) {
            if ((count + 1) * 4 > v.length) {
                v = java.util.Arrays.copyOf(v, v.length * 2);
            }
            int i = count++ * 4;
            v[i] = a; v[i + 1] = b; v[i + 2] = c; v[i + 3] = d;
        }
        // Sorts the boxes added since first by left edge and joins those that
        // touch or overlap within half a pixel.
        void merge(int first) {
            // This is an insertion sort on the left edge of the boxes added since first.
            for (int i = first + 1; i < count; i++) {
                for (int j = i; j > first &&
                        v[(j - 1) * 4] > v[j * 4]; j--) {
                    for (int k = 0; k < 4; k++) {
                        float h = v[j * 4 + k];
                        v[j * 4 + k] = v[(j - 1) * 4 + k];
                        v[(j - 1) * 4 + k] = h;
                    }
                }
            }
            int out = first;
            for (int i = first; i < count; i++) {
                // Example: [10, 50] followed by [50.3, 80] becomes [10, 80], but [10, 50] followed
                // by [51, 80] stays as two boxes. Only the right edge is extended, because one
                // line's boxes share top and bottom.
                if (out > first &&
                        v[i * 4] <= v[(out - 1) * 4 + 2] + 0.5f) {
                    v[(out - 1) * 4 + 2] = Math.max(
                            v[(out - 1) * 4 + 2], v[i * 4 + 2]);
                } else {
                    System.arraycopy(v, i * 4, v, out * 4, 4);
                    out++;
                }
            }
            count = out;
        }
        /**
         * Converts each box from right and bottom edges to width and height, all divided by
         * density.
         */
        float[] rects(float density) {
            float[] out = new float[count * 4];
            for (int i = 0; i < count; i++) {
                out[i * 4] = v[i * 4] / density;
                out[i * 4 + 1] = v[i * 4 + 1] / density;
                out[i * 4 + 2] = (v[i * 4 + 2] - v[i * 4]) / density;
                out[i * 4 + 3] = (v[i * 4 + 3] - v[i * 4 + 1]) / density;
            }
            return out;
        }
    }

    /**
     * Copies the text between start and end, leaving out Hidden runs and handling each U+FFFC as
     * described below. ordinals must be sorted ascending for the binary search, and
     * replacements[k] is the text for the character at ordinals[k].
     */
    static String copied(CharSequence text, int start, int end,
                         int[] ordinals, String[] replacements) {
        start = Math.max(0, Math.min(start, text.length()));
        end = Math.max(start, Math.min(end, text.length()));
        StringBuilder out = new StringBuilder(end - start);
        Spanned spanned = text instanceof Spanned ? (Spanned) text : null;
        // nextSpanTransition splits the range at Hidden span edges, so each segment is either
        // entirely hidden or entirely visible. Text that is not Spanned is one visible segment.
        for (int i = start; i < end;) {
            int next = spanned == null ? end : spanned.nextSpanTransition(
                    i, end, Hidden.class);
            boolean hidden = spanned != null &&
                    spanned.getSpans(i, next, Hidden.class).length != 0;
            if (!hidden) for (int j = i; j < next; j++) {
                char c = text.charAt(j);
                // Example: with ordinals {3, 9} and replacements {"[a]", "[b]"}, U+FFFC at 9
                // becomes "[b]", while U+FFFC at 5, which is not listed, is dropped.
                if (c != Attachment.REPLACEMENT) out.append(c);
                else {
                    int ordinal = java.util.Arrays.binarySearch(ordinals, j);
                    if (ordinal >= 0 && ordinal < replacements.length) {
                        out.append(replacements[ordinal]);
                    }
                }
            }
            i = next;
        }
        return out.toString();
    }

    /**
     * With empty tables every attachment character is dropped, leaving only the visible text.
     */
    static String shown(CharSequence text, int start, int end) {
        return copied(text, start, end, NO_COPIES, NO_COPY_TEXTS);
    }

    /**
     * Shared empty tables that shown() passes to copied().
     */
    static final int[] NO_COPIES = new int[0];
    static final String[] NO_COPY_TEXTS = new String[0];

    /**
     * Converts a pixel letter spacing to the em fraction that Paint expects. Example: 2 px at a 16
     * px size gives 0.125. A size of zero yields 0 instead of dividing by it.
     */
    static float letterSpacing(float spacingPx, float textSize) {
        return textSize > 0f && spacingPx != 0f ? spacingPx / textSize : 0f;
    }

    /**
     * Justify, auto and unknown values map to START, or to RIGHT when rtl is set.
     */
    static int horizontalGravity(int align, boolean rtl) {
        switch (align) {
            case ALIGN_LEFT: return Gravity.LEFT;
            case ALIGN_CENTER: return Gravity.CENTER_HORIZONTAL;
            case ALIGN_RIGHT: return Gravity.RIGHT;
            default: return rtl ? Gravity.RIGHT : Gravity.START;
        }
    }

    /**
     * A span whose only role is to let a layout of this text find its Prepared. prepare fills in
     * the field after building the Prepared.
     */
    private static final class Owner { Prepared prepared; }

    /**
     * Holds the prepared text, base paint and layout settings. It lazily computes the desired
     * width, keeps four StaticLayouts keyed by width, and keeps four geometry layouts keyed by the
     * identity of the layout that was drawn.
     */
    static final class Prepared {
        final CharSequence text;
        final TextPaint paint;
        final Layout.Alignment alignment;
        final boolean justify;
        final boolean endAligned;
        final int maxLines;
        final TextUtils.TruncateAt ellipsize;
        final float density, indent;
        final TextDirectionHeuristic direction;
        /**
         * A value of -1 means not computed yet. After the first call the desired width is fixed
         * for this Prepared.
         */
        private int desired = -1;
        /**
         * These arrays are round-robin caches. next and nextGeometry point at the slot to
         * overwrite, so a fifth distinct key evicts the oldest entry.
         */
        private final StaticLayout[] layouts = new StaticLayout[4];
        private final Layout[] drawn = new Layout[4];
        private final Layout[] geometries = new Layout[4];
        private int next, nextGeometry;

        Prepared(CharSequence text, TextPaint paint,
                 Layout.Alignment alignment, boolean justify,
                 boolean endAligned, int maxLines,
                 TextUtils.TruncateAt ellipsize, float density, float indent,
                 TextDirectionHeuristic direction) {
            this.direction = direction;
            this.text = text;
            this.paint = paint;
            this.alignment = alignment;
            this.justify = justify;
            this.endAligned = endAligned;
            this.maxLines = maxLines;
            this.ellipsize = ellipsize;
            this.density = density;
            this.indent = indent;
        }

        /**
         * On API 29+, single-paragraph precomputed text uses its stored width. Other text uses
         * Layout.getDesiredWidth. Example: 200.2 px plus 1.5 px spacing plus a 16 px indent rounds
         * up to 218.
         */
        int desired() {
            if (desired < 0) {
                desired = (int) Math.ceil((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        text instanceof PrecomputedText && singleParagraph()
                        ? ((PrecomputedText) text).getWidth(0, text.length())
                        : Layout.getDesiredWidth(text, paint)) +
                        negativeSpacing() +
                        (text.length() > 0 ? indent : 0f));
            }
            return desired;
        }

        /**
         * Example: a base paint with no spacing and FontSpans at -1.5 px and 2 px gives 1.5.
         * Positive spacing never contributes.
         */
        private float negativeSpacing() {
            // The largest negative letter spacing in pixels, or zero.
            float maxSpacing = Math.max(
                    0f, -paint.getLetterSpacing() * paint.getTextSize());
            if (text instanceof Spanned) for (FontSpan span :
                    ((Spanned) text).getSpans(0, text.length(), FontSpan.class)) {
                maxSpacing = Math.max(maxSpacing, -span.spacingPx);
            }
            return maxSpacing;
        }

        /**
         * Only a newline counts as a paragraph break here.
         */
        private boolean singleParagraph() {
            return TextUtils.indexOf(text, '\n') < 0;
        }

        /**
         * Negative widths become zero. A cache hit requires an exact pixel width match.
         */
        StaticLayout layout(int width) {
            width = Math.max(0, width);
            for (StaticLayout entry : layouts) {
                if (entry != null && entry.getWidth() == width) return entry;
            }
            // A miss builds the layout and overwrites the oldest slot.
            StaticLayout fresh = build(text, width);
            layouts[next] = fresh;
            next = (next + 1) % layouts.length;
            return fresh;
        }

        StaticLayout build(CharSequence value, int width) {

                // These settings repeat the PrecomputedText params set in prepare. includePad is
                // off, and the line spacing is exactly the font height times one.
                StaticLayout.Builder builder = StaticLayout.Builder.obtain(
                        value, 0, value.length(), paint, width)
                        .setAlignment(alignment)
                        .setTextDirection(direction)
                        .setIncludePad(false)
                        .setLineSpacing(0f, 1f)
                        .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
                        .setHyphenationFrequency(
                                Layout.HYPHENATION_FREQUENCY_NONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    // Line widths follow advances, not ink bounds.
                    builder.setUseBoundsForWidth(false);
                    builder.setShiftDrawingOffsetForStartOverhang(false);
                }
                // Inter-word justification applies only to ALIGN_JUSTIFY text.
                if (justify) {
                    builder.setJustificationMode(
                            Layout.JUSTIFICATION_MODE_INTER_WORD);
                }
                // Without a positive maxLines no line limit is set, and so no ellipsis is applied
                // either.
                if (maxLines > 0) {
                    builder.setMaxLines(maxLines);
                    if (ellipsize != null) builder.setEllipsize(ellipsize);
                }
                return builder.build();

        }

        /**
         * Returns a layout of a plain spanned copy of source's text at the
         * same width, cached per source. If its line starts differ from
         * source's, source itself is used.
         */
        Layout geometry(Layout source) {
            // The lookup is by reference to the drawn layout, not by width.
            synchronized (geometries) {
                for (int i = 0; i < geometries.length; i++) {
                    if (drawn[i] == source) return geometries[i];
                }
            }
            // The copy is built outside the lock. SpannableString copies the spans, including
            // Owner, but not the precomputed measurement.
            StaticLayout geometry = build(
                    new SpannableString(source.getText()), source.getWidth());
            // The copy is used only if it breaks lines at exactly the same offsets, so that
            // coordinates match what was drawn.
            boolean same = geometry.getLineCount() == source.getLineCount();
            for (int i = 0; same && i < source.getLineCount(); i++) {
                same = geometry.getLineStart(i) == source.getLineStart(i);
            }
            Layout result = same ? geometry : source;
            // Another thread may have stored an entry while the copy was being built. In that case
            // the stored entry is returned and this result is discarded.
            synchronized (geometries) {
                for (int i = 0; i < geometries.length; i++) {
                    if (drawn[i] == source) return geometries[i];
                }
                drawn[nextGeometry] = source;
                geometries[nextGeometry] = result;
                nextGeometry = (nextGeometry + 1) % geometries.length;
            }
            return result;
        }
    }

    // ── private span primitives ──────────────────────────────────────────

    /** Forces the line box to an exact height. */
    private static final class ExactLineHeight implements LineHeightSpan {
        /**
         * The height in pixels, rounded, with a minimum of 1.
         */
        private final int height;
        ExactLineHeight(float height) {
            this.height = Math.max(1, Math.round(height));
        }
        @Override public void chooseHeight(CharSequence text, int start,
                int end, int spacing, int lineNumber,
                Paint.FontMetricsInt extent) {
            // Lines with no positive font height are left unchanged.
            int current = extent.descent - extent.ascent;
            if (current <= 0) return;
            Attachment[] embedded = null;
            if (text instanceof Spanned) {
                embedded = ((Spanned) text).getSpans(
                        start, end, Attachment.class);
            }
            // Example: height 40 with a font ascent of -28 and descent of 8 gives an extra of 4
            // and a half of 2, so the text ascent is -30. A box with an ascent of 50 pushes the
            // line ascent to -50. Both extremes start from 0, so they never cross the baseline.
            if (embedded != null && embedded.length > 0) {
                // Lines with attachments grow to hold every box as well as
                // the exact text line.
                int minAscent = 0, minDescent = 0;
                for (Attachment box : embedded) {
                    // Each box uses the font metrics that getSize recorded for the paint at its
                    // position.
                    int extra = height - (box.fontDescent -
                            box.fontAscent);
                    int half = extra / 2;
                    minAscent = Math.min(minAscent, Math.min(
                            box.fontAscent - half,
                            -Math.max(0, box.ascent)));
                    minDescent = Math.max(minDescent, Math.max(
                            box.fontDescent + extra - half,
                            box.height - box.ascent));
                }
                extent.ascent = minAscent;
                extent.top = minAscent;
                extent.descent = minDescent;
                extent.bottom = minDescent;
                return;
            }
            // Example: the same 40 px height over ascent -28 and descent 8 gives an extra of 4, so
            // the line becomes -30 to 10. An extra of 5 would give 2 above and 3 below, and a
            // negative extra shrinks the line the same way.
            int extra = height - current;
            int ascent = extra / 2;
            extent.ascent -= ascent;
            extent.top = extent.ascent;
            extent.descent += extra - ascent;
            extent.bottom = extent.descent;
        }
    }

    /**
     * As a MetricAffectingSpan it is applied during both measuring and drawing, so line breaks
     * account for its typeface and spacing.
     */
    private static final class FontSpan extends MetricAffectingSpan {
        private final Typeface typeface;
        private final float spacingPx;
        private final String features;
        FontSpan(Typeface typeface, float spacingPx, String features) {
            this.typeface = typeface;
            this.spacingPx = spacingPx;
            this.features = features;
        }
        private void apply(TextPaint paint) {
            paint.setTypeface(typeface);
            // The spacing is converted using the paint's text size at the moment of application.
            paint.setLetterSpacing(letterSpacing(
                    spacingPx, paint.getTextSize()));
            // features() returns null when no feature bits are set.
            paint.setFontFeatureSettings(features);
        }
        @Override public void updateMeasureState(TextPaint paint) {
            apply(paint);
        }
        @Override public void updateDrawState(TextPaint paint) { apply(paint); }
    }

    /** Underline/strike-through data for a run; sizes in pixels. */
    static final class Decoration {
        /**
         * color comes from int 5 of the span table and style from int 8, passed through without
         * interpretation here.
         */
        final boolean underline, strike;
        final int color, style;
        final float sizePx, thicknessPx, offsetPx;
        Decoration(boolean underline, boolean strike, int color, float sizePx,
                   int style, float thicknessPx, float offsetPx) {
            this.underline = underline;
            this.strike = strike;
            this.color = color;
            this.sizePx = sizePx;
            this.style = style;
            this.thicknessPx = thicknessPx;
            this.offsetPx = offsetPx;
        }
    }

    /**
     * The stride of the table returned by lines().
     */
    static final int LINE_FLOATS = 10;

    /**
     * The per-span strides of the int and float tables taken by prepare.
     */
    private static final int SPAN_FLOATS = 8, SPAN_INTS = 11;
    /**
     * These are bits of span int 3. Background is 16 and hidden is 32.
     */
    private static final int ITALIC = 1, UNDERLINE = 2, STRIKE = 4,
            HIDDEN = 32, BACKGROUND = 16;

    /**
     * Font feature settings for a packed bit set: bits 0..4 select smcp,
     * onum, lnum, tnum and pnum. Returns null when no bit is set.
     */
    static String features(int packed) {
        // Example: packed 9, which is bits 0 and 3, gives "'smcp', 'tnum'". Bits above 4 are
        // ignored.
        if (packed == 0) return null;
        StringBuilder output = new StringBuilder();
        String[] tags = { "smcp", "onum", "lnum", "tnum", "pnum" };
        for (int i = 0; i < tags.length; i++) {
            if ((packed & (1 << i)) == 0) continue;
            if (output.length() > 0) output.append(", ");
            output.append('\'').append(tags[i]).append('\'');
        }
        return output.toString();
    }

    /** Background box over a run of text; sizes in pixels. */
    static final class Background {
        /**
         * color is the fill from span int 9 and node is span int 10. prepare compares both,
         * together with the geometry, before merging runs.
         */
        final int color, node;
        final float radiusPx, topPx, bottomPx;
        /**
         * These grow when a following run with a larger font is merged into this box.
         */
        float ascentPx, descentPx;
        Background(int color, int node, float radiusPx, float topPx,
                   float bottomPx, float ascentPx, float descentPx) {
            this.color = color;
            this.node = node;
            this.radiusPx = radiusPx;
            this.topPx = topPx;
            this.bottomPx = bottomPx;
            this.ascentPx = ascentPx;
            this.descentPx = descentPx;
        }
        /**
         * Floats are compared exactly, so any difference in radius or insets starts a new box.
         */
        boolean same(int c, int n, float radius, float top, float bottom) {
            return color == c && node == n && radiusPx == radius &&
                    topPx == top && bottomPx == bottom;
        }
    }

    /**
     * Inline box occupying one replacement character. It reserves space and
     * line height but draws nothing itself.
     */
    static final class Attachment extends ReplacementSpan {
        /**
         * U+FFFC is the object replacement character. copied() swaps it for replacement text.
         */
        static final char REPLACEMENT = '\uFFFC';
        static final int BASELINE = 0, TEXT_TOP = 1,
                TEXT_BOTTOM = 2, MIDDLE = 3;
        final int width, height, align;
        /**
         * ascent is how far the box rises above the baseline. fontAscent and fontDescent hold the
         * paint's metrics from the last getSize call, and ExactLineHeight reads them.
         */
        int ascent, fontAscent, fontDescent;
        Attachment(int width, int height, int align, int baseline) {
            this.width = width;
            this.height = height;
            this.align = align;
            // A negative baseline puts the box's bottom on the text baseline.
            ascent = baseline >= 0 ? Math.min(baseline, height) : height;
        }
        @Override public int getSize(Paint paint, CharSequence text,
                int start, int end, Paint.FontMetricsInt extent) {
            // BASELINE keeps the ascent computed in the constructor. The other alignments
            // recompute it from the current paint on every measurement.
            if (align != BASELINE) {
                Paint.FontMetrics font = paint.getFontMetrics();
                switch (align) {
                case TEXT_TOP:
                    // The box top aligns with the font's ascent.
                    ascent = Math.round(-font.ascent);
                    break;
                case TEXT_BOTTOM:
                    // The box bottom aligns with the font's descent.
                    ascent = Math.round(height - font.descent);
                    break;
                default:
                    // The box midpoint aligns with the x-height midpoint.
                    Rect bounds = new Rect();
                    paint.getTextBounds("x", 0, 1, bounds);
                    // Example: height 20 with an x-height top of -10 gives an ascent of 15. The
                    // box spans 15 above to 5 below the baseline, so its midpoint is 5 above, half
                    // the x-height.
                    ascent = Math.round((height - bounds.top) / 2f);
                }
            }
            Paint.FontMetricsInt parent = paint.getFontMetricsInt();
            fontAscent = parent.ascent;
            fontDescent = parent.descent;
            // The line extent is widened only as far as needed to hold the box, and never drops
            // below the paint's own metrics.
            if (extent != null) {
                extent.ascent = Math.min(parent.ascent, -Math.max(0, ascent));
                extent.top = Math.min(parent.top, extent.ascent);
                extent.descent = Math.max(parent.descent, height - ascent);
                extent.bottom = Math.max(parent.bottom, extent.descent);
                extent.leading = parent.leading;
            }
            // The box's width is its horizontal advance.
            return width;
        }
        @Override public void draw(Canvas canvas, CharSequence text,
                int start, int end, float x, int top, int y, int bottom,
                Paint paint) {}
    }

    /** Paints its text invisibly and leaves it out of copied text. */
    static final class Hidden extends CharacterStyle
            implements UpdateAppearance {
        /**
         * The text is still measured and keeps its space. Only its colour, shadow and background
         * become transparent.
         */
        @Override public void updateDrawState(TextPaint paint) {
            paint.setColor(Color.TRANSPARENT);
            paint.clearShadowLayer();
            paint.bgColor = Color.TRANSPARENT;
        }
    }
}
