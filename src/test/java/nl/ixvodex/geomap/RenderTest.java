/*
 * Renders maps off screen and checks pixels where the projection puts known places. The first test
 * uses line and polygon layers built in code; the second uses a bitmap layer from a folder's
 * openmap.properties. The second test also copies the map and expects the same pixels.
 */
package nl.ixvodex.geomap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J2: the map renders its background and layers off screen, and a copy renders the same picture. */
class RenderTest {

	@TempDir
	Path dir;

	/**
	 * Takes lon, lat pairs, so (4.5, 51.8, 5.0, 51.8) gives two points; the capacity is half the
	 * array length.
	 */
	static GeoMultiPoint points(double... lonLats) {
		EditableGeoMultiPoint shape = new EditableGeoMultiPoint(lonLats.length / 2);
		shape.setGeoDatum(GeoDatum.WGS_1984);
		for (int i = 0; i < lonLats.length; i += 2) shape.addPoint(lonLats[i], lonLats[i + 1], 0);
		return shape.toImmutable();
	}

	@Test
	void lineAndPolygonLayersArePaintedWhereTheProjectionPutsThem() {
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52, 5, 2000000);
		PolygonLayer polygons = new PolygonLayer();
		polygons.setColor(Color.RED);
		// The square spans lon 4.5 to 5.0 and lat 51.8 to 52.1, so 51.95, 4.75 is its centre.
		polygons.addPolygon(points(4.5, 51.8, 5.0, 51.8, 5.0, 52.1, 4.5, 52.1));
		LineLayer lines = new LineLayer();
		lines.setColor(Color.BLUE);
		lines.addLine(points(5.5, 51.7, 5.5, 52.3));
		map.add(lines);
		map.add(polygons);
		BufferedImage image = TestMaps.render(map);

		Point inside = map.getProjection().forward(51.95, 4.75);
		assertEquals(Color.RED.getRGB(), image.getRGB(inside.x, inside.y));
		Point onLine = map.getProjection().forward(52.0, 5.5);
		assertEquals(Color.BLUE.getRGB(), image.getRGB(onLine.x, onLine.y));
		// Lies outside the square and away from the line at lon 5.5, so only the background is
		// expected there.
		Point elsewhere = map.getProjection().forward(52.2, 5.8);
		assertEquals(map.getProjection().getBackgroundColor().getRGB(), image.getRGB(elsewhere.x, elsewhere.y));
	}

	@Test
	void aMapFromAFolderAndItsCopyRenderTheBitmapOverTheBackground() throws Exception {
		// The .pgw world file is copied beside the image, since the bitmap layer is pointed only
		// at land.png.
		Files.copy(TestMaps.EXAMPLE_DIR.toPath().resolve("land.png"), dir.resolve("land.png"));
		Files.copy(TestMaps.EXAMPLE_DIR.toPath().resolve("land.pgw"), dir.resolve("land.pgw"));
		Files.writeString(dir.resolve("openmap.properties"), String.join("\n",
				"openmap.Scale=4000000", "openmap.Latitude=52.5", "openmap.Longitude=7.0",
				"openmap.BackgroundColor=ff204060",
				"openmap.layers=land", "openmap.startUpLayers=land",
				"land.class=nl.ixvodex.geomap.BitmapLayer", "land.file=%dir%/land.png", "land.geoDatum=WGS 1984"));
		BufferedMapBeanx map = new BufferedMapBeanx(false);
		map.setSize(300, 200);
		map.init(dir.toFile());
		BufferedImage image = TestMaps.render(map);

		Point west = map.getProjection().forward(52.5, 6.0);
		Point east = map.getProjection().forward(52.5, 8.0);
		// The bitmap is expected to cover 6 E but not 8 E, where the background shows through.
		assertNotEquals(0xff204060, image.getRGB(west.x, west.y));
		assertEquals(0xff204060, image.getRGB(east.x, east.y));

		BufferedMapBeanx copy = new BufferedMapBeanx(false);
		copy.setSize(300, 200);
		// The copy is a fresh map of the same size and must render the same pixels at both places.
		map.copyTo(copy);
		BufferedImage copyImage = TestMaps.render(copy);
		assertEquals(image.getRGB(west.x, west.y), copyImage.getRGB(west.x, west.y));
		assertEquals(image.getRGB(east.x, east.y), copyImage.getRGB(east.x, east.y));
	}
}
