package nl.ixvodex.geomap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import com.bbn.openmap.omGraphics.OMRect;

import nl.ixvodex.util.geodatum.GeoDatum;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J15: a coverage tile archive built from ESRI ASCII grids and shown by its layer. */
class CoverageTileArchiveTest {

	@TempDir
	Path dir;

	/**
	 * Builds the tiles in a "tiles" subfolder of the test directory, writes them to one archive
	 * and closes the tiler before the archive is read.
	 */
	private File createArchive(File... esriAsciiFiles) throws Exception {
		CoverageTiler tiler = new CoverageTiler(dir.resolve("tiles").toFile());
		tiler.createTiles(GeoDatum.WGS_1984, 1, esriAsciiFiles);
		File cta = dir.resolve("coverage.cta").toFile();
		tiler.writeToFiles(cta, Long.MAX_VALUE);
		tiler.close();
		return cta;
	}

	/**
	 * Each call makes a new layer and map, so every map starts unpainted and shows the same
	 * archive with the same class breaks.
	 */
	private static BufferedMapBeanx showArchive(File cta, double scale) {
		CoverageTileArchiveLayer layer = new CoverageTileArchiveLayer("depth", new CoverageTileArchiveFiles(new File[]{cta}));
		layer.setClassBreaks(new ClassBreaks(6, -6, 12, Color.GREEN, Color.BLUE, 4, 12, Color.GRAY, Color.WHITE, Color.BLACK, "depth"));
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.3, 5.0, scale);
		map.add(layer);
		return map;
	}

	/** The tooltip of the archive layer at a point, after the map was rendered. */
	private static String toolTip(BufferedMapBeanx map, Point p) {
		// Only the point is set on this event; its id, time and modifiers are all 0.
		return map.getLayer("depth").getToolTipText(new MouseEvent(map, 0, 0, 0, p.x, p.y, 0, false));
	}

	@Test
	void archiveOfAnEsriGridShowsItsValuesByClassAtEveryZoomLevel() throws Exception {
		File cta = createArchive(new File(TestMaps.EXAMPLE_DIR, "depth.asc"));
		try (ZipFile zip = new ZipFile(cta)) {
			assertNotNull(zip.getEntry("15/0/88")); // the most detailed level holds the tile over the grid
		}
		// no tooltip before the first paint
		assertNull(toolTip(showArchive(cta, 2e6), new Point(200, 150)));
		// finest level: the grid's cell 5.0-5.1 E, 52.3-52.4 N holds 6.29
		for (double scale : new double[]{2e6, 1e7, 3e7, 1e8}) {
			BufferedMapBeanx map = showArchive(cta, scale);
			BufferedImage image = TestMaps.render(map);
			ClassBreaks classBreaks = ((CoverageTileArchiveLayer) map.getLayer("depth")).getClassBreaks();
			Point inside = map.getProjection().forward(52.35, 5.05);
			String value = toolTip(map, inside);
			assertNotNull(value, "scale " + scale);
			// Only the finest level is checked for the exact cell value; coarser levels are only
			// checked against their own colour.
			if (scale == 2e6) assertEquals("6.29", value);
			// The pixel under the point must have the class colour of the value the tooltip
			// reports.
			assertEquals(classBreaks.getRgbColor(Float.parseFloat(value)), image.getRGB(inside.x, inside.y), "scale " + scale);
			Point outside = map.getProjection().forward(52.3, 3.6);
			if (scale > 2e6) assertNull(toolTip(map, outside), "scale " + scale);
		}
	}

	@Test
	void aLowSpotSurvivesInTheLessDetailedLevels() throws Exception {
		// 20 x 16 cells of 20 around one cell of 10 at 5.0-5.1 E, 52.3-52.4 N
		StringBuilder grid = new StringBuilder("ncols 20\nnrows 16\nxllcorner 4.0\nyllcorner 51.5\ncellsize 0.1\nNODATA_value -999\n");
		for (int row = 0; row < 16; row++) {
			// Rows run from the top: the top edge is 51.5 + 16 x 0.1 = 53.1, so row 7 spans 52.4
			// down to 52.3 N, and column 10 spans 4.0 + 1.0 = 5.0 to 5.1 E.
			for (int col = 0; col < 20; col++) grid.append(row == 7 && col == 10 ? "10 " : "20 ");
			grid.append('\n');
		}
		File asc = dir.resolve("spot.asc").toFile();
		Files.writeString(asc.toPath(), grid);
		File cta = createArchive(asc);
		for (double scale : new double[]{2e6, 6e7, 1e8}) {
			BufferedMapBeanx map = showArchive(cta, scale);
			TestMaps.render(map);
			// at its place, give or take the screen pixel the coarse tiles are rounded to
			Point spot = map.getProjection().forward(52.35, 5.05);
			boolean found = false;
			// Searches the 3 x 3 pixels round the spot.
			for (int dx = -1; dx <= 1; dx++)
				for (int dy = -1; dy <= 1; dy++)
					found |= "10".equals(toolTip(map, new Point(spot.x + dx, spot.y + dy)));
			assertTrue(found, "scale " + scale);
		}
	}

	@Test
	void zoomedOutPastTheCoarsestLevelTheMapSnapsToThatLevel() throws Exception {
		BufferedMapBeanx map = showArchive(createArchive(new File(TestMaps.EXAMPLE_DIR, "depth.asc")), 2e6);
		TestMaps.render(map);
		map.setExtent(new OMRect(70, -170, -70, 170, 1)); // wider than the coarsest level 17 shows the world
		// at level 17 the world is 1024 screen pixels wide, so 90 degrees take 256
		assertEquals(256, map.getProjection().forward(0, 90).x - map.getProjection().forward(0, 0).x, 2);
	}
}
