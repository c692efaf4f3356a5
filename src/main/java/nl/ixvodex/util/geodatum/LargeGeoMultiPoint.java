/*
 * Holds a multipoint as two parallel coordinate arrays and a part-offset array, all taken over
 * without copying. The constructor scans the first size points once to cache the bounds, so the
 * bound getters need no loop, unlike the interface defaults. readXYs and readPartOffSets copy
 * straight from the arrays and ignore byteBuffer. The default convert builds its results as
 * instances of this class.
 */
package nl.ixvodex.util.geodatum;

/**
 * An immutable multipoint that keeps its coordinates in full double precision.
 */
public final class LargeGeoMultiPoint implements GeoMultiPoint {
	private final GeoDatum geoDatum;
	private final double[] xs;
	private final double[] ys;
	private final int size;
	private final int[] partOffsets;
	private final double minX, maxX, minY, maxY;

	/**
	 * Takes over the arrays (they are not copied). count is the number of points, 0 meaning all points of the
	 * arrays; partOffsets holds the start index of every part.
	 */
	public LargeGeoMultiPoint(GeoDatum geoDatum, double[] xs, double[] ys, int count, int[] partOffsets) {
		assert xs.length == ys.length && count <= xs.length;
		this.geoDatum = geoDatum;
		this.xs = xs;
		this.ys = ys;
		// A count of 0 takes every point of the arrays; for example, xs of length 5 with count 0
		// gives size 5.
		this.size = count == 0 ? xs.length : count;
		this.partOffsets = partOffsets;
		double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < size; i++) {
			minX = Math.min(minX, xs[i]);
			maxX = Math.max(maxX, xs[i]);
			minY = Math.min(minY, ys[i]);
			maxY = Math.max(maxY, ys[i]);
		}
		// With no points the loop leaves the infinities, so NaN replaces them to match the empty
		// bounds of the interface.
		this.minX = size == 0 ? Double.NaN : minX;
		this.maxX = size == 0 ? Double.NaN : maxX;
		this.minY = size == 0 ? Double.NaN : minY;
		this.maxY = size == 0 ? Double.NaN : maxY;
	}

	@Override
	public GeoDatum getGeoDatum() {
		return geoDatum;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public double getX(int index) {
		return xs[index];
	}

	@Override
	public double getY(int index) {
		return ys[index];
	}

	@Override
	public int getPartCount() {
		return partOffsets.length;
	}

	@Override
	public int readPartOffSets(int[] offsets, byte[] byteBuffer) {
		System.arraycopy(partOffsets, 0, offsets, 0, partOffsets.length);
		return partOffsets.length;
	}

	@Override
	public int readXYs(double[] xs, double[] ys, byte[] byteBuffer) {
		System.arraycopy(this.xs, 0, xs, 0, size);
		System.arraycopy(this.ys, 0, ys, 0, size);
		return size;
	}

	@Override
	public double getMinX() {
		return minX;
	}

	@Override
	public double getMaxX() {
		return maxX;
	}

	@Override
	public double getMinY() {
		return minY;
	}

	@Override
	public double getMaxY() {
		return maxY;
	}
}
