package nl.ixvodex.geomap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.proj.Mercator;
import com.bbn.openmap.proj.Orthographic;
import com.bbn.openmap.proj.Projection;

import org.junit.jupiter.api.Test;

/** The projection accelerators the painter draws through agree with their projections. */
class AcceleratorsTest {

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
				assertAgrees(mercator, accelerator, lat, lon + 360);
				assertAgrees(mercator, accelerator, lat, lon - 360);
			}
		assertAgrees(mercator, accelerator, 52, 365 + 360);
	}

	@Test
	void azimuthAcceleratorFollowsOrthographicOnScreen() {
		Orthographic orthographic = new Orthographic(new LatLonPoint(52, 5), 20000000, 400, 300);
		AzimuthProjectionAccelerator accelerator = new AzimuthProjectionAccelerator(orthographic);
		for (int x = 20; x < 400; x += 60)
			for (int y = 20; y < 300; y += 60) {
				LatLonPoint p = orthographic.inverse(x, y);
				assertAgrees(orthographic, accelerator, p.getLatitude(), p.getLongitude());
			}
	}
}
