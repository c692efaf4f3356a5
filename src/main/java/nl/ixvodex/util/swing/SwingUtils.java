package nl.ixvodex.util.swing;

import java.awt.BasicStroke;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;

import nl.ixvodex.util.Interruption;

/**
 * Swing helpers: display scaling, scaled fonts, text rendering hints and running code on the event
 * dispatch thread.
 */
public class SwingUtils {

	/** A one pixel wide solid line. */
	public static final Stroke DEFAULT_STROKE = new BasicStroke(1f);

	private static final float DEFAULT_FONT_SIZE = 12f;
	/**
	 * Cached after the first call; 0 means not yet determined.
	 */
	private static int displayScalingPercentage = 0; // 0 until determined

	/**
	 * How much larger than at 96 dpi the display shows things, in percent (100 when headless); scaling
	 * Java already applies itself is not counted.
	 */
	public static int getDisplayScalingPercentage() {
		int res = displayScalingPercentage;
		if (res != 0) return res;
		res = 100;
		if (!GraphicsEnvironment.isHeadless()) {
			// E.g. 144 dpi gives 1.5.
			double dpiScale = Toolkit.getDefaultToolkit().getScreenResolution() / 96.0;
			double javaScale = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
					.getDefaultConfiguration().getDefaultTransform().getScaleX();
			// E.g. 144 dpi gives 150 without Java scaling and 100 when Java scales by 1.5; never
			// below 100.
			res = Math.max(100, (int) Math.round(100 * dpiScale / javaScale));
		}
		displayScalingPercentage = res;
		return res;
	}

	/**
	 * The Java font size (pixels at 96 dpi) for a font size in points, e.g. 9 points gives 12.
	 */
	public static float getFont(float points) {
		// E.g. 9 points times 96 / 72 gives 12.
		return points * 96f / 72f;
	}

	/**
	 * The plain default font at its default size, scaled for the display.
	 */
	public static Font getScaledDefaultFont() {
		return getScaledFont(Font.PLAIN, DEFAULT_FONT_SIZE);
	}

	/**
	 * The plain default font at the size, scaled for the display.
	 */
	public static Font getScaledFont(float size) {
		return getScaledFont(Font.PLAIN, size);
	}

	/**
	 * The default font in the {@link Font} style at the size, scaled for the display.
	 */
	public static Font getScaledFont(int style, float size) {
		float scaledSize = size * getDisplayScalingPercentage() / 100f;
		// The constructor takes only a whole size; deriveFont keeps the fraction, e.g. 12 at 110%
		// gives 13.2.
		return new Font(Font.DIALOG, style, Math.round(scaledSize)).deriveFont(scaledSize);
	}

	/**
	 * Runs the runnable on the event dispatch thread and waits for it (at once when already on it);
	 * its exceptions are rethrown, an interrupt while waiting throws Interruption.
	 */
	public static void invokeAndWait(Runnable runnable) {
		if (EventQueue.isDispatchThread()) {
			// invokeAndWait would throw on the dispatch thread itself, so the runnable runs
			// directly.
			runnable.run();
			return;
		}
		try {
			EventQueue.invokeAndWait(runnable);
		} catch (InterruptedException e) {
			throw new Interruption();
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// Unwraps, so callers see the runnable's own unchecked exception; a checked cause is
			// wrapped again.
			if (cause instanceof RuntimeException) throw (RuntimeException) cause;
			if (cause instanceof Error) throw (Error) cause;
			throw new RuntimeException(cause);
		}
	}

	/**
	 * A size in pixels scaled for the display.
	 */
	public static int scale(int pixels) {
		// Integer division rounds down, e.g. 5 pixels at 150% gives 7.
		return pixels * getDisplayScalingPercentage() / 100;
	}

	/**
	 * Antialiased text with fractional metrics.
	 */
	public static void setDefaultTextRenderingHints(Graphics graphics) {
		if (graphics instanceof Graphics2D) setDefaultTextRenderingHints((Graphics2D) graphics, false);
	}

	/**
	 * Antialiased text with fractional metrics, and antialiased shapes too when asked.
	 */
	public static void setDefaultTextRenderingHints(Graphics2D graphics, boolean antialiasShapes) {
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		if (antialiasShapes)
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}
}
