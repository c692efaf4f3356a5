/*
 * Builds shape files in a temporary folder and shows them through ShapeResourceLayer on a 400 by
 * 300 Mercator map. It checks fills by class, outlines, labels, tooltips, line widths per scale,
 * dashes, point sizes and icons, and showing by start and end time. Layers are set up through
 * properties keys prefixed with the layer's prefix. Images come from TestMaps.render and are read
 * at the pixel where the projection puts a lat/lon. Copies of a map and index-colour painting,
 * used to find shapes by colour, are checked as well.
 */
package nl.ixvodex.geomap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.IntPredicate;

import javax.imageio.ImageIO;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.proj.Mercator;

import nl.ixvodex.util.AttributedShapesResource;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeSet;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.LargeGeoMultiPoint;
import nl.ixvodex.util.io.DBaseColumn;
import nl.ixvodex.util.io.DBaseFileWriter;
import nl.ixvodex.util.io.ShapeFileType;
import nl.ixvodex.util.io.ShapeFileWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J8: shapes from a shape file, styled, labelled, coloured by class and shown by time. */
class ShapeResourceLayerTest {

	/**
	 * Parses days in GMT, so each date stands for midnight UTC.
	 */
	private static final FastDateFormat DAYS = new FastDateFormat("yyyy-MM-dd", TimeZoneUtils.GMT);

	@TempDir
	Path dir;

	private static int pixel(BufferedImage image, BufferedMapBeanx map, double lat, double lon) {
		Point p = map.getProjection().forward(lat, lon);
		return image.getRGB(p.x, p.y);
	}

	/** True when a pixel within dx, dy of the place has the colour. */
	private static boolean near(BufferedImage image, BufferedMapBeanx map, double lat, double lon, int dx, int dy, int rgb) {
		return near(image, map, lat, lon, dx, dy, c -> c == rgb);
	}

	/**
	 * Tests every pixel in the (2dx+1) by (2dy+1) box centred on the projected place, and stops at
	 * the first match.
	 */
	private static boolean near(BufferedImage image, BufferedMapBeanx map, double lat, double lon, int dx, int dy, IntPredicate colour) {
		Point p = map.getProjection().forward(lat, lon);
		for (int y = p.y - dy; y <= p.y + dy; y++)
			for (int x = p.x - dx; x <= p.x + dx; x++)
				if (colour.test(image.getRGB(x, y))) return true;
		return false;
	}

	/** A square of 0.4 degrees with its lower left corner at lat, lon. */
	private static GeoMultiPoint square(double lat, double lon) {
		// Longitudes come before latitudes. The fifth point repeats the first to close the ring.
		return new LargeGeoMultiPoint(GeoDatum.WGS_1984, new double[]{lon, lon, lon + 0.4, lon + 0.4, lon},
				new double[]{lat, lat + 0.4, lat + 0.4, lat, lat}, 0, new int[1]);
	}

	private static GeoMultiPoint point(double lat, double lon) {
		return new LargeGeoMultiPoint(GeoDatum.WGS_1984, new double[]{lon}, new double[]{lat}, 0, new int[1]);
	}

	/** Writes the shapes with text columns (row i holds the values of shape i) as name.shp/.shx/.dbf. */
	private File write(String name, ShapeFileType type, GeoMultiPoint[] shapes, String[] columns, String[]... rows) throws Exception {
		File shp = dir.resolve(name + ".shp").toFile();
		ShapeFileWriter.write(shp, type, new GeoMultiPoints(GeoDatum.WGS_1984, shapes));
		try (DBaseFileWriter writer = new DBaseFileWriter(dir.resolve(name + ".dbf").toFile(), StandardCharsets.ISO_8859_1, TimeZoneUtils.GMT)) {
			writer.setRows(rows.length);
			DBaseColumn[] dbaseColumns = new DBaseColumn[columns.length];
			for (int i = 0; i < columns.length; i++) dbaseColumns[i] = writer.addCharacterColumn(columns[i], 20);
			writer.writeHeader();
			for (String[] row : rows) {
				for (int i = 0; i < columns.length; i++) writer.setString(dbaseColumns[i], row[i]);
				writer.writeRow();
			}
			writer.writeEndOfFileMark();
		}
		return shp;
	}

