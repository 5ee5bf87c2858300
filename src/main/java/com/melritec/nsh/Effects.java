package com.melritec.nsh;

import android.animation.TimeInterpolator;
import android.graphics.BlendMode;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.view.PointerIcon;
import android.view.View;
import android.view.animation.PathInterpolator;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Native rendering for the styles read from the appearance block:
 * shadows, gradients, filters, blend modes and outlines.
 * {@code view.setRenderEffect} on API 31+, a layer {@code Paint}
 * with color-matrix filter and blend mode before that.
 */
final class Effects
{
	/**
	 * Tag keys under which apply() records what it installed; apply() and layered() read them
	 * back.
	 */
	private static final int R_EFFECT = 2131656450;
	private static final int R_LAYER = 2131656449;

	/**
	 * Five floats per shadow. The first four are scaled to px on read, and the fifth is 1 for
	 * inset, 0 otherwise.
	 */
	float[] shadows = new float[0];   // x, y, blur, spread, inset
	int[] shadowColors = new int[0];
	Decor.Gradient[] gradients = new Decor.Gradient[0];
	Decor.Gradient[] masks = new Decor.Gradient[0];
	Filters filters;
	Filters backdrop;                 // backdrop-filter
	int blend;                        // mix-blend-mode; 0 = normal
	float outlineWidth;
	int outlineColor;
	int outlineStyle;
	float outlineOffset;

	boolean hidden;
	int cursor;
	int transitionProps;
	float transitionDuration, transitionDelay;
	boolean transitionSpring;
	final float[] transitionEasing = new float[4];

	int keyframes;
	float animationDuration, animationDelay;
	final float[] animationEasing = new float[4];
	int iterations;

	static final class Filters
	{
		float[] matrix;          // 20-float color matrix; null = identity
		float blur;              // px radius
		boolean shadow;
		float shadowDx, shadowDy, shadowBlur;  // px
		int shadowColor;         // ARGB

		boolean isEmpty() { return matrix == null && blur <= 0.0f && !shadow; }

		boolean same(Filters o) {
			return Arrays.equals(matrix, o.matrix) && blur == o.blur
				   && shadow == o.shadow && shadowDx == o.shadowDx && shadowDy == o.shadowDy
				   && shadowBlur == o.shadowBlur && shadowColor == o.shadowColor;
		}
	}

	/**
	 * Reads every field in fixed wire order, whatever the earlier values are, so the buffer ends
	 * just past the block; moving any read shifts every later field. Lengths are multiplied by
	 * scale, while durations, easings and codes stay raw. A negative shadow count throws
	 * NegativeArraySizeException.
	 */
	static Effects read(ByteBuffer b, float scale) {
		Effects e = new Effects();
		int shadowCount = b.getInt();
		e.shadows = new float[shadowCount * 5];
		e.shadowColors = new int[shadowCount];
		for (int i = 0; i < shadowCount; i++) {
			for (int k = 0; k < 4; k++)
				e.shadows[i * 5 + k] = b.getFloat() * scale;
			e.shadowColors[i] = b.getInt();
			// The inset flag follows the color on the wire but is stored in slot 4.
			e.shadows[i * 5 + 4] = b.getInt() != 0 ? 1.0f : 0.0f;
		}
		e.gradients = gradients(b, scale);
		e.masks = gradients(b, scale);
		e.filters = filters(b, scale);
		e.backdrop = filters(b, scale);
		e.blend = b.getInt();
		e.outlineWidth = b.getFloat() * scale;
		e.outlineColor = b.getInt();
		e.outlineStyle = b.getInt();
		e.outlineOffset = b.getFloat() * scale;
		e.hidden = b.getInt() != 0;
		e.cursor = b.getInt();
		e.transitionProps = b.getInt();
		e.transitionDuration = b.getFloat();
		e.transitionDelay = b.getFloat();
		e.transitionSpring = b.getInt() == 1;
		for (int i = 0; i < 4; i++)
			e.transitionEasing[i] = b.getFloat();
		e.keyframes = b.getInt();
		e.animationDuration = b.getFloat();
		e.animationDelay = b.getFloat();
		for (int i = 0; i < 4; i++)
			e.animationEasing[i] = b.getFloat();
		e.iterations = b.getInt();
		return e;
	}

