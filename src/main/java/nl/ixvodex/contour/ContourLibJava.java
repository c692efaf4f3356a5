package nl.ixvodex.contour;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Iso-lines (contour lines) of values on a rectilinear grid, computed with marching squares.
 * There is one contour object at a time: create it, set the grid, calculate the iso-lines of
 * some levels, read the lines per level and delete it. Calls from several threads must be
 * synchronized by the caller. Int results of 0 (or the count asked for) mean success, -1 failure.
 */
public class ContourLibJava {
	/**
	 * All state is static: there is one contour object per JVM, shared by every caller.
	 */
	private static int cols = 0;
	private static int rows = 0;
	private static double[] gridXs = null;
	private static double[] gridYs = null;
	private static double[] gridValues = null;
	/** Per level, per line: the x and the y coordinates of the points. */
	private static double[][][] lineXs = null;
	private static double[][][] lineYs = null;

	private ContourLibJava() {
	}

	/**
	 * Starts a new contour object, dropping any previous one.
	 *
	 * @return 0
	 */
	public static int createContourObject() {
		deleteContourObject();
		return 0;
	}

	public static void deleteContourObject() {
		cols = 0;
		rows = 0;
		gridXs = null;
		gridYs = null;
		gridValues = null;
		lineXs = null;
		lineYs = null;
	}

	/**
	 * @param cols number of grid points in x direction
	 * @param rows number of grid points in y direction
	 * @param xs x of each column
	 * @param ys y of each row
	 * @param values value of grid point (col, row) at row * cols + col; NaN for missing, grid
	 * squares with a missing corner get no lines
	 * @return 0, or -1 when the arrays are too short
	 */
	public static int setGrid(int cols, int rows, double[] xs, double[] ys, double[] values) {
		// The product is taken as a long so a large grid, e.g. 50000 by 50000, cannot overflow
		// int. The arrays are kept by reference, not copied.
		if (cols < 0 || rows < 0 || xs.length < cols || ys.length < rows || values.length < (long) cols * rows) return -1;
		ContourLibJava.cols = cols;
		ContourLibJava.rows = rows;
		gridXs = xs;
		gridYs = ys;
		gridValues = values;
		// Lines of an earlier grid no longer match, so they are dropped.
		lineXs = null;
		lineYs = null;
		return 0;
	}

	/**
	 * Calculates the lines at the first levelCount levels; a point lies on the line when its value
	 * equals the level, values from the level up count as above it.
	 *
	 * @return the number of levels calculated, -1 without grid
	 */
	public static int calculateIsoLines(int levelCount, double[] levels) {
		// Levels beyond levelCount are ignored.
		if (gridValues == null || levelCount < 0 || levelCount > levels.length) return -1;
		lineXs = new double[levelCount][][];
		lineYs = new double[levelCount][][];
		// Per edge of the grid the two edges it is joined to by line segments, -1 for none
		int[] links = new int[4 * cols * rows];
		Arrays.fill(links, -1);
		for (int level = 0; level < levelCount; level++) {
			calculateIsoLines(level, levels[level], links);
		}
		return levelCount;
	}

	/**
	 * @return the number of lines at the level with this index
	 */
	public static int getContourLinesCount(int level) {
		// Returns 0 before any calculation and for an unknown level.
		return lineXs == null || level < 0 || level >= lineXs.length ? 0 : lineXs[level].length;
	}

	/**
	 * level and line must be valid indices; unlike the methods above, this one has no -1 result.
	 */
	public static int getPointsCount(int level, int line) {
		return lineXs[level][line].length;
	}

	/**
	 * Copies the points of a line into xs and ys. A closed line ends with its first point.
	 *
	 * @return the number of points
	 */
	public static int getPoints(int level, int line, double[] xs, double[] ys) {
		// xs and ys must hold at least getPointsCount(level, line) entries.
		double[] lineX = lineXs[level][line];
		System.arraycopy(lineX, 0, xs, 0, lineX.length);
		System.arraycopy(lineYs[level][line], 0, ys, 0, lineX.length);
		return lineX.length;
	}

