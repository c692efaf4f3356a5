package nl.ixvodex.util.geodatum;

/**
 * An extent given by two corner points: (minX, minY) and (maxX, maxY).
 */
public final class GeoDualPoint {
	private final double minX;
	private final double minY;
	private final double maxX;
	private final double maxY;

	/**
	 * Corners are not checked or swapped, so the caller must pass min values no greater than max
	 * values.
	 */
	public GeoDualPoint(double minX, double minY, double maxX, double maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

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
}
