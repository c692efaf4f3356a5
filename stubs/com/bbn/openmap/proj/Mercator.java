package com.bbn.openmap.proj;

import com.bbn.openmap.LatLonPoint;

public class Mercator extends Cylindrical {

	public int hy;

	public int wx;

	public Mercator(LatLonPoint p0, double p1, int p2, int p3) {
		super(p0, p1, p2, p3, 0);
		throw new UnsupportedOperationException("GAP");
	}

	public double normalize_latitude(double p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public double wrap_longitude(double p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
