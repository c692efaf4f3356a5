package com.bbn.openmap.proj;

import com.bbn.openmap.LatLonPoint;

public class LLXYView extends LLXY {

	public LLXYView(LatLonPoint p0, double p1, int p2, int p3) {
		super(p0, p1, p2, p3);
		throw new UnsupportedOperationException("GAP");
	}
}
