package com.bbn.openmap.omGraphics;

public class OMRect {

	public OMRect(double p0, double p1, double p2, double p3, int p4) {
		throw new UnsupportedOperationException("GAP");
	}

	public double getEastLon() {
		throw new UnsupportedOperationException("GAP");
	}

	public double getNorthLat() {
		throw new UnsupportedOperationException("GAP");
	}

	public double getSouthLat() {
		throw new UnsupportedOperationException("GAP");
	}

	public double getWestLon() {
		throw new UnsupportedOperationException("GAP");
	}
}
