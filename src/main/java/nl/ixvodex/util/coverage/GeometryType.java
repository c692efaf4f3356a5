package nl.ixvodex.util.coverage;

public enum GeometryType {

	PROFILE, REGULAR_GRID;

	public boolean hasLines() {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean hasPoints() {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean hasPolygons() {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean isGrid() {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean isRectangularGrid() {
		throw new UnsupportedOperationException("GAP");
	}
}
