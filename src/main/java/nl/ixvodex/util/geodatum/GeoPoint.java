package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.Clasz;

/**
 * A point with x/y/z in its datum and its latitude/longitude in WGS 1984 degrees.
 */
public interface GeoPoint {

	Clasz<GeoPoint> clasz = Clasz.get(GeoPoint.class);

	double getLatitude();

	double getLongitude();

	double getX();

	double getY();

	double getZ();

	/** Great-circle distance to the other point. */
	default double metersTo(GeoPoint other) {
		// Works from latitude and longitude, so both points may be in any datum. z is ignored.
		return GeoPointUtils.distanceMeters(getLatitude(), getLongitude(), other.getLatitude(), other.getLongitude());
	}
}
