package nl.ixvodex.util.geodatum;

/**
 * A geodetic datum with its own x/y coordinates, convertible to and from WGS 1984 latitude and longitude.
 */
public final class GeoDatum {

	/** Converts between the x/y of a datum and WGS 1984 latitude/longitude, writing into the given point. */
	abstract static class PointFactory {
		abstract void toLatLong(double x, double y, EditableGeoPoint point);

		abstract void toXY(double latitude, double longitude, EditableGeoPoint point);
	}

	/** x = longitude, y = latitude in degrees. */
	public static final GeoDatum WGS_1984 = new GeoDatum("WGS 1984", false, new PointFactory() {
		@Override
		void toLatLong(double x, double y, EditableGeoPoint point) {
			point.latitude = y;
			point.longitude = x;
		}

		@Override
		void toXY(double latitude, double longitude, EditableGeoPoint point) {
			point.x = longitude;
			point.y = latitude;
		}
	});

	/** x = longitude, y = latitude in radians. */
	public static final GeoDatum WGS_1984_RADIANS = new GeoDatum("WGS 1984 Radians", false, new PointFactory() {
		@Override
		void toLatLong(double x, double y, EditableGeoPoint point) {
			point.latitude = Math.toDegrees(y);
			point.longitude = Math.toDegrees(x);
		}

		@Override
		void toXY(double latitude, double longitude, EditableGeoPoint point) {
			point.x = Math.toRadians(longitude);
			point.y = Math.toRadians(latitude);
		}
	});

	/** British National Grid eastings/northings in metres. */
	private static final GeoDatum OSGB_1936 = new GeoDatum("Ordnance Survey Great Britain 1936", true, new BritishNationalGrid());

	/**
	 * Only these datums can be found by get. Rotated pole datums are not listed.
	 */
	private static final GeoDatum[] NAMED = {WGS_1984, WGS_1984_RADIANS, OSGB_1936};

	private final String name;
	private final boolean usingMeters;
	private final PointFactory pointFactory;

	private GeoDatum(String name, boolean usingMeters, PointFactory pointFactory) {
		this.name = name;
		this.usingMeters = usingMeters;
		this.pointFactory = pointFactory;
	}

	/**
	 * A rotated pole datum: x = rotated longitude, y = rotated latitude in degrees, with the rotated north pole
	 * at the given WGS 1984 latitude and longitude (as in the CF grid_north_pole_latitude/longitude).
	 */
	public static GeoDatum createRotatedPole(double poleLatitude, double poleLongitude) {
		// Every call makes a new datum. Datums are compared with ==, so two calls with the same
		// pole give datums that convert treats as different.
		return new GeoDatum("Rotated Pole " + poleLatitude + " " + poleLongitude, false,
				new RotatedPolePointFactory(poleLatitude, poleLongitude));
	}

	/**
	 * The datum with this name, e.g. "WGS 1984" or "Ordnance Survey Great Britain 1936"; case and
	 * underscores for spaces are ignored, so the constant names match too. Null when unknown.
	 */
	public static GeoDatum get(String name) {
		// A null name throws NullPointerException. For example, " wgs_1984" becomes "wgs 1984",
		// which matches WGS 1984.
		String key = name.trim().replace('_', ' ');
		for (GeoDatum datum : NAMED) {
			if (datum.name.equalsIgnoreCase(key)) return datum;
		}
		return null;
	}

	/** A point in this datum at the same place as the given point. */
	public GeoPoint create(GeoPoint point) {
		EditableGeoPoint result = createEditablePoint();
		// The same datum copies x and y exactly, skipping a lossy round trip through latitude and
		// longitude.
		if (point instanceof EditableGeoPoint && ((EditableGeoPoint) point).getGeoDatum() == this) {
			result.copyFrom((EditableGeoPoint) point);
		} else {
			// Any other point goes through its WGS 1984 latitude and longitude, keeping z.
			result.setLatLongZ(point.getLatitude(), point.getLongitude(), point.getZ());
		}
		return result;
	}

	public EditableGeoPoint createEditablePoint() {
		return new EditableGeoPoint(this);
	}

	public GeoPoint createLatLongZ(double latitude, double longitude, double z) {
		EditableGeoPoint result = createEditablePoint();
		result.setLatLongZ(latitude, longitude, z);
		return result;
	}

	public GeoPoint createXYZ(double x, double y, double z) {
		EditableGeoPoint result = createEditablePoint();
		result.setXYZ(x, y, z);
		return result;
	}

	/** The object converting the points of this datum; a {@link RotatedPolePointFactory} for rotated pole datums. */
	public Object getGeoPointFactory() {
		// PointFactory is package-private, so this returns Object.
		return pointFactory;
	}

	PointFactory pointFactory() {
		return pointFactory;
	}

