package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.Clasz;

public class Wgs1984Point implements GeoPoint {

	public static Clasz<Wgs1984Point> clasz = null;

	public Wgs1984Point(double p0, double p1) {
		throw new UnsupportedOperationException("GAP");
	}
}
