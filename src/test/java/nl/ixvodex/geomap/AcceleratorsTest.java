/*
 * Checks that the projection accelerators agree with the OpenMap projections they wrap. Forward
 * projection is compared point by point for Mercator and Orthographic, and the orthographic
 * inverse is checked by projecting its result back. The tests also cover shapes on both sides of
 * longitude 180, a minimum-size check on a shape stored past 180, and whether probable visibility
 * follows a changed projection once the accelerator is marked dirty.
 */
package nl.ixvodex.geomap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.proj.Mercator;
import com.bbn.openmap.proj.Orthographic;
import com.bbn.openmap.proj.Proj;
import com.bbn.openmap.proj.Projection;

import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;

import org.junit.jupiter.api.Test;

/** The projection accelerators the painter draws through agree with their projections. */
class AcceleratorsTest {

	/**
	 * Projects one point both ways and allows x and y each to differ by at most one pixel. The
	 * accelerator writes into a Point the caller supplies instead of returning a new one.
	 */
	private static void assertAgrees(Projection projection, ProjectionAccelerator accelerator, double lat, double lon) {
		Point expected = projection.forward(lat, lon);
		Point actual = new Point();
		accelerator.forward(lat, lon, actual);
		assertEquals(expected.x, actual.x, 1, "x of " + lat + ", " + lon);
		assertEquals(expected.y, actual.y, 1, "y of " + lat + ", " + lon);
	}

	@Test
	void cylindricalAcceleratorFollowsMercatorForAnyLongitudeNotation() {
		Mercator mercator = new Mercator(new LatLonPoint(52, 5), 2000000, 400, 300);
		CylindricalProjectionAccelerator accelerator = new CylindricalProjectionAccelerator(mercator);
		for (double lat = 51.7; lat <= 52.3; lat += 0.15)
			for (double lon = 4.2; lon <= 5.8; lon += 0.4) {
				assertAgrees(mercator, accelerator, lat, lon);
				// Longitudes shifted by plus or minus 360 must land on the same pixel as the plain
				// longitude.
				assertAgrees(mercator, accelerator, lat, lon + 360);
				assertAgrees(mercator, accelerator, lat, lon - 360);
			}
		// 365 + 360 is 725 degrees, which wraps twice to 5 E, the map centre.
		assertAgrees(mercator, accelerator, 52, 365 + 360);
	}

	@Test
	void azimuthAcceleratorFollowsOrthographicOnScreen() {
		Orthographic orthographic = new Orthographic(new LatLonPoint(52, 5), 20000000, 400, 300);
		AzimuthProjectionAccelerator accelerator = new AzimuthProjectionAccelerator(orthographic);
		for (int x = 20; x < 400; x += 60)
			for (int y = 20; y < 300; y += 60) {
				// Taking each test point from the projection's own inverse of an on-screen pixel
				// keeps every lat/lon on the visible hemisphere.
				LatLonPoint p = orthographic.inverse(x, y);
				assertAgrees(orthographic, accelerator, p.getLatitude(), p.getLongitude());
			}
	}

	@Test
	void azimuthAcceleratorInvertsPixelsNearTheDateLineAndThePole() {
		for (LatLonPoint centre : new LatLonPoint[]{new LatLonPoint(60, 170), new LatLonPoint(90, 0)}) {
			Orthographic orthographic = new Orthographic(centre, 20000000, 400, 300);
			AzimuthProjectionAccelerator accelerator = new AzimuthProjectionAccelerator(orthographic);
			for (int x = 0; x < 400; x += 5)
				for (int y = 0; y < 300; y += 5) {
					LatLonPoint p = accelerator.inverse(x, y, new LatLonPoint());
					// the bilinear grid is coarse in the cells at the pole itself
					if (Math.abs(p.getLatitude()) > 88) continue;
					// The accelerator's inverse, projected forward again by the real projection,
					// must fall within 4 pixels of the pixel it came from.
					assertTrue(orthographic.forward(p).distance(x, y) < 4, centre + ": " + x + ", " + y + " inverts to " + p);
				}
		}
	}

	@Test
	void aViewAcrossTheDateLineShowsShapesOnBothSidesButNotTheFarSide() {
		BufferedMapBeanx map = TestMaps.newMap(400, 300, 0, 180, 20000000);
		// Both the map's own projection and an orthographic one are centred on 0, 180.
		for (Projection projection : new Projection[]{map.getProjection(), new Orthographic(new LatLonPoint(0, 180), 20000000, 400, 300)}) {
			map.setProjection(projection);
			assertTrue(map.isShapeProbablyVisible(RenderTest.points(177.0, -1.0, 179.0, 1.0)), "west of 180 in " + projection);
			assertTrue(map.isShapeProbablyVisible(RenderTest.points(-179.0, -1.0, -177.0, 1.0)), "east of 180 in " + projection);
			// 0, 0 is exactly opposite 0, 180 on the globe, so a shape there must not count as
			// visible.
			assertFalse(map.isShapeProbablyVisible(RenderTest.points(-1.0, -1.0, 1.0, 1.0)), "far side in " + projection);
		}
	}

	@Test
	void azimuthSizeTestOfAShapeStoredPast180() {
		AzimuthProjectionAccelerator accelerator = new AzimuthProjectionAccelerator(new Orthographic(new LatLonPoint(0, 180), 20000000, 400, 300));
		// one degree is about 20 pixels here
		GeoMultiPoints shapes = new GeoMultiPoints(GeoDatum.WGS_1984, new GeoMultiPoint[]{RenderTest.points(179.5, -0.5, 180.5, 0.5)});
		// The box is stored from 179.5 to 180.5, so it must measure about one degree (some 20
		// pixels) and not a span around the globe.
		assertTrue(accelerator.hasMinSize(shapes, 15));
		assertFalse(accelerator.hasMinSize(shapes, 40));
	}

	@Test
	void probableVisibilityIsFirstComputedForTheCurrentProjection() {
		Mercator mercator = new Mercator(new LatLonPoint(52, 5), 2000000, 400, 300);
		Orthographic orthographic = new Orthographic(new LatLonPoint(52, 5), 2000000, 400, 300);
		for (ProjectionAccelerator accelerator : new ProjectionAccelerator[]{new CylindricalProjectionAccelerator(mercator), new AzimuthProjectionAccelerator(orthographic)}) {
			// the ranges as both accelerators read them: minLat, maxLat, minLon, maxLon
			assertTrue(accelerator.isProbablyVisible(51.9, 52.1, 4.9, 5.1), "first query of " + accelerator);
			// 42, 12 lies well outside a view centred on 52, 5.
			assertFalse(accelerator.isProbablyVisible(41.9, 42.1, 11.9, 12.1));
			((Proj) accelerator.getProjection()).setCenter(42, 12);
			// After the centre is moved, the test expects the new view to be used only once
			// markDirty has been called.
			accelerator.markDirty();
			assertTrue(accelerator.isProbablyVisible(41.9, 42.1, 11.9, 12.1), "after a change of " + accelerator);
		}
	}
}
