package nl.ixvodex.util.swing;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class SwingUtils {

	public static Stroke DEFAULT_STROKE = null;

	public static int getDisplayScalingPercentage() {
		throw new UnsupportedOperationException("GAP");
	}

	public static float getFont(float p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static Font getScaledDefaultFont() {
		throw new UnsupportedOperationException("GAP");
	}

	public static Font getScaledFont(float p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static Font getScaledFont(int p0, float p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static void invokeAndWait(Runnable p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int scale(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static void setDefaultTextRenderingHints(Graphics p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static void setDefaultTextRenderingHints(Graphics2D p0, boolean p1) {
		throw new UnsupportedOperationException("GAP");
	}
}
