package com.bbn.openmap.omGraphics;

public class OMRect2D extends OMRect {

	public OMRect2D(double p0, double p1, double p2, double p3, int p4) {
		super(p0, p1, p2, p3, p4);
		throw new UnsupportedOperationException("GAP");
	}
}
