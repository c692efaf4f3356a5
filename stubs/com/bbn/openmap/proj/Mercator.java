// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap.proj;

import com.bbn.openmap.LatLonPoint;

import java.awt.Point;

/**
 * Spherical Mercator projection, the one tile servers use: y grows with ln(tan(pi/4 + lat/2)), and latitudes
 * beyond about 85.05 degrees, where the world map becomes square, are drawn at that latitude.
 */
public class Mercator extends Cylindrical {

	private static final int MERCATOR_TYPE = 1;

	/** The latitude (radians) where the Mercator world map is as high as it is wide. */
	private static final double MAX_LAT = Math.atan(Math.sinh(Math.PI));

	/** Vertical pixel centre of the view. */
	protected int hy;

	/** Horizontal pixel centre of the view. */
	protected int wx;

	/** ln(tan(pi/4 + ctrLat/2)), the Mercator y of the centre on a planet of radius 1. */
	private double logTanCtrLat;

	public Mercator(LatLonPoint center, double scale, int width, int height) {
		super(center, scale, width, height, MERCATOR_TYPE);
	}

	@Override
	protected void computeParameters() {
		super.computeParameters();
		wx = width / 2;
		hy = height / 2;
		logTanCtrLat = Math.log(Math.tan(Math.PI / 4 + ctrLat / 2));
	}

	/** Clamps a latitude in radians to the latitudes the Mercator map shows. */
	public double normalize_latitude(double lat) {
		return Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
	}

	@Override
	public Point forward(double lat, double lon, Point result, boolean isRadian) {
		if (!isRadian) {
			lat = ProjMath.degToRad(lat);
			lon = ProjMath.degToRad(lon);
		}
		lat = normalize_latitude(lat);
		// The difference from the centre is wrapped, so points across the date line land next to the centre.
		result.x = wx + toPixel(scaled_radius * wrap_longitude(wrap_longitude(lon) - ctrLon));
		result.y = hy - toPixel(scaled_radius * (Math.log(Math.tan(Math.PI / 4 + lat / 2)) - logTanCtrLat));
		return result;
	}

	@Override
	public LatLonPoint inverse(int x, int y, LatLonPoint result) {
		double lon = (x - wx) / scaled_radius + ctrLon;
		double lat = Math.PI / 2 - 2 * Math.atan(Math.exp(-((hy - y) / scaled_radius + logTanCtrLat)));
		result.setLatLon(ProjMath.radToDeg(lat), ProjMath.radToDeg(lon));
		return result;
	}
}
