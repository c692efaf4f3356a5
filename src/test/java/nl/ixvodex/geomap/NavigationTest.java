/*
 * Drives a GUI map through its toolbar, synthetic mouse and wheel events, and named zoom extents,
 * and checks the projection after each step. Every touch of the map or toolbar goes through onEdt,
 * so Swing state is only changed on the event thread. The test thread waits with settle for
 * animated pans and zooms to finish. Projections are cloned before comparison, so later changes to
 * the map do not alter a snapshot.
 */
package nl.ixvodex.geomap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.Layer;
import com.bbn.openmap.event.MapMouseSupport;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.omGraphics.OMRect;
import com.bbn.openmap.proj.Mercator;
import com.bbn.openmap.proj.Projection;

import nl.ixvodex.util.ThreadUtils;

import org.junit.jupiter.api.Test;

/** J3: navigating with the toolbar, the mouse and named extents on a map used as GUI. */
class NavigationTest {

	/**
	 * Set by each test on the event thread and shared with the helpers below.
	 */
	private BufferedMapBeanx map;
	private MapBeanToolBar toolBar;

	private static <T> T onEdt(Callable<T> callable) throws Exception {
		return TestMaps.onEdt(callable);
	}

	private void click(String toolTipKey) throws Exception {
		TestMaps.click(toolBar, toolTipKey);
	}

