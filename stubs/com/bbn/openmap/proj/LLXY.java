// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap.proj;

import com.bbn.openmap.LatLonPoint;

import java.awt.Point;

/** Equirectangular projection: x and y grow linearly with longitude and latitude. */
public class LLXY extends Cylindrical {

	private static final int LLXY_TYPE = 6304;

	public LLXY(LatLonPoint center, double scale, int width, int height) {
		super(center, scale, width, height, LLXY_TYPE);
	}

	@Override
	public Point forward(double lat, double lon, Point result, boolean isRadian) {
		if (!isRadian) {
			lat = ProjMath.degToRad(lat);
			lon = ProjMath.degToRad(lon);
		}
		lat = Math.max(-Math.PI / 2, Math.min(Math.PI / 2, lat));
		result.x = width / 2 + toPixel(scaled_radius * wrap_longitude(wrap_longitude(lon) - ctrLon));
		result.y = height / 2 + toPixel(scaled_radius * (ctrLat - lat));
		return result;
	}

	@Override
	public LatLonPoint inverse(int x, int y, LatLonPoint result) {
		double lat = ctrLat + (height / 2 - y) / scaled_radius;
		double lon = ctrLon + (x - width / 2) / scaled_radius;
		result.setLatLon(ProjMath.radToDeg(lat), ProjMath.radToDeg(lon));
		return result;
	}
}
