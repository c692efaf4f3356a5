package nl.ixvodex.util.coverage;

import java.util.Arrays;

import nl.ixvodex.util.IntListBuilder;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;

/**
 * Cell and pixel index helpers for grids and pixel maps.
 */
public class GridUtils {

	private GridUtils() {
	}

	/**
	 * Fills the single-pixel gaps (0, no cell) that rounding leaves between neighbouring cells in a
	 * row-major pixel-to-cell map: a 0 pixel between two non-zero pixels in its row, or else in
	 * its column, takes the index of its left or upper neighbour.
	 */
	public static void bridgeSmallGaps(int width, int height, int[] pixelToCellIndexMap) {
		// The row pass runs first and the column pass sees its result. A gap of two pixels is
		// never filled, because each of its pixels has a 0 neighbour.
		int[] map = pixelToCellIndexMap;
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			// The first and last pixel of a row have one neighbour in the row and are not filled
			// here.
			for (int x = 1; x < width - 1; x++) {
				int i = offset + x;
				if (map[i] == 0 && map[i - 1] != 0 && map[i + 1] != 0) map[i] = map[i - 1];
			}
		}
		for (int y = 1; y < height - 1; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				int i = offset + x;
				if (map[i] == 0 && map[i - width] != 0 && map[i + width] != 0) map[i] = map[i - width];
			}
		}
	}

	/**
	 * The cells, in increasing order, whose centre lies inside any of the polygons (even-odd rule
	 * over all parts, so holes are excluded).
	 */
	public static int[] getIndicesInsidePolygon(GeoMultiPoints polygons, Geometry geometry) {
		int size = geometry.size();
		// Marks are kept across polygons, so a cell found inside one polygon is not tested again.
		boolean[] inside = new boolean[size];
		for (int p = 0, n = polygons.size(); p < n; p++) {
			GeoMultiPoint polygon = polygons.get(p).convert(geometry.getGeoDatum());
			if (polygon.isEmpty()) continue;
			int pointCount = polygon.size();
			double[] xs = new double[pointCount];
			double[] ys = new double[pointCount];
			byte[] buffer = new byte[polygon.getMinByteBufferSize()];
			polygon.readXYs(xs, ys, buffer);
			// A polygon without part offsets is read as one part starting at 0.
			int[] partOffsets = new int[Math.max(1, polygon.getPartCount())];
			int partCount = Math.max(1, polygon.readPartOffSets(partOffsets, buffer));
			double minX = polygon.getMinX();
			double maxX = polygon.getMaxX();
			double minY = polygon.getMinY();
			double maxY = polygon.getMaxY();
			for (int cell = 0; cell < size; cell++) {
				if (inside[cell]) continue;
				double x = geometry.getX(cell);
				double y = geometry.getY(cell);
				// NaN fails these tests too
				if (!(x >= minX && x <= maxX && y >= minY && y <= maxY)) continue;
				inside[cell] = contains(xs, ys, pointCount, partOffsets, partCount, x, y);
			}
		}
		// Cells are scanned in order, so the result is increasing.
		int[] result = new int[size];
		int count = 0;
		for (int cell = 0; cell < size; cell++) {
			if (inside[cell]) result[count++] = cell;
		}
		return Arrays.copyOf(result, count);
	}

	/**
	 * Adds y * width + x of the pixels on the line from (x0, y0) to (x1, y1), both included, in
	 * order from the start (Bresenham). The line is first clipped to width x height, so pixels
	 * outside are left out.
	 */
	public static void getLineIndices(int x0, int y0, int x1, int y1, int width, int height, IntListBuilder indices) {
		// Liang-Barsky clipping to [0, width - 1] x [0, height - 1]
		double dx = (double) x1 - x0;
		double dy = (double) y1 - y0;
		// p and q belong to the left, right, top and bottom edge. Where p is 0 the line runs
		// parallel to that edge and lies wholly outside if q < 0.
		double[] p = {-dx, dx, -dy, dy};
		double[] q = {x0, width - 1.0 - x0, y0, height - 1.0 - y0};
		double t0 = 0;
		double t1 = 1;
		for (int i = 0; i < 4; i++) {
			if (p[i] == 0) {
				if (q[i] < 0) return;
				continue;
			}
			double t = q[i] / p[i];
			if (p[i] < 0) {
				if (t > t1) return;
				if (t > t0) t0 = t;
			} else {
				if (t < t0) return;
				if (t < t1) t1 = t;
			}
		}
		// The clipped ends lie within the raster, so rounding them gives pixels inside it.
		int x = (int) Math.round(x0 + t0 * dx);
		int y = (int) Math.round(y0 + t0 * dy);
		int endX = (int) Math.round(x0 + t1 * dx);
		int endY = (int) Math.round(y0 + t1 * dy);

		int stepX = x < endX ? 1 : -1;
		int stepY = y < endY ? 1 : -1;
		int distanceX = Math.abs(endX - x);
		// distanceY is kept negative so one error term covers all eight directions.
		int distanceY = -Math.abs(endY - y);
		int error = distanceX + distanceY;
		while (true) {
			if (x >= 0 && x < width && y >= 0 && y < height) indices.add(y * width + x);
			if (x == endX && y == endY) return;
			int error2 = 2 * error;
			if (error2 >= distanceY) {
				error += distanceY;
				x += stepX;
			}
			if (error2 <= distanceX) {
				error += distanceX;
				y += stepY;
			}
		}
	}

	private static boolean contains(double[] xs, double[] ys, int pointCount, int[] partOffsets, int partCount, double x, double y) {
		boolean inside = false;
		for (int part = 0; part < partCount; part++) {
			int start = partOffsets[part];
			int end = part + 1 < partCount ? partOffsets[part + 1] : pointCount;
			// j trails i, so every edge including the closing one from end - 1 to start is tested.
			// Toggling across all parts makes holes count as outside.
			for (int i = start, j = end - 1; i < end; j = i++) {
				// The first test is false for horizontal edges, so the division never has a zero
				// divisor.
				if ((ys[i] > y) != (ys[j] > y) && x < (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i])
					inside = !inside;
			}
		}
		return inside;
	}
}
