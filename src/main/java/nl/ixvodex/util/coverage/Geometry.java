package nl.ixvodex.util.coverage;

import java.util.function.Consumer;

import nl.ixvodex.util.Key;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;

/**
 * The cells a coverage has values for: points, polygons, lines or grid cells, with coordinates in
 * the geometry's datum. Grid cells are numbered row by row from the north-west corner, west to
 * east, north to south. Members that only apply to some types throw UnsupportedOperationException
 * for the others.
 */
public interface Geometry {

	GeometryType getType();

	GeoDatum getGeoDatum();

	/**
	 * The number of cells.
	 */
	int size();

	/**
	 * x of the cell centre, NaN when the cell has no position.
	 */
	double getX(int cell);

	/**
	 * y of the cell centre, NaN when the cell has no position.
	 */
	double getY(int cell);

	/**
	 * Height of the cell centre; 0 for geometries without heights.
	 */
	default double getZ(int cell) {
		return 0;
	}

	/**
	 * Name of the cell, e.g. a location id; null when the geometry has no labels.
	 */
	default String getLabel(int cell) {
		return null;
	}

	default int getCols() {
		throw unsupported("getCols");
	}

	default int getRows() {
		throw unsupported("getRows");
	}

	default double getCellWidth() {
		throw unsupported("getCellWidth");
	}

	default double getCellHeight() {
		throw unsupported("getCellHeight");
	}

	default double getColumnWidth(int col) {
		throw unsupported("getColumnWidth");
	}

	default double getRowHeight(int row) {
		throw unsupported("getRowHeight");
	}

	/**
	 * Fractional column of x (in the geometry's datum) for a rectangular grid: column c covers
	 * [c, c + 1), values below 0 or from getCols() on lie outside the grid. NaN when x is NaN.
	 */
	default double getCol(double x) {
		throw unsupported("getCol");
	}

	/**
	 * Fractional row of y, row 0 in the north; see {@link #getCol(double)}.
	 */
	default double getRow(double y) {
		throw unsupported("getRow");
	}

	/**
	 * Outer north-west corner of a rectangular grid.
	 */
	default GeoPoint getNorthWest() {
		throw unsupported("getNorthWest");
	}

	/**
	 * Outer south-east corner of a rectangular grid.
	 */
	default GeoPoint getSouthEast() {
		throw unsupported("getSouthEast");
	}

	/**
	 * Outline of the cell. A geometry that computes outlines writes the vertices, not closed, into
	 * buffer (cleared first) and returns buffer; one that stores them returns the stored polygon.
	 * An empty result means the cell has no outline.
	 */
	default GeoMultiPoint getPolygon(int cell, EditableGeoMultiPoint buffer) {
		throw unsupported("getPolygon");
	}

	/**
	 * The line of a cell of a line geometry.
	 */
	default GeoMultiPoint getLine(int cell) {
		throw unsupported("getLine");
	}

	/**
	 * Passes the closed outlines of all cells, in cell order, in consecutive groups.
	 */
	default void forEachPolygon(Consumer<GeoMultiPoint[]> consumer) {
		// The buffer holds 4 points initially and is reused for every cell of every group.
		EditableGeoMultiPoint buffer = new EditableGeoMultiPoint(4);
		// Groups of at most 1024: for example, 2500 cells are passed as groups of 1024, 1024 and
		// 452. Zero cells pass no group.
		for (int start = 0, size = size(); start < size; start += 1024) {
			// A new array is made for each group, so the consumer may keep it.
			GeoMultiPoint[] polygons = new GeoMultiPoint[Math.min(1024, size - start)];
			for (int i = 0; i < polygons.length; i++) {
				polygons[i] = GeometryUtils.getClosedPolygon(this, start + i, buffer);
			}
			consumer.accept(polygons);
		}
	}

	/**
	 * A key for caches of buffers that depend on the geometry; keys of equal geometries are equal.
	 */
	default Key toKey() {
		return new GeometryUtils.GeometryKey(this);
	}

	private UnsupportedOperationException unsupported(String member) {
		// The message names the member, the geometry type and the implementing class.
		return new UnsupportedOperationException(member + " not supported by " + getType() + " geometry " + getClass().getSimpleName());
	}
}
