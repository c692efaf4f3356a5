package nl.ixvodex.util.coverage;

import java.util.Arrays;

import nl.ixvodex.util.Key;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoDualPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.GeoPoint;

/**
 * Shapes derived from the cells of a geometry: centres, outlines, grid lines and extent.
 */
public class GeometryUtils {

	private GeometryUtils() {
	}

	/**
	 * All cell centres with a position as one multi point in the geometry's datum.
	 */
	public static GeoMultiPoint getCellCenterMultiPoint(Geometry geometry) {
		int size = geometry.size();
		EditableGeoMultiPoint points = new EditableGeoMultiPoint(size);
		points.setGeoDatum(geometry.getGeoDatum());
		for (int i = 0; i < size; i++) {
			double x = geometry.getX(i);
			double y = geometry.getY(i);
			// A cell without position (NaN) is skipped, so point i need not be cell i.
			if (Double.isNaN(x) || Double.isNaN(y)) continue;
			points.addPoint(x, y, geometry.getZ(i));
		}
		return points.toImmutable();
	}

	/**
	 * The lines between the cells of a grid, in geoDatum. For a rectangular grid every column and
	 * row boundary is one line, with a vertex at each crossing when the datum differs so that the
	 * lines can bend; other geometries give their cell outlines.
	 */
	public static GeoMultiPoints getGridLines(Geometry geometry, GeoDatum geoDatum) {
		// Grids that are not rectangular and non-grid geometries have no straight boundaries, so
		// their cell outlines are drawn instead.
		if (!geometry.getType().isRectangularGrid()) return getPolygons(geometry, geoDatum);
		int cols = geometry.getCols();
		int rows = geometry.getRows();
		double[] xs = getBoundaries(geometry.getNorthWest().getX(), cols, geometry, true);
		double[] ys = getBoundaries(geometry.getNorthWest().getY(), rows, geometry, false);
		// This is an identity check. In the same datum no conversion can bend a line, so only its
		// two end points are kept.
		boolean straight = geoDatum == geometry.getGeoDatum();
		// There are rows + 1 horizontal and cols + 1 vertical lines, e.g. a 3 x 2 grid gives 3 + 4
		// = 7.
		GeoMultiPoint[] lines = new GeoMultiPoint[cols + rows + 2];
		int count = 0;
		for (double y : ys) {
			EditableGeoMultiPoint line = newLine(geometry, cols + 1);
			for (int col = 0; col <= cols; col++) {
				if (straight && col != 0 && col != cols) continue;
				line.addPoint(xs[col], y, 0);
			}
			lines[count++] = line.toImmutable().convert(geoDatum);
		}
		for (double x : xs) {
			EditableGeoMultiPoint line = newLine(geometry, rows + 1);
			for (int row = 0; row <= rows; row++) {
				if (straight && row != 0 && row != rows) continue;
				line.addPoint(x, ys[row], 0);
			}
			lines[count++] = line.toImmutable().convert(geoDatum);
		}
		return new GeoMultiPoints(geoDatum, lines);
	}

	/**
	 * The lines of the cells of a line geometry, in geoDatum; cells without line are left out.
	 */
	public static GeoMultiPoints getLines(Geometry geometry, GeoDatum geoDatum) {
		int size = geometry.size();
		GeoMultiPoint[] lines = new GeoMultiPoint[size];
		int count = 0;
		for (int i = 0; i < size; i++) {
			GeoMultiPoint line = geometry.getLine(i);
			if (line == null || line.isEmpty()) continue;
			lines[count++] = line.convert(geoDatum);
		}
		// The array is trimmed to the kept cells, so the index of a line need not be its cell
		// index.
		return new GeoMultiPoints(geoDatum, copyOf(lines, count));
	}

	/**
	 * Centre of the cell in the geometry's datum.
	 */
	public static GeoPoint getPoint(Geometry geometry, int cell) {
		return geometry.getGeoDatum().createXYZ(geometry.getX(cell), geometry.getY(cell), geometry.getZ(cell));
	}

