package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;

/**
 * Curvilinear grid: rows and columns of four-sided cells given by the positions of their corners.
 */
public class QuadrilateralGridGeometry implements Geometry {
	private final GeoDatum geoDatum;
	private final int cols;
	private final int rows;
	private final double[] cornerXs;
	private final double[] cornerYs;
	private int lastFoundCell = 0;

	/**
	 * @param cornerXs x of the (rows + 1) * (cols + 1) cell corners, row by row from the north-west
	 * corner; corner (row, col) is the north-west corner of cell (row, col). NaN for a missing
	 * corner. The arrays are used, not copied.
	 */
	public QuadrilateralGridGeometry(GeoDatum geoDatum, int cols, int rows, double[] cornerXs, double[] cornerYs) {
		// Corner rows hold cols + 1 entries, e.g. 3 x 2 cells need 4 * 3 = 12 corners.
		if (cornerXs.length != (cols + 1) * (rows + 1) || cornerYs.length != cornerXs.length)
			throw new IllegalArgumentException("corner arrays must have (cols + 1) * (rows + 1) elements");
		this.geoDatum = geoDatum;
		this.cols = cols;
		this.rows = rows;
		this.cornerXs = cornerXs;
		this.cornerYs = cornerYs;
	}

	/**
	 * Hint for a search of the cell at a position: the cell found last, e.g. under the mouse; a
	 * search for a nearby position starts there.
	 */
	public void setLastFoundCell(int cell) {
		this.lastFoundCell = cell;
	}

	@Override
	public GeometryType getType() {
		return GeometryType.QUADRILATERAL_GRID;
	}

	@Override
	public GeoDatum getGeoDatum() {
		return geoDatum;
	}

	@Override
	public int size() {
		return cols * rows;
	}

	@Override
	public int getCols() {
		return cols;
	}

	@Override
	public int getRows() {
		return rows;
	}

	/**
	 * Mean of the four corners.
	 */
	@Override
	public double getX(int cell) {
		// A NaN corner makes the mean NaN, so such a cell has no centre.
		return mean(cornerXs, cell);
	}

	@Override
	public double getY(int cell) {
		return mean(cornerYs, cell);
	}

	@Override
	public GeoMultiPoint getPolygon(int cell, EditableGeoMultiPoint buffer) {
		buffer.clear();
		buffer.setGeoDatum(geoDatum);
		// Index of the cell's north-west corner, e.g. cols 3, cell 4 (row 1, col 1): 1 * 4 + 1 =
		// 5, sw = 9, so the corners are 5, 6, 10 and 9.
		int nw = cell / cols * (cols + 1) + cell % cols;
		int sw = nw + cols + 1;
		// A cell with a missing corner gets an empty outline.
		if (Double.isNaN(mean(cornerXs, cell)) || Double.isNaN(mean(cornerYs, cell))) return buffer;
		// The order is north-west, north-east, south-east, south-west. The ring is left open and
		// GeometryUtils.getClosedPolygon closes it.
		buffer.addPoint(cornerXs[nw], cornerYs[nw], 0);
		buffer.addPoint(cornerXs[nw + 1], cornerYs[nw + 1], 0);
		buffer.addPoint(cornerXs[sw + 1], cornerYs[sw + 1], 0);
		buffer.addPoint(cornerXs[sw], cornerYs[sw], 0);
		return buffer;
	}

	private double mean(double[] corners, int cell) {
		int nw = cell / cols * (cols + 1) + cell % cols;
		int sw = nw + cols + 1;
		return (corners[nw] + corners[nw + 1] + corners[sw] + corners[sw + 1]) / 4;
	}
}
