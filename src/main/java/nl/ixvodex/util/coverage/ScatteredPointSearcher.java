package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.GeoDatum;

public class ScatteredPointSearcher {

	public ScatteredPointSearcher(Geometry p0, GeoDatum p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public int findClosestPoints(double p0, double p1, int p2, int p3, int p4, int p5, double p6, int p7, int[] p8, int p9, int[] p10, double[] p11, boolean p12) {
		throw new UnsupportedOperationException("GAP");
	}
}