	/**
	 * The closed outlines of all cells, in cell order, in geoDatum; cells without outline are left
	 * out.
	 */
	public static GeoMultiPoints getPolygons(Geometry geometry, GeoDatum geoDatum) {
		int size = geometry.size();
		EditableGeoMultiPoint buffer = new EditableGeoMultiPoint(4);
		GeoMultiPoint[] polygons = new GeoMultiPoint[size];
		int count = 0;
		for (int i = 0; i < size; i++) {
			// A buffer filled by the geometry is copied out, so reusing the buffer for the next
			// cell leaves earlier outlines intact.
			GeoMultiPoint polygon = getClosedPolygon(geometry, i, buffer);
			if (polygon.isEmpty()) continue;
			polygons[count++] = polygon.convert(geoDatum);
		}
		// As in getLines, an outline's index need not be its cell index.
		return new GeoMultiPoints(geoDatum, copyOf(polygons, count));
	}

	/**
	 * Longitude and latitude extent (WGS 1984) of a rectangular grid, from points along its outer
	 * boundary, so it also holds for a grid in a projected datum. tempPoints is scratch space.
	 */
	public static GeoDualPoint getRectangularGridExtent(Geometry geometry, EditableGeoMultiPoint tempPoints) {
		double west = geometry.getNorthWest().getX();
		double north = geometry.getNorthWest().getY();
		double east = geometry.getSouthEast().getX();
		double south = geometry.getSouthEast().getY();
		// 64 steps per side follow the bending of the boundary in another datum closely enough
		int steps = 64;
		tempPoints.clear();
		tempPoints.setGeoDatum(geometry.getGeoDatum());
		for (int i = 0; i <= steps; i++) {
			// i runs up to steps inclusive, giving 65 points per side with both corners. Corners
			// added twice do not change the min and max.
			double x = west + (east - west) * i / steps;
			double y = south + (north - south) * i / steps;
			tempPoints.addPoint(x, north, 0);
			tempPoints.addPoint(x, south, 0);
			tempPoints.addPoint(west, y, 0);
			tempPoints.addPoint(east, y, 0);
		}
		GeoMultiPoint boundary = tempPoints.convert(GeoDatum.WGS_1984);
		return new GeoDualPoint(boundary.getMinX(), boundary.getMinY(), boundary.getMaxX(), boundary.getMaxY());
	}

	/**
	 * Outline of a cell that stays valid after the next getPolygon call with the same buffer.
	 */
	static GeoMultiPoint getClosedPolygon(Geometry geometry, int cell, EditableGeoMultiPoint buffer) {
		// Only a filled buffer is closed and copied. A polygon held by the geometry itself is
		// returned as it is, so it must already be closed.
		GeoMultiPoint polygon = geometry.getPolygon(cell, buffer);
		if (polygon != buffer) return polygon;
		// An empty buffer means a cell without outline; it stays empty so callers skip it.
		if (!buffer.isEmpty()) buffer.closePolygon();
		return buffer.toImmutable();
	}

	/**
	 * x grows east by column widths and y falls south by row heights, e.g. north 10 with row
	 * heights 2 and 3 gives 10, 8, 5.
	 */
	private static double[] getBoundaries(double start, int count, Geometry geometry, boolean columns) {
		double[] boundaries = new double[count + 1];
		boundaries[0] = start;
		for (int i = 0; i < count; i++) {
			boundaries[i + 1] = columns ? boundaries[i] + geometry.getColumnWidth(i) : boundaries[i] - geometry.getRowHeight(i);
		}
		return boundaries;
	}

	private static EditableGeoMultiPoint newLine(Geometry geometry, int capacity) {
		EditableGeoMultiPoint line = new EditableGeoMultiPoint(capacity);
		line.setGeoDatum(geometry.getGeoDatum());
		return line;
	}

	private static GeoMultiPoint[] copyOf(GeoMultiPoint[] array, int length) {
		// No copy is made when every cell contributed.
		return length == array.length ? array : Arrays.copyOf(array, length);
	}

	/**
	 * Cache key of a geometry: equal when the geometries are equal.
	 */
	static final class GeometryKey implements Key {
		private final Geometry geometry;

		GeometryKey(Geometry geometry) {
			this.geometry = geometry;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof GeometryKey && ((GeometryKey) obj).geometry.equals(geometry);
		}

		@Override
		public int hashCode() {
			return geometry.hashCode();
		}

		@Override
		public String toString() {
			return "key of " + geometry;
		}
	}
}
