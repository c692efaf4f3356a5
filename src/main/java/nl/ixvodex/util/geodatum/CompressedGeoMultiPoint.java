package nl.ixvodex.util.geodatum;

/**
 * An immutable multipoint in half the memory: coordinates are kept as float offsets from the lower left corner
 * of its bounds, precise to about 1e-7 of its extent.
 */
public final class CompressedGeoMultiPoint implements GeoMultiPoint {
	private final GeoDatum geoDatum;
	private final float[] dxs;
	private final float[] dys;
	private final int[] partOffsets;
	/**
	 * Bounds are taken from the source, not recomputed from the rounded offsets.
	 */
	private final double minX, maxX, minY, maxY;

	/** A compressed copy of the points and parts of source. */
	public CompressedGeoMultiPoint(GeoMultiPoint source) {
		geoDatum = source.getGeoDatum();
		minX = source.getMinX();
		maxX = source.getMaxX();
		minY = source.getMinY();
		maxY = source.getMaxY();
		int size = source.size();
		dxs = new float[size];
		dys = new float[size];
		for (int i = 0; i < size; i++) {
			// Offsets run from 0 to the extent, so float keeps its relative precision. For
			// example, an extent of 1000 gives steps of about 0.00006.
			dxs[i] = (float) (source.getX(i) - minX);
			dys[i] = (float) (source.getY(i) - minY);
		}
		partOffsets = new int[source.getPartCount()];
		// Part offsets are stored once here, so readPartOffSets never needs a byte buffer
		// afterwards.
		source.readPartOffSets(partOffsets, new byte[source.getMinByteBufferSize()]);
	}

	@Override
	public GeoDatum getGeoDatum() {
		return geoDatum;
	}

	@Override
	public int size() {
		return dxs.length;
	}

	@Override
	public double getX(int index) {
		// Rounded through the float offset, so this may differ slightly from the source x.
		return minX + dxs[index];
	}

	@Override
	public double getY(int index) {
		return minY + dys[index];
	}

	@Override
	public int getPartCount() {
		return partOffsets.length;
	}

	@Override
	public int readPartOffSets(int[] offsets, byte[] byteBuffer) {
		System.arraycopy(partOffsets, 0, offsets, 0, partOffsets.length);
		return partOffsets.length;
	}

	@Override
	public double getMinX() {
		return minX;
	}

	@Override
	public double getMaxX() {
		return maxX;
	}

	@Override
	public double getMinY() {
		return minY;
	}

	@Override
	public double getMaxY() {
		return maxY;
	}
}
