package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.Clasz;

/**
 * Multipoints of one datum, e.g. the shapes of a shape file, with the bounds over all of them.
 */
public final class GeoMultiPoints {

	public static final Clasz<GeoMultiPoints> clasz = Clasz.get(GeoMultiPoints.class);

	public static final GeoMultiPoints NONE = new GeoMultiPoints(GeoDatum.WGS_1984, new GeoMultiPoint[0]);

	private final GeoDatum geoDatum;
	private final GeoMultiPoint[] multiPoints;
	private final double minX, maxX, minY, maxY;
	// WGS 1984 bounds for the visibility test, filled by calculateQuarterSizeResolutions
	private volatile double[] wgs1984Bounds = null;

	/** Takes over the array (it is not copied); every multipoint must be of geoDatum. */
	public GeoMultiPoints(GeoDatum geoDatum, GeoMultiPoint[] multiPoints) {
		this.geoDatum = geoDatum;
		this.multiPoints = multiPoints;
		// Empty multipoints are skipped, so when all are empty every bound is NaN.
		double[] bounds = bounds(multiPoints);
		minX = bounds[0];
		maxX = bounds[1];
		minY = bounds[2];
		maxY = bounds[3];
		// WGS 1984 needs no conversion, so the same array serves both bounds.
		if (geoDatum == GeoDatum.WGS_1984) wgs1984Bounds = bounds;
	}

	/**
	 * Prepares the multipoints for painting at every scale: works out once the WGS 1984 extent that
	 * isVisible tests against, so views at coarse scales need no conversions. Repeated calls do nothing.
	 */
	public void calculateQuarterSizeResolutions() {
		// Racing callers may both convert. The results are equal, so no lock is needed.
		if (wgs1984Bounds != null) return;
		GeoMultiPoint[] converted = new GeoMultiPoint[multiPoints.length];
		for (int i = 0; i < converted.length; i++) {
			converted[i] = multiPoints[i].convert(GeoDatum.WGS_1984);
		}
		// Assigned only after every conversion is done, so a reader never sees partial bounds.
		wgs1984Bounds = bounds(converted);
	}

	public GeoMultiPoint get(int index) {
		return multiPoints[index];
	}

	/** Bounds over all multipoints in the datum's units; NaN when there are no points. */
	public double getMaxX() {
		return maxX;
	}

	public double getMaxY() {
		return maxY;
	}

	public double getMinX() {
		return minX;
	}

	public double getMinY() {
		return minY;
	}

	/** True when there are no multipoints. */
	public boolean isEmpty() {
		return multiPoints.length == 0;
	}

	/** True when the WGS 1984 bounds over all multipoints overlap the given longitude and latitude range. */
	public boolean isVisible(double minLon, double maxLon, double minLat, double maxLat) {
		calculateQuarterSizeResolutions();
		double[] bounds = wgs1984Bounds;
		// With no points the bounds are NaN, which makes this false.
		return GeoPointUtils.intersects(bounds[0], bounds[1], bounds[2], bounds[3], minLon, maxLon, minLat, maxLat, true);
	}

	public int size() {
		return multiPoints.length;
	}

	public GeoMultiPoint[] toArray() {
		// A copy, so callers cannot replace the stored multipoints.
		return multiPoints.clone();
	}

	/** minX, maxX, minY, maxY over the non-empty multipoints; NaN when there are none. */
	private static double[] bounds(GeoMultiPoint[] multiPoints) {
		double[] bounds = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
		for (GeoMultiPoint multiPoint : multiPoints) {
			if (multiPoint.isEmpty()) continue;
			bounds[0] = min(bounds[0], multiPoint.getMinX());
			bounds[1] = max(bounds[1], multiPoint.getMaxX());
			bounds[2] = min(bounds[2], multiPoint.getMinY());
			bounds[3] = max(bounds[3], multiPoint.getMaxY());
		}
		return bounds;
	}

	private static double min(double bound, double value) {
		// NaN marks "no value yet", so the first value replaces it.
		return Double.isNaN(bound) || value < bound ? value : bound;
	}

	private static double max(double bound, double value) {
		return Double.isNaN(bound) || value > bound ? value : bound;
	}
}
