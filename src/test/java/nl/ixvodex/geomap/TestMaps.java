package nl.ixvodex.geomap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.proj.Mercator;

import nl.ixvodex.util.AttributedShapesResource;
import nl.ixvodex.util.geodatum.GeoDatum;

/** Test support: off-screen maps as an application builds them, and their pictures. */
final class TestMaps {

	/** The example program's map folder. */
	static final File EXAMPLE_DIR = new File("example/map");

	/**
	 * Only static helpers; no instances.
	 */
	private TestMaps() {
	}

	/** An off-screen Mercator map of the given size around a centre at a scale. */
	static BufferedMapBeanx newMap(int width, int height, double latitude, double longitude, double scale) {
		BufferedMapBeanx map = new BufferedMapBeanx(false);
		map.setProjection(new Mercator(new LatLonPoint(latitude, longitude), scale, width, height));
		// The size must match the projection's, because render sizes the image from the
		// projection.
		map.setSize(width, height);
		return map;
	}

	/** Paints the map into a new image of its size. */
	static BufferedImage render(BufferedMapBeanx map) {
		BufferedImage image = new BufferedImage(map.getProjection().getWidth(), map.getProjection().getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		map.markDirty();
		map.paint(g);
		g.dispose();
		return image;
	}

	/** The example's regions layer (example/map/regions.shp), joined as the example joins it. */
	static ShapeResourceLayer exampleRegions() {
		AttributedShapesResource regions = new AttributedShapesResource(new File(EXAMPLE_DIR, "regions.shp"), GeoDatum.WGS_1984);
		ShapeResourceLayer layer = new ShapeResourceLayer(regions, "regions.shp");
		layer.setClassBreakAttributeName("POP");
		layer.setClassBreaks(new ClassBreaks(3, 0, 300, Color.YELLOW, Color.RED, 4, 12, Color.GRAY, Color.WHITE, Color.BLACK, "pop"));
		Properties props = new Properties();
		props.setProperty("regions.prettyName", "Regions");
		props.setProperty("regions.lineColor", "ff303030");
		// %NAME% and %POP% name attributes of each region. POP also drives the class breaks.
		props.setProperty("regions.label", "%NAME%");
		props.setProperty("regions.toolTip", "%NAME%: %POP% thousand");
		// Each key carries the prefix given here, "regions.".
		layer.setProperties("regions", props);
		return layer;
	}

	/** A 12x12 image filled with the colour, as a symbol. */
	static BufferedImage square(Color color) {
		BufferedImage image = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 12, 12);
		g.dispose();
		return image;
	}

	/** Runs the call on the event dispatch thread and returns its result or throws its exception. */
	static <T> T onEdt(Callable<T> callable) throws Exception {
		// The Callable may throw checked exceptions that the Runnable cannot pass on. They are
		// caught on the event thread and rethrown on the calling thread.
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = callable.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) throw failure[0];
		@SuppressWarnings("unchecked") T t = (T) result[0];
		return t;
	}

	/** Clicks the toolbar button with the tooltip of the key. */
	static void click(MapBeanToolBar toolBar, String toolTipKey) throws Exception {
		// Buttons are matched by their tooltip text. Every matching button is clicked, and if none
		// matches, nothing happens and no error is raised.
		String toolTip = MapBeanToolBarMessages.get(toolTipKey);
		onEdt(() -> {
			for (Component c : toolBar.getComponents())
				if (c instanceof AbstractButton && toolTip.equals(((AbstractButton) c).getToolTipText())) ((AbstractButton) c).doClick();
			return null;
		});
	}

	/** True when some pixel in the box has the colour. */
	static boolean hasColor(BufferedImage image, Color color, int x0, int x1, int y0, int y1) {
		// Both bounds of the box are inclusive.
		for (int y = y0; y <= y1; y++)
			for (int x = x0; x <= x1; x++)
				if (image.getRGB(x, y) == color.getRGB()) return true;
		return false;
	}

	/** True when some pixel in the box is dark, as label text is. */
	static boolean hasText(BufferedImage image, int x0, int x1, int y0, int y1) {
		for (int y = y0; y <= y1; y++)
			for (int x = x0; x <= x1; x++)
				if ((image.getRGB(x, y) & 0xff) < 0x60) return true;
		return false;
	}
}
