package nl.ixvodex.util.coverage;

/**
 * The kind of cells a geometry has.
 */
public enum GeometryType {

	/** Scattered points, e.g. stations or flow link centres. */
	POINTS(false, true, false, false, false),
	/** One polygon per cell, e.g. the cells of a quadtree grid. */
	POLYGONS(true, false, false, false, false),
	/** One line per cell along a cross section. */
	PROFILE(false, false, true, false, false),
	/** Rows and columns of equal rectangles. */
	REGULAR_GRID(true, false, false, true, true),
	/** Rows and columns of four-sided cells of any shape (curvilinear grid). */
	QUADRILATERAL_GRID(true, false, false, true, false);

	/**
	 * Exactly one of polygons, points and lines is set for every constant, and rectangularGrid is
	 * set only where grid is set.
	 */
	private final boolean polygons;
	private final boolean points;
	private final boolean lines;
	private final boolean grid;
	private final boolean rectangularGrid;

	/**
	 * The flags come in this order: polygons, points, lines, grid, rectangularGrid.
	 */
	GeometryType(boolean polygons, boolean points, boolean lines, boolean grid, boolean rectangularGrid) {
		this.polygons = polygons;
		this.points = points;
		this.lines = lines;
		this.grid = grid;
		this.rectangularGrid = rectangularGrid;
	}

	public boolean hasLines() {
		return lines;
	}

	public boolean hasPoints() {
		return points;
	}

	public boolean hasPolygons() {
		return polygons;
	}

	/**
	 * Cells in rows and columns; cell index = row * cols + col, row 0 in the north.
	 */
	public boolean isGrid() {
		return grid;
	}

	/**
	 * A grid whose columns and rows are straight in the geometry's datum, so a cell is found
	 * from x and y alone (Geometry.getCol, getRow).
	 */
	public boolean isRectangularGrid() {
		return rectangularGrid;
	}
}
