package nl.ixvodex.util.geodatum;

/**
 * Converts the points of a rotated pole datum: x = rotated longitude, y = rotated latitude in degrees.
 */
public final class RotatedPolePointFactory extends GeoDatum.PointFactory {
	// sine and cosine of the pole latitude, and the longitude the rotated prime meridian points to
	private final double sinPole;
	private final double cosPole;
	private final double lon0;

	/**
	 * The rotated north pole lies at poleLatitude/poleLongitude (WGS 1984 degrees); the rotated origin lies at
	 * latitude 90 - poleLatitude on longitude poleLongitude + 180, and the true north pole on rotated longitude 0.
	 */
	RotatedPolePointFactory(double poleLatitude, double poleLongitude) {
		sinPole = Math.sin(Math.toRadians(poleLatitude));
		cosPole = Math.cos(Math.toRadians(poleLatitude));
		// lon0 may lie beyond 180. toXY subtracts it before the trigonometry and toLatLong
		// normalizes the result, so it is kept as is.
		lon0 = poleLongitude + 180;
	}

	@Override
	void toLatLong(double x, double y, EditableGeoPoint point) {
		double rLon = Math.toRadians(x), rLat = Math.toRadians(y);
		double cx = Math.cos(rLat) * Math.cos(rLon), cy = Math.cos(rLat) * Math.sin(rLon), cz = Math.sin(rLat);
		// Rotates the unit vector about the y axis by 90 - poleLatitude degrees. toXY applies the
		// transposed, that is inverse, rotation, so the two methods undo each other.
		double gx = cx * sinPole - cz * cosPole;
		double gz = cx * cosPole + cz * sinPole;
		// Rounding can push gz just past ±1, where Math.asin returns NaN; the clamp keeps the
		// poles at ±90.
		point.latitude = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, gz))));
		point.longitude = normalizeLongitude(Math.toDegrees(Math.atan2(cy, gx)) + lon0);
	}

	@Override
	void toXY(double latitude, double longitude, EditableGeoPoint point) {
		double lat = Math.toRadians(latitude), lon = Math.toRadians(longitude - lon0);
		double cx = Math.cos(lat) * Math.cos(lon), cy = Math.cos(lat) * Math.sin(lon), cz = Math.sin(lat);
		double rx = cx * sinPole + cz * cosPole;
		double rz = -cx * cosPole + cz * sinPole;
		// atan2 already yields -180..180, so x needs no normalizing.
		point.x = Math.toDegrees(Math.atan2(cy, rx));
		point.y = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, rz))));
	}

	private static double normalizeLongitude(double longitude) {
		// Java's % keeps the sign of the dividend, so result lies in (-360, 360) and the negative
		// case adds 180. E.g. 190 gives 10 - 180 = -170, and -200 gives -20 + 180 = 160.
		double result = (longitude + 180) % 360;
		return result < 0 ? result + 180 : result - 180;
	}
}
