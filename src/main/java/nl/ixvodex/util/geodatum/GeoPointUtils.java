package nl.ixvodex.util.geodatum;

/**
 * Distances, centroids, ring orientation and extent tests for points and multipoints.
 */
public final class GeoPointUtils {
	// mean earth radius (IUGG)
	private static final double EARTH_RADIUS_METERS = 6371008.8;

	private GeoPointUtils() {
	}

	/** Great-circle (haversine) distance in meters between two WGS 1984 positions in degrees. */
	public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
		double sinDLat = Math.sin(Math.toRadians(lat2 - lat1) / 2);
		double sinDLon = Math.sin(Math.toRadians(lon2 - lon1) / 2);
		double h = sinDLat * sinDLat + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sinDLon * sinDLon;
		// min(1, ...) keeps asin defined when rounding pushes h just over 1, as for nearly
		// antipodal points.
		return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/**
	 * The area centroid of the ring of count points from start, as a point of geoDatum with the given z; the mean
	 * of the points when the ring has no area.
	 */
	public static GeoPoint getCentroid(double[] xs, double[] ys, int start, int count, double z, GeoDatum geoDatum) {
		// relative to the first point, to keep precision for large coordinates
		double x0 = xs[start], y0 = ys[start];
		double area2 = 0, cx = 0, cy = 0, sumX = 0, sumY = 0;
		for (int i = 0; i < count; i++) {
			double xa = xs[start + i] - x0, ya = ys[start + i] - y0;
			// (i + 1) % count wraps the last point around to the first. A ring that repeats its
			// first point only adds a zero term.
			double xb = xs[start + (i + 1) % count] - x0, yb = ys[start + (i + 1) % count] - y0;
			double cross = xa * yb - xb * ya;
			area2 += cross;
			cx += (xa + xb) * cross;
			cy += (ya + yb) * cross;
			sumX += xa;
			sumY += ya;
		}
		// Zero area, as for collinear points, falls back to the mean instead of dividing by 0. A
		// count of 0 gives NaN.
		if (area2 == 0) return geoDatum.createXYZ(x0 + sumX / count, y0 + sumY / count, z);
		// Shoelace centroid. For the unit square, area2 = 2 and cx = cy = 3, so the centroid is 3
		// / 6 = 0.5.
		return geoDatum.createXYZ(x0 + cx / (3 * area2), y0 + cy / (3 * area2), z);
	}

	/**
	 * The index of the part with the largest extent (width plus height of its bounds), or -1 without parts.
	 * Parts start at partOffsets; the last one ends at size.
	 */
	public static int getLargestPart(int[] partOffsets, int partCount, double[] xs, double[] ys, int size) {
		int largest = -1;
		double largestExtent = -1;
		for (int part = 0; part < partCount; part++) {
			int from = partOffsets[part];
			int to = part + 1 < partCount ? partOffsets[part + 1] : size;
			// Empty parts, where offsets repeat, are skipped.
			if (from >= to) continue;
			double minX = xs[from], maxX = minX, minY = ys[from], maxY = minY;
			for (int i = from + 1; i < to; i++) {
				minX = Math.min(minX, xs[i]);
				maxX = Math.max(maxX, xs[i]);
				minY = Math.min(minY, ys[i]);
				maxY = Math.max(maxY, ys[i]);
			}
			double extent = maxX - minX + maxY - minY;
			// The strict > keeps the first part when extents tie.
			if (extent > largestExtent) {
				largest = part;
				largestExtent = extent;
			}
		}
		return largest;
	}

	/**
	 * True when the box minX1..maxX1, minY1..maxY1 overlaps the box minX2..maxX2, minY2..maxY2; touching edges
	 * count when inclusive. False when a bound is NaN.
	 */
	public static boolean intersects(double minX1, double maxX1, double minY1, double maxY1,
			double minX2, double maxX2, double minY2, double maxY2, boolean inclusive) {
		// Any comparison with NaN is false, so NaN bounds never intersect.
		if (inclusive) return minX1 <= maxX2 && minX2 <= maxX1 && minY1 <= maxY2 && minY2 <= maxY1;
		return minX1 < maxX2 && minX2 < maxX1 && minY1 < maxY2 && minY2 < maxY1;
	}

	/** True when the multipoint has parts and every part is a ring: at least 4 points, the last equal to the first. */
	public static boolean isClosedPolygons(GeoMultiPoint multiPoint) {
		int partCount = multiPoint.getPartCount();
		if (partCount == 0) return false;
		int[] partOffsets = new int[partCount];
		multiPoint.readPartOffSets(partOffsets, new byte[multiPoint.getMinByteBufferSize()]);
		for (int part = 0; part < partCount; part++) {
			int from = partOffsets[part];
			int last = (part + 1 < partCount ? partOffsets[part + 1] : multiPoint.size()) - 1;
			// Fewer than 4 points fails, for example a triangle without its closing point.
			if (last - from < 3) return false;
			if (multiPoint.getX(from) != multiPoint.getX(last) || multiPoint.getY(from) != multiPoint.getY(last)) return false;
		}
		return true;
	}

	/**
	 * True when the ring of count points from start runs counterclockwise (x east, y north), the orientation of
	 * holes in shape files, whose outer rings run clockwise.
	 */
	public static boolean isHole(double[] xs, double[] ys, int start, int count) {
		double area2 = 0;
		for (int i = 0; i < count; i++) {
			int j = start + (i + 1) % count;
			// Twice the signed area, relative to the first point. A positive value means
			// counterclockwise. Zero area is not a hole.
			area2 += (xs[start + i] - xs[start]) * (ys[j] - ys[start]) - (xs[j] - xs[start]) * (ys[start + i] - ys[start]);
		}
		return area2 > 0;
	}
}
