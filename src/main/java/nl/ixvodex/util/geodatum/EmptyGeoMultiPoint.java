/*
 * Stands for a multipoint of one datum with no points or parts; with size and part count zero, the
 * interface defaults report it empty, give NaN bounds and make isVisible false.
 */
package nl.ixvodex.util.geodatum;

/**
 * A multipoint without points or parts.
 */
public final class EmptyGeoMultiPoint implements GeoMultiPoint {

	public static final GeoMultiPoint WGS_1984 = new EmptyGeoMultiPoint(GeoDatum.WGS_1984);

	private final GeoDatum geoDatum;

	private EmptyGeoMultiPoint(GeoDatum geoDatum) {
		this.geoDatum = geoDatum;
	}

	@Override
	public GeoDatum getGeoDatum() {
		return geoDatum;
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public double getX(int index) {
		throw new IndexOutOfBoundsException(index);
	}

	@Override
	public double getY(int index) {
		throw new IndexOutOfBoundsException(index);
	}

	@Override
	public int getPartCount() {
		return 0;
	}

	@Override
	public int readPartOffSets(int[] offsets, byte[] byteBuffer) {
		return 0;
	}

	@Override
	public GeoMultiPoint convert(GeoDatum geoDatum) {
		// Skips the default's point-by-point conversion; a new empty instance only carries the
		// target datum.
		return geoDatum == this.geoDatum ? this : new EmptyGeoMultiPoint(geoDatum);
	}
}
