package com.bbn.openmap.proj;

import com.bbn.openmap.LatLonPoint;

public class Orthographic extends Proj {

	public Orthographic(LatLonPoint p0, double p1, int p2, int p3) {
		throw new UnsupportedOperationException("GAP");
	}
}
