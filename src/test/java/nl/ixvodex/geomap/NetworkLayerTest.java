/*
 * Puts string-keyed nodes on a NetworkLayer and checks from rendered images that selected nodes
 * get a blue mark to their left and labels to their right. It also checks that clicks and hover
 * lookups find the right node key or shape index. Nodes are placed as WGS 1984 points and located
 * through the map's projection.
 */
package nl.ixvodex.geomap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.SwingUtilities;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.proj.Mercator;

import nl.ixvodex.util.geodatum.GeoDatum;

import org.junit.jupiter.api.Test;

/** J12: network nodes drawn with labels, selected by key or list, found by click, located on the map. */
class NetworkLayerTest {

	/**
	 * Opaque blue in ARGB, the colour expected 8 pixels left of a selected node.
	 */
	private static final int BLUE = 0xff0000ff;

	/**
	 * Adds nodes a and b as red squares and puts the layer at index 0 of the map.
	 */
	private static NetworkLayer<String> nodes(BufferedMapBeanx map) {
		NetworkLayer<String> layer = new NetworkLayer<>();
		layer.add("a", GeoDatum.WGS_1984.createLatLongZ(52.1, 4.3, 0), TestMaps.square(Color.RED), "Node A", true, false);
		layer.add("b", GeoDatum.WGS_1984.createLatLongZ(52.45, 5.5, 0), TestMaps.square(Color.RED), "Node B", true, false);
		map.add(layer, 0);
		return layer;
	}

	@Test
	void nodesAreSelectedByKeyOrListAndFoundByClick() throws Exception {
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.3, 5.1, 2000000);
		NetworkLayer<String> layer = nodes(map);
		// With false the selection becomes just a. With true the key is toggled: b is added below
		// and then a is removed again.
		layer.select("a", false);
		assertEquals(List.of("a"), layer.getSelected());
		BufferedImage image = TestMaps.render(map);

		Point a = map.getProjection().forward(52.1, 4.3);
		Point b = map.getProjection().forward(52.45, 5.5);
		assertEquals(Color.RED.getRGB(), image.getRGB(a.x, a.y));
		assertEquals(BLUE, image.getRGB(a.x - 8, a.y));
		// b is not selected yet, so the spot left of it still shows the background.
		assertEquals(map.getProjection().getBackgroundColor().getRGB(), image.getRGB(b.x - 8, b.y));
		assertTrue(TestMaps.hasText(image, b.x + 10, b.x + 60, b.y - 3, b.y + 3));
		LatLonPoint location = layer.getLatLonPoint(a.x, a.y);
		assertEquals(52.1, location.getLatitude(), 0.01);
		assertEquals(4.3, location.getLongitude(), 0.01);
		Object[] clicked = new Object[1];
		// findClickedShapeKey runs on the event thread. A point 4 pixels left and 3 below b is
		// still expected to hit b.
		SwingUtilities.invokeAndWait(() -> clicked[0] = layer.findClickedShapeKey(b.x - 4, b.y + 3));
		assertEquals("b", clicked[0]);

		layer.select("b", true);
		assertEquals(List.of("a", "b"), layer.getSelected());
		// Expected while two nodes are selected, and no longer once the list call leaves one.
		assertTrue(layer.isDirectXorRenderingUsed());
		image = TestMaps.render(map);
		assertEquals(BLUE, image.getRGB(a.x - 8, a.y));
		assertEquals(BLUE, image.getRGB(b.x - 8, b.y));
		layer.select("a", true);
		assertEquals(List.of("b"), layer.getSelected());
		layer.select(List.of("a"));
		assertEquals(List.of("a"), layer.getSelected());
		assertFalse(layer.isDirectXorRenderingUsed());
	}

	private static int shapeIndexOnceFound(BufferedMapBeanx map, NetworkLayer<String> layer, Point p) throws Exception {
		// getShapeIndex gives -1 until the node is found; polling allows about five seconds. The
		// last lookup is returned even if it is still -1.
		for (int i = 0; i < 50 && TestMaps.onEdt(() -> map.getShapeIndex(layer, p.x, p.y)) == -1; i++) Thread.sleep(100);
		return TestMaps.onEdt(() -> map.getShapeIndex(layer, p.x, p.y));
	}

	@Test
	void aNodeAddedAfterTheMapIsShownIsFoundByHover() throws Exception {
		NetworkLayer<String> layer = new NetworkLayer<>();
		layer.add("b", GeoDatum.WGS_1984.createLatLongZ(52.45, 5.5, 0), TestMaps.square(Color.RED), "Node B", true, false);
		BufferedMapBeanx map = TestMaps.onEdt(() -> {
			BufferedMapBeanx gui = new BufferedMapBeanx();
			gui.setProjection(new Mercator(new LatLonPoint(52.3, 5.1), 2000000, 400, 300));
			gui.setSize(400, 300);
			gui.add(layer, 0);
			TestMaps.render(gui);
			return gui;
		});
		try {
			// b is the only node, so its index is 0; a, added later, is expected at index 1.
			assertEquals(0, shapeIndexOnceFound(map, layer, map.getProjection().forward(52.45, 5.5)));
			TestMaps.onEdt(() -> {
				layer.add("a", GeoDatum.WGS_1984.createLatLongZ(52.1, 4.3, 0), TestMaps.square(Color.RED), "Node A", true, false);
				return TestMaps.render(map);
			});
			assertEquals(1, shapeIndexOnceFound(map, layer, map.getProjection().forward(52.1, 4.3)));
		} finally {
			// Disposed on the event thread even when an assertion fails.
			SwingUtilities.invokeAndWait(map::dispose);
		}
	}

	@Test
	void aSelectedLabelGetsThePlaceBesideItsNodeBeforeAnUnselectedOne() {
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.3, 5.1, 2000000);
		NetworkLayer<String> layer = new NetworkLayer<>();
		// Both nodes share one place. Only the last flag and the longer label set s apart, and per
		// the test name s is the selected node, so its text is expected 30 to 80 pixels right of
		// the point.
		layer.add("u", GeoDatum.WGS_1984.createLatLongZ(52.3, 5.1, 0), TestMaps.square(Color.RED), "U", false, false);
		layer.add("s", GeoDatum.WGS_1984.createLatLongZ(52.3, 5.1, 0), TestMaps.square(Color.RED), "Selected node", false, true);
		map.add(layer, 0);
		BufferedImage image = TestMaps.render(map);

		Point p = map.getProjection().forward(52.3, 5.1);
		assertTrue(TestMaps.hasText(image, p.x + 30, p.x + 80, p.y - 2, p.y + 2));
	}
}
