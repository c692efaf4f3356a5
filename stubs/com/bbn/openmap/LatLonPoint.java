// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap;

/**
 * A latitude/longitude in decimal degrees, with the same point in radians kept in {@link #radlat_} and
 * {@link #radlon_}. The latitude is clamped to plus or minus 90 and the longitude wrapped into -180..180.
 */
public class LatLonPoint {

	/** Latitude in radians, kept in step with the latitude in degrees. */
	public double radlat_;

	/** Longitude in radians, kept in step with the longitude in degrees. */
	public double radlon_;

	private double lat;
	private double lon;

	public LatLonPoint() {
		this(0, 0);
	}

	public LatLonPoint(double latitude, double longitude) {
		setLatLon(latitude, longitude);
	}

	public double getLatitude() {
		return lat;
	}

	public double getLongitude() {
		return lon;
	}

	public void setLatLon(LatLonPoint point) {
		setLatLon(point.lat, point.lon);
	}

	public void setLatLon(double latitude, double longitude) {
		setLatitude(latitude);
		setLongitude(longitude);
	}

	public void setLatitude(double latitude) {
		lat = Math.max(-90, Math.min(90, latitude));
		radlat_ = Math.toRadians(lat);
	}

	public void setLongitude(double longitude) {
		// Values inside -180..180 are kept as given, so 180 stays 180.
		lon = longitude < -180 || longitude > 180 ? Math.IEEEremainder(longitude, 360) : longitude;
		radlon_ = Math.toRadians(lon);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof LatLonPoint)) return false;
		LatLonPoint other = (LatLonPoint) o;
		return Double.compare(lat, other.lat) == 0 && Double.compare(lon, other.lon) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(lat) + Double.hashCode(lon);
	}

	@Override
	public String toString() {
		return "LatLonPoint[lat=" + lat + ",lon=" + lon + "]";
	}
}
