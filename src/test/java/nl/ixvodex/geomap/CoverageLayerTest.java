/*
 * Checks how CoverageLayer paints coverages on a BufferedMapBeanx and what it reports back. Each
 * test builds a map with TestMaps, adds layers that pair ClassBreaks with a coverage, renders to a
 * BufferedImage and inspects pixels at positions projected from latitude and longitude. The
 * coverages are a grid read from depth.asc or points, lines, polygons and grids built inline.
 * Other tests check value lookups, tooltips, contours, shape file export and disposal. Settings
 * changed after a render are checked by rendering again. The static helpers at the end scan pixels
 * for runs, counts and arrow heads, and compare blended colours with a tolerance.
 */
package nl.ixvodex.geomap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.time.Duration;

import nl.ixvodex.fews.common.colors.PredefinedColor;
import nl.ixvodex.fews.pi.EsriAsciiGridParser;
import nl.ixvodex.util.ArrowBitmapMaskFactory;
import nl.ixvodex.util.AttributedShapes;
import nl.ixvodex.util.AttributedShapesResource;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.ShapeType;
import nl.ixvodex.util.coverage.ArrayCoverage;
import nl.ixvodex.util.coverage.LinesGeometry;
import nl.ixvodex.util.coverage.PointsGeometry;
import nl.ixvodex.util.coverage.PolygonsGeometry;
import nl.ixvodex.util.coverage.QuadrilateralGridGeometry;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.LargeGeoMultiPoint;
import nl.ixvodex.util.timeseries.CoverageUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J10: coverage layers coloured by class breaks, with their symbols, overlays, lookups and export. */
class CoverageLayerTest {

	/** The example's depth grid: 16 x 10 cells of 0.1 degree from 4.2 E, 51.9 N. */
	private static CoverageLayer depthLayer(ClassBreaks classBreaks) throws Exception {
		// Each call reads depth.asc again, so every layer built here gets its own coverage rather
		// than sharing one.
		CoverageLayer layer = new CoverageLayer();
		layer.setClassBreaks(classBreaks);
		layer.setCoverage(CoverageUtils.read(new File(TestMaps.EXAMPLE_DIR, "depth.asc"), new EsriAsciiGridParser(), GeoDatum.WGS_1984));
		return layer;
	}

	/** The pixel of the centre of the depth grid's cell. */
	private static Point cell(BufferedMapBeanx map, int row, int col) {
		// Row 0 is the northern row, so its centre at 52.85 is half a 0.1 degree cell below the
		// grid's top edge of 52.9, and rows count southward. Column 0 is centred at 4.25, half a
		// cell east of 4.2. For example, row 3, column 12 gives latitude 52.55 and longitude 5.45.
		// The projection's forward takes latitude first.
		return map.getProjection().forward(52.85 - 0.1 * row, 4.25 + 0.1 * col);
	}

	/**
	 * The class colours here carry alpha 0x80, so the expected pixels are each class colour
	 * blended over the white image background.
	 */
	@Test
	void exampleGridIsColouredByClassWithValueAndTooltip() throws Exception {
		// The first two arguments are the image width and height in pixels, as the pixel
		// coordinates used below show.
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.4, 5.0, 3500000);
		map.setGeoDatum(GeoDatum.WGS_1984);
		CoverageLayer layer = depthLayer(new ClassBreaks(6, -6, 12, new Color(0x8000ff00, true), new Color(0x800000ff, true), 4, 12, Color.GRAY, Color.WHITE, Color.BLACK, "depth"));
		map.add(layer, 0);
		BufferedImage image = TestMaps.render(map);

		Point zero = cell(map, 0, 0); // 0.00: class 0..3, half transparent over the white background
		// Index 2 is the class 0..3 according to the test's comment. A half transparent colour is
		// blended with over(), and assertColor allows a rounding difference of 2 per channel.
		assertColor(over(layer.getClassBreaks().getRgbColor(2), 0xffffffff), image.getRGB(zero.x, zero.y));
		Point deep = cell(map, 3, 12); // -1.38: class -3..0
		assertColor(over(layer.getClassBreaks().getRgbColor(1), 0xffffffff), image.getRGB(deep.x, deep.y));
		// Column 14 of row 0 holds no value in depth.asc, so it shows the gray missing colour.
		Point missing = cell(map, 0, 14);
		assertColor(Color.GRAY.getRGB(), image.getRGB(missing.x, missing.y));
		// A value above the last class bound is drawn in the black argument, not in a class
		// colour.
		Point aboveRange = cell(map, 9, 4); // 12.06, above the last bound 9
		assertColor(Color.BLACK.getRGB(), image.getRGB(aboveRange.x, aboveRange.y));
		// Pixel (5, 5) lies in the map corner outside the grid, where the plain white background
		// remains.
		assertColor(0xffffffff, image.getRGB(5, 5));

		// getValue takes pixel coordinates and returns the value of the cell under that pixel.
		assertEquals(-1.38f, layer.getValue(deep.x, deep.y), 1e-6);
		layer.setToolTipVisible(true);
		// The map datum is WGS 1984, so the tooltip shows the value with two decimals, then
		// latitude and longitude of the cell centre. A pixel outside the grid gives null.
		assertEquals("0.00 lat, long=52.85, 4.25", layer.getToolTipText(new MouseEvent(map, MouseEvent.MOUSE_MOVED, 0, 0, zero.x, zero.y, 0, false)));
		assertNull(layer.getToolTipText(new MouseEvent(map, MouseEvent.MOUSE_MOVED, 0, 0, 5, 5, 0, false)));

