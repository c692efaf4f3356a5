/*
 * Builds SymbolLayer<String> maps of 400x300 Mercator around 52.3 N 5.1 E, with solid 12x12
 * squares as symbols, and reads the painted pixels at the projected points. The first test builds
 * and renders on the event dispatch thread, then checks hits, containment and hover tooltips, and
 * finally disposes the map. The other two tests build on the test thread through TestMaps.newMap.
 * They stack symbols on one point to check which symbol, rectangle and label win the place.
 */
package nl.ixvodex.geomap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.proj.Mercator;

import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;

import org.junit.jupiter.api.Test;

/** J12: symbols with labels, decluttered, selected, found by click, containment and tooltip. */
class SymbolLayerTest {

	/**
	 * The opaque blue of the rectangle drawn round a selected symbol.
	 */
	private static final int BLUE = 0xff0000ff;

	/**
	 * Heights are zero; only the position matters for projection.
	 */
	static GeoPoint at(double lat, double lon) {
		return GeoDatum.WGS_1984.createLatLongZ(lat, lon, 0);
	}

	@Test
	void symbolsWithLabelsAreDrawnAtTheirPointsAndFoundByClickContainmentAndTooltip() throws Exception {
		// One-element arrays carry the map and the image out of the event dispatch thread lambda.
		BufferedMapBeanx[] map = new BufferedMapBeanx[1];
		SymbolLayer<String> layer = new SymbolLayer<>();
		BufferedImage[] image = new BufferedImage[1];
		SwingUtilities.invokeAndWait(() -> {
			map[0] = new BufferedMapBeanx();
			map[0].setProjection(new Mercator(new LatLonPoint(52.3, 5.1), 2000000, 400, 300));
			map[0].setSize(400, 300);
			layer.add("a", at(52.1, 4.3), TestMaps.square(Color.RED), "Station A", true, false);
			layer.add("b", at(52.45, 5.5), TestMaps.square(Color.RED), "Station B", true, false);
			// At 40 N this symbol projects far outside the 300-pixel-high view, so index 2 is
			// outside the zoom extent.
			layer.addSymbol("c", TestMaps.square(Color.RED), at(40, 5.1));
			// Tooltips are built from the key, so the expected text is "Station a" and not the
			// label "Station A".
			layer.setIndexToolTipGenerator(i -> "Station " + layer.getKey(i));
			map[0].add(layer, 0);
			image[0] = TestMaps.render(map[0]);
		});
		try {
			Point a = map[0].getProjection().forward(52.1, 4.3);
			Point b = map[0].getProjection().forward(52.45, 5.5);
			// A 12-pixel square centred on the point covers a.x-6 to a.x+5, so a.x+6 already lies
			// outside it.
			assertEquals(Color.RED.getRGB(), image[0].getRGB(a.x - 6, a.y - 6));
			assertEquals(Color.RED.getRGB(), image[0].getRGB(a.x + 5, a.y + 5));
			assertNotEquals(Color.RED.getRGB(), image[0].getRGB(a.x + 6, a.y));
			// Label text is looked for 10 to 60 pixels right of the symbol, within three rows of
			// its centre.
			assertTrue(TestMaps.hasText(image[0], a.x + 10, a.x + 60, a.y - 3, a.y + 3));
			assertTrue(TestMaps.hasText(image[0], b.x + 10, b.x + 60, b.y - 3, b.y + 3));
			assertTrue(layer.isInZoomExtent(1));
			assertFalse(layer.isInZoomExtent(2));

			List<String> inLeftHalf = new ArrayList<>();
			Object[] clicked = new Object[2];
			SwingUtilities.invokeAndWait(() -> {
				// The first position is inside a's square; the second is in its label area, which
				// does not count as a hit.
				clicked[0] = layer.findClickedShapeKey(a.x + 3, a.y + 4);
				clicked[1] = layer.findClickedShapeKey(a.x + 20, a.y);
				// The left half holds a at 4.3 E; b at 5.5 E lies right of the 5.1 E centre, and c
				// is off the view.
				layer.findContainingShapeKeys(new Rectangle(0, 0, 200, 300), inLeftHalf::add);
			});
			assertEquals("a", clicked[0]);
			assertNull(clicked[1]);
			assertEquals(List.of("a"), inLeftHalf);

			// The hover tooltip comes through the layer's index colours and its generator.
			String[] tips = new String[2];
			// Polls up to 50 times at 100 ms until both tooltips are present.
			for (int i = 0; i < 50 && (tips[0] == null || tips[1] == null); i++) {
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(() -> {
					tips[0] = map[0].getDefaultToolTipText(new MouseEvent(map[0], MouseEvent.MOUSE_MOVED, 0, 0, a.x, a.y, 0, false));
					tips[1] = map[0].getDefaultToolTipText(new MouseEvent(map[0], MouseEvent.MOUSE_MOVED, 0, 0, b.x, b.y, 0, false));
				});
			}
			assertEquals("Station a", tips[0]);
			assertEquals("Station b", tips[1]);

			// A symbol added after the map is shown is found by hover too.
			Point d = map[0].getProjection().forward(52.5, 4.5);
			// The render after adding the symbol is needed before hovering over it finds it.
			SwingUtilities.invokeAndWait(() -> {
				layer.add("d", at(52.5, 4.5), TestMaps.square(Color.RED), "Station D", true, false);
				TestMaps.render(map[0]);
			});
			for (int i = 0; i < 50 && !"Station d".equals(tips[0]); i++) {
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(() -> tips[0] = map[0].getDefaultToolTipText(new MouseEvent(map[0], MouseEvent.MOUSE_MOVED, 0, 0, d.x, d.y, 0, false)));
			}
			assertEquals("Station d", tips[0]);
		} finally {
			// Disposing in finally releases the map even when an assertion fails.
			SwingUtilities.invokeAndWait(map[0]::dispose);
		}
	}

