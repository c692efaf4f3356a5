package nl.ixvodex.geomap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J14: bitmap layers from properties, drawn over the extent of their world file. */
class BitmapLayerTest {

	@TempDir
	Path dir;

	/** The example's land.png: 64 x 48 pixels of 0.0625 degrees, its world file placing the corner at 3 E, 54 N. */
	private BufferedMapBeanx map(String marker, double scale) {
		Propertiesx p = new Propertiesx(new File(TestMaps.EXAMPLE_DIR, "openmap.properties"));
		p.setMissingAllowed(true);
		p.setProperty("openmap.layers", marker);
		p.setProperty("openmap.startUpLayers", marker);
		p.setProperty("openmap.Scale", Double.toString(scale));
		p.setProperty("openmap.Latitude", "52.5");
		p.setProperty("openmap.Longitude", "5.0");
		p.setProperty("land.minScale", "10000000");
		p.setProperty("land.maxScale", "100000");
		p.setProperty("tiff.class", "nl.ixvodex.geomap.TiffLayer");
		p.setProperty("tiff.tiffFile", dir.resolve("land.tif").toString());
		p.setProperty("tiff.geoDatum", "WGS 1984");
		BufferedMapBeanx map = new BufferedMapBeanx(false);
		map.setSize(700, 600);
		map.init(p, TestMaps.EXAMPLE_DIR);
		return map;
	}

	@Test
	void imageIsDrawnOverItsWorldFileExtentWithinItsScales() throws Exception {
		BufferedImage land = ImageIO.read(new File(TestMaps.EXAMPLE_DIR, "land.png"));
		ImageIO.write(land, "tif", dir.resolve("land.tif").toFile());
		Files.copy(new File(TestMaps.EXAMPLE_DIR, "land.pgw").toPath(), dir.resolve("land.tfw"));
		for (String marker : new String[]{"land", "tiff"}) {
			BufferedMapBeanx map = map(marker, 5000000);
			BufferedImage image = TestMaps.render(map);
			int background = map.getProjection().getBackgroundColor().getRGB();
			Point northWest = map.getProjection().forward(54.0, 3.0);
			Point southEast = map.getProjection().forward(51.0, 7.0);
			int pixel = (southEast.x - northWest.x) / 64; // screen pixels per image pixel
			int midX = (northWest.x + southEast.x) / 2, midY = (northWest.y + southEast.y) / 2;
			// an image pixel in the middle lands at its place, give or take the layer's whole-pixel rounding
			Point p = map.getProjection().forward(54.0 - 24.5 * 0.0625, 3.0 + 32.5 * 0.0625);
			assertTrue(isNear(land, 32, 24, image.getRGB(p.x, p.y)), marker);
			// the first and last columns and rows are drawn (the rows give or take the Mercator stretch), nothing beyond them
			assertNotEquals(background, image.getRGB(northWest.x + pixel / 2, midY), marker + " west column");
			assertNotEquals(background, image.getRGB(southEast.x - pixel / 2, midY), marker + " east column");
			assertNotEquals(background, image.getRGB(midX, northWest.y + 3 * pixel / 2), marker + " north row");
			assertNotEquals(background, image.getRGB(midX, southEast.y - pixel / 2), marker + " south row");
			assertEquals(background, image.getRGB(northWest.x - pixel, midY), marker);
			assertEquals(background, image.getRGB(southEast.x + pixel, midY), marker);
			assertEquals(background, image.getRGB(midX, northWest.y - pixel), marker);
			assertEquals(background, image.getRGB(midX, southEast.y + pixel), marker);
		}
		// outside the layer's scales nothing is drawn
		BufferedMapBeanx far = map("land", 20000000);
		BufferedImage image = TestMaps.render(far);
		Point centre = far.getProjection().forward(52.5, 5.0);
		assertEquals(far.getProjection().getBackgroundColor().getRGB(), image.getRGB(centre.x, centre.y));
	}

	private static boolean isNear(BufferedImage image, int x, int y, int rgb) {
		for (int i = x - 1; i <= x + 1; i++)
			for (int j = y - 1; j <= y + 1; j++)
				if (image.getRGB(i, j) == rgb) return true;
		return false;
	}
}