	/**
	 * Each gradient has a kind, three kind-specific words, a repeating flag, a stop count and the
	 * stops. Every kind consumes exactly three words so the next gradient stays aligned; a radial
	 * one packs its shape in one word (bit 0 circle, the bits above the size) before x and y.
	 */
	private static Decor.Gradient[] gradients(ByteBuffer b, float scale) {
		int count = b.getInt();
		Decor.Gradient[] out = new Decor.Gradient[count];
		for (int i = 0; i < count; i++) {
			Decor.Gradient g = new Decor.Gradient();
			g.kind = b.getInt();
			switch (g.kind) {
			case 0:  g.angle = b.getFloat(); b.getInt(); b.getInt(); break;  // two unused words
			case 1:
				b.getFloat();  // the angle word is skipped
				g.right = b.getInt() != 0; g.bottom = b.getInt() != 0;
				break;
			case 2:  int shape = b.getInt(); g.circle = (shape & 1) != 0; g.size = shape >> 1;
			         g.x = b.getFloat(); g.y = b.getFloat(); break;
			default: g.angle = b.getFloat(); g.x = b.getFloat(); g.y = b.getFloat(); break;
			}
			g.repeating = b.getInt() != 0;
			int stops = b.getInt();
			// a negative count marks stops that carry a unit with each value
			boolean calc = stops < 0;
			if (calc) stops = -stops;
			g.colors = new int[stops];
			g.positions = new float[stops];
			if (calc) {
				g.values = new float[stops];
				g.units = new int[stops];
			}
			for (int s = 0; s < stops; s++) {
				g.colors[s] = b.getInt();
				float position = b.getFloat();
				// In unit mode positions[] stays zero and the value goes to values[]; only unit 2
				// is scaled as a length.
				if (calc) {
					g.units[s] = b.getInt();
					g.values[s] = g.units[s] == 2 ? position * scale : position;
				} else
					g.positions[s] = position;
			}
			// transparent stops take their nearest opaque neighbor's color
			// (alpha kept at 0) so fades toward them don't pass through black
			for (int s = 0; s < stops; s++) {
				// The search tries the following stop first and falls back to earlier ones only
				// once s + d runs past the end. For example, [red, clear, blue] makes the middle
				// stop blue with alpha 0. Recolored stops keep alpha 0, so they never serve as a
				// source, and with no opaque stop the colors stay as they are.
				if (g.colors[s] >>> 24 != 0) continue;
				for (int d = 1; d < stops; d++) {
					int n = s + d < stops ? s + d : s - d;
					if (n >= 0 && n < stops && g.colors[n] >>> 24 != 0) {
						g.colors[s] = g.colors[n] & 0xffffff;
						break;
					}
				}
			}
			out[i] = g;
		}
		return out;
	}

	private static Filters filters(ByteBuffer b, float scale) {
		Filters f = new Filters();
		boolean hasMatrix = b.getInt() != 0;
		float[] m = new float[20];
		// All 20 floats are consumed even without a matrix, to keep later fields aligned.
		for (int k = 0; k < 20; k++) m[k] = b.getFloat();
		if (hasMatrix) {
			// the framework matrix's offsets are in 0..255 space
			for (int row = 0; row < 4; row++) m[row * 5 + 4] *= 255.0f;
			f.matrix = m;
		}
		f.blur = b.getFloat() * scale;
		f.shadow = b.getInt() != 0;
		f.shadowDx = b.getFloat() * scale;
		f.shadowDy = b.getFloat() * scale;
		f.shadowBlur = b.getFloat() * scale;
		f.shadowColor = b.getInt();
		return f;
	}

	/**
	 * The interpolator the transition names, as a function of raw progress —
	 * cubic bezier rides the platform's own, a spring evaluates its analytic
	 * step response.
	 */
	TimeInterpolator transitionInterpolator() {
		final float[] e = transitionEasing;
		if (!transitionSpring)
			return new PathInterpolator(e[0], e[1], e[2], e[3]);
		// e[0] is stiffness, e[1] damping and e[2] mass, and the duration is converted from ms to
		// seconds. For example, stiffness 100 with mass 1 gives omega 10, and damping 20 then
		// gives zeta 20 / (2 * 10) = 1, which takes the critical branch.
		final double stiffness = e[0], mass = e[2], t = transitionDuration / 1000.0;
		final double omega = Math.sqrt(stiffness / mass);   // natural frequency
		final double zeta = e[1] / (2.0 * Math.sqrt(stiffness * mass));   // damping ratio
		return x -> {
			// The step response only approaches 1, so the last frame is forced to it; negative
			// progress clamps to 0.
			if (x >= 1.0f) return 1.0f;   // exactly rest at the final frame
			double tau = Math.max(x, 0.0f) * t;
			// Treats zeta within 0.001 of 1 as critical, since the other branches divide by wd or
			// s2 - s1, which near 0 there.
			if (Math.abs(zeta - 1.0) < 0.001) return (float)(1.0 - (1.0 + omega * tau) * Math.exp(-omega * tau));
			if (zeta < 1.0) {
				double wd = omega * Math.sqrt(1.0 - zeta * zeta), s = zeta * omega;
				return (float)(1.0 - Math.exp(-s * tau) * (Math.cos(wd * tau) + (s / wd) * Math.sin(wd * tau)));
			}
			double s1 = omega * (zeta - Math.sqrt(zeta * zeta - 1.0)), s2 = omega * (zeta + Math.sqrt(zeta * zeta - 1.0));
			return (float)(1.0 - (s2 * Math.exp(-s1 * tau) - s1 * Math.exp(-s2 * tau)) / (s2 - s1));
		};
	}

