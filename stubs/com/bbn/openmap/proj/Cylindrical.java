// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap.proj;

import com.bbn.openmap.LatLonPoint;

/** Base of the projections whose meridians are vertical lines at equal distances. */
public abstract class Cylindrical extends Proj {

	/**
	 * @param type a projection type number; this stand-in tells projections apart by class and ignores it
	 */
	public Cylindrical(LatLonPoint center, double scale, int width, int height, int type) {
		super(center, scale, width, height);
	}

	/** The planet's radius in pixels at scale 1. */
	public double getPlanetPixelRadius() {
		return PLANET_PIXEL_RADIUS;
	}

	/** Wraps a longitude in radians into -pi..pi. */
	public double wrap_longitude(double lon) {
		return lon < -Math.PI || lon > Math.PI ? Math.IEEEremainder(lon, 2 * Math.PI) : lon;
	}
}
