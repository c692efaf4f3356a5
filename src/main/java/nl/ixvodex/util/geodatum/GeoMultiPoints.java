package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.Clasz;

public class GeoMultiPoints {

	public static Clasz<GeoMultiPoints> clasz = null;

	public static GeoMultiPoints NONE = null;

	public GeoMultiPoints(GeoDatum p0, GeoMultiPoint[] p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public void calculateQuarterSizeResolutions() {
		throw new UnsupportedOperationException("GAP");
	}

	public GeoMultiPoint get(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public double getMaxX() {
		throw new UnsupportedOperationException("GAP");
	}

	public double getMaxY() {
		throw new UnsupportedOperationException("GAP");
	}

	public double getMinX() {
		throw new UnsupportedOperationException("GAP");
	}

	public double getMinY() {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean isEmpty() {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean isVisible(double p0, double p1, double p2, double p3) {
		throw new UnsupportedOperationException("GAP");
	}

	public int size() {
		throw new UnsupportedOperationException("GAP");
	}

	public GeoMultiPoint[] toArray() {
		throw new UnsupportedOperationException("GAP");
	}
}
