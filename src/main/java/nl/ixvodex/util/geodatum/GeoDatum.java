package nl.ixvodex.util.geodatum;

public class GeoDatum {

	public static GeoDatum WGS_1984 = null;

	public static GeoDatum WGS_1984_RADIANS = null;

	public GeoPoint create(GeoPoint p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public EditableGeoPoint createEditablePoint() {
		throw new UnsupportedOperationException("GAP");
	}

	public GeoPoint createLatLongZ(double p0, double p1, double p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public GeoPoint createXYZ(double p0, double p1, double p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public static GeoDatum get(String p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public Object getGeoPointFactory() {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean isUsingMeters() {
		throw new UnsupportedOperationException("GAP");
	}
}
