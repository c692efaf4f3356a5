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
		// The tiff layer gets the same pixels and, under the .tfw name, the same world file, so
		// both markers can share the expectations below.
		ImageIO.write(land, "tif", dir.resolve("land.tif").toFile());
		Files.copy(new File(TestMaps.EXAMPLE_DIR, "land.pgw").toPath(), dir.resolve("land.tfw"));
		for (String marker : new String[]{"land", "tiff"}) {
			BufferedMapBeanx map = map(marker, 5000000);
			BufferedImage image = TestMaps.render(map);
			int background = map.getProjection().getBackgroundColor().getRGB();
			Point northWest = map.getProjection().forward(54.0, 3.0);
			Point southEast = map.getProjection().forward(51.0, 7.0);
			// The extent is 64 * 0.0625 = 4 degrees of longitude wide, 3 E to 7 E, and 48 * 0.0625
			// = 3 degrees high, 54 N to 51 N, which is where southEast comes from.
			int pixel = (southEast.x - northWest.x) / 64; // screen pixels per image pixel
			int midX = (northWest.x + southEast.x) / 2, midY = (northWest.y + southEast.y) / 2;
			// an image pixel in the middle lands at its place, give or take the layer's whole-pixel rounding
			Point p = map.getProjection().forward(54.0 - 24.5 * 0.0625, 3.0 + 32.5 * 0.0625);
			// Checks the 3 x 3 image pixels around column 32, row 24, so a one-pixel rounding
			// shift in either direction still passes.
			assertTrue(isNear(land, 32, 24, image.getRGB(p.x, p.y)), marker);
			// all 64 columns and 48 rows are drawn, where the world file puts them give or take the layer's whole-pixel
			// rounding (the rows also give or take the Mercator stretch), nothing beyond them
			int left = 0, right = 699, top = 0, bottom = 599;
			while (image.getRGB(left, midY) == background) left++;
			while (image.getRGB(right, midY) == background) right--;
			while (image.getRGB(midX, top) == background) top++;
			while (image.getRGB(midX, bottom) == background) bottom--;
			// The width may differ by 2 screen pixels, but the height may differ by 5, because
			// rows are also stretched by Mercator.
			assertEquals(southEast.x - northWest.x, right + 1 - left, 2, marker + " columns");
			assertEquals(southEast.y - northWest.y, bottom + 1 - top, 5, marker + " rows");
			// Edge tolerances are given in screen pixels per image pixel: 2 for the west edge and
			// 3 for the north edge.
			assertEquals(northWest.x, left, 2 * pixel, marker + " west edge");
			assertEquals(northWest.y, top, 3 * pixel, marker + " north edge");
		}
		// outside the layer's scales nothing is drawn
		BufferedMapBeanx far = map("land", 20000000);
		BufferedImage image = TestMaps.render(far);
		Point centre = far.getProjection().forward(52.5, 5.0);
		assertEquals(far.getProjection().getBackgroundColor().getRGB(), image.getRGB(centre.x, centre.y));
	}

	@Test
	void zoomedInTheImageEdgesStayAtTheirWorldFilePlaces() throws Exception {
		// 40 x 30 pixels of 0.05 degrees from 4 E, 53 N, each pixel 12.5 screen pixels on LLXY
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("small.png").toFile());
		// Pixel size 0.05, then no rotation, then -0.05 because rows run south, then the corner.
		// The image spans 40 * 0.05 = 2 degrees to 6 E and 30 * 0.05 = 1.5 degrees down to 51.5 N,
		// so 52.25 N is its middle.
		Files.writeString(dir.resolve("small.pgw"), "0.05\n0\n0\n-0.05\n4.0\n53.0\n");
		for (String projection : new String[]{"LLXY", "Mercator"}) {
			Propertiesx p = new Propertiesx();
			p.setMissingAllowed(true);
			p.setProperty("openmap.Projection", projection);
			p.setProperty("openmap.Scale", "1682940");
			p.setProperty("openmap.Latitude", "52.25");
			p.setProperty("openmap.Longitude", "5.0");
			p.setProperty("openmap.BackgroundColor", "ffffffff");
			p.setProperty("openmap.layers", "small");
			p.setProperty("openmap.startUpLayers", "small");
			p.setProperty("small.class", "nl.ixvodex.geomap.BitmapLayer");
			// %dir% refers to the directory passed to init below, which holds small.png and its
			// world file.
			p.setProperty("small.file", "%dir%/small.png");
			p.setProperty("small.geoDatum", "WGS 1984");
			BufferedMapBeanx map = new BufferedMapBeanx(false);
			map.setSize(700, 700);
			map.init(p, dir.toFile());
			BufferedImage image = TestMaps.render(map);
			Point northWest = map.getProjection().forward(53.0, 4.0);
			// The background is opaque white and the 40 x 30 image is all black, so the first
			// non-white pixel from the left is the image's west edge.
			int left = 0;
			while (image.getRGB(left, 350) == 0xffffffff) left++;
			int top = 0;
			while (image.getRGB(350, top) == 0xffffffff) top++;
			// Two screen pixels is less than a sixth of the 12.5 screen pixels of an image pixel.
			assertEquals(northWest.x, left, 2, projection + " west edge");
			// on Mercator the rows are stretched, which the layer leaves to its linear scale
			if (projection.equals("LLXY")) assertEquals(northWest.y, top, 2, projection + " north edge");
		}
	}

	private static boolean isNear(BufferedImage image, int x, int y, int rgb) {
		for (int i = x - 1; i <= x + 1; i++)
			for (int j = y - 1; j <= y + 1; j++)
				if (image.getRGB(i, j) == rgb) return true;
		return false;
	}
}
