package nl.ixvodex.util.geodatum;

public class LargeGeoMultiPoint implements GeoMultiPoint {

	public LargeGeoMultiPoint(GeoDatum p0, double[] p1, double[] p2, int p3, int[] p4) {
		throw new UnsupportedOperationException("GAP");
	}
}
