package nl.ixvodex.util.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

/**
 * Cursors of the map that Java does not predefine; without a display (headless) or custom cursor support
 * the nearest predefined cursor is used.
 */
public class Cursors {

	/** An arrow with an hourglass: busy, but still usable. */
	public static final Cursor ARROW_WAIT = createArrowWait();

	/** Cross hair for drawing a sketch. */
	public static final Cursor SKETCH = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

	private static Cursor createArrowWait() {
		Cursor fallback = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		// Custom cursors need a display; the predefined wait cursor works without one.
		if (GraphicsEnvironment.isHeadless()) return fallback;
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension size = toolkit.getBestCursorSize(32, 32);
		// The arrow and hourglass reach to 22 pixels, so smaller cursor images would clip them.
		if (size.width < 24 || size.height < 24) return fallback;
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setStroke(new BasicStroke(1f));
			// arrow with its tip at 0,0
			Polygon arrow = new Polygon(new int[] {0, 0, 4, 7, 9, 6, 11}, new int[] {0, 16, 12, 18, 17, 11, 11}, 7);
			paint(g, arrow);
			// hourglass to the lower right of the arrow
			Polygon hourglass = new Polygon(new int[] {12, 22, 18, 22, 12, 16}, new int[] {12, 12, 17, 22, 22, 17}, 6);
			paint(g, hourglass);
		} finally {
			g.dispose();
		}
		try {
			// The hot spot is the arrow tip at 0,0, like the normal arrow cursor.
			return toolkit.createCustomCursor(image, new Point(0, 0), "arrow_wait");
		} catch (RuntimeException e) {
			// The toolkit may refuse the image; the plain wait cursor still signals busy.
			return fallback;
		}
	}

	/**
	 * A white fill with a black outline stays visible on light and dark backgrounds.
	 */
	private static void paint(Graphics2D g, Polygon polygon) {
		g.setColor(Color.WHITE);
		g.fill(polygon);
		g.setColor(Color.BLACK);
		g.draw(polygon);
	}
}
