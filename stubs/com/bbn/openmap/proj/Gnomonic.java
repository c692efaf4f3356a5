package com.bbn.openmap.proj;

import com.bbn.openmap.LatLonPoint;

public class Gnomonic extends Proj {

	public Gnomonic(LatLonPoint p0, double p1, int p2, int p3) {
		throw new UnsupportedOperationException("GAP");
	}
}