	/** True when x and y are metres, false when they are angles. */
	public boolean isUsingMeters() {
		return usingMeters;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * British National Grid on OSGB 1936: transverse Mercator on the Airy 1830 ellipsoid, and the 7-parameter
	 * Helmert transformation between WGS 1984 and OSGB 1936 (formulas and constants of the Ordnance Survey's
	 * "A guide to coordinate systems in Great Britain").
	 */
	private static final class BritishNationalGrid extends PointFactory {
		// Airy 1830
		private static final double A = 6377563.396;
		private static final double B = 6356256.909;
		// WGS 1984 (GRS 80 differs from it by less than a millimetre here)
		private static final double WGS_A = 6378137.0;
		/**
		 * The semi-minor axis follows from the flattening 1/298.257223563.
		 */
		private static final double WGS_B = WGS_A * (1 - 1 / 298.257223563);
		// National Grid true origin 49N 2W, scale factor on the central meridian, false origin
		private static final double F0 = 0.9996012717;
		private static final double LAT0 = Math.toRadians(49);
		private static final double LON0 = Math.toRadians(-2);
		private static final double E0 = 400000;
		private static final double N0 = -100000;
		// Helmert WGS 1984 -> OSGB 1936: translations in metres, scale in ppm, rotations in arc seconds
		private static final double TX = -446.448;
		private static final double TY = 125.157;
		private static final double TZ = -542.060;
		/**
		 * 20.4894 ppm as a plain factor.
		 */
		private static final double S = 20.4894e-6;
		/**
		 * Arc seconds are divided by 3600 into degrees, then turned into radians.
		 */
		private static final double RX = Math.toRadians(-0.1502 / 3600);
		private static final double RY = Math.toRadians(-0.2470 / 3600);
		private static final double RZ = Math.toRadians(-0.8421 / 3600);

		/**
		 * The squared eccentricity and the n of the meridional arc series, both from the Airy
		 * axes.
		 */
		private static final double E2 = (A * A - B * B) / (A * A);
		private static final double N = (A - B) / (A + B);

		@Override
		void toLatLong(double easting, double northing, EditableGeoPoint point) {
			// The order matters. The grid gives Airy latitude and longitude, which become
			// cartesian, are shifted to WGS 1984, then turned back to geodetic on the WGS
			// ellipsoid.
			double[] latLon = inverseTransverseMercator(easting, northing);
			double[] xyz = toCartesian(latLon[0], latLon[1], A, B);
			helmert(xyz, -1);
			latLon = toGeodetic(xyz, WGS_A, WGS_B);
			point.latitude = Math.toDegrees(latLon[0]);
			point.longitude = Math.toDegrees(latLon[1]);
		}

		@Override
		void toXY(double latitude, double longitude, EditableGeoPoint point) {
			// The exact reverse of toLatLong. Each step needs the ellipsoid of the previous one.
			double[] xyz = toCartesian(Math.toRadians(latitude), Math.toRadians(longitude), WGS_A, WGS_B);
			helmert(xyz, 1);
			double[] latLon = toGeodetic(xyz, A, B);
			double[] en = transverseMercator(latLon[0], latLon[1]);
			point.x = en[0];
			point.y = en[1];
		}

		/** Applies the shift WGS 1984 -> OSGB 1936 (sign 1) or its reverse to within millimetres (sign -1, the negated parameters). */
		private static void helmert(double[] xyz, int sign) {
			double x = xyz[0], y = xyz[1], z = xyz[2];
			// Negating all seven parameters only approximates the inverse. This works because the
			// rotations and the scale are tiny.
			double s1 = 1 + sign * S, rx = sign * RX, ry = sign * RY, rz = sign * RZ;
			xyz[0] = sign * TX + s1 * x - rz * y + ry * z;
			xyz[1] = sign * TY + rz * x + s1 * y - rx * z;
			xyz[2] = sign * TZ - ry * x + rx * y + s1 * z;
		}

		private static double[] toCartesian(double lat, double lon, double a, double b) {
			double e2 = (a * a - b * b) / (a * a);
			double sinLat = Math.sin(lat);
			double nu = a / Math.sqrt(1 - e2 * sinLat * sinLat);
			// Height is taken as 0 on the ellipsoid.
			return new double[]{nu * Math.cos(lat) * Math.cos(lon), nu * Math.cos(lat) * Math.sin(lon), (1 - e2) * nu * sinLat};
		}

		private static double[] toGeodetic(double[] xyz, double a, double b) {
			double e2 = (a * a - b * b) / (a * a);
			double p = Math.hypot(xyz[0], xyz[1]);
			// The start value for the iteration. It stops once the latitude changes by less than
			// 1e-12 radians, or after 10 steps.
			double lat = Math.atan2(xyz[2], p * (1 - e2));
			for (int i = 0; i < 10; i++) {
				double sinLat = Math.sin(lat);
				double nu = a / Math.sqrt(1 - e2 * sinLat * sinLat);
				double next = Math.atan2(xyz[2] + e2 * nu * sinLat, p);
				if (Math.abs(next - lat) < 1e-12) return new double[]{next, Math.atan2(xyz[1], xyz[0])};
				lat = next;
			}
			// Falls back to the last estimate when the limit is reached without converging.
			return new double[]{lat, Math.atan2(xyz[1], xyz[0])};
		}

		/** Meridional arc from the true origin's latitude to lat. */
		private static double meridionalArc(double lat) {
			double dLat = lat - LAT0, sLat = lat + LAT0;
			return B * F0 * ((1 + N + 1.25 * N * N + 1.25 * N * N * N) * dLat
					- (3 * N + 3 * N * N + 21.0 / 8 * N * N * N) * Math.sin(dLat) * Math.cos(sLat)
					+ (15.0 / 8 * N * N + 15.0 / 8 * N * N * N) * Math.sin(2 * dLat) * Math.cos(2 * sLat)
					- 35.0 / 24 * N * N * N * Math.sin(3 * dLat) * Math.cos(3 * sLat));
		}

		private static double[] transverseMercator(double lat, double lon) {
			double sin = Math.sin(lat), cos = Math.cos(lat), tan2 = Math.tan(lat) * Math.tan(lat);
			double nu = A * F0 / Math.sqrt(1 - E2 * sin * sin);
			double rho = A * F0 * (1 - E2) / Math.pow(1 - E2 * sin * sin, 1.5);
			double eta2 = nu / rho - 1;
			// Northing on the central meridian. N0 moves the true origin to the false origin.
			double i = meridionalArc(lat) + N0;
			double ii = nu / 2 * sin * cos;
			double iii = nu / 24 * sin * cos * cos * cos * (5 - tan2 + 9 * eta2);
			double iiia = nu / 720 * sin * Math.pow(cos, 5) * (61 - 58 * tan2 + tan2 * tan2);
			double iv = nu * cos;
			double v = nu / 6 * cos * cos * cos * (nu / rho - tan2);
			double vi = nu / 120 * Math.pow(cos, 5) * (5 - 18 * tan2 + tan2 * tan2 + 14 * eta2 - 58 * tan2 * eta2);
			double dLon = lon - LON0;
			double d2 = dLon * dLon;
			// Series in the longitude offset from 2W, so the result is closest near that meridian.
			double northing = i + ii * d2 + iii * d2 * d2 + iiia * d2 * d2 * d2;
			double easting = E0 + iv * dLon + v * d2 * dLon + vi * d2 * d2 * dLon;
			return new double[]{easting, northing};
		}

		private static double[] inverseTransverseMercator(double easting, double northing) {
			// A first guess, refined until the arc matches the northing to 1e-5 m (0.01 mm), or
			// for at most 20 steps.
			double lat = (northing - N0) / (A * F0) + LAT0;
			double m = meridionalArc(lat);
			for (int i = 0; i < 20 && Math.abs(northing - N0 - m) >= 1e-5; i++) {
				lat += (northing - N0 - m) / (A * F0);
				m = meridionalArc(lat);
			}
			double sin = Math.sin(lat), tan = Math.tan(lat), tan2 = tan * tan, sec = 1 / Math.cos(lat);
			double nu = A * F0 / Math.sqrt(1 - E2 * sin * sin);
			double rho = A * F0 * (1 - E2) / Math.pow(1 - E2 * sin * sin, 1.5);
			double eta2 = nu / rho - 1;
			double vii = tan / (2 * rho * nu);
			double viii = tan / (24 * rho * nu * nu * nu) * (5 + 3 * tan2 + eta2 - 9 * tan2 * eta2);
			double ix = tan / (720 * rho * Math.pow(nu, 5)) * (61 + 90 * tan2 + 45 * tan2 * tan2);
			double x = sec / nu;
			double xi = sec / (6 * nu * nu * nu) * (nu / rho + 2 * tan2);
			double xii = sec / (120 * Math.pow(nu, 5)) * (5 + 28 * tan2 + 24 * tan2 * tan2);
			double xiia = sec / (5040 * Math.pow(nu, 7)) * (61 + 662 * tan2 + 1320 * tan2 * tan2 + 720 * tan2 * tan2 * tan2);
			// Series in the easting offset from the false origin E0.
			double de = easting - E0;
			double de2 = de * de;
			double resultLat = lat - vii * de2 + viii * de2 * de2 - ix * de2 * de2 * de2;
			double resultLon = LON0 + x * de - xi * de2 * de + xii * de2 * de2 * de - xiia * de2 * de2 * de2 * de;
			return new double[]{resultLat, resultLon};
		}
	}
}
