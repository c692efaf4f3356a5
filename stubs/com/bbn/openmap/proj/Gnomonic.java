// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap.proj;

import com.bbn.openmap.LatLonPoint;

/**
 * Gnomonic projection: the planet seen from its centre on a plane touching it at the map centre, so great circles
 * are straight lines. Points a quarter circle or more away are drawn far off in their direction.
 */
public class Gnomonic extends Proj.Azimuthal {

	/** Angular distances are capped just short of a quarter circle, where the projection goes to infinity. */
	private static final double MAX_DISTANCE = Math.PI / 2 - 1e-3;

	public Gnomonic(LatLonPoint center, double scale, int width, int height) {
		super(center, scale, width, height);
	}

	@Override
	double radius(double c) {
		return Math.tan(Math.min(c, MAX_DISTANCE));
	}

	@Override
	double distance(double rho) {
		return Math.atan(rho);
	}
}
