/*
 * Holds a latitude and longitude in degrees and presents them through GeoPoint both by name and as
 * plane coordinates, x being longitude and y latitude.
 */
package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.Clasz;

/**
 * An immutable WGS 1984 point: x = longitude, y = latitude in degrees, z = 0.
 */
public final class Wgs1984Point implements GeoPoint {

	public static final Clasz<Wgs1984Point> clasz = Clasz.get(Wgs1984Point.class);

	private final double latitude;
	private final double longitude;

	/**
	 * Arguments come latitude first, the reverse of the x, y order of getX and getY.
	 */
	public Wgs1984Point(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	@Override
	public double getX() {
		return longitude;
	}

	@Override
	public double getY() {
		return latitude;
	}

	@Override
	public double getZ() {
		return 0;
	}
}
