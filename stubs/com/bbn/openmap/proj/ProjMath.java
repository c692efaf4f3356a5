// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap.proj;

/** Angle conversions used by the projections. */
public class ProjMath {

	private ProjMath() {}

	public static double degToRad(double degrees) {
		return Math.toRadians(degrees);
	}

	public static double radToDeg(double radians) {
		return Math.toDegrees(radians);
	}
}
