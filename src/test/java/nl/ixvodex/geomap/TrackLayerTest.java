/*
 * Renders a track layer on a 400 by 300 map and checks pixel colours at the screen positions of a
 * four-point hourly track. The helper track builds the shared layer: value, longitude and latitude
 * series on the same times, class breaks, and the second point as the current time. The helper
 * point projects a track point through the map's projection, so each check lands on a drawn point.
 * Each layer is added to the map before rendering, because adding it gives it the map's size and
 * current projection.
 */
package nl.ixvodex.geomap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import nl.ixvodex.fews.common.colors.PredefinedColor;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.TimeSeriesArray;

import org.junit.jupiter.api.Test;

/** J11: a track over time with class-coloured points, the current time marked and labels. */
class TrackLayerTest {

	/**
	 * One hour in milliseconds, the unit of the series times.
	 */
	private static final long HOUR = 3600000;
	private static final long[] TIMES = {0, HOUR, 2 * HOUR, 3 * HOUR};
	/**
	 * LONS and LATS repeat the positions given to setTrack, so index i here is the track's point
	 * i.
	 */
	private static final double[] LONS = {4.4, 4.8, 5.3, 5.7};
	private static final double[] LATS = {52.7, 52.6, 52.65, 52.8};

	/** The example's track: speeds 0.5, 1.5, 2.5 and the given last one, in classes of 1 from 0 with sizes 8 to 14. */
	private static TrackLayer track(float lastValue) {
		TrackLayer layer = new TrackLayer();
		// Classes of width 1 from 0 to 3: speed 0.5 falls in class 0 (green, size 8), 2.5 in class
		// 2 (magenta, size 14), and 1.5 and 1 in the middle class.
		layer.setClassBreaks(new ClassBreaks(3, 0, 3, Color.GREEN, Color.MAGENTA, 8, 14, Color.GRAY, Color.WHITE, Color.BLACK, "speed"));
		layer.setTrack(new TimeSeriesArray(TIMES, new float[]{0.5f, 1.5f, 2.5f, lastValue}), GeoDatum.WGS_1984,
				new TimeSeriesArray(TIMES, new float[]{4.4f, 4.8f, 5.3f, 5.7f}), new TimeSeriesArray(TIMES, new float[]{52.7f, 52.6f, 52.65f, 52.8f}));
		// A current time of one hour selects point 1.
		layer.setCurrentTime(HOUR);
		return layer;
	}

	private static Point point(BufferedMapBeanx map, int index) {
		// The float casts match the float series of the track, so the projected pixel is the one
		// drawn.
		return map.getProjection().forward((float) LATS[index], (float) LONS[index]);
	}

	@Test
	void exampleTrackShowsLineClassPointsCurrentTimeAndLabels() {
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.7, 5.0, 3500000);
		TrackLayer layer = track(1f);
		layer.setLabels(new String[]{"t0", "t1", "t2", "t3"});
		map.add(layer, 0);
		BufferedImage image = TestMaps.render(map);

		Point first = point(map, 0);
		assertEquals(Color.GREEN.getRGB(), image.getRGB(first.x, first.y));
		// Eight pixels wide is the size of class 0.
		assertEquals(8, width(image, first, Color.GREEN.getRGB()));
		Point third = point(map, 2);
		assertEquals(Color.MAGENTA.getRGB(), image.getRGB(third.x, third.y));
		assertEquals(14, width(image, third, Color.MAGENTA.getRGB()));
		Point current = point(map, 1);
		int middleClass = layer.getClassBreaks().getRgbColor(1);
		assertEquals(middleClass, image.getRGB(current.x, current.y));
		// The current-time marker shows 8 pixels right of the current point, outside the point
		// itself.
		assertEquals(PredefinedColor.MAP_TRACK_CURRENT_TIME.getColor().getRGB(), image.getRGB(current.x + 8, current.y));
		Point last = point(map, 3);
		assertEquals(middleClass, image.getRGB(last.x, last.y));
		int line = PredefinedColor.MAP_TRACK_LINE.getColor().getRGB();
		// Halfway between points 2 and 3 lies only the connecting line.
		assertEquals(line, image.getRGB((third.x + last.x) / 2, (third.y + last.y) / 2));

