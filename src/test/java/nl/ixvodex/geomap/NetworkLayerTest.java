package nl.ixvodex.geomap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.SwingUtilities;

import com.bbn.openmap.LatLonPoint;

import nl.ixvodex.util.geodatum.GeoDatum;

import org.junit.jupiter.api.Test;

/** J12: network nodes drawn with labels, selected by key or list, found by click, located on the map. */
class NetworkLayerTest {

	private static final int BLUE = 0xff0000ff;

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
		layer.select("a", false);
		assertEquals(List.of("a"), layer.getSelected());
		BufferedImage image = TestMaps.render(map);

		Point a = map.getProjection().forward(52.1, 4.3);
		Point b = map.getProjection().forward(52.45, 5.5);
		assertEquals(Color.RED.getRGB(), image.getRGB(a.x, a.y));
		assertEquals(BLUE, image.getRGB(a.x - 8, a.y));
		assertEquals(map.getProjection().getBackgroundColor().getRGB(), image.getRGB(b.x - 8, b.y));
		assertTrue(TestMaps.hasText(image, b.x + 10, b.x + 60, b.y - 3, b.y + 3));
		LatLonPoint location = layer.getLatLonPoint(a.x, a.y);
		assertEquals(52.1, location.getLatitude(), 0.01);
		assertEquals(4.3, location.getLongitude(), 0.01);
		Object[] clicked = new Object[1];
		SwingUtilities.invokeAndWait(() -> clicked[0] = layer.findClickedShapeKey(b.x - 4, b.y + 3));
		assertEquals("b", clicked[0]);

		layer.select("b", true);
		assertEquals(List.of("a", "b"), layer.getSelected());
		image = TestMaps.render(map);
		assertEquals(BLUE, image.getRGB(a.x - 8, a.y));
		assertEquals(BLUE, image.getRGB(b.x - 8, b.y));
		layer.select("a", true);
		assertEquals(List.of("b"), layer.getSelected());
		layer.select(List.of("a"));
		assertEquals(List.of("a"), layer.getSelected());
	}

	@Test
	void twoSelectedNodesAskTheMapForDirectXorRendering() {
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.3, 5.1, 2000000);
		NetworkLayer<String> layer = nodes(map);
		layer.select(List.of("a", "b"));
		assertTrue(layer.isDirectXorRenderingUsed());
		layer.select("a", true);
		assertFalse(layer.isDirectXorRenderingUsed());
	}

	@Test
	void aSelectedLabelGetsThePlaceBesideItsNodeBeforeAnUnselectedOne() {
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.3, 5.1, 2000000);
		NetworkLayer<String> layer = new NetworkLayer<>();
		layer.add("u", GeoDatum.WGS_1984.createLatLongZ(52.3, 5.1, 0), TestMaps.square(Color.RED), "U", false, false);
		layer.add("s", GeoDatum.WGS_1984.createLatLongZ(52.3, 5.1, 0), TestMaps.square(Color.RED), "Selected node", false, true);
		map.add(layer, 0);
		BufferedImage image = TestMaps.render(map);

		Point p = map.getProjection().forward(52.3, 5.1);
		assertTrue(TestMaps.hasText(image, p.x + 30, p.x + 80, p.y - 2, p.y + 2));
	}
}
