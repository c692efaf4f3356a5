/*
 * Checks the package's WebMercator and FixedLLXY on a 400 by 300 view centred on 52 N, 5 E: the
 * centre lands at the middle pixel, and a forward then inverse round trip returns the place within
 * 0.01 degree.
 */
package nl.ixvodex.geomap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.proj.Mercator;

import org.junit.jupiter.api.Test;

/** The package's own projections map a known lat/lon to the expected pixel and back. */
class ProjectionsTest {

	@Test
	void webMercatorAgreesWithMercatorAndInvertsItsPixels() {
		LatLonPoint centre = new LatLonPoint(52, 5);
		WebMercator webMercator = new WebMercator(centre, 1000000, 400, 300);
		Mercator mercator = new Mercator(centre, 1000000, 400, 300);
		assertEquals(new Point(200, 150), webMercator.forward(52, 5));
		// WebMercator must match OpenMap's Mercator pixel for pixel at a point away from the
		// centre.
		assertEquals(mercator.forward(53, 7), webMercator.forward(53, 7));
		LatLonPoint back = webMercator.inverse(webMercator.forward(53, 7));
		assertEquals(53, back.getLatitude(), 0.01);
		assertEquals(7, back.getLongitude(), 0.01);
	}

	@Test
	void fixedLlxyPutsTheCentreInTheMiddleAndDegreesLinearly() {
		FixedLLXY llxy = new FixedLLXY(new LatLonPoint(52, 5), 1000000, 400, 300);
		assertEquals(new Point(200, 150), llxy.forward(52, 5));
		Point east = llxy.forward(52, 6);
		Point north = llxy.forward(53, 5);
		// One degree east and one degree north move the same number of pixels, so degrees map
		// linearly with equal scale on both axes.
		assertEquals(east.x - 200, 150 - north.y);
		LatLonPoint back = llxy.inverse(east.x, north.y);
		assertEquals(53, back.getLatitude(), 0.01);
		assertEquals(6, back.getLongitude(), 0.01);
	}
}