	/**
	 * Each key is prefixed, so "lineColor" with prefix "roads" becomes "roads.lineColor", the form
	 * setProperties(prefix, props) reads.
	 */
	private ShapeResourceLayer layer(File shp, String prefix, String... keyValues) {
		ShapeResourceLayer layer = new ShapeResourceLayer(new AttributedShapesResource(shp, GeoDatum.WGS_1984), shp.getName());
		Properties props = new Properties();
		for (int i = 0; i < keyValues.length; i += 2) props.setProperty(prefix + "." + keyValues[i], keyValues[i + 1]);
		layer.setProperties(prefix, props);
		return layer;
	}

	/**
	 * START and END are read as GMT days. Shapes are filled opaque green, ff00ff00, which the
	 * tests look for.
	 */
	private ShapeResourceLayer timedLayer(File shp) {
		ShapeResourceLayer layer = new ShapeResourceLayer(new AttributedShapesResource(shp, GeoDatum.WGS_1984), shp.getName());
		layer.setStartDateTimeAttributeName("START");
		layer.setEndDateTimeAttributeName("END");
		layer.setDateFormat(DAYS);
		Properties props = new Properties();
		props.setProperty("timed.fillColor", "ff00ff00");
		layer.setProperties("timed", props);
		return layer;
	}

	@Test
	void exampleRegionsAreFilledByClassOutlinedLabelledTooltippedAndCopied() {
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.3, 5.0, 2000000);
		ShapeResourceLayer regions = TestMaps.exampleRegions();
		map.add(regions, 0);
		int versionBeforeLoading = regions.getIndexColorsVersion();
		BufferedImage image = TestMaps.render(map);
		// Hover images are redrawn when this version changes, so loading the shapes changes it.
		assertNotEquals(versionBeforeLoading, regions.getIndexColorsVersion());

		ClassBreaks classBreaks = regions.getClassBreaks();
		// 75, 120 and 340 are in rising order, and so are the expected classes 0, 1 and 2.
		assertEquals(classBreaks.getRgbColor(1), pixel(image, map, 52.1, 4.3)); // Westland, 120
		assertEquals(classBreaks.getRgbColor(2), pixel(image, map, 52.1, 5.0)); // Midland, 340
		assertEquals(classBreaks.getRgbColor(0), pixel(image, map, 52.2, 5.55)); // Eastland, 75
		assertTrue(near(image, map, 52.1, 4.6, 1, 0, 0xff303030), "outline between Westland and Midland");
		assertTrue(near(image, map, 52.3, 4.3, 20, 6, 0xff000000), "label text at the centre of Westland");
		assertEquals("Westland: 120 thousand", regions.getToolTip(0));
		assertEquals("Eastland: 75 thousand", regions.getToolTip(2));

