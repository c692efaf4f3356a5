/*
 * Builds maps with decoration layers, renders each to an image and checks single pixels where the
 * decorations should be. Every check compares a pixel either with a known colour or, through
 * isBackground, with the projection's background colour, so positions come from the projection's
 * forward and inverse mapping or from fixed pixel margins.
 */
package nl.ixvodex.geomap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.proj.Proj;

import nl.ixvodex.util.Corner;
import nl.ixvodex.util.geodatum.GeoPointUtils;

import org.junit.jupiter.api.Test;

/** J4: decorations and overlays are drawn where asked. */
class DecorationsTest {

	/**
	 * A pixel counts as background only on an exact RGB match, so any blended edge pixel counts as
	 * drawn.
	 */
	private static boolean isBackground(BufferedMapBeanx map, BufferedImage image, int x, int y) {
		return image.getRGB(x, y) == map.getProjection().getBackgroundColor().getRGB();
	}

	@Test
	void scaleBarNorthArrowLogoAndComponentAtTheirPlaces() {
		BufferedMapBeanx map = TestMaps.newMap(800, 400, 52, 5, 2000000);
		((Proj) map.getProjection()).setBackgroundColor(new Color(0x123456));
		map.add(new ScaleBarLayer());
		map.add(new NorthArrowLayer());
		LogoLayer logo = new LogoLayer();
		BufferedImage logoImage = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = logoImage.createGraphics();
		g.setColor(Color.MAGENTA);
		g.fillRect(0, 0, 30, 20);
		g.dispose();
		logo.setLogo(logoImage);
		map.add(logo);
		JComponentsLayer components = new JComponentsLayer();
		JLabel label = new JLabel("Here");
		label.setOpaque(true);
		label.setBackground(Color.ORANGE);
		label.setSize(40, 16);
		components.add(52.2, 4.6, 0, 0, label);
		map.add(components);
		BufferedImage image = TestMaps.render(map);

		// The bar runs from x = 10 on the row below the labels; its length is a listed round distance.
		int y = 400 - 14 + 6;
		// Walks right from the bar's start until the first background pixel, so end is one past
		// the bar's last drawn column.
		int end = 10;
		while (!isBackground(map, image, end, y)) end++;
		// Both bar ends are projected back to lat/lon and measured on the ground; 100 km within 3
		// km is expected at this scale.
		LatLonPoint left = map.getProjection().inverse(10, y);
		LatLonPoint right = map.getProjection().inverse(end, y);
		double km = GeoPointUtils.distanceMeters(left.getLatitude(), left.getLongitude(), right.getLatitude(), right.getLongitude()) / 1000;
		assertEquals(100, km, 3);

		assertFalse(isBackground(map, image, 18, 35), "north arrow in the top left corner");
		assertTrue(TestMaps.hasColor(image, Color.BLACK, 12, 24, 2, 15), "the N in the arrow's border colour");
		// With the 30 x 20 logo, 800 - 18 - 15 and 400 - 15 - 10 sit half a logo inward from
		// margins of 18 pixels on the right and 15 at the bottom.
		assertEquals(Color.MAGENTA.getRGB(), image.getRGB(800 - 18 - 15, 400 - 15 - 10), "logo in the bottom right corner");
		Point anchor = map.getProjection().forward(52.2, 4.6);
		// The label is 40 x 16 at offset 0, 0, so 30 across and 8 down lies inside it.
		assertEquals(Color.ORANGE.getRGB(), image.getRGB(anchor.x + 30, anchor.y + 8), "component at its lat/lon");
	}