	@Test
	void fixedSymbolsClaimTheirPlaceFirstThenSelectedOnesWhichGetARectangle() throws Exception {
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.3, 5.1, 2000000);
		SymbolLayer<String> layer = new SymbolLayer<>();
		layer.add("unselected", at(52.3, 5.1), TestMaps.square(Color.RED), null, true, false);
		layer.add("selected", at(52.3, 5.1), TestMaps.square(Color.GREEN), null, true, true);
		layer.add("hidden", at(52.0, 4.5), TestMaps.square(Color.GREEN), null, true, true);
		layer.add("fixed", at(52.0, 4.5), TestMaps.square(Color.RED), null, false, false);
		map.add(layer, 0);
		BufferedImage image = TestMaps.render(map);

		Point p = map.getProjection().forward(52.3, 5.1);
		// The green symbol covers the red one added before it at the same point.
		assertEquals(Color.GREEN.getRGB(), image.getRGB(p.x, p.y));
		// p.x+7 lies just right of the square, where the selection rectangle is drawn.
		assertEquals(BLUE, image.getRGB(p.x + 7, p.y));
		Point q = map.getProjection().forward(52.0, 4.5);
		// At q the red "fixed" symbol shows even though the selected green one was added first,
		// and no rectangle appears beside it.
		assertEquals(Color.RED.getRGB(), image.getRGB(q.x, q.y));
		assertEquals(map.getProjection().getBackgroundColor().getRGB(), image.getRGB(q.x + 7, q.y));
		Object[] clicked = new Object[1];
		SwingUtilities.invokeAndWait(() -> clicked[0] = layer.findClickedShapeKey(p.x, p.y));
		// At the shared point the click returns the selected symbol's key.
		assertEquals("selected", clicked[0]);
	}

	@Test
	void aSelectedLabelGetsThePlaceBesideItsSymbolBeforeAnUnselectedOne() {
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.3, 5.1, 2000000);
		SymbolLayer<String> layer = new SymbolLayer<>();
		layer.add("u", at(52.3, 5.1), TestMaps.square(Color.RED), "U", false, false);
		layer.add("s", at(52.3, 5.1), TestMaps.square(Color.RED), "Selected station", false, true);
		map.add(layer, 0);
		BufferedImage image = TestMaps.render(map);

		Point p = map.getProjection().forward(52.3, 5.1);
		// Only the long "Selected station" label, placed beside the symbol, reaches 30 to 90
		// pixels right of it; the one-letter "U" would not.
		assertTrue(TestMaps.hasText(image, p.x + 30, p.x + 90, p.y - 2, p.y + 2));
	}
}