	/**
	 * Edges are numbered 2 * (row * cols + col) for the edge from grid point (col, row) to
	 * (col + 1, row) and one more for the edge to (col, row + 1).
	 */
	private static void calculateIsoLines(int levelIndex, double level, int[] links) {
		int cols = ContourLibJava.cols;
		double[] values = gridValues;
		// Each edge with at least one link appears here exactly once.
		int[] touched = new int[16];
		int touchedCount = 0;
		for (int row = 0; row + 1 < rows; row++) {
			for (int col = 0; col + 1 < cols; col++) {
				int point = row * cols + col;
				double v00 = values[point];
				double v10 = values[point + 1];
				double v01 = values[point + cols];
				double v11 = values[point + cols + 1];
				if (Double.isNaN(v00) || Double.isNaN(v10) || Double.isNaN(v01) || Double.isNaN(v11)) continue;
				// A value equal to the level counts as above, so a corner exactly on the level is
				// never crossed from both sides.
				boolean a00 = v00 >= level;
				boolean a10 = v10 >= level;
				boolean a11 = v11 >= level;
				boolean a01 = v01 >= level;
				// Edges of the square, counter-clockwise from (col, row)
				int[] edges = {2 * point, 2 * (point + 1) + 1, 2 * (point + cols), 2 * point + 1};
				// Going round the square the side changes an even number of times, so 0, 2 or 4
				// edges are crossed.
				boolean[] crossed = {a00 != a10, a10 != a11, a01 != a11, a00 != a01};
				int crossedCount = 0;
				int first = -1;
				int second = -1;
				for (int i = 0; i < 4; i++) {
					if (!crossed[i]) continue;
					crossedCount++;
					if (first == -1) first = edges[i];
					else second = edges[i];
				}
				if (crossedCount == 0) continue;
				// A square adds at most 4 edges to touched.
				if (touched.length < touchedCount + 4) touched = Arrays.copyOf(touched, 2 * touched.length + 4);
				if (crossedCount == 2) {
					touchedCount = link(links, first, second, touched, touchedCount);
					continue;
				}
				// Saddle: the mean of the corners decides which diagonal is connected
				boolean centerAbove = (v00 + v10 + v01 + v11) / 4 >= level;
				if (centerAbove == a00) {
					// cut off the corners (col + 1, row) and (col, row + 1)
					touchedCount = link(links, edges[0], edges[1], touched, touchedCount);
					touchedCount = link(links, edges[2], edges[3], touched, touchedCount);
				} else {
					// cut off the corners (col, row) and (col + 1, row + 1)
					touchedCount = link(links, edges[3], edges[0], touched, touchedCount);
					touchedCount = link(links, edges[1], edges[2], touched, touchedCount);
				}
			}
		}

		// Join the segments into lines: first the open ones, which start at an edge with one link
		List<double[]> xs = new ArrayList<>();
		List<double[]> ys = new ArrayList<>();
		boolean[] visited = new boolean[touchedCount];
		int[] order = Arrays.copyOf(touched, touchedCount);
		Arrays.sort(order);
		// Pass 0 starts open lines at their ends, so that no open line is split by starting in its
		// middle. Pass 1 then takes the closed loops that remain.
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < touchedCount; i++) {
				if (visited[i]) continue;
				int edge = order[i];
				// An empty second slot means the edge has one neighbour: it is the end of a line
				// at the grid border or next to a missing square.
				boolean open = links[2 * edge + 1] == -1;
				if (pass == 0 && !open) continue;
				traceLine(edge, level, links, order, visited, xs, ys);
			}
		}
		// Reset the links for the next level
		for (int i = 0; i < touchedCount; i++) {
			links[2 * order[i]] = -1;
			links[2 * order[i] + 1] = -1;
		}
		lineXs[levelIndex] = xs.toArray(new double[0][]);
		lineYs[levelIndex] = ys.toArray(new double[0][]);
	}

	/**
	 * An edge is shared by at most two squares, so its two slots always suffice.
	 */
	private static int link(int[] links, int edge1, int edge2, int[] touched, int touchedCount) {
		touchedCount = addLink(links, edge1, edge2, touched, touchedCount);
		return addLink(links, edge2, edge1, touched, touchedCount);
	}

	private static int addLink(int[] links, int edge, int other, int[] touched, int touchedCount) {
		if (links[2 * edge] == -1) {
			links[2 * edge] = other;
			touched[touchedCount++] = edge;
		} else {
			links[2 * edge + 1] = other;
		}
		return touchedCount;
	}

	private static void traceLine(int start, double level, int[] links, int[] order, boolean[] visited, List<double[]> xs, List<double[]> ys) {
		double[] lineX = new double[16];
		double[] lineY = new double[16];
		int count = 0;
		int previous = -1;
		int edge = start;
		while (true) {
			// order is sorted and every linked edge is in it, so the binary search always finds
			// the edge.
			visited[Arrays.binarySearch(order, edge)] = true;
			// count + 1 keeps room for the point that closes a loop.
			if (count + 1 >= lineX.length) {
				lineX = Arrays.copyOf(lineX, 2 * lineX.length);
				lineY = Arrays.copyOf(lineY, 2 * lineY.length);
			}
			setCrossing(edge, level, lineX, lineY, count);
			// Two crossings at a grid point with exactly the level value give the same point
			if (count == 0 || lineX[count] != lineX[count - 1] || lineY[count] != lineY[count - 1]) count++;
			// Takes the link that does not lead back. At the start previous is -1, so the first
			// slot is taken, which for an open line end is its only link.
			int next = links[2 * edge] != previous ? links[2 * edge] : links[2 * edge + 1];
			previous = edge;
			edge = next;
			if (edge == -1) break;
			if (edge == start) {
				// closed line: end with the first point
				if (lineX[count - 1] != lineX[0] || lineY[count - 1] != lineY[0]) {
					lineX[count] = lineX[0];
					lineY[count] = lineY[0];
					count++;
				}
				break;
			}
		}
		// A line that shrank to a single point is no line
		if (count < 2) return;
		xs.add(Arrays.copyOf(lineX, count));
		ys.add(Arrays.copyOf(lineY, count));
	}

	/**
	 * The point on the edge where the values, interpolated linearly, equal the level.
	 */
	private static void setCrossing(int edge, double level, double[] xs, double[] ys, int index) {
		int point = edge / 2;
		int col = point % cols;
		int row = point / cols;
		boolean vertical = edge % 2 == 1;
		int otherPoint = vertical ? point + cols : point + 1;
		double value = gridValues[point];
		// The endpoints lie on opposite sides of the level, so the divisor is never 0. E.g. values
		// 2 and 6 at level 3 give 0.25.
		double fraction = (level - value) / (gridValues[otherPoint] - value);
		if (vertical) {
			xs[index] = gridXs[col];
			ys[index] = gridYs[row] + fraction * (gridYs[row + 1] - gridYs[row]);
		} else {
			xs[index] = gridXs[col] + fraction * (gridXs[col + 1] - gridXs[col]);
			ys[index] = gridYs[row];
		}
	}
}
