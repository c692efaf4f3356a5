package nl.ixvodex.util;

import java.awt.Color;

public class ColorUtils {

	public static Color TRANSPARENT_COLOR = null;

	public static Color createAlphaColor(Color p0, int p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static Color[] getGradientColors(Color p0, Color p1, int p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int getMaxAlpha(Color[] p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int getTransparency(Color[] p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int interpolateColor(float p0, float p1, float p2, int p3, int p4) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int toARgb(byte p0, byte p1, byte p2, byte p3) {
		throw new UnsupportedOperationException("GAP");
	}
}
