package nl.ixvodex.util;

public class AttributedShapesResource {

	public void addWantedNumberAttribute(String p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void addWantedTextAttribute(String p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void clearErrors() {
		throw new UnsupportedOperationException("GAP");
	}

	public int getCachedTileCount() {
		throw new UnsupportedOperationException("GAP");
	}

	public AttributedShapes getLoadedShapes(int p0, double p1, double p2, double p3, double p4) {
		throw new UnsupportedOperationException("GAP");
	}

	public int getMaxTileCount() {
		throw new UnsupportedOperationException("GAP");
	}

	public ShapeType getShapeType() {
		throw new UnsupportedOperationException("GAP");
	}

	public int getTileCount() {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean isLoadRequired(int p0, double p1, double p2, double p3, double p4) {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean isUpdateCacheRequired(int p0, double p1, double p2, double p3, double p4) {
		throw new UnsupportedOperationException("GAP");
	}

	public AttributedShapes load(int p0, double p1, double p2, double p3, double p4) {
		throw new UnsupportedOperationException("GAP");
	}

	public void updateCache(int p0, double p1, double p2, double p3, double p4) {
		throw new UnsupportedOperationException("GAP");
	}
}
