package nl.ixvodex.util.geodatum;

public class EditableGeoMultiPoint implements GeoMultiPoint {

	public EditableGeoMultiPoint(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void addPoint(double p0, double p1, double p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public void clear() {
		throw new UnsupportedOperationException("GAP");
	}

	public void closePolygon() {
		throw new UnsupportedOperationException("GAP");
	}

	public void deletePart(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void ensureCapacity(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setGeoDatum(GeoDatum p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void startNewPart() {
		throw new UnsupportedOperationException("GAP");
	}

	public GeoMultiPoint toImmutable() {
		throw new UnsupportedOperationException("GAP");
	}
}
