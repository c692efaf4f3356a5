// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap.proj;

import com.bbn.openmap.LatLonPoint;

/**
 * Orthographic projection: the planet as seen from far away above the centre. Points on the far side are drawn
 * on the horizon; pixels off the planet invert to the centre.
 */
public class Orthographic extends Proj.Azimuthal {

	public Orthographic(LatLonPoint center, double scale, int width, int height) {
		super(center, scale, width, height);
	}

	@Override
	double radius(double c) {
		return Math.sin(Math.min(c, Math.PI / 2));
	}

	@Override
	double distance(double rho) {
		return rho > 1 ? Double.NaN : Math.asin(rho);
	}
}
