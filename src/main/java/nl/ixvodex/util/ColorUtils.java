package nl.ixvodex.util;

import java.awt.Color;
import java.awt.Transparency;

/**
 * Helpers for colors and ARGB int values.
 */
public class ColorUtils {

	/** Fully transparent black. */
	public static final Color TRANSPARENT_COLOR = new Color(0, 0, 0, 0);

	/**
	 * The color with its alpha replaced.
	 */
	public static Color createAlphaColor(Color color, int alpha) {
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
	}

	/**
	 * count colors going evenly from start to stop, both included.
	 */
	public static Color[] getGradientColors(Color start, Color stop, int count) {
		Color[] res = new Color[count];
		for (int i = 0; i < count; i++) {
			// A single color would divide 0 by 0, so it gets start; count 0 gives an empty array.
			float fraction = count == 1 ? 0f : (float) i / (count - 1);
			// true keeps the alpha byte of the interpolated int.
			res[i] = new Color(interpolateColor(fraction, 0f, 1f, start.getRGB(), stop.getRGB()), true);
		}
		return res;
	}

	/**
	 * The highest alpha of the colors; null colors and a null array count as transparent.
	 */
	public static int getMaxAlpha(Color[] colors) {
		int res = 0;
		if (colors == null) return res;
		for (Color color : colors)
			if (color != null) res = Math.max(res, color.getAlpha());
		return res;
	}

	/**
	 * The highest {@link Transparency} value of the colors, OPAQUE when there are none.
	 */
	public static int getTransparency(Color[] colors) {
		// OPAQUE < BITMASK < TRANSLUCENT, so the maximum is the least opaque value.
		int res = Transparency.OPAQUE;
		if (colors == null) return res;
		for (Color color : colors)
			if (color != null) res = Math.max(res, color.getTransparency());
		return res;
	}

	/**
	 * Interpolates each ARGB channel linearly between fromArgb at fromValue and toArgb at toValue; values
	 * outside the range get the nearest end color.
	 */
	public static int interpolateColor(float value, float fromValue, float toValue, int fromArgb, int toArgb) {
		// Equal ends would divide by zero; fromArgb is returned instead.
		if (toValue == fromValue) return fromArgb;
		float fraction = (value - fromValue) / (toValue - fromValue);
		// Written as !(fraction > 0) so that a NaN fraction also returns fromArgb.
		if (!(fraction > 0f)) return fromArgb;
		if (fraction >= 1f) return toArgb;
		int res = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int from = (fromArgb >>> shift) & 0xFF;
			int to = (toArgb >>> shift) & 0xFF;
			// With fraction strictly between 0 and 1 each channel stays within 0..255 and cannot
			// spill into the next; from 0 to 255 at 0.5 gives 128.
			res |= Math.round(from + (to - from) * fraction) << shift;
		}
		return res;
	}

	public static int toARgb(byte alpha, byte red, byte green, byte blue) {
		// & 0xFF undoes sign extension, so byte -1 becomes 255 instead of filling the higher
		// channels.
		return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
	}
}
