package com.bbn.openmap.proj;

public class LLXY extends Cylindrical {

	public LLXY(com.bbn.openmap.LatLonPoint p0, double p1, int p2, int p3) {
		super(p0, p1, p2, p3, 0);
	}


}