		// A click 3 pixels off point 2 still hits it, while 30 pixels off hits nothing.
		assertEquals(2, layer.getPointIndexAt(third.x + 3, third.y - 3));
		assertEquals(-1, layer.getPointIndexAt(third.x + 30, third.y));
		// labels right of the points
		assertTrue(TestMaps.hasText(image, first.x + 4, first.x + 24, first.y - 10, first.y + 10));
		assertTrue(TestMaps.hasText(image, third.x + 8, third.x + 28, third.y - 10, third.y + 10));
		assertFalse(TestMaps.hasText(image, third.x + 8, third.x + 28, third.y + 15, third.y + 35));
		assertTrue(TestMaps.hasColor(image, PredefinedColor.MAP_LABEL_CURRENT_TIME.getColor(), current.x - 60, current.x + 60, current.y - 30, current.y + 30), "the current point's label");
	}

	@Test
	void missingValuesAndTheCurrentTrackOnly() {
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.7, 5.0, 3500000);
		TrackLayer layer = track(Float.NaN);
		map.add(layer, 0);
		Point last = point(map, 3);
		// A missing value (NaN) is drawn in the missing colour, GRAY.
		assertEquals(Color.GRAY.getRGB(), TestMaps.render(map).getRGB(last.x, last.y));

		// With only the current track shown, point 1 keeps its class colour but point 0 is no
		// longer drawn green.
		layer.setDisplayCurrentTrackOnly(true);
		BufferedImage image = TestMaps.render(map);
		Point current = point(map, 1);
		assertEquals(layer.getClassBreaks().getRgbColor(1), image.getRGB(current.x, current.y));
		Point first = point(map, 0);
		assertNotEquals(Color.GREEN.getRGB(), image.getRGB(first.x, first.y));
	}

	@Test
	void classIconsAreDrawnOnTheirPoints() {
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.7, 5.0, 3500000);
		BufferedImage blue = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < 16; i++) blue.setRGB(i % 4, i / 4, Color.BLUE.getRGB());
		TrackLayer layer = new TrackLayer();
		// Only class 2 has an icon; all classes are green with size 12.
		layer.setClassBreaks(new ClassBreaks(new float[]{0, 1, 2}, new boolean[3], new Color[]{Color.GREEN, Color.GREEN, Color.GREEN}, new int[]{12, 12, 12},
				null, new Icon[]{null, null, new ImageIcon(blue)}, null, Color.GRAY, Color.WHITE, Color.BLACK, false, Float.NaN, null, "", "speed"));
		layer.setTrack(new TimeSeriesArray(TIMES, new float[]{0.5f, 1.5f, 2.5f, 1f}), GeoDatum.WGS_1984,
				new TimeSeriesArray(TIMES, new float[]{4.4f, 4.8f, 5.3f, 5.7f}), new TimeSeriesArray(TIMES, new float[]{52.7f, 52.6f, 52.65f, 52.8f}));
		map.add(layer, 0);
		BufferedImage image = TestMaps.render(map);

		Point third = point(map, 2);
		assertEquals(Color.BLUE.getRGB(), image.getRGB(third.x, third.y));
		// Four pixels right of centre lies outside the 4 by 4 icon but inside the 12-pixel point,
		// so it is green.
		assertEquals(Color.GREEN.getRGB(), image.getRGB(third.x + 4, third.y));
		Point first = point(map, 0);
		assertEquals(Color.GREEN.getRGB(), image.getRGB(first.x, first.y));
	}

	@Test
	void aTrackReplacedOrClearedBeforeTheNextPaint() {
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.7, 5.0, 3500000);
		TrackLayer layer = track(1f);
		map.add(layer, 0);
		TestMaps.render(map);
		long[] times = {0, HOUR, 2 * HOUR, 3 * HOUR, 4 * HOUR};
		// Replacing the track after a paint must take effect at once: hit testing uses the new
		// points before any repaint.
		layer.setTrack(new TimeSeriesArray(times, new float[]{0.5f, 1.5f, 2.5f, 1f, 1f}), GeoDatum.WGS_1984,
				new TimeSeriesArray(times, new float[]{4.4f, 4.8f, 5.3f, 5.7f, 5.9f}), new TimeSeriesArray(times, new float[]{52.7f, 52.6f, 52.65f, 52.8f, 52.9f}));
		assertTrue(layer.hasTrack());
		Point third = point(map, 2);
		assertEquals(2, layer.getPointIndexAt(third.x, third.y));

		TrackLayer cleared = track(1f);
		cleared.clear();
		assertEquals(0, cleared.getValueCount());
	}

	@Test
	void newLabelsOfTheSameCountAreMeasuredAnew() {
		String[] labels = {"t0", "t1", "t2", "t3"};
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 52.7, 5.0, 3500000);
		TrackLayer layer = track(1f);
		layer.setLabels(new String[]{"first long label", "second long label", "third long label", "fourth long label"});
		map.add(layer, 0);
		TestMaps.render(map);
		// Long labels are measured first, then replaced by short ones of the same count. The
		// result must match, pixel for pixel, a fresh layer given the short labels directly.
		layer.setLabels(labels);
		BufferedMapBeanx fresh = TestMaps.newMap(400, 300, 52.7, 5.0, 3500000);
		TrackLayer freshLayer = track(1f);
		freshLayer.setLabels(labels);
		fresh.add(freshLayer, 0);
		assertArrayEquals(pixels(TestMaps.render(fresh)), pixels(TestMaps.render(map)));
	}

	private static int[] pixels(BufferedImage image) {
		// All pixels, row by row, so two images of equal size compare as arrays.
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	/** Width of the run of the colour through p. */
	private static int width(BufferedImage image, Point p, int rgb) {
		int left = 0;
		while (image.getRGB(p.x - left - 1, p.y) == rgb) left++;
		int right = 0;
		while (image.getRGB(p.x + right + 1, p.y) == rgb) right++;
		// For example, 3 matching pixels on the left and 4 on the right give 3 + 4 + 1 = 8.
		return left + right + 1;
	}
}