	/**
	 * Sends a press, one drag to the midpoint, a drag to the end and a release. For (100,100) to
	 * (200,160) the midpoint is (150,130).
	 */
	private void drag(Point from, Point to) throws Exception {
		onEdt(() -> {
			map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, from.x, from.y, 1, false, MouseEvent.BUTTON1));
			map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, (from.x + to.x) / 2, (from.y + to.y) / 2, 0, false, MouseEvent.NOBUTTON));
			map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, to.x, to.y, 0, false, MouseEvent.NOBUTTON));
			map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_RELEASED, 0, 0, to.x, to.y, 1, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	/** Paints until the animation has ended, then waits a second so the next change gets its own history entry. */
	private void settle() throws Exception {
		// Gives up after 500 rounds of at least 10 ms, after which the assertion fails if the map
		// is still animating.
		for (int i = 0; i < 500 && onEdt(() -> map.isPanningOrZooming()); i++) {
			onEdt(() -> TestMaps.render(map));
			Thread.sleep(10);
		}
		assertFalse(onEdt(() -> map.isPanningOrZooming()));
		Thread.sleep(1100);
	}

	private Projection projection() throws Exception {
		// A clone, so the snapshot keeps its scale and centre while the map moves on.
		return onEdt(() -> map.getProjection().makeClone());
	}

	@Test
	void zoomPanHistoryWheelExtentsAndResize() throws Exception {
		onEdt(() -> {
			map = new BufferedMapBeanx();
			map.setProjection(new Mercator(new LatLonPoint(52, 5), 2000000, 400, 300));
			map.setBounds(0, 0, 400, 300);
			// The toolbar's listener does nothing; the test only presses its buttons.
			toolBar = new MapBeanToolBar(map, e -> { });
			return null;
		});
		settle();
		Projection start = projection();

		// Zoom in to a dragged rectangle.
		click("MapBeanToolBar.ZoomIn");
		assertEquals(BufferedMapBeanx.ZOOM_IN_MODE, (int) onEdt(() -> map.getMode()));
		// The dragged rectangle spans 100 by 60 pixels around (150,130). Fitting it into 400 by
		// 300 needs at most a quarter of the width (100/400), so the new scale is about a quarter
		// of the old one, well under half.
		LatLonPoint rectangleCentre = start.inverse(150, 130);
		drag(new Point(100, 100), new Point(200, 160));
		settle();
		Projection zoomed = projection();
		assertTrue(zoomed.getScale() < start.getScale() / 2);
		assertEquals(rectangleCentre.getLatitude(), zoomed.getCenter().getLatitude(), 0.01);
		assertEquals(rectangleCentre.getLongitude(), zoomed.getCenter().getLongitude(), 0.01);

		// Back and forward through the history.
		click("MapBeanToolBar.Back");
		// Checked straight after the click, without settle, so Back is expected to restore the
		// earlier scale at once.
		assertEquals(start.getScale(), projection().getScale(), start.getScale() * 1e-6);
		click("MapBeanToolBar.Forward");
		assertEquals(zoomed.getScale(), projection().getScale(), zoomed.getScale() * 1e-6);
		// Waits so the pan below gets its own history entry.
		Thread.sleep(1100);

		// Pan: the point grabbed stays under the pointer.
		click("MapBeanToolBar.Pan");
		// (200,150) is the centre of the view. After the drag to (260,120), that place must lie
		// under the pointer within one pixel.
		LatLonPoint grabbed = zoomed.inverse(200, 150);
		drag(new Point(200, 150), new Point(260, 120));
		Point grabbedNow = projection().forward(grabbed);
		assertEquals(260, grabbedNow.x, 1);
		assertEquals(120, grabbedNow.y, 1);

		// The wheel zooms about the pointer.
		Projection beforeWheel = projection();
		LatLonPoint underPointer = beforeWheel.inverse(100, 80);
		onEdt(() -> {
			// A wheel rotation of -2 at (100,80) is expected to zoom in, keeping the place under
			// (100,80) at the same pixel.
			map.dispatchEvent(new MouseWheelEvent(map, MouseEvent.MOUSE_WHEEL, 0, 0, 100, 80, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -2));
			return null;
		});
		settle();
		Projection afterWheel = projection();
		assertTrue(afterWheel.getScale() < beforeWheel.getScale());
		Point pointerNow = afterWheel.forward(underPointer);
		assertEquals(100, pointerNow.x, 1);
		assertEquals(80, pointerNow.y, 1);

		// Named extents: the combo box appears with two of them and zooms to the one chosen.
		OMRect holland = new OMRect(53.5, 3.5, 50.7, 7.2, 0);
		onEdt(() -> {
			map.addZoomExtent("nl", "Netherlands", holland);
			map.addZoomExtent("ams", "Amsterdam", new OMRect(52.45, 4.75, 52.3, 5.05, 0));
			// The combo box is only checked after a projection change is fired.
			map.fireProjectionChanged();
			return null;
		});
		JComboBox<?> extents = onEdt(() -> {
			for (Component c : toolBar.getComponents())
				if (c instanceof JComboBox) return (JComboBox<?>) c;
			return null;
		});
		assertTrue(onEdt(() -> extents.isVisible()));
		onEdt(() -> {
			// Index 0 is the first extent added, "nl". The map's extent must then contain all of
			// its bounds, with 1e-6 of slack.
			extents.setSelectedIndex(0);
			return null;
		});
		OMRect extent = onEdt(() -> map.getExtent());
		assertTrue(extent.getNorthLat() >= 53.5 - 1e-6 && extent.getSouthLat() <= 50.7 + 1e-6);
		assertTrue(extent.getWestLon() <= 3.5 + 1e-6 && extent.getEastLon() >= 7.2 - 1e-6);

		// A resized window reaches the projection, also after the named extents are removed.
		onEdt(() -> {
			// The extents are removed before the resize, so the 500 by 350 size must reach the
			// projection without them.
			map.removeAllZoomExtents();
			map.setBounds(0, 0, 500, 350);
			map.fireProjectionChanged();
			return null;
		});
		assertEquals(500, projection().getWidth());
		assertEquals(350, projection().getHeight());
	}

	/** A layer that takes the given time to paint. */
	private static final class SlowLayer extends Layer implements LayerPainter {
		/**
		 * volatile so a new delay set by the test is seen by whichever thread paints the layer.
		 */
		volatile long millis;

		@Override
		public void projectionChanged(ProjectionEvent event) {
		}

		@Override
		public void paint(Graphics2D g, boolean paintFill, boolean paintLine) {
			if (paintLine) ThreadUtils.sleep((int) millis);
		}
	}

	@Test
	void aMapThatPaintsSlowlyAfterAPanJumpsToTheWheelScale() throws Exception {
		SlowLayer slow = new SlowLayer();
		onEdt(() -> {
			map = new BufferedMapBeanx();
			map.setProjection(new Mercator(new LatLonPoint(52, 5), 2000000, 400, 300));
			map.setBounds(0, 0, 400, 300);
			map.add(slow);
			slow.millis = 30;
			return TestMaps.render(map);
		});
		double scale = onEdt(() -> {
			// The centre is moved and then painted slowly (150 ms) before the wheel turns. The
			// scale is read in the same event-thread task, so no animation frame can run in
			// between.
			map.setCenter(52.1, 5.1);
			slow.millis = 150;
			TestMaps.render(map);
			map.dispatchEvent(new MouseWheelEvent(map, MouseEvent.MOUSE_WHEEL, 0, 0, 100, 80, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -2));
			return map.getProjection().getScale();
		});
		assertTrue(scale < 2000000, "a paint of 150 ms leaves no room for an animation, so the wheel zooms at once");
		// Lets any animation end before the test finishes.
		settle();
	}

	@Test
	void aZoomDragDrawsItsRectangleWhenAMapMouseListenerTakesReleases() throws Exception {
		BufferedImage image = onEdt(() -> {
			map = TestMaps.newMap(400, 300, 52, 5, 2000000);
			// An instance initialiser replaces the mouse support with one whose release handler
			// reports the event as taken. Only a press and a drag are sent, so the rectangle must
			// be drawn during the drag.
			ZoomMouseMode zoom = new ZoomMouseMode(true) {
				{
					mouseSupport = new MapMouseSupport() {
						@Override
						public boolean fireMapMouseReleased(MouseEvent event) {
							return true;
						}
					};
				}
			};
			map.addMouseListener(zoom);
			map.addMouseMotionListener(zoom);
			map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 100, 100, 1, false, MouseEvent.BUTTON1));
			map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 200, 160, 0, false, MouseEvent.NOBUTTON));
			return TestMaps.render(map);
		});
		// The drag runs from (100,100) to (200,160), so black is expected on the top edge near y
		// 100, between x 120 and 180.
		assertTrue(TestMaps.hasColor(image, Color.BLACK, 120, 180, 99, 101), "the rectangle's top edge");
	}
}