	/**
	 * Install the filters (and mix-blend-mode) on a stylable view.
	 * Re-calling replaces both — never stacks.
	 */
	static void apply(View view, Effects effects) {
		Effects.Filters f = effects.filters;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Chains the matrix first and then the blur, because createChainEffect applies its
			// inner (second) argument first.
			RenderEffect chain = null;
			if (f.matrix != null)
				chain = RenderEffect.createColorFilterEffect(new ColorMatrixColorFilter(new ColorMatrix(f.matrix)));
			if (f.blur > 0.0f) {
				RenderEffect blur = RenderEffect.createBlurEffect(f.blur, f.blur, Shader.TileMode.DECAL);
				chain = chain == null ? blur : RenderEffect.createChainEffect(blur, chain);
			}
			// A fully transparent shadow color draws nothing, so it is skipped.
			if (f.shadow && f.shadowColor >>> 24 != 0) {
				if (chain == null)
					chain = RenderEffect.createOffsetEffect(0.0f, 0.0f);
				// SRC_IN paints the content's shape in shadowColor. It is then blurred at half of
				// shadowBlur (8 gives a 4 px radius), offset, and the content is drawn over it.
				RenderEffect tint = RenderEffect.createColorFilterEffect(
					new PorterDuffColorFilter(f.shadowColor, PorterDuff.Mode.SRC_IN), chain);
				RenderEffect blurred = f.shadowBlur > 0.0f
					? RenderEffect.createBlurEffect(f.shadowBlur / 2.0f, f.shadowBlur / 2.0f,
													tint, Shader.TileMode.DECAL)
					: tint;
				blurred = RenderEffect.createOffsetEffect(f.shadowDx, f.shadowDy, blurred);
				chain = RenderEffect.createBlendModeEffect(blurred, chain, BlendMode.SRC_OVER);
			}
			view.setRenderEffect(chain);
			// layered() reads this to know a render effect is set.
			view.setTag(R_EFFECT, chain != null ? Boolean.TRUE : null);
		}
		// the pre-31 color matrix and the blend mode share the layer's Paint;
		// re-applying replaces both, and no effect drops the mode too
		android.graphics.Paint paint = null;
		// Below 31 only the color matrix is applied; blur and drop shadow are not drawn there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && f.matrix != null) {
			paint = new android.graphics.Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(f.matrix)));
		}
		// SRC_OVER is the layer Paint's default; skipping it lets re-applying
		// drop back to no Paint instead of holding onto a stale one
		if (effects.blend != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (paint == null)
				paint = new android.graphics.Paint();
			paint.setBlendMode(blendMode(effects.blend));
		}
		if (paint != null) {
			view.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
		} else if (view.getLayerType() == View.LAYER_TYPE_HARDWARE && view.getTag(R_LAYER) != null) {
			// drop only a layer this method enabled
			view.setLayerType(View.LAYER_TYPE_NONE, null);
		}
		view.setTag(R_LAYER, paint != null ? Boolean.TRUE : null);
	}

	/**
	 * True for any layer type, including ones apply() did not enable.
	 */
	static boolean layered(View view) {
		return view.getTag(R_EFFECT) != null || view.getLayerType() != View.LAYER_TYPE_NONE;
	}

	/** The wire's mix-blend-mode codes onto the framework's blend modes. */
	private static BlendMode blendMode(int code) {
		switch (code) {
		case 1:  return BlendMode.MULTIPLY;
		case 2:  return BlendMode.SCREEN;
		case 3:  return BlendMode.OVERLAY;
		case 4:  return BlendMode.DARKEN;
		case 5:  return BlendMode.LIGHTEN;
		case 6:  return BlendMode.COLOR_DODGE;
		case 7:  return BlendMode.COLOR_BURN;
		case 8:  return BlendMode.HARD_LIGHT;
		case 9:  return BlendMode.SOFT_LIGHT;
		case 10: return BlendMode.DIFFERENCE;
		case 11: return BlendMode.EXCLUSION;
		case 12: return BlendMode.HUE;
		case 13: return BlendMode.SATURATION;
		case 14: return BlendMode.COLOR;
		case 15: return BlendMode.LUMINOSITY;
		case 16: return BlendMode.DARKEN;
		case 17: return BlendMode.PLUS;
		default: return BlendMode.SRC_OVER;
		}
	}

	/**
	 * Map the wire's cursor codes onto the system's pointer icons. 0 clears
	 * the view's icon; unknown codes fall back to the arrow.
	 */
	static void cursor(View view, int code) {
		if (code == 0) { view.setPointerIcon(null); return; }
		int icon;
		switch (code) {
		case 2:  icon = PointerIcon.TYPE_HAND; break;
		case 3:  icon = PointerIcon.TYPE_TEXT; break;
		case 4:
		case 5:  icon = PointerIcon.TYPE_WAIT; break;
		case 6:  icon = PointerIcon.TYPE_HELP; break;
		case 7:  icon = PointerIcon.TYPE_CROSSHAIR; break;
		case 8:  icon = PointerIcon.TYPE_ALL_SCROLL; break;
		case 9:  icon = PointerIcon.TYPE_GRAB; break;
		case 10: icon = PointerIcon.TYPE_GRABBING; break;
		case 11: icon = PointerIcon.TYPE_NO_DROP; break;
		case 12: icon = PointerIcon.TYPE_ZOOM_IN; break;
		case 13: icon = PointerIcon.TYPE_ZOOM_OUT; break;
		case 14: icon = PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW; break;
		case 15: icon = PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW; break;
		// TYPE_NULL shows no pointer.
		case 16: icon = PointerIcon.TYPE_NULL; break;
		case 17: icon = PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW; break;
		case 18: icon = PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW; break;
		default: icon = PointerIcon.TYPE_ARROW;
		}
		view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), icon));
	}

	// -------------------------------------------- native keyframe transforms

	/** One frame of the built-in transform animations. */
	static final class Motion
	{
		float rotate;   // degrees, clock-wise
		float scale = 1.0f;
		float alpha = 1.0f;
		float ty;       // px; negative = up
	}

	/**
	 * Resets the motion to rest on every call, so one instance can be reused. Progress runs 0..1
	 * per iteration, and only spin and pulse use the easing.
	 */
	static void keyframes(int animation, float progress, float height, float[] easing, Motion motion) {
		motion.rotate = 0.0f; motion.scale = 1.0f; motion.alpha = 1.0f; motion.ty = 0.0f;
		switch (animation) {
		case 1: // spin: one clock-wise turn per iteration
			motion.rotate = 360.0f * new PathInterpolator(easing[0], easing[1], easing[2], easing[3])
				.getInterpolation(progress);
			break;
		case 2: { // pulse: swell and fade across the first three quarters, then rest hidden
			// Progress 0.375 gives t = 0.5. From 0.75 onward t = 1, so scale is 2 and alpha 0.
			float t = Math.min(1.0f, progress / 0.75f);
			float e = new PathInterpolator(easing[0], easing[1], easing[2], easing[3]).getInterpolation(t);
			motion.scale = 1.0f + e;
			motion.alpha = 1.0f - e;
			break;
		}
		case 3: { // blink: half opacity at mid-cycle
			// A triangle wave: progress 0.25 gives t = 0.5, and 0.5 gives t = 1, so alpha is 0.5.
			float t = progress < 0.5f ? progress * 2.0f : (1.0f - progress) * 2.0f;
			motion.alpha = 1.0f - 0.5f * new PathInterpolator(0.4f, 0.0f, 0.6f, 1.0f).getInterpolation(t);
			break;
		}
		case 4: { // bounce: a quarter of the height up at the cycle's ends, down at mid-cycle
			// Height 200 gives h = -50, so ty is -50 at progress 0, 0 at 0.5, and -50 again at 1.
			float h = height * -0.25f;
			if (progress < 0.5f) {
				float t = new PathInterpolator(0.0f, 0.0f, 0.2f, 1.0f).getInterpolation(progress * 2.0f);
				motion.ty = h * (1.0f - t);
			} else {
				float t = new PathInterpolator(0.8f, 0.0f, 1.0f, 1.0f).getInterpolation((progress - 0.5f) * 2.0f);
				motion.ty = h * t;
			}
			break;
		}
		default: break;  // other ids leave the motion at rest
		}
	}
}
