package com.bbn.openmap.proj;

import com.bbn.openmap.LatLonPoint;

public abstract class Cylindrical extends Proj {

	public double ctrLat;

	public double ctrLon;

	public double scaled_radius;

	public int height;

	public int width;

	public Cylindrical(LatLonPoint p0, double p1, int p2, int p3, int p4) {
		throw new UnsupportedOperationException("GAP");
	}

	protected void computeParameters() {
		throw new UnsupportedOperationException("GAP");
	}

	public double getPlanetPixelRadius() {
		throw new UnsupportedOperationException("GAP");
	}

	public double wrap_longitude(double p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
