package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.Clasz;

public interface GeoPoint {

	Clasz<GeoPoint> clasz = null;

	default double getLatitude() {
		throw new UnsupportedOperationException("GAP");
	}

	default double getLongitude() {
		throw new UnsupportedOperationException("GAP");
	}

	default double getX() {
		throw new UnsupportedOperationException("GAP");
	}

	default double getY() {
		throw new UnsupportedOperationException("GAP");
	}

	default double getZ() {
		throw new UnsupportedOperationException("GAP");
	}

	default double metersTo(GeoPoint p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