	@Test
	void componentConnectorsAreThinAndOnlyForComponentsAtALatLon() {
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52, 5, 2000000);
		LineLayer lines = new LineLayer();
		lines.setColor(Color.BLUE);
		lines.addLine(RenderTest.points(3.0, 51.0, 3.5, 51.0));
		JComponentsLayer components = new JComponentsLayer();
		JLabel onScreen = new JLabel("Fixed");
		onScreen.setSize(40, 16);
		// NaN lat/lon places the component at the screen position 300, 200 instead of at a map
		// location.
		components.add(Double.NaN, Double.NaN, 300, 200, onScreen);
		JLabel atLatLon = new JLabel("Here");
		atLatLon.setSize(40, 16);
		components.add(52, 5, 40, 40, atLatLon);
		map.add(components);
		map.add(lines);
		BufferedImage image = TestMaps.render(map);

		assertTrue(isBackground(map, image, 160, 104), "no connector to a component at a screen position");
		Point anchor = map.getProjection().forward(52, 5);
		// The lat/lon component sits 40, 40 from its anchor; a drawn pixel 24 rows down and a
		// background one 28 rows down show a connector only a few pixels thick.
		assertFalse(isBackground(map, image, anchor.x + 30, anchor.y + 24), "connector to a component at a lat/lon");
		assertTrue(isBackground(map, image, anchor.x + 30, anchor.y + 28), "connector drawn thin after a line layer");
	}

	@Test
	void longCornerLabelsAreWrappedInEveryCorner() {
		for (Corner corner : Corner.values()) {
			BufferedMapBeanx map = TestMaps.newMap(400, 300, 52, 5, 2000000);
			CornerLabelLayer labels = new CornerLabelLayer();
			labels.setPosition(corner);
			labels.setLabel("A corner label long enough to need more than one line on a small map");
			map.add(labels);
			BufferedImage image = TestMaps.render(map);
			boolean top = corner == Corner.TOP_LEFT || corner == Corner.TOP_RIGHT;
			boolean left = corner == Corner.TOP_LEFT || corner == Corner.BOTTOM_LEFT;
			// Left corners are sampled over x 18 to 199, right ones over 200 to 381: one half of
			// the 400-wide map, less an edge margin.
			int x0 = left ? 18 : 200, x1 = left ? 199 : 381;
			// the line nearest the edge lies 15 pixels from it, the next one right beside it
			assertTrue(TestMaps.hasText(image, x0, x1, top ? 18 : 300 - 24, top ? 22 : 300 - 20), corner + ": first line");
			assertTrue(TestMaps.hasText(image, x0, x1, top ? 29 : 300 - 35, top ? 31 : 300 - 33), corner + ": second line");
			// Column 200 is the map's middle, so background there means the wrapped label never
			// crosses into the other half.
			assertTrue(isBackground(map, image, 200, top ? 20 : 300 - 20), corner + ": the label stays in its half of the map");
		}
	}

	@Test
	void anOverviewMapShowsTheMainMapsExtent() {
		BufferedMapBeanx main = TestMaps.newMap(200, 150, 52, 5, 2000000);
		BufferedMapBeanx overview = TestMaps.newMap(200, 150, 52, 5, 8000000);
		MapExtentLayer extent = new MapExtentLayer(main);
		overview.add(extent);
		BufferedImage image = TestMaps.render(overview);
		// Rendering happens before dispose, so dispose only stops the extent layer after the image
		// exists.
		extent.dispose();
		Point upperLeft = overview.getProjection().forward(main.getProjection().getUpperLeft());
		Point lowerRight = overview.getProjection().forward(main.getProjection().getLowerRight());
		// A red pixel on the left edge at mid-height and one on the bottom edge at mid-width, with
		// background at the centre, show an outline rather than a filled box.
		assertEquals(Color.RED.getRGB(), image.getRGB(upperLeft.x, (upperLeft.y + lowerRight.y) / 2));
		assertEquals(Color.RED.getRGB(), image.getRGB((upperLeft.x + lowerRight.x) / 2, lowerRight.y));
		assertTrue(isBackground(overview, image, (upperLeft.x + lowerRight.x) / 2, (upperLeft.y + lowerRight.y) / 2));
	}
}
