package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.Clasz;

/**
 * Points in one datum, split in parts (lines or polygon rings) that follow each other in one x/y list.
 */
public interface GeoMultiPoint {

	Clasz<GeoMultiPoint> clasz = Clasz.get(GeoMultiPoint.class);

	GeoDatum getGeoDatum();

	int size();

	double getX(int index);

	double getY(int index);

	int getPartCount();

	/** Copies the start index of every part into offsets (at least getPartCount() long) and returns the part count. */
	int readPartOffSets(int[] offsets, byte[] byteBuffer);

	/**
	 * Copies all x and y into xs and ys (at least size() long) and returns size(). byteBuffer is scratch space of
	 * at least getMinByteBufferSize() bytes; it may be null when that size is 0.
	 */
	default int readXYs(double[] xs, double[] ys, byte[] byteBuffer) {
		// byteBuffer is not used here.
		int size = size();
		for (int i = 0; i < size; i++) {
			xs[i] = getX(i);
			ys[i] = getY(i);
		}
		return size;
	}

	/**
	 * Callers allocate new byte[getMinByteBufferSize()] as scratch space, so 0 gives an empty
	 * array.
	 */
	default int getMinByteBufferSize() {
		return 0;
	}

	default boolean isEmpty() {
		return size() == 0;
	}

	/** Bounds in the datum's units; NaN when empty. */
	default double getMinX() {
		return bound(true, true);
	}

	default double getMaxX() {
		return bound(true, false);
	}

	default double getMinY() {
		return bound(false, true);
	}

	default double getMaxY() {
		return bound(false, false);
	}

	/** True when the WGS 1984 bounds of the points overlap the given longitude and latitude range. */
	default boolean isVisible(double minLon, double maxLon, double minLat, double maxLat) {
		if (isEmpty()) return false;
		// Converts the whole multipoint on every call, just to test it in WGS 1984.
		if (getGeoDatum() != GeoDatum.WGS_1984) return convert(GeoDatum.WGS_1984).isVisible(minLon, maxLon, minLat, maxLat);
		return GeoPointUtils.intersects(getMinX(), getMaxX(), getMinY(), getMaxY(), minLon, maxLon, minLat, maxLat, true);
	}

	/** The same points in another datum, with the same parts; this when the datum is the same. */
	default GeoMultiPoint convert(GeoDatum geoDatum) {
		GeoDatum source = getGeoDatum();
		if (source == geoDatum) return this;
		int size = size();
		double[] xs = new double[size];
		double[] ys = new double[size];
		EditableGeoPoint from = source.createEditablePoint();
		EditableGeoPoint to = geoDatum.createEditablePoint();
		for (int i = 0; i < size; i++) {
			// z is dropped, so every converted point gets 0.
			from.setXYZ(getX(i), getY(i), 0);
			// The conversion always passes through WGS 1984 latitude and longitude.
			to.setLatLongZ(from.getLatitude(), from.getLongitude(), 0);
			xs[i] = to.getX();
			ys[i] = to.getY();
		}
		int[] partOffsets = new int[getPartCount()];
		// Conversion moves no points between parts, so the offsets are reused as they are.
		readPartOffSets(partOffsets, new byte[getMinByteBufferSize()]);
		return new LargeGeoMultiPoint(geoDatum, xs, ys, size, partOffsets);
	}

	private double bound(boolean x, boolean min) {
		int size = size();
		// An empty multipoint gives NaN rather than the starting infinities.
		if (size == 0) return Double.NaN;
		double result = min ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
		for (int i = 0; i < size; i++) {
			double value = x ? getX(i) : getY(i);
			result = min ? Math.min(result, value) : Math.max(result, value);
		}
		return result;
	}
}
