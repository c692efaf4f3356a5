package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.GeoDatum;

/**
 * Scattered points, one per cell, e.g. measuring stations or the centres of flow links.
 */
public class PointsGeometry extends CentresGeometry {

	/**
	 * The arrays are used, not copied; NaN marks a point without position.
	 */
	public PointsGeometry(GeoDatum geoDatum, double[] xs, double[] ys) {
		super(geoDatum, xs, ys);
	}

	@Override
	public GeometryType getType() {
		// Only the points flag of POINTS is set, so cells are positions without outline or line.
		return GeometryType.POINTS;
	}
}
