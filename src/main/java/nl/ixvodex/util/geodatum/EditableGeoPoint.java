package nl.ixvodex.util.geodatum;

/**
 * A reusable point of one datum, set either by its x/y/z or by its latitude/longitude; created by
 * {@link GeoDatum#createEditablePoint()}.
 */
public final class EditableGeoPoint implements GeoPoint {
	private final GeoDatum geoDatum;
	// written by the datum's point factory
	double x = Double.NaN;
	double y = Double.NaN;
	double latitude = Double.NaN;
	double longitude = Double.NaN;
	/**
	 * z is never converted. It is only carried along.
	 */
	private double z = Double.NaN;

	EditableGeoPoint(GeoDatum geoDatum) {
		this.geoDatum = geoDatum;
	}

	GeoDatum getGeoDatum() {
		return geoDatum;
	}

	/** Copies the other point, which must be of the same datum. */
	public void copyFrom(EditableGeoPoint other) {
		// Fields are copied without conversion, which is only right within one datum.
		assert other.geoDatum == geoDatum;
		x = other.x;
		y = other.y;
		z = other.z;
		latitude = other.latitude;
		longitude = other.longitude;
	}

	public void setLatLongZ(double latitude, double longitude, double z) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.z = z;
		// The factory fills in x and y. z passes through unchanged.
		geoDatum.pointFactory().toXY(latitude, longitude, this);
	}

	public void setXYZ(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
		// The factory fills in latitude and longitude. Until the first set, all fields are NaN.
		geoDatum.pointFactory().toLatLong(x, y, this);
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	@Override
	public double getX() {
		return x;
	}

	@Override
	public double getY() {
		return y;
	}

	@Override
	public double getZ() {
		return z;
	}
}
