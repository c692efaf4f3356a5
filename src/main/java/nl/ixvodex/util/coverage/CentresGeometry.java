package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.GeoDatum;

/**
 * Base of geometries whose cells are given by the positions of their centres.
 */
abstract class CentresGeometry implements Geometry {
	private final GeoDatum geoDatum;
	private final double[] xs;
	private final double[] ys;

	/**
	 * The arrays are used, not copied; NaN marks a cell without position.
	 */
	CentresGeometry(GeoDatum geoDatum, double[] xs, double[] ys) {
		// Only the lengths are compared; the arrays are neither copied nor checked for NaN.
		if (xs.length != ys.length) throw new IllegalArgumentException("xs.length != ys.length");
		this.geoDatum = geoDatum;
		this.xs = xs;
		this.ys = ys;
	}

	@Override
	public GeoDatum getGeoDatum() {
		return geoDatum;
	}

	@Override
	public int size() {
		// The cell count is the length of xs.
		return xs.length;
	}

	@Override
	public double getX(int cell) {
		return xs[cell];
	}

	@Override
	public double getY(int cell) {
		return ys[cell];
	}
}
