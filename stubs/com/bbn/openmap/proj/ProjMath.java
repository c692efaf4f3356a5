package com.bbn.openmap.proj;

public class ProjMath {

	public static double degToRad(double p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static double radToDeg(double p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
