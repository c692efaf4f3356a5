/*
 * Describes a grid of cols x rows equal rectangles whose cells are numbered row by row from the
 * north-west corner, so cell = row * cols + col. Centres, outlines and corners are all derived
 * from west, north and the cell size. getCol and getRow do the reverse mapping: they turn a
 * position into a fractional column or row.
 */
package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;

/**
 * Grid of equal rectangular cells, aligned with the x and y axes of its datum.
 */
public final class RegularGridGeometry implements Geometry {
	private final GeoDatum geoDatum;
	private final double west;
	private final double north;
	private final double cellWidth;
	private final double cellHeight;
	private final int cols;
	private final int rows;
	/**
	 * Longitude grids around the whole globe: x is taken modulo 360 degrees.
	 */
	private final boolean circular;

	/**
	 * @param west x of the western edge of the grid
	 * @param north y of the northern edge of the grid
	 */
	public RegularGridGeometry(GeoDatum geoDatum, double west, double north, double cellWidth, double cellHeight, int cols, int rows) {
		// Written as !(x > 0) so that a NaN cell size is rejected too.
		if (cols <= 0 || rows <= 0 || !(cellWidth > 0) || !(cellHeight > 0))
			throw new IllegalArgumentException("cols " + cols + ", rows " + rows + ", cell size " + cellWidth + " x " + cellHeight);
		this.geoDatum = geoDatum;
		this.west = west;
		this.north = north;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.cols = cols;
		this.rows = rows;
		// A grid counts as wrapping round the globe when its datum is not in meters and it spans
		// at least 359 units; for example, 360 columns of 1 degree gives 360.
		this.circular = !geoDatum.isUsingMeters() && cols * cellWidth >= 359;
	}

	@Override
	public GeometryType getType() {
		return GeometryType.REGULAR_GRID;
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
	public double getX(int cell) {
		// Column is cell % cols; with cols 10, cell 23 is column 3, so its centre is west + 3.5 *
		// cellWidth.
		return west + (cell % cols + 0.5) * cellWidth;
	}

	@Override
	public double getY(int cell) {
		// Row is cell / cols and y falls southwards; cell 23 with cols 10 is row 2, so its centre
		// is north - 2.5 * cellHeight.
		return north - (cell / cols + 0.5) * cellHeight;
	}

	@Override
	public int getCols() {
		return cols;
	}

	@Override
	public int getRows() {
		return rows;
	}

	@Override
	public double getCellWidth() {
		return cellWidth;
	}

	@Override
	public double getCellHeight() {
		return cellHeight;
	}

	@Override
	public double getColumnWidth(int col) {
		return cellWidth;
	}

	@Override
	public double getRowHeight(int row) {
		return cellHeight;
	}

	@Override
	public double getCol(double x) {
		// The result is fractional and not clamped: 0 at the western edge, cols at the eastern
		// edge, and outside that range for positions off the grid.
		double dx = x - west;
		if (circular) {
			// Java's % keeps the sign of the dividend, so a negative remainder is shifted up; with
			// west -180, x -190 gives dx -10 and then 350.
			dx %= 360;
			if (dx < 0) dx += 360;
		}
		return dx / cellWidth;
	}

	@Override
	public double getRow(double y) {
		// Gives 0 at the northern edge and rows at the southern edge.
		return (north - y) / cellHeight;
	}

	@Override
	public GeoPoint getNorthWest() {
		return geoDatum.createXYZ(west, north, 0);
	}

	@Override
	public GeoPoint getSouthEast() {
		return geoDatum.createXYZ(west + cols * cellWidth, north - rows * cellHeight, 0);
	}

	@Override
	public GeoMultiPoint getPolygon(int cell, EditableGeoMultiPoint buffer) {
		double x0 = west + cell % cols * cellWidth;
		double y0 = north - cell / cols * cellHeight;
		double x1 = x0 + cellWidth;
		double y1 = y0 - cellHeight;
		buffer.clear();
		buffer.setGeoDatum(geoDatum);
		// clockwise, as outer rings of shape files
		buffer.addPoint(x0, y0, 0);
		buffer.addPoint(x1, y0, 0);
		buffer.addPoint(x1, y1, 0);
		buffer.addPoint(x0, y1, 0);
		return buffer;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof RegularGridGeometry)) return false;
		RegularGridGeometry other = (RegularGridGeometry) obj;
		// Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which matches
		// Double.hashCode. The circular flag follows from the compared fields.
		return geoDatum.equals(other.geoDatum) && cols == other.cols && rows == other.rows
				&& Double.compare(west, other.west) == 0 && Double.compare(north, other.north) == 0
				&& Double.compare(cellWidth, other.cellWidth) == 0 && Double.compare(cellHeight, other.cellHeight) == 0;
	}

	@Override
	public int hashCode() {
		// geoDatum is left out of the hash, but grids that are equal still hash equally.
		int hash = 31 * cols + rows;
		hash = 31 * hash + Double.hashCode(west);
		hash = 31 * hash + Double.hashCode(north);
		hash = 31 * hash + Double.hashCode(cellWidth);
		return 31 * hash + Double.hashCode(cellHeight);
	}

	@Override
	public String toString() {
		return "regular grid " + cols + " x " + rows + " from (" + west + ", " + north + ") cell " + cellWidth + " x " + cellHeight;
	}
}
