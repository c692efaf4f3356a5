package nl.ixvodex.util.geodatum;

public class EditableGeoPoint implements GeoPoint {

	public void copyFrom(EditableGeoPoint p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setLatLongZ(double p0, double p1, double p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setXYZ(double p0, double p1, double p2) {
		throw new UnsupportedOperationException("GAP");
	}
}
