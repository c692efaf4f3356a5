/*
 * Drives a SketchLayer on a 400x300 Mercator map by sending synthetic left-button press and
 * release pairs at the pixels of given latitudes and longitudes. It then checks the sketch through
 * the layer's getters and through pixels of the painted image. The modifier keys on the first
 * click choose the kind of sketch: Ctrl gives a line, Shift a polygon, and Ctrl with Shift points.
 * JUnit makes a new instance for each test, so each test starts with a fresh map and an empty
 * layer.
 */
package nl.ixvodex.geomap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.proj.Mercator;

import nl.ixvodex.util.ShapeType;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.LargeGeoMultiPoint;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J9: sketching on the map with the mouse, measuring, and the shape file round trip. */
class SketchLayerTest {

	@TempDir
	Path dir;

	private final BufferedMapBeanx map = new BufferedMapBeanx();
	private final SketchLayer sketch = new SketchLayer(map);

	SketchLayerTest() {
		// The component size matches the projection size, so projected pixels address the painted
		// image directly.
		map.setProjection(new Mercator(new LatLonPoint(52.3, 5.0), 2000000, 400, 300));
		map.setSize(400, 300);
		map.add(sketch, 0);
	}

	/** Presses and releases the left button at the pixel of lat, lon with the modifier keys held. */
	private void click(double lat, double lon, int modifiers) throws Exception {
		Point p = map.getProjection().forward(lat, lon);
		// invokeAndWait delivers both events on the event dispatch thread and returns only after
		// they are handled, so the assertions see the finished click.
		SwingUtilities.invokeAndWait(() -> {
			long when = System.currentTimeMillis();
			// The press carries BUTTON1_DOWN_MASK because the button is held during it; the
			// release leaves it out because the button is up by then.
			map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, when, modifiers | InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
			map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_RELEASED, when, modifiers, p.x, p.y, 1, false, MouseEvent.BUTTON1));
		});
	}

	private BufferedImage render() throws Exception {
		// The one-element array lets the lambda hand the image out of the event dispatch thread.
		BufferedImage[] image = new BufferedImage[1];
		SwingUtilities.invokeAndWait(() -> image[0] = TestMaps.render(map));
		return image[0];
	}

	/**
	 * Valid only for points that project inside the 400x300 image; getRGB throws for pixels
	 * outside it.
	 */
	private int pixel(BufferedImage image, double lat, double lon) {
		Point p = map.getProjection().forward(lat, lon);
		return image.getRGB(p.x, p.y);
	}

	@Test
	void aProfileIsDrawnWithCtrlClicksAndMeasuredInMeters() throws Exception {
		// The centre pixel (200,150) is the projection centre at 52.3 N 5.0 E, sampled before
		// anything is sketched.
		int background = render().getRGB(200, 150);
		click(52.3, 4.5, InputEvent.CTRL_DOWN_MASK);
		click(52.3, 5.5, 0);
		assertTrue(sketch.isEditingMode());
		// 111320 m per degree times cos 52.3° (about 0.6115) gives about 68070 m, well within the
		// 700 m tolerance.
		assertEquals(68000, sketch.getProfileLengthMeters(), 700); // one degree of longitude at 52.3 N
		click(52.8, 5.5, 0);
		sketch.finalizeEditing();

		assertFalse(sketch.isEditingMode());
		assertEquals(ShapeType.LINE, sketch.getSketchType());
		assertEquals(3, sketch.getSketchSize());
		// The second segment spans half a degree of latitude, about 55600 m, so the total is about
		// 123600 m.
		assertEquals(68000 + 55600, sketch.getProfileLengthMeters(), 1300);
		BufferedImage image = render();
		// The first two points are the midpoints of the two segments; 52.55 N 5.0 E lies on
		// neither segment, so it must stay background.
		assertNotEquals(background, pixel(image, 52.3, 5.0), "first segment drawn");
		assertNotEquals(background, pixel(image, 52.55, 5.5), "second segment drawn");
		assertEquals(background, pixel(image, 52.55, 5.0));
	}

	@Test
	void polygonsPointsInterruptionAndDeletion() throws Exception {
		click(52.0, 4.5, InputEvent.SHIFT_DOWN_MASK);
		click(52.0, 5.5, 0);
		click(52.5, 5.0, 0);
		sketch.finalizeEditing();
		assertEquals(ShapeType.POLYGON, sketch.getSketchType());
		assertTrue(sketch.hasClosedPolygons());
		assertEquals(4, sketch.getSketchSize(), "three clicks and the closing vertex");

		click(52.6, 4.5, InputEvent.SHIFT_DOWN_MASK);
		click(52.6, 4.8, 0);
		// The second polygon has only two clicks when it is interrupted.
		sketch.interruptEditing();
		assertEquals(4, sketch.getSketchSize(), "the interrupted part is dropped, the finished polygon kept");

		click(52.0, 4.5, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
		click(52.5, 5.5, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
		// After the two point clicks, getGeoPoints holds exactly two entries in click order.
		assertEquals(2, sketch.getGeoPoints().length);
		assertEquals(52.5, sketch.getGeoPoints()[1].getLatitude(), 0.01);

		sketch.deleteSketch();
		assertTrue(sketch.isGeoMultiPointEmpty());
		// With no sketch left, the length is NaN rather than zero.
		assertTrue(Double.isNaN(sketch.getProfileLengthMeters()));
	}

	@Test
	void automaticPointModeCollectsEveryClick() throws Exception {
		// In automatic mode, clicks without modifier keys add to a sketch of the given type.
		sketch.setAutomaticEditingMode(ShapeType.POINT);
		click(52.0, 4.5, 0);
		click(52.2, 4.8, 0);
		click(52.4, 5.1, 0);
		assertEquals(3, sketch.getGeoPoints().length);

		sketch.setAutomaticEditingMode(ShapeType.LINE);
		click(52.0, 4.5, 0);
		click(52.0, 5.5, 0);
		assertTrue(sketch.isEditingMode());
		assertEquals(ShapeType.LINE, sketch.getSketchType());
		sketch.setAutomaticEditingMode(null);
		assertFalse(sketch.isEditingMode(), "switching the automatic mode off ends the sketch in progress");
		assertTrue(sketch.isGeoMultiPointEmpty(), "and drops its unfinished part");
	}

	@Test
	void aSketchWrittenToAShapeFileLoadsBackAsTheSameSketch() throws Exception {
		File shp = dir.resolve("sketch.shp").toFile();
		// The second layer stays off the map until the swap at the end, so it does not affect the
		// first render.
		SketchLayer loaded = new SketchLayer(map);

		click(52.0, 4.5, InputEvent.CTRL_DOWN_MASK);
		click(52.4, 5.5, 0);
		sketch.finalizeEditing();
		GeoDatum osgb = GeoDatum.get("Ordnance Survey Great Britain 1936");
		sketch.writeShapeFile(shp, osgb);
		loaded.loadShapeFile(shp, osgb);
		assertEquals(ShapeType.LINE, loaded.getSketchType());
		// A 1 m tolerance here, against 1e-6 for the WGS 1984 round trip below.
		assertEquals(sketch.getProfileLengthMeters(), loaded.getProfileLengthMeters(), 1);

		// drawn counterclockwise; the shape file holds the outer ring clockwise
		click(52.0, 4.5, InputEvent.SHIFT_DOWN_MASK);
		click(52.0, 5.5, 0);
		click(52.5, 5.0, 0);
		sketch.finalizeEditing();
		// The image is captured before writing, so the reloaded layer can be compared pixel for
		// pixel.
		BufferedImage drawn = render();
		sketch.writeShapeFile(shp, GeoDatum.WGS_1984);
		loaded.loadShapeFile(shp, GeoDatum.WGS_1984);
		assertEquals(ShapeType.POLYGON, loaded.getSketchType());
		assertTrue(loaded.hasClosedPolygons());
		assertEquals(sketch.getSketchSize(), loaded.getSketchSize());
		assertEquals(sketch.getProfileLengthMeters(), loaded.getProfileLengthMeters(), 1e-6);
		// The loaded layer takes the sketch layer's place, so the second render shows only the
		// reloaded polygon.
		map.remove(sketch);
		map.add(loaded, 0);
		BufferedImage reloaded = render();
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 400; x++)
				assertEquals(drawn.getRGB(x, y), reloaded.getRGB(x, y), "pixel " + x + "," + y);
	}

	@Test
	void modifierPolygonsAreDrawnDashedAndGiveTheirTooltips() throws Exception {
		int background = render().getRGB(200, 150);
		// A closed ring of five vertices spanning 4.6 to 5.4 E and 52.1 to 52.5 N, with the first
		// vertex repeated at the end.
		GeoMultiPoint square = new LargeGeoMultiPoint(GeoDatum.WGS_1984,
				new double[]{4.6, 4.6, 5.4, 5.4, 4.6}, new double[]{52.1, 52.5, 52.5, 52.1, 52.1}, 0, new int[1]);
		sketch.setModifierPolygons(List.of(new GeoMultiPoints(GeoDatum.WGS_1984, new GeoMultiPoint[]{square})), List.of("raise 2 m"));
		BufferedImage image = render();

		Point left = map.getProjection().forward(52.3, 4.6);
		int drawn = 0;
		// A solid edge would darken nearly all 60 pixels of this column along the left side; a
		// dashed one darkens only some of them.
		for (int y = left.y - 30; y < left.y + 30; y++)
			if (image.getRGB(left.x, y) != background) drawn++;
		assertTrue(drawn > 10 && drawn < 50, "a dashed edge: " + drawn + " of 60 pixels");
		// The square's interior stays background, so the polygon is outlined and not filled.
		assertEquals(background, pixel(image, 52.3, 5.0));

		String[] tip = new String[1];
		// The point lies 5 pixels inside the left edge, within the square.
		MouseEvent inside = new MouseEvent(map, MouseEvent.MOUSE_MOVED, 0, 0, left.x + 5, left.y, 0, false);
		// Polls up to 50 times at 100 ms, about five seconds, until a tooltip appears.
		for (int i = 0; i < 50 && tip[0] == null; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> tip[0] = map.getDefaultToolTipText(inside));
		}
		assertEquals("raise 2 m", tip[0]);
	}
}
