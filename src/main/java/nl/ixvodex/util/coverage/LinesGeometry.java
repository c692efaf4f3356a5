package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;

/**
 * One line per cell with a given centre, e.g. the reaches of a cross section or river profile.
 */
public class LinesGeometry extends CentresGeometry {
	/**
	 * Indexed by cell; a null or empty entry is a cell without line, which GeometryUtils.getLines
	 * skips.
	 */
	private final GeoMultiPoint[] lines;

	/**
	 * @param xs x of the cell centres
	 * @param ys y of the cell centres
	 * @param lines cell lines in geoDatum. The arrays are used, not copied.
	 */
	public LinesGeometry(GeoDatum geoDatum, double[] xs, double[] ys, GeoMultiPoint[] lines) {
		super(geoDatum, xs, ys);
		this.lines = lines;
	}

	@Override
	public GeometryType getType() {
		return GeometryType.PROFILE;
	}

	@Override
	public GeoMultiPoint getLine(int cell) {
		return lines[cell];
	}
}
