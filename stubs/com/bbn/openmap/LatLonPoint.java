package com.bbn.openmap;

public class LatLonPoint {

	public double radlat_;

	public double radlon_;

	public LatLonPoint() {
		throw new UnsupportedOperationException("GAP");
	}

	public LatLonPoint(double p0, double p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public double getLatitude() {
		throw new UnsupportedOperationException("GAP");
	}

	public double getLongitude() {
		throw new UnsupportedOperationException("GAP");
	}

	public void setLatLon(LatLonPoint p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setLatLon(double p0, double p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setLatitude(double p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setLongitude(double p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