		// The copy is compared only on the two fills.
		BufferedMapBeanx copy = TestMaps.newMap(400, 300, 52.3, 5.0, 2000000);
		map.copyTo(copy);
		BufferedImage copyImage = TestMaps.render(copy);
		assertEquals(classBreaks.getRgbColor(1), pixel(copyImage, copy, 52.1, 4.3));
		assertEquals(classBreaks.getRgbColor(2), pixel(copyImage, copy, 52.1, 5.0));
	}

	@Test
	void labelsAlongALineAreInTheFirstOffScreenPicture() throws Exception {
		// One road along lat 52.5 from 4.2 E to 5.8 E; its label is expected near 5.0 E.
		File roads = write("roads", ShapeFileType.POLYLINE, new GeoMultiPoint[]{
				new LargeGeoMultiPoint(GeoDatum.WGS_1984, new double[]{4.2, 5.8}, new double[]{52.5, 52.5}, 0, new int[1])},
				new String[]{"NAME"}, new String[]{"Long road"});
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.3, 5.0, 2000000);
		map.add(layer(roads, "roads", "lineColor", "ff0000ff", "label", "%NAME%"), 0);
		assertTrue(near(TestMaps.render(map), map, 52.5, 5.0, 40, 6, 0xff000000), "label text on the road");
	}

	@Test
	void linesAndPointsTakeTheirStylesAndScaleRange() throws Exception {
		File lines = write("lines", ShapeFileType.POLYLINE, new GeoMultiPoint[]{
				new LargeGeoMultiPoint(GeoDatum.WGS_1984, new double[]{4.2, 5.8}, new double[]{52.5, 52.5}, 0, new int[1])},
				new String[]{"ID"}, new String[]{"1"});
		File points = write("points", ShapeFileType.POINT, new GeoMultiPoint[]{point(52.3, 4.5), point(52.3, 5.5)},
				new String[]{"NAME"}, new String[]{"town"}, new String[]{"city"});
		File icon = dir.resolve("icon.png").toFile();
		ImageIO.write(TestMaps.square(Color.MAGENTA), "png", icon);
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.3, 5.0, 2000000);
		// widths 2 at 1:5,000,000 and 10 at 1:1,000,000 give 5 pixels at 1:2,000,000
		map.add(layer(lines, "lines", "lineColor", "ff0000ff", "linePattern", "dash", "lineDashLength", "20", "lineGapLength", "10",
				"scales", "5000000 1000000", "scalesLineWidths", "2 10"), 0);
		map.add(layer(points, "points", "fillColor", "ffff0000", "pointSize", "11", "label", "%NAME%", "labelFontColor", "ff00aa00"), 0);
		// minScale 1000000 hides the icons at 1:2,000,000 and shows them at 1:500,000, as the two
		// checks below expect.
		map.add(layer(points, "icons", "pointImageFile", icon.getPath(), "minScale", "1000000"), 0);
		BufferedImage image = TestMaps.render(map);

		Point road = map.getProjection().forward(52.5, 5.0);
		int dashes = 0;
		int widest = 0;
		// For each column in 120 pixels around the road, counts blue pixels within 10 above and
		// below. A dash start is a blue column whose left neighbour has no blue on the road's row
		// or the row below.
		for (int x = road.x - 60; x < road.x + 60; x++) {
			int width = 0;
			for (int y = road.y - 10; y <= road.y + 10; y++)
				if (image.getRGB(x, y) == 0xff0000ff) width++;
			if (width > 0 && image.getRGB(x - 1, road.y) != 0xff0000ff && image.getRGB(x - 1, road.y + 1) != 0xff0000ff) dashes++;
			widest = Math.max(widest, width);
		}
		assertEquals(5, widest, "line width for the map scale");
		assertTrue(dashes >= 3, "dashes along the line: " + dashes);

		Point town = map.getProjection().forward(52.3, 4.5);
		// With a point size of 11, red is expected at the centre and 4 pixels right but not 7
		// pixels right.
		assertEquals(0xffff0000, image.getRGB(town.x, town.y));
		assertEquals(0xffff0000, image.getRGB(town.x + 4, town.y));
		assertNotEquals(0xffff0000, image.getRGB(town.x + 7, town.y));
		// Green must exceed red and blue by more than 0x40, so softened label pixels of ff00aa00
		// still count.
		IntPredicate green = c -> new Color(c).getGreen() > new Color(c).getRed() + 0x40 && new Color(c).getGreen() > new Color(c).getBlue() + 0x40;
		assertTrue(near(image, map, 52.3, 4.62, 15, 6, green), "label in its font colour right of the point");
		assertFalse(near(image, map, 52.3, 5.5, 6, 6, Color.MAGENTA.getRGB()), "icons hidden beyond their minimum scale");

		map.setProjection(new Mercator(new LatLonPoint(52.3, 5.5), 500000, 400, 300));
		image = TestMaps.render(map);
		assertTrue(near(image, map, 52.3, 5.5, 6, 6, Color.MAGENTA.getRGB()), "icon image at the point when zoomed in");
	}

	@Test
	void shapesShowOnlyBetweenTheirStartAndEndTimes() throws Exception {
		// The first square lasts from 2024-01-01 to 2024-01-02. The second starts on 2024-01-02
		// and has no end.
		File shp = write("timed", ShapeFileType.POLYGON, new GeoMultiPoint[]{square(52.1, 4.2), square(52.1, 5.2)},
				new String[]{"START", "END"}, new String[]{"2024-01-01", "2024-01-02"}, new String[]{"2024-01-02", null});
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.3, 5.0, 2000000);
		map.add(timedLayer(shp), 0);
		int background = map.getProjection().getBackgroundColor().getRGB();
		String[] times = {"2023-12-31", "2024-01-01", "2024-01-02", "2025-06-01"};
		// Row i holds the colours expected at time i: none before the start, the first square on
		// its start day, a switch at 2024-01-02 (an end excludes that moment, a start includes
		// it), and the open-ended square still shown in 2025.
		int[][] expected = {{background, background}, {0xff00ff00, background}, {background, 0xff00ff00}, {background, 0xff00ff00}};
		for (int i = 0; i < times.length; i++) {
			map.setTime(DAYS.parseToMillis(times[i]));
			BufferedImage image = TestMaps.render(map);
			// 52.3, 4.4 and 52.3, 5.4 are the centres of the two 0.4 degree squares.
			assertEquals(expected[i][0], pixel(image, map, 52.3, 4.4), times[i]);
			assertEquals(expected[i][1], pixel(image, map, 52.3, 5.4), times[i]);
		}

		BufferedMapBeanx copy = TestMaps.newMap(400, 300, 52.3, 5.0, 2000000);
		map.copyTo(copy);
		// At 2024-01-01 only the first square may show, which proves the copy kept START and END.
		copy.setTime(DAYS.parseToMillis("2024-01-01"));
		BufferedImage copyImage = TestMaps.render(copy);
		assertEquals(0xff00ff00, pixel(copyImage, copy, 52.3, 4.4));
		assertEquals(background, pixel(copyImage, copy, 52.3, 5.4), "a copy keeps the time attributes");
	}

	@Test
	void visibilityChangeTimesAreTheMomentsShapesAppearAndDisappear() throws Exception {
		File shp = write("timed", ShapeFileType.POLYGON, new GeoMultiPoint[]{square(52.1, 4.2)},
				new String[]{"START", "END"}, new String[]{"2024-01-01", "2024-01-02"});
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.3, 5.0, 2000000);
		ShapeResourceLayer layer = timedLayer(shp);
		map.add(layer, 0);
		TestMaps.render(map);
		long start = DAYS.parseToMillis("2024-01-01");
		long end = DAYS.parseToMillis("2024-01-02");

		// A day starting at the END moment.
		Period secondDay = new Period(end, end + 86400000L);
		assertTrue(layer.isTimeDependent(secondDay));
		TimeSet times = new TimeSet(2);
		layer.findVisibilityChangeTimes(secondDay, times);
		assertArrayEquals(new long[]{end}, times.toSortedArray(), "disappears at the first moment of the second day");

		times = new TimeSet(2);
		// The period stops one millisecond before END, so only the start falls within it.
		layer.findVisibilityChangeTimes(new Period(start, end - 1), times);
		assertArrayEquals(new long[]{start}, times.toSortedArray(), "no change after the period");
	}

	@Test
	void aSingleTagTemplateReadsTheWholeAttributeName() throws Exception {
		// NAME2 begins with NAME, so %NAME2% must read the whole name, giving "Westerland" rather
		// than "Westland" followed by 2.
		File shp = write("names", ShapeFileType.POLYGON, new GeoMultiPoint[]{square(52.1, 4.2), square(52.1, 5.2)},
				new String[]{"NAME", "NAME2"}, new String[]{"Westland", "Westerland"}, new String[]{"Eastland", null});
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.3, 5.0, 2000000);
		ShapeResourceLayer layer = layer(shp, "names", "fillColor", "ff00ff00", "label", "%NAME%", "toolTip", "%NAME2%");
		map.add(layer, 0);
		TestMaps.render(map);
		assertEquals("Westerland", layer.getToolTip(0));
		assertEquals("names", layer.getToolTip(1), "a shape without a value gets the layer's name");
	}

	@Test
	void aDateThatCanNotBeParsedLeavesTheOtherShapesToTheirTimes() throws Exception {
		// The first shape's END cannot be parsed. The second runs from 2024-01-01 without end and
		// must be hidden in 2023 and shown in 2024.
		File shp = write("timed", ShapeFileType.POLYGON, new GeoMultiPoint[]{square(52.1, 4.2), square(52.1, 5.2)},
				new String[]{"START", "END"}, new String[]{"2024-01-01", "someday"}, new String[]{"2024-01-01", null});
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.3, 5.0, 2000000);
		ShapeResourceLayer layer = timedLayer(shp);
		map.add(layer, 0);
		map.setTime(DAYS.parseToMillis("2023-06-01"));
		BufferedImage image = TestMaps.render(map);
		assertTrue(layer.isVisible());
		assertEquals(map.getProjection().getBackgroundColor().getRGB(), pixel(image, map, 52.3, 5.4));
		map.setTime(DAYS.parseToMillis("2024-06-01"));
		image = TestMaps.render(map);
		assertEquals(0xff00ff00, pixel(image, map, 52.3, 5.4));
	}

	@Test
	void shapesWithTimesGetTheirLabels() throws Exception {
		File shp = write("timed", ShapeFileType.POLYGON, new GeoMultiPoint[]{square(52.1, 4.2)},
				new String[]{"START", "END", "NAME"}, new String[]{"2024-01-01", null, "Westland"});
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.3, 5.0, 2000000);
		ShapeResourceLayer layer = timedLayer(shp);
		Properties props = new Properties();
		// A second setProperties with the same prefix replaces the fill and adds a label to the
		// timed layer.
		props.setProperty("timed.fillColor", "ffc0c0ff");
		props.setProperty("timed.label", "%NAME%");
		layer.setProperties("timed", props);
		map.add(layer, 0);
		map.setTime(DAYS.parseToMillis("2024-06-01"));
		BufferedImage image = TestMaps.render(map);
		Point centre = map.getProjection().forward(52.3, 4.4);
		assertTrue(TestMaps.hasText(image, centre.x - 20, centre.x + 20, centre.y - 6, centre.y + 6), "label text at the centre of the shape");
	}

	@Test
	void indexColoursFollowAShapeFileThatLosesShapes() throws Exception {
		String[] columns = {"START", "END"};
		// Three squares with empty times; the file is later rewritten with two.
		File shp = write("timed", ShapeFileType.POLYGON, new GeoMultiPoint[]{square(52.1, 4.2), square(52.1, 5.2), square(52.1, 4.7)},
				columns, new String[]{null, null}, new String[]{null, null}, new String[]{null, null});
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.3, 5.0, 2000000);
		ShapeResourceLayer layer = timedLayer(shp);
		map.add(layer, 0);
		TestMaps.render(map);
		int[] indexColors = paintIndexColors(map, layer);
		// The first square is painted with index colour 0, which is opaque black.
		assertEquals(0xff000000, indexColors[0]);

		long modified = shp.lastModified();
		write("timed", ShapeFileType.POLYGON, new GeoMultiPoint[]{square(52.1, 4.2), square(52.1, 5.2)},
				columns, new String[]{null, null}, new String[]{null, null});
		// Moves the modification time 10 seconds on, so the rewrite is seen as a newer file when
		// the static layers are redrawn.
		shp.setLastModified(modified + 10000);
		map.markStaticLayersDirty();
		TestMaps.render(map);
		assertEquals(2, layer.getIndexColorCount());
		indexColors = paintIndexColors(map, layer);
		assertEquals(0xff000000, indexColors[0], "index colour of the first shape");
		assertEquals(0xff000001, indexColors[1], "index colour of the second shape");
	}

	/** Paints the layer's index colours as the shape locator does; returns the colours at the first and second square. */
	private static int[] paintIndexColors(BufferedMapBeanx map, ShapeResourceLayer layer) throws Exception {
		// Gives shape i the colour 0xff000000 | i for border and fill, so the low bits of a
		// painted pixel are the shape index. The background is white, and index painting is
		// switched off again in finally, so later paints of the map use normal colours.
		int count = layer.getIndexColorCount();
		int[] border = new int[count];
		int[] fill = new int[count];
		for (int i = 0; i < count; i++) {
			border[i] = 0xff000000 | i;
			fill[i] = 0xff000000 | i;
		}
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setBackground(Color.WHITE);
		g.clearRect(0, 0, 400, 300);
		map.getShapePainter().setPaintingColorIndices(true);
		try {
			layer.paintIndexColors(g, border, fill);
		} finally {
			map.getShapePainter().setPaintingColorIndices(false);
			g.dispose();
		}
		return new int[]{pixel(image, map, 52.3, 4.4), pixel(image, map, 52.3, 5.4)};
	}
}