		// a copy of the class breaks with a class from 9 to 12 in the colour of the last one
		layer.setClassBreaks(layer.getClassBreaks().extendAboveRange(3));
		// The new class breaks only show after another render.
		image = TestMaps.render(map);
		Point extended = cell(map, 9, 2); // 10.29
		// 10.29 lies between 9 and 12, so it now falls in the added class at index 5.
		assertColor(over(layer.getClassBreaks().getRgbColor(5), 0xffffffff), image.getRGB(extended.x, extended.y));
		// 12.06 is still above the new last bound of 12 and stays black.
		assertColor(Color.BLACK.getRGB(), image.getRGB(aboveRange.x, aboveRange.y));
	}

	@Test
	void lookupsStayOnTheMapAndTooltipShowsTheMapDatumCoordinates() throws Exception {
		// At this scale and a 200 by 100 image, the 16 by 10 grid covers every pixel of the map.
		BufferedMapBeanx map = TestMaps.newMap(200, 100, 52.4, 5.0, 1000000); // the grid covers the whole map
		// With a projected datum on the map, the tooltip switches from latitude and longitude to x
		// and y.
		GeoDatum britishGrid = GeoDatum.get("Ordnance Survey Great Britain 1936");
		map.setGeoDatum(britishGrid);
		CoverageLayer layer = depthLayer(new ClassBreaks(6, -6, 12, Color.GREEN, Color.BLUE, 4, 12, Color.GRAY, Color.WHITE, Color.BLACK, "depth"));
		map.add(layer, 0);
		BufferedImage image = TestMaps.render(map);

		// the last column and row are coloured too
		assertNotEquals(map.getProjection().getBackgroundColor().getRGB(), image.getRGB(199, 99));
		assertFalse(Float.isNaN(layer.getValue(0, 11)));
		// A flat index y * width + x would turn (200, 10) into 10 * 200 + 200 = 2200 = 11 * 200 +
		// 0, the first pixel of row 11. The lookup must reject the column instead and return -1,
		// and getValue then gives NaN.
		assertEquals(-1, layer.getCellIndexAtXY(200, 10)); // just right of the map, not the next row's first pixel
		assertTrue(Float.isNaN(layer.getValue(200, 10)));

		layer.setToolTipVisible(true);
		Point point = cell(map, 5, 8);
		// The centre of row 5, column 8 is at longitude 4.25 + 0.8 = 5.05 and latitude 52.85 - 0.5
		// = 52.35. It is converted from WGS 1984 to the British datum, and createXYZ takes x as
		// longitude and y as latitude.
		GeoPoint centre = britishGrid.create(GeoDatum.WGS_1984.createXYZ(4.25 + 0.8, 52.85 - 0.5, 0));
		// The tooltip rounds the map datum's x and y to whole numbers, and 6.29 is that cell's
		// value in depth.asc.
		assertEquals(String.format("6.29 x, y=%d, %d", Math.round(centre.getX()), Math.round(centre.getY())),
				layer.getToolTipText(new MouseEvent(map, MouseEvent.MOUSE_MOVED, 0, 0, point.x, point.y, 0, false)));
	}

	/**
	 * Circle sizes run from 6 to 16 pixels across the classes between 0 and 3. Circle widths are
	 * measured along the pixel row through the centre with run().
	 */
	@Test
	void pointsAreCirclesSizedByClassWithBorderMissingValuesAndLabels() {
		BufferedMapBeanx map = TestMaps.newMap(400, 200, 52.4, 5.0, 3500000);
		CoverageLayer layer = new CoverageLayer();
		layer.setClassBreaks(new ClassBreaks(3, 0, 3, Color.RED, Color.BLUE, 6, 16, Color.GRAY, Color.WHITE, Color.BLACK, "level"));
		PointsGeometry points = new PointsGeometry(GeoDatum.WGS_1984, new double[]{4.4, 4.8, 5.2, 5.6}, new double[]{52.4, 52.4, 52.4, 52.4});
		layer.setCoverage(new ArrayCoverage(points, new float[]{0.5f, 2.5f, Float.NaN, 1.5f}, 0.1f));
		// A 2 pixel border adds 2 on each side, so the expected outer width is the class size plus
		// 4.
		layer.setCircleBorderSize(2);
		layer.setCircleBorderColor(Color.BLACK);
		layer.setLabels(new String[]{"a", "b", "c", "d"});
		map.add(layer, 0);
		BufferedImage image = TestMaps.render(map);

		Point first = map.getProjection().forward(52.4, 4.4);
		assertEquals(Color.RED.getRGB(), image.getRGB(first.x, first.y));
		// run() counts the centre pixel in both directions, hence the -1. Stopping at white
		// measures the full circle with its border: 6 + 2 * 2 = 10.
		assertEquals(6 + 2 * 2, run(image, first, Color.WHITE.getRGB(), -1) + run(image, first, Color.WHITE.getRGB(), 1) - 1);
		// Stopping at black, the border colour, measures only the filled part, which has the class
		// size 6 for value 0.5.
		assertEquals(6, run(image, first, Color.BLACK.getRGB(), -1) + run(image, first, Color.BLACK.getRGB(), 1) - 1);
		Point last = map.getProjection().forward(52.4, 4.8);
		assertEquals(Color.BLUE.getRGB(), image.getRGB(last.x, last.y));
		// Value 2.5 lies in the last class, so its fill is 16 pixels wide and blue.
		assertEquals(16, run(image, last, Color.BLACK.getRGB(), -1) + run(image, last, Color.BLACK.getRGB(), 1) - 1);
		Point missing = map.getProjection().forward(52.4, 5.2);
		// The NaN value is still drawn as a circle, in the gray missing colour.
		assertEquals(Color.GRAY.getRGB(), image.getRGB(missing.x, missing.y));
		// the label right of the circle
		Point middle = map.getProjection().forward(52.4, 5.6);
		// The box starts 8 pixels east of the point and is 20 by 20, so it only counts text pixels
		// right of the centre. More than 3 pixels in the text colour means a label was drawn
		// there.
		assertTrue(countColor(image, middle.x + 8, middle.y - 10, 20, 20, PredefinedColor.TEXT.getColor().getRGB()) > 3);
	}

	/**
	 * Without a border the circle is exactly its class size of 6. After the border settings
	 * change, the next render must grow it to 10.
	 */
	@Test
	void circleBorderSetAfterAPaintIsPainted() {
		BufferedMapBeanx map = TestMaps.newMap(200, 100, 52.4, 5.0, 3500000);
		CoverageLayer layer = new CoverageLayer();
		layer.setClassBreaks(new ClassBreaks(1, 0, 3, Color.RED, Color.RED, 6, 6, Color.GRAY, Color.WHITE, Color.BLACK, "level"));
		layer.setCoverage(new ArrayCoverage(new PointsGeometry(GeoDatum.WGS_1984, new double[]{5.0}, new double[]{52.4}), new float[]{1}, 0.1f));
		map.add(layer, 0);
		Point centre = map.getProjection().forward(52.4, 5.0);
		BufferedImage image = TestMaps.render(map);
		assertEquals(6, run(image, centre, Color.WHITE.getRGB(), -1) + run(image, centre, Color.WHITE.getRGB(), 1) - 1);

		layer.setCircleBorderSize(2);
		layer.setCircleBorderColor(Color.BLACK);
		image = TestMaps.render(map);
		assertEquals(6 + 2 * 2, run(image, centre, Color.WHITE.getRGB(), -1) + run(image, centre, Color.WHITE.getRGB(), 1) - 1);
	}

	@Test
	void tooltipOfAVelocityLayerShowsTheSpeed() {
		BufferedMapBeanx map = TestMaps.newMap(200, 100, 52.4, 5.0, 3500000);
		map.setGeoDatum(GeoDatum.WGS_1984);
		PointsGeometry points = new PointsGeometry(GeoDatum.WGS_1984, new double[]{5.0}, new double[]{52.4});
		CoverageLayer layer = new CoverageLayer();
		// The above-range argument is fully transparent (alpha 0), and the single class spans 0 to
		// 10.
		layer.setClassBreaks(new ClassBreaks(1, 0, 10, Color.RED, Color.RED, 21, 21, Color.GRAY, Color.WHITE, new Color(0, true), "speed"));
		layer.setArrowBitmapMaskFactory(new ArrowBitmapMaskFactory(new int[]{21}));
		// The speed comes from the u and v components: sqrt(3 * 3 + 4 * 4) = 5, which the tooltip
		// shows as 5.0.
		layer.setUVCoverage(new ArrayCoverage(points, new float[]{3}, 0.1f), new ArrayCoverage(points, new float[]{4}, 0.1f));
		layer.setToolTipVisible(true);
		map.add(layer, 0);
		// The tooltip is only asked after a render of the map.
		TestMaps.render(map);
		Point centre = map.getProjection().forward(52.4, 5.0);
		// Here the value has one decimal, unlike the two decimals of the depth tooltips, while
		// latitude and longitude keep two.
		assertEquals("5.0 lat, long=52.40, 5.00", layer.getToolTipText(new MouseEvent(map, MouseEvent.MOUSE_MOVED, 0, 0, centre.x, centre.y, 0, false)));
	}

	@Test
	void arrowsPointAlongTheFlowFromUVOrDirectionUnlessFlippedAndAreDecluttered() {
		BufferedMapBeanx map = TestMaps.newMap(400, 200, 52.4, 5.0, 3500000);
		// 5.61 is only 0.01 degree east of 5.6, so those two points lie close enough for the 20
		// pixel minimum distance to drop one of their arrows.
		double[] lons = {4.4, 4.8, 5.2, 5.6, 5.61};
		PointsGeometry points = new PointsGeometry(GeoDatum.WGS_1984, lons, new double[]{52.4, 52.4, 52.4, 52.4, 52.4});
		CoverageLayer uv = new CoverageLayer();
		uv.setClassBreaks(new ClassBreaks(1, 0, 10, Color.RED, Color.RED, 21, 21, Color.GRAY, Color.WHITE, new Color(0, true), "speed"));
		uv.setArrowBitmapMaskFactory(new ArrowBitmapMaskFactory(new int[]{21}));
		// east, north, west, and two close together flowing south, decluttered to one arrow
		uv.setUVCoverage(new ArrayCoverage(points, new float[]{1, 0, -1, 0, 0}, 0.1f), new ArrayCoverage(points, new float[]{0, 1, 0, -1, -1}, 0.1f));
		uv.setArrowMinimumPixelDistanceBetweenTwoCellCenters(20);
		map.add(uv, 0);
		BufferedImage image = TestMaps.render(map);
		int red = Color.RED.getRGB();
		// head() names the side of the arrow whose cross-section is wider than 5 pixels, so u = 1
		// and v = 0 must give an arrow with its head to the east.
		assertEquals("east", head(image, map.getProjection().forward(52.4, 4.4), red));
		assertEquals("north", head(image, map.getProjection().forward(52.4, 4.8), red));
		assertEquals("west", head(image, map.getProjection().forward(52.4, 5.2), red));
		assertEquals("south", head(image, map.getProjection().forward(52.4, 5.6), red));
		Point close = map.getProjection().forward(52.4, 5.61);
		// Some red must lie in the 40 by 8 strip around the close point, from the one arrow kept
		// there.
		assertEquals(1, countColor(image, close.x - 12, close.y - 4, 40, 8, red) > 0 ? 1 : 0);
		// The box 12 to 32 pixels east of the close point has no red, so no second arrow was drawn
		// for it.
		assertEquals(0, countColor(image, close.x + 12, close.y - 12, 20, 24, red));

		// With flipping off, the eastward flow shows its head on the west side, so the renders
		// above ran with flipping on.
		uv.setFlipArrow(false);
		assertEquals("west", head(TestMaps.render(map), map.getProjection().forward(52.4, 4.4), red));

		// a value with a compass direction the flow goes to, in the arrow colour
		map.remove(uv);
		CoverageLayer directions = new CoverageLayer();
		directions.setClassBreaks(uv.getClassBreaks());
		directions.setArrowBitmapMaskFactory(new ArrowBitmapMaskFactory(new int[]{21}));
		// The direction is in compass degrees the flow goes to: 90 east, 0 north, 270 west, 180
		// south. The last point at 5.61 therefore points north, next to the southward arrow at
		// 5.6.
		directions.setCoverageWithDirection(new ArrayCoverage(points, new float[]{1, 1, 1, 1, 1}, 0.1f), new ArrayCoverage(points, new float[]{90, 0, 270, 180, 0}, 1));
		directions.setArrowColor(Color.BLUE);
		map.add(directions, 0);
		image = TestMaps.render(map);
		int blue = Color.BLUE.getRGB();
		assertEquals("east", head(image, map.getProjection().forward(52.4, 4.4), blue));
		assertEquals("north", head(image, map.getProjection().forward(52.4, 4.8), blue));
		assertEquals("west", head(image, map.getProjection().forward(52.4, 5.2), blue));
		Point south = map.getProjection().forward(52.4, 5.6);
		// Decluttering keeps the northward arrow at 5.61 from overlapping, so only the south head
		// is wide.
		assertEquals("south", head(image, south, blue)); // the arrow north next to it does not overlap it
		// The direction of the third point, index 2, is returned as given: 270.
		assertEquals(270, directions.getAngle(2, 0, 0));

		// Once overlap is allowed, both the north and the south arrow appear at 5.6.
		directions.setArrowOverlap(true);
		image = TestMaps.render(map);
		// Both south and north are wide, and east and west are alike, so head() finds no single
		// head.
		assertEquals("none", head(image, south, blue)); // heads both ways
		// 8 pixels above the southward arrow's centre lies blue from the overlapping northward
		// arrow.
		assertEquals(blue, image.getRGB(south.x + 1, south.y - 8));
	}

	@Test
	void curvedTailTrailsTheArrowAlongTheFlowAndGridCellsFillWithArrows() {
		BufferedMapBeanx map = TestMaps.newMap(300, 200, 52.4, 5.0, 3500000);
		// two cells: the western flows north into the eastern, which flows east; only the eastern has a value
		RegularGridGeometry grid = new RegularGridGeometry(GeoDatum.WGS_1984, 4.6, 52.6, 0.4, 0.4, 2, 1);
		CoverageLayer layer = new CoverageLayer();
		layer.setClassBreaks(new ClassBreaks(1, 0, 10, Color.RED, Color.RED, 40, 40, Color.GRAY, Color.WHITE, new Color(0, true), "speed"));
		// Directions 0 and 90 make the western cell flow north and the eastern flow east. Only the
		// eastern cell has a value to draw.
		layer.setCoverageWithDirection(new ArrayCoverage(grid, new float[]{Float.NaN, 1}, 0.1f), new ArrayCoverage(grid, new float[]{0, 90}, 1));
		layer.setArrowBitmapMaskFactory(new ArrowBitmapMaskFactory(new int[]{15}));
		layer.setArrowColor(Color.BLUE);
		layer.setMultipleArrowsPerValue(false);
		layer.setCurvedArrowTail(true);
		map.add(layer, 0);
		BufferedImage image = TestMaps.render(map);

		Point centre = map.getProjection().forward(52.4, 5.2);
		assertEquals("east", head(image, centre, Color.BLUE.getRGB()));
		// 9 pixels west of the head, behind it along the eastward flow, the tail is still drawn in
		// the arrow colour.
		assertEquals(Color.BLUE.getRGB(), image.getRGB(centre.x - 9, centre.y)); // the tail behind the head
		Point westernCell = map.getProjection().forward(52.4, 4.8);
		// The tail bends back along the northward flow of the western cell, so 8 pixels south of
		// its centre a faded pixel of it shows.
		int tail = image.getRGB(centre.x - 25, westernCell.y + 8); // coming from the south in the western cell, faded
		// A fade over white raises red and green but keeps blue high, so blue must exceed red by
		// more than 50.
		assertTrue((tail & 0xff) > (tail >> 16 & 0xff) + 50, Integer.toHexString(tail));

		layer.setCurvedArrowTail(false);
		layer.setMultipleArrowsPerValue(true);
		image = TestMaps.render(map);
		// With several arrows per value the 40 by 40 box around the eastern centre must hold more
		// than 6 * 15 = 90 blue pixels.
		assertTrue(countColor(image, centre.x - 20, centre.y - 20, 40, 40, Color.BLUE.getRGB()) > 6 * 15);
		// The western cell has no value, so it gets no arrows at all.
		assertEquals(0, countColor(image, westernCell.x - 15, westernCell.y - 15, 30, 30, Color.BLUE.getRGB()));
	}

	@Test
	void polygonCellsWithOutlinesCentresAndAnAreaHidingTheOtherLayers() throws Exception {
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.4, 5.0, 3500000);
		map.add(depthLayer(new ClassBreaks(6, -6, 12, Color.GREEN, Color.BLUE, 4, 12, Color.GRAY, Color.WHITE, Color.BLACK, "depth")), 0);
		CoverageLayer polygons = new CoverageLayer();
		polygons.setClassBreaks(new ClassBreaks(1, 0, 10, Color.RED, Color.RED, 4, 4, Color.GRAY, Color.WHITE, new Color(0, true), "level"));
		// Two 0.2 degree squares centred at 4.7 and 5.5 on 52.4 N, with those centres given as the
		// points of the geometry.
		PolygonsGeometry cells = new PolygonsGeometry(GeoDatum.WGS_1984, new double[]{4.7, 5.5}, new double[]{52.4, 52.4},
				new GeoMultiPoint[]{rectangle(4.6, 52.3, 4.8, 52.5), rectangle(5.4, 52.3, 5.6, 52.5)});
		polygons.setCoverage(new ArrayCoverage(cells, new float[]{0.5f, 1}, 0.1f));
		// This area covers 4.4..5.0 by 52.1..52.7 and takes in the western polygon and part of the
		// depth grid.
		polygons.setHideOtherLayersArea(rectangle(4.4, 52.1, 5.0, 52.7));
		polygons.setGridLineColor(Color.BLACK);
		map.add(polygons, map.getComponentCount());
		BufferedImage image = TestMaps.render(map);

		Point inside = map.getProjection().forward(52.45, 4.65);
		// 0.5 lies in the single class of 0 to 10, so the inside of the western polygon is red.
		assertEquals(Color.RED.getRGB(), image.getRGB(inside.x, inside.y));
		Point hidden = map.getProjection().forward(52.2, 4.9);
		// (52.2, 4.9) lies inside the hiding area and the depth grid but outside every polygon, so
		// the depth layer must not show there and the background stays white.
		assertEquals(Color.WHITE.getRGB(), image.getRGB(hidden.x, hidden.y));
		Point depth = map.getProjection().forward(52.2, 5.15);
		// 5.15 is east of the hiding area, so the depth layer still colours that pixel.
		assertNotEquals(Color.WHITE.getRGB(), image.getRGB(depth.x, depth.y));
		Point centre = map.getProjection().forward(52.4, 4.7);
		// The polygon's centre point is marked in the grid line colour.
		assertEquals(Color.BLACK.getRGB(), image.getRGB(centre.x, centre.y));
		Point edge = map.getProjection().forward(52.4, 4.6);
		// The western edge at 4.6 must be outlined: the 3 by 10 strip across it holds at least 10
		// black pixels.
		assertTrue(countColor(image, edge.x - 1, edge.y - 5, 3, 10, Color.BLACK.getRGB()) >= 10);
	}

	@Test
	void gridLinesOutlineGridCellsAndPointsWithAGridLineColourStillRender() throws Exception {
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.4, 5.0, 3500000);
		CoverageLayer grid = depthLayer(new ClassBreaks(6, -6, 12, Color.GREEN, Color.BLUE, 4, 12, Color.GRAY, Color.WHITE, Color.BLACK, "depth"));
		grid.setGridLineColor(Color.RED);
		map.add(grid, 0);
		CoverageLayer points = new CoverageLayer();
		points.setClassBreaks(grid.getClassBreaks());
		PointsGeometry stations = new PointsGeometry(GeoDatum.WGS_1984, new double[]{6.5}, new double[]{52.4});
		points.setCoverage(new ArrayCoverage(stations, new float[]{1}, 0.1f));
		points.setGridLineColor(Color.RED);
		map.add(points, 0);
		// assertTimeoutPreemptively runs the render in another thread and fails the test if it
		// takes more than 20 seconds.
		BufferedImage image = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> TestMaps.render(map));

		// Latitude 52.45 is the centre of row 4, and longitude 4.5 is the border between column 2
		// (4.4..4.5) and column 3 (4.5..4.6).
		Point line = map.getProjection().forward(52.45, 4.5); // on the line between columns 2 and 3
		assertTrue(countColor(image, line.x - 1, line.y - 5, 3, 10, Color.RED.getRGB()) >= 10);
		Point cell = cell(map, 4, 2);
		// The centre of a cell keeps its class colour; only the outlines are red.
		assertNotEquals(Color.RED.getRGB(), image.getRGB(cell.x, cell.y));
		Point station = map.getProjection().forward(52.4, 6.5);
		// The station lies east of the grid, which ends at 5.8, and must show the colour for value
		// 1 rather than a grid line colour. getRgbColor with a float argument is looked up by
		// value.
		assertEquals(grid.getClassBreaks().getRgbColor(1f), image.getRGB(station.x, station.y));
	}

	@Test
	void visibleCellsExportToAShapeFileThatReadsBack(@TempDir Path dir) throws Exception {
		CoverageLayer layer = depthLayer(new ClassBreaks(6, -6, 12, Color.GREEN, Color.BLUE, 4, 12, Color.GRAY, Color.WHITE, Color.BLACK, "depth"));
		File file = dir.resolve("depth.shp").toFile();
		// Every cell's label is mapped to the text "cell", which is read back as SHAPE_ID.
		layer.writeShapeFile(file, GeoDatum.WGS_1984, label -> "cell");

		AttributedShapesResource resource = new AttributedShapesResource(file, GeoDatum.WGS_1984);
		resource.addWantedNumberAttribute("VALUE");
		resource.addWantedTextAttribute("SHAPE_ID");
		// The box covers every latitude and longitude, so every written shape is loaded.
		AttributedShapes shapes = resource.load(0, -90, 90, -180, 180);
		// The grid has 16 * 10 = 160 cells, and the three without a value are not written.
		assertEquals(160 - 3, shapes.size()); // the missing cells are left out
		assertEquals(ShapeType.POLYGON, resource.getShapeType());
		// The first shape is the north-western cell, whose value is 0.00, and the second is its
		// eastern neighbour with 1.64.
		assertEquals(0.0, shapes.getAttributeNumberValues("VALUE")[0]);
		assertEquals(1.64, shapes.getAttributeNumberValues("VALUE")[1], 1e-4);
		assertEquals("cell", shapes.getAttributeTextValues("SHAPE_ID")[0]);
		GeoMultiPoint first = shapes.getShapes().get(0);
		// The first polygon spans 4.2..4.3 and has 52.9 as its top, so shapes are written from the
		// north-western cell on.
		assertEquals(4.2, first.getMinX(), 1e-9);
		assertEquals(52.9, first.getMaxY(), 1e-9);
		assertEquals(4.3, first.getMaxX(), 1e-9);
	}

	@Test
	void loadedLayerDuplicatesAndItsSuccessorsReuseTheDisposedBuffers() throws Exception {
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.4, 5.0, 3500000);
		ClassBreaks classBreaks = new ClassBreaks(6, -6, 12, Color.GREEN, Color.BLUE, 4, 12, Color.GRAY, Color.WHITE, Color.BLACK, "depth");
		CoverageLayer loaded = new CoverageLayer();
		loaded.setClassBreaks(classBreaks);
		// The coverage comes from the loader, not from setCoverage.
		loaded.setLoader(() -> CoverageUtils.read(new File(TestMaps.EXAMPLE_DIR, "depth.asc"), new EsriAsciiGridParser(), GeoDatum.WGS_1984));
		map.add(loaded, 0);
		Point zero = cell(map, 0, 0);
		int zeroRgb = classBreaks.getRgbColor(0f);
		// The class colours here are opaque, so the rendered pixel equals the class colour for
		// value 0 exactly.
		assertEquals(zeroRgb, TestMaps.render(map).getRGB(zero.x, zero.y));

		// The copy is made before the original is removed and disposed, and it must still render
		// the same colour afterwards.
		CoverageLayer copy = loaded.duplicate();
		map.remove(loaded);
		loaded.dispose();
		map.add(copy, 0);
		assertEquals(zeroRgb, TestMaps.render(map).getRGB(zero.x, zero.y));

		map.remove(copy);
		copy.dispose();
		CoverageLayer points = new CoverageLayer();
		points.setClassBreaks(classBreaks);
		points.setCoverage(new ArrayCoverage(new PointsGeometry(GeoDatum.WGS_1984, new double[]{4.25}, new double[]{52.85}), new float[]{5}, 0.1f));
		map.add(points, 0);
		BufferedImage image = TestMaps.render(map);
		// The point sits on the first cell's centre and shows the colour for value 5.
		assertEquals(classBreaks.getRgbColor(5f), image.getRGB(zero.x, zero.y));
		// Symbol sizes reach at most 12, a radius of 6, so 10 pixels east is outside the circle.
		// White there shows that nothing of the disposed grid layers is drawn.
		assertEquals(Color.WHITE.getRGB(), image.getRGB(zero.x + 10, zero.y));
	}

	@Test
	void redGreenBlueCompositeWithAlphaAndVisibilityThreshold() {
		BufferedMapBeanx map = TestMaps.newMap(300, 200, 52.4, 5.0, 3500000);
		RegularGridGeometry grid = new RegularGridGeometry(GeoDatum.WGS_1984, 4.6, 52.6, 0.4, 0.4, 2, 1);
		CoverageLayer layer = new CoverageLayer();
		// Each channel coverage gives one byte per cell. The western cell (200, 100, 0) is 0xc8,
		// 0x64, 0x00 and the eastern (10, 20, 30) is 0x0a, 0x14, 0x1e, as the next assertions
		// expect.
		layer.setRedGreenBlueCoverage(new ArrayCoverage(grid, new float[]{200, 10}, 1), new ArrayCoverage(grid, new float[]{100, 20}, 1),
				new ArrayCoverage(grid, new float[]{0, 30}, 1));
		map.add(layer, 0);
		Point west = map.getProjection().forward(52.4, 4.8);
		Point east = map.getProjection().forward(52.4, 5.2);
		BufferedImage image = TestMaps.render(map);
		assertEquals(0xffc86400, image.getRGB(west.x, west.y));
		assertEquals(0xff0a141e, image.getRGB(east.x, east.y));
		// Fully opaque cells make the layer report BITMASK transparency.
		assertEquals(Transparency.BITMASK, layer.getTransparency());

		// With alpha 0x80 the composite is blended over the white background and the layer becomes
		// TRANSLUCENT.
		layer.setRedGreenBlueAlpha((byte) 0x80);
		layer.setRedGreenBlueVisibilityThreshold(50); // the eastern cell's brightest channel is 30
		image = TestMaps.render(map);
		assertColor(over(0x80c86400, 0xffffffff), image.getRGB(west.x, west.y));
		// Below the threshold the eastern cell is not painted, so the white background shows.
		assertEquals(Color.WHITE.getRGB(), image.getRGB(east.x, east.y));
		assertEquals(Transparency.TRANSLUCENT, layer.getTransparency());
	}

	@Test
	void colourSmoothingBlendsTowardsTheNextClassForCellsAndCircles() {
		BufferedMapBeanx map = TestMaps.newMap(300, 200, 52.4, 5.0, 3500000);
		// Two classes with bounds 0 and 10, coloured black and white, so smoothing blends a value
		// by its position between those bounds.
		ClassBreaks smooth = new ClassBreaks(new float[]{0, 10}, new boolean[]{true, false}, new Color[]{Color.BLACK, Color.WHITE}, new int[]{12, 12},
				null, null, null, Color.GRAY, Color.GRAY, new Color(0, true), false, Float.NaN, null, "", "smooth");
		RegularGridGeometry grid = new RegularGridGeometry(GeoDatum.WGS_1984, 4.6, 52.6, 0.4, 0.4, 1, 1);
		CoverageLayer cells = new CoverageLayer();
		cells.setClassBreaks(smooth);
		cells.setCoverage(new ArrayCoverage(grid, new float[]{5}, 1));
		map.add(cells, 0);
		CoverageLayer circles = new CoverageLayer();
		circles.setClassBreaks(smooth);
		circles.setCoverage(new ArrayCoverage(new PointsGeometry(GeoDatum.WGS_1984, new double[]{5.4}, new double[]{52.4}), new float[]{2.5f}, 1));
		// Smoothing for circles needs this extra setting. The cells layer above is smoothed
		// without it.
		circles.setAllowColorSmoothingForCircles(true);
		map.add(circles, 0);
		BufferedImage image = TestMaps.render(map);

		Point cell = map.getProjection().forward(52.4, 4.8);
		// 5 is halfway from 0 to 10: 255 * 0.5 = 127.5, which rounds to 0x80 per channel.
		assertColor(0xff808080, image.getRGB(cell.x, cell.y));
		Point circle = map.getProjection().forward(52.4, 5.4);
		// 2.5 is a quarter of the way: 255 * 0.25 = 63.75, which rounds to 0x40 per channel.
		assertColor(0xff404040, image.getRGB(circle.x, circle.y));
	}

	@Test
	void linesAreDrawnPerClassInTheirWidthWithFlowArrows() {
		BufferedMapBeanx map = TestMaps.newMap(300, 200, 52.4, 5.0, 3500000);
		// Two east-west lines from 4.4 to 5.6, one at 52.5 N and one at 52.3 N, with their points
		// at 5.0.
		GeoMultiPoint[] lines = {line(4.4, 52.5, 5.6, 52.5), line(4.4, 52.3, 5.6, 52.3)};
		LinesGeometry profile = new LinesGeometry(GeoDatum.WGS_1984, new double[]{5.0, 5.0}, new double[]{52.5, 52.3}, lines);
		CoverageLayer layer = new CoverageLayer();
		// 0.5 lies in the class 0..1, which is red with width 6.
		layer.setClassBreaks(new ClassBreaks(2, 0, 2, Color.RED, Color.BLUE, 6, 8, Color.GRAY, Color.WHITE, new Color(0, true), "discharge"));
		layer.setCoverage(new ArrayCoverage(profile, new float[]{0.5f, Float.NaN}, 0.1f));
		layer.setShowArrowsOnLines(true);
		map.add(layer, 0);
		BufferedImage image = TestMaps.render(map);

		Point quarter = map.getProjection().forward(52.5, 4.7);
		// A column of one pixel width across the line at 4.7 holds exactly 6 red pixels, the line
		// width.
		assertEquals(6, countColor(image, quarter.x, quarter.y - 10, 1, 20, Color.RED.getRGB()));
		Point middle = map.getProjection().forward(52.5, 5.0);
		// A 6 pixel wide line alone would give at most 7 * 6 = 42 red pixels in this box, so more
		// means the flow arrow is drawn at the line's point.
		assertTrue(countColor(image, middle.x - 3, middle.y - 10, 7, 20, Color.RED.getRGB()) > 7 * 6); // the arrow head
		Point missing = map.getProjection().forward(52.3, 4.7);
		// The NaN line is still drawn, in the gray missing colour.
		assertEquals(Color.GRAY.getRGB(), image.getRGB(missing.x, missing.y));
	}

	private static GeoMultiPoint line(double x0, double y0, double x1, double y1) {
		// A two point polyline in WGS 1984 from (x0, y0) to (x1, y1).
		return new LargeGeoMultiPoint(GeoDatum.WGS_1984, new double[]{x0, x1}, new double[]{y0, y1}, 0, new int[]{0});
	}

	@Test
	void cellLabelsIncludingMissingCellsAndHighlightedSketchCells() {
		BufferedMapBeanx map = TestMaps.newMap(300, 200, 52.4, 5.0, 3500000);
		// Three cells of 0.4 degree from 4.4 E: centres at 4.6, 5.0 and 5.4, all at 52.4 N.
		RegularGridGeometry grid = new RegularGridGeometry(GeoDatum.WGS_1984, 4.4, 52.6, 0.4, 0.4, 3, 1);
		CoverageLayer layer = new CoverageLayer();
		layer.setClassBreaks(new ClassBreaks(1, 0, 10, Color.GREEN, Color.GREEN, 4, 4, Color.YELLOW, Color.WHITE, new Color(0, true), "level"));
		layer.setCoverage(new ArrayCoverage(grid, new float[]{1, Float.NaN, Float.NaN}, 1));
		layer.setLabels(new String[]{"a", null, "c"});
		// The highlight point at 52.3 N, 4.5 E lies inside the first cell.
		layer.setHighlightedGridCells(GeoMultiPoints.NONE, new GeoPoint[]{GeoDatum.WGS_1984.createLatLongZ(52.3, 4.5, 0)}, ShapeType.POINT);
		map.add(layer, 0);
		BufferedImage image = TestMaps.render(map);

		int text = PredefinedColor.TEXT.getColor().getRGB();
		for (double lon : new double[]{4.6, 5.4}) {
			Point centre = map.getProjection().forward(52.4, lon);
			// The third cell has no value but still shows its label "c".
			assertTrue(countColor(image, centre.x, centre.y - 10, 20, 20, text) > 3, "label at " + lon);
		}
		Point unlabelled = map.getProjection().forward(52.4, 5.0);
		// The middle cell's label is null, so no text is drawn right of its centre.
		assertEquals(0, countColor(image, unlabelled.x, unlabelled.y - 10, 20, 20, text));
		Point highlighted = map.getProjection().forward(52.4, 4.6);
		// The centre pixel of the highlighted first cell takes the selection foreground colour.
		assertEquals(PredefinedColor.GRID_DISPLAY_SELECTION_FOREGROUND.getColor().getRGB(), image.getRGB(highlighted.x, highlighted.y));

		// The line runs from 4.5 to 5.5 along 52.4 N and so crosses all three cells in order. It
		// starts inside the first cell, so that cell's chainage is 0, and the chainage grows for
		// each following cell.
		Box<int[], double[]> crossed = layer.getCellsWithChainageAtLine(line(4.5, 52.4, 5.5, 52.4));
		assertArrayEquals(new int[]{0, 1, 2}, crossed.getObject0());
		assertEquals(0, crossed.getObject1()[0], 1e-9);
		assertTrue(crossed.getObject1()[1] > 10000 && crossed.getObject1()[2] > crossed.getObject1()[1]);
	}

	@Test
	void waterDepthIsTheLevelOverTheLocalDatumReferenceLayer() {
		BufferedMapBeanx map = TestMaps.newMap(300, 200, 52.4, 5.0, 3500000);
		CoverageLayer bed = new CoverageLayer();
		bed.setClassBreaks(new ClassBreaks(1, -10, 10, Color.BLACK, Color.BLACK, 4, 4, Color.GRAY, Color.GRAY, Color.GRAY, "z"));
		// Two bed cells of 0.2 by 0.4 degree: 4.6..4.8 at -2 and 4.8..5.0 at -6.
		bed.setCoverage(new ArrayCoverage(new RegularGridGeometry(GeoDatum.WGS_1984, 4.6, 52.6, 0.2, 0.4, 2, 1), new float[]{-2, -6}, 1));
		// The bed only serves as a reference for the levels, so it is also made invisible.
		bed.markAsLocalDatumReferenceLayer();
		bed.setVisible(false);
		map.add(bed, 0);
		CoverageLayer level = new CoverageLayer();
		level.setClassBreaks(new ClassBreaks(2, 0, 10, Color.CYAN, Color.BLUE, 4, 4, Color.GRAY, Color.WHITE, new Color(0, true), "depth"));
		// A single level cell spanning 4.6..5.0 with value 1 over both bed cells.
		level.setCoverage(new ArrayCoverage(new RegularGridGeometry(GeoDatum.WGS_1984, 4.6, 52.6, 0.4, 0.4, 1, 1), new float[]{1}, 1));
		level.setLocalDatumVisible(true);
		map.add(level, 0);
		BufferedImage image = TestMaps.render(map);

		Point shallow = map.getProjection().forward(52.4, 4.7);
		Point deep = map.getProjection().forward(52.4, 4.9);
		// The depth is the level minus the bed: 1 - (-2) = 3 in the cyan class 0..5, and 1 - (-6)
		// = 7 in the blue class 5..10.
		assertEquals(Color.CYAN.getRGB(), image.getRGB(shallow.x, shallow.y));
		assertEquals(Color.BLUE.getRGB(), image.getRGB(deep.x, deep.y));
		assertEquals(3, level.getValue(shallow.x, shallow.y));
		assertEquals(7, level.getValue(deep.x, deep.y));
	}

	@Test
	void quadtreeWaterLevelsAndLinkDischargesGiveSubgridVelocityArrows() {
		BufferedMapBeanx map = TestMaps.newMap(300, 200, 52.4, 5.0, 1000000);
		CoverageLayer bed = new CoverageLayer();
		bed.setClassBreaks(new ClassBreaks(1, -10, 10, Color.BLACK, Color.BLACK, 4, 4, Color.GRAY, Color.GRAY, new Color(0, true), "z"));
		// A single bed cell of 1 by 0.6 degree at -2 under the whole quadtree cell.
		bed.setCoverage(new ArrayCoverage(new RegularGridGeometry(GeoDatum.WGS_1984, 4.5, 52.7, 1, 0.6, 1, 1), new float[]{-2}, 1));
		bed.markAsLocalDatumReferenceLayer();
		bed.setVisible(false);
		map.add(bed, 0);
		CoverageLayer levels = new CoverageLayer();
		levels.setQuadTreeWaterLevelsLayerType(true);
		levels.setClassBreaks(new ClassBreaks(1, -10, 10, Color.CYAN, Color.CYAN, 4, 4, Color.GRAY, Color.GRAY, new Color(0, true), "h"));
		// One quadtree cell spanning 4.8..5.2 by 52.34..52.46 with level 0.
		PolygonsGeometry cell = new PolygonsGeometry(GeoDatum.WGS_1984, new double[]{5.0}, new double[]{52.4}, new GeoMultiPoint[]{rectangle(4.8, 52.34, 5.2, 52.46)});
		levels.setCoverage(new ArrayCoverage(cell, new float[]{0}, 1));
		map.add(levels, 0);
		CoverageLayer velocities = new CoverageLayer();
		velocities.setQuadTreeSubGridVelocitiesLayerType(true);
		velocities.setLocalDatumVisible(true);
		velocities.setClassBreaks(new ClassBreaks(1, 0, 100, Color.RED, Color.RED, 15, 15, Color.GRAY, Color.WHITE, new Color(0, true), "u"));
		velocities.setArrowBitmapMaskFactory(new ArrowBitmapMaskFactory(new int[]{15}));
		// links on the western, eastern, northern and southern side: a discharge from west to east
		PointsGeometry links = new PointsGeometry(GeoDatum.WGS_1984, new double[]{4.8, 5.2, 5.0, 5.0}, new double[]{52.4, 52.4, 52.46, 52.34});
		// The western and eastern links carry 10 and the northern and southern links carry 0.
		velocities.setCoverage(new ArrayCoverage(links, new float[]{10, 10, 0, 0}, 1));
		map.add(velocities, 0);
		BufferedImage image = TestMaps.render(map);

		Point centre = map.getProjection().forward(52.4, 5.0);
		// The velocity at the cell centre must come out positive.
		assertTrue(velocities.getValue(centre.x, centre.y) > 0);
		Point west = map.getProjection().forward(52.42, 4.85);
		// The western half of the cell must show more than 20 red pixels of arrows.
		assertTrue(countColor(image, west.x - 20, west.y - 20, 40, 40, Color.RED.getRGB()) > 20);
	}

	@Test
	void redGreenBlueOnACurvilinearGridSharingThePixelMapWithAnotherLayer() throws Exception {
		BufferedMapBeanx map = TestMaps.newMap(400, 200, 52.4, 5.2, 3500000);
		map.add(depthLayer(new ClassBreaks(6, -6, 12, Color.GREEN, Color.BLUE, 4, 12, Color.GRAY, Color.WHITE, Color.BLACK, "depth")), 0);
		// two skewed cells east of the depth grid
		QuadrilateralGridGeometry grid = new QuadrilateralGridGeometry(GeoDatum.WGS_1984, 2, 1,
				new double[]{5.9, 6.1, 6.3, 5.95, 6.15, 6.35}, new double[]{52.6, 52.6, 52.6, 52.3, 52.3, 52.3});
		CoverageLayer rgb = new CoverageLayer();
		rgb.setRedGreenBlueCoverage(new ArrayCoverage(grid, new float[]{200, 10}, 1), new ArrayCoverage(grid, new float[]{100, 200}, 1),
				new ArrayCoverage(grid, new float[]{0, 30}, 1));
		// The RGB layer goes at the end of the component list, after the depth layer.
		map.add(rgb, map.getComponentCount());
		BufferedImage image = TestMaps.render(map);

		Point west = map.getProjection().forward(52.45, 6.05);
		// (52.45, 6.05) lies inside the western skewed cell, whose channels (200, 100, 0) give
		// 0xc86400.
		assertEquals(0xffc86400, image.getRGB(west.x, west.y));
		Point east = map.getProjection().forward(52.45, 6.25);
		// The eastern cell's channels (10, 200, 30) give 0x0ac81e.
		assertEquals(0xff0ac81e, image.getRGB(east.x, east.y));
	}

	private static GeoMultiPoint rectangle(double west, double south, double east, double north) {
		// A closed ring of five points, the last repeating the first, from the south-west corner
		// anticlockwise.
		return new LargeGeoMultiPoint(GeoDatum.WGS_1984, new double[]{west, east, east, west, west}, new double[]{south, south, north, north, south}, 0, new int[]{0});
	}

	@Test
	void contoursWithLabelsRunThroughEveryLayerSharingThePixelMap() {
		BufferedMapBeanx map = TestMaps.newMap(300, 200, 52.4, 4.7, 3500000);
		// The eastern grid has 6 rows against the western grid's 4, and the contour settings are
		// only set on it.
		CoverageLayer east = columnsGrid(4.8, 6); // longer, so the label goes on its line
		east.setContourColor(Color.MAGENTA);
		east.setContourValues(new float[]{1.5f});
		east.setContourLabels(new String[]{"1.5"});
		map.add(east, 0);
		map.add(columnsGrid(4.2, 4), 0);
		BufferedImage image = TestMaps.render(map);

		// between the columns of values 1 and 2 of the eastern grid, drawn first, and of the western grid
		Point eastern = map.getProjection().forward(52.4, 5.0);
		assertTrue(countColor(image, eastern.x - 5, eastern.y - 30, 10, 60, Color.MAGENTA.getRGB()) > 30);
		// The eastern layer's contours include a second part for the western grid.
		assertEquals(2, east.getContours()[0].getPartCount()); // one line in each grid
		// White pixels around the magenta line in this box come from the label's border.
		assertTrue(countColor(image, eastern.x - 10, eastern.y - 35, 20, 70, 0xffffffff) > 10); // the label's border
	}

	/** A grid of 4 columns of 0.1 degree from the longitude, rows from 52.2 N up, with the column number as value. */
	private static CoverageLayer columnsGrid(double west, int rows) {
		// The top edge is 52.2 + 0.1 * rows, so the grid spans from 52.2 N up by rows cells.
		RegularGridGeometry grid = new RegularGridGeometry(GeoDatum.WGS_1984, west, 52.2 + 0.1 * rows, 0.1, 0.1, 4, rows);
		float[] values = new float[4 * rows];
		// Cells are stored row by row, 4 per row, so i % 4 is the column number.
		for (int i = 0; i < values.length; i++) values[i] = i % 4;
		CoverageLayer layer = new CoverageLayer();
		layer.setClassBreaks(new ClassBreaks(2, 0, 4, Color.YELLOW, Color.CYAN, 4, 4, Color.GRAY, Color.WHITE, new Color(0, true), "column"));
		layer.setCoverage(new ArrayCoverage(grid, values, 1));
		return layer;
	}

	@Test
	void curvedTailPolylineKeepsItsCornersWhenRedundantPointsGo() {
		int[] x = {0, 1, 1, 2, 3, 4};
		int[] y = {0, 0, 5, 5, 5, 5};
		// Only the first 3 points are used: (0,0), (1,0), (1,5). The middle point is a corner, so
		// all 3 stay.
		assertEquals(3, CurvedArrowUtils.removeRedundantPoints(x, y, 3));
		assertArrayEquals(new int[]{0, 1, 1, 0, 0, 5}, new int[]{x[0], x[1], x[2], y[0], y[1], y[2]});
		x = new int[]{0, 1, 2, 3, 3, 3};
		y = new int[]{0, 0, 0, 0, 1, 2};
		// (1,0) and (2,0) lie on the straight run from (0,0) to (3,0), and (3,1) lies on the run
		// to (3,2). Removing them leaves (0,0), (3,0), (3,2) at the front of the arrays.
		assertEquals(3, CurvedArrowUtils.removeRedundantPoints(x, y, 6));
		assertArrayEquals(new int[]{0, 3, 3, 0, 0, 2}, new int[]{x[0], x[1], x[2], y[0], y[1], y[2]});
	}

	@Test
	void thinRowOfSkewedCellsUnderContoursKeepsItsClassColour() {
		BufferedMapBeanx map = TestMaps.newMap(300, 200, 52.4, 5.0, 3500000);
		// 2 x 2 cells, each row half a cell further east; the second row is a strip of 0.01 degree
		double[] xs = new double[9], ys = new double[9];
		for (int i = 0; i < 9; i++) {
			xs[i] = 4.6 + 0.2 * (i % 3) + 0.1 * (i / 3);
			ys[i] = new double[]{52.6, 52.55, 52.54}[i / 3];
		}
		CoverageLayer layer = new CoverageLayer();
		layer.setClassBreaks(new ClassBreaks(10, 0, 10, Color.BLUE, Color.RED, 4, 4, Color.GRAY, Color.WHITE, Color.BLACK, "level"));
		// Row by row the values are 1, 8, 1, 8, and the single contour at 4.5 runs between the 1
		// and 8 columns.
		layer.setCoverage(new ArrayCoverage(new QuadrilateralGridGeometry(GeoDatum.WGS_1984, 2, 2, xs, ys), new float[]{1, 8, 1, 8}, 0.1f));
		layer.setContourColor(Color.MAGENTA);
		layer.setContourValues(new float[]{4.5f});
		map.add(layer, 0);
		BufferedImage image = TestMaps.render(map);

		// the strip's eastern cell lies between cells of 8, so no painted pixel of it shows a lower class
		int[] cells = layer.getPixelToCellIndexMap();
		for (int i = 0; i < cells.length; i++) {
			// The pixel map is flat over a 300 pixel wide image, so index i is pixel (i % 300, i /
			// 300).
			int rgb = image.getRGB(i % 300, i / 300);
			// Every pixel mapped to cell index 4 that is not white background must have the colour
			// for 8.
			if (cells[i] == 4 && rgb != 0xffffffff) assertEquals(layer.getClassBreaks().getRgbColor(8), rgb, "pixel " + i % 300 + ", " + i / 300);
		}
	}

	@Test
	void mirroredSymbolSizesKeepTheHiddenValueLabels() {
		// Three classes from 0, 1 and 2 with sizes 4, 8 and 12. Only the middle class hides its
		// value label.
		ClassBreaks classBreaks = new ClassBreaks(new float[]{0, 1, 2}, new boolean[3], new Color[]{Color.RED, Color.GREEN, Color.BLUE}, new int[]{4, 8, 12},
				null, null, new boolean[]{false, true, false}, Color.GRAY, Color.WHITE, Color.BLACK, false, Float.NaN, null, "level", "level").mirrorSymbolSizes();
		// Mirroring turns the sizes 4, 8, 12 into 12, 8, 12.
		assertArrayEquals(new int[]{12, 8, 12}, classBreaks.getSymbolSizes());
		// 1.5 lies in the middle class, whose hidden label flag survives the mirroring, and 0.5
		// lies in the first class.
		assertTrue(classBreaks.isHideValueLabel(1.5f));
		assertFalse(classBreaks.isHideValueLabel(0.5f));
	}

	/** The side of an arrow centred on p where its head is: the one of two opposite sides where it is wider than 5 pixels. */
	private static String head(BufferedImage image, Point p, int rgb) {
		// The order pairs opposite sides, east with west and south with north, so that side and
		// side + 1 form a pair.
		String[] sides = {"east", "west", "south", "north"};
		int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
		boolean[] wide = new boolean[4];
		// For each side, cross-sections 1 to 10 pixels out from p are tested, each 13 pixels wide
		// (-6..6) at right angles to that direction. Image y grows downward, so the step (0, 1) is
		// south. p must lie at least 10 pixels inside the image, or getRGB throws.
		for (int side = 0; side < 4; side++) {
			for (int distance = 1; distance <= 10; distance++) {
				int width = 0;
				for (int across = -6; across <= 6; across++) {
					if (image.getRGB(p.x + steps[side][0] * distance + steps[side][1] * across, p.y + steps[side][1] * distance + steps[side][0] * across) == rgb) width++;
				}
				wide[side] |= width > 5;
			}
		}
		for (int side = 0; side < 4; side += 2) {
			// A pair is decided only when exactly one side is wide, and the east-west pair is
			// checked first. If both pairs are equal, "none" is returned.
			if (wide[side] != wide[side + 1]) return sides[wide[side] ? side : side + 1];
		}
		return "none";
	}

	/** Pixels from p in direction dx up to the first one of the stop colour. */
	private static int run(BufferedImage image, Point p, int stop, int dx) {
		// p itself is step 0, so a run is 0 when p already has the stop colour. There is no bounds
		// check, so the stop colour must occur before the image edge. Runs in both directions
		// share p, which is why callers subtract 1 from their sum.
		int n = 0;
		while (image.getRGB(p.x + n * dx, p.y) != stop) n++;
		return n;
	}

	static int countColor(BufferedImage image, int x, int y, int width, int height, int rgb) {
		// Counts exact ARGB matches in x..x + width - 1 by y..y + height - 1. The whole rectangle
		// must lie inside the image.
		int count = 0;
		for (int j = y; j < y + height; j++)
			for (int i = x; i < x + width; i++)
				if (image.getRGB(i, j) == rgb) count++;
		return count;
	}

	/** argb painted over an opaque background. */
	static int over(int argb, int background) {
		// The unsigned shift keeps the alpha between 0 and 255.
		int a = argb >>> 24;
		int rgb = 0xff000000;
		// Blue, green and red are blended in turn as (colour * a + background * (255 - a)) / 255,
		// rounded, and the result is opaque. For example, 0x8000ff00 over white gives red (0 * 128
		// + 255 * 127) / 255 = 127 and green 255, so 0xff7fff7f.
		for (int shift = 0; shift < 24; shift += 8) {
			int c = (argb >> shift & 0xff) * a + (background >> shift & 0xff) * (255 - a);
			rgb |= Math.round(c / 255f) << shift;
		}
		return rgb;
	}

	/** Equal colours, allowing a rounding difference per channel. */
	static void assertColor(int expected, int actual) {
		// All four channels, alpha included, may differ by at most 2.
		for (int shift = 0; shift < 32; shift += 8) {
			if (Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) > 2)
				fail(String.format("expected %08x but was %08x", expected, actual));
		}
	}
}
