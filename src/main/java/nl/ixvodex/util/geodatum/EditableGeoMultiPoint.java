package nl.ixvodex.util.geodatum;

import java.util.Arrays;

/**
 * A multipoint built point by point: points are added to the last part until a new part is started.
 */
public final class EditableGeoMultiPoint implements GeoMultiPoint {
	private GeoDatum geoDatum = GeoDatum.WGS_1984;
	private double[] xs;
	private double[] ys;
	private int size = 0;
	/**
	 * Never of length 0, so doubling in addPoint always makes room.
	 */
	private int[] partOffsets = new int[1];
	private int partCount = 0;
	// the next point added starts a new part
	private boolean newPartPending = false;

	/** An empty WGS 1984 multipoint with room for capacity points. */
	public EditableGeoMultiPoint(int capacity) {
		xs = new double[capacity];
		ys = new double[capacity];
	}

	public void setGeoDatum(GeoDatum geoDatum) {
		this.geoDatum = geoDatum;
	}

	/** Adds a point to the last part; z is not kept. */
	public void addPoint(double x, double y, double z) {
		// The very first point, or the first one after startNewPart, opens a part at the current
		// size.
		if (size == 0 || newPartPending) {
			if (partCount == partOffsets.length) partOffsets = Arrays.copyOf(partOffsets, partCount * 2);
			partOffsets[partCount++] = size;
			newPartPending = false;
		}
		ensureCapacity(size + 1);
		xs[size] = x;
		ys[size] = y;
		size++;
	}

	/** The next point added starts a new part; no effect while the multipoint is empty. */
	public void startNewPart() {
		if (size > 0) newPartPending = true;
	}

	/** Repeats the first point of the last part at its end, unless it already ends there. */
	public void closePolygon() {
		if (size == 0) return;
		int first = partOffsets[partCount - 1];
		// A part of one point still gets its point repeated, leaving two points.
		if (xs[first] == xs[size - 1] && ys[first] == ys[size - 1] && size - first > 1) return;
		addPointToLastPart(xs[first], ys[first]);
	}

	/** Removes the part with this index and its points. */
	public void deletePart(int part) {
		int from = partOffsets[part];
		int to = part + 1 < partCount ? partOffsets[part + 1] : size;
		int removed = to - from;
		// Moves the points after the part down over it. Points before it keep their indexes.
		System.arraycopy(xs, to, xs, from, size - to);
		System.arraycopy(ys, to, ys, from, size - to);
		size -= removed;
		for (int i = part + 1; i < partCount; i++) {
			// Later parts move one slot down, and their offsets drop by the removed count.
			partOffsets[i - 1] = partOffsets[i] - removed;
		}
		partCount--;
		// With no points left, the next point opens a part anyway.
		if (size == 0) newPartPending = false;
	}

	/**
	 * Keeps the arrays and the datum, and resets only the counts.
	 */
	public void clear() {
		size = 0;
		partCount = 0;
		newPartPending = false;
	}

	public void ensureCapacity(int capacity) {
		if (capacity <= xs.length) return;
		// Grows by at least doubling, so adding points one by one costs amortised constant time.
		int newCapacity = Math.max(capacity, xs.length * 2);
		xs = Arrays.copyOf(xs, newCapacity);
		ys = Arrays.copyOf(ys, newCapacity);
	}

	/** A copy that later edits do not change. */
	public GeoMultiPoint toImmutable() {
		// Every array is a trimmed copy, so later edits never reach the result.
		return new LargeGeoMultiPoint(geoDatum, Arrays.copyOf(xs, size), Arrays.copyOf(ys, size), size, Arrays.copyOf(partOffsets, partCount));
	}

	@Override
	public GeoDatum getGeoDatum() {
		return geoDatum;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public double getX(int index) {
		assert index < size;
		return xs[index];
	}

	@Override
	public double getY(int index) {
		assert index < size;
		return ys[index];
	}

	@Override
	public int getPartCount() {
		return partCount;
	}

	@Override
	public int readPartOffSets(int[] offsets, byte[] byteBuffer) {
		System.arraycopy(partOffsets, 0, offsets, 0, partCount);
		return partCount;
	}

	@Override
	public int readXYs(double[] xs, double[] ys, byte[] byteBuffer) {
		System.arraycopy(this.xs, 0, xs, 0, size);
		System.arraycopy(this.ys, 0, ys, 0, size);
		return size;
	}

	private void addPointToLastPart(double x, double y) {
		ensureCapacity(size + 1);
		xs[size] = x;
		ys[size] = y;
		size++;
	}
}
