package nl.ixvodex.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;

/**
 * Writes an ESRI shape file: either the main file (.shp) or, with the index flag, its index
 * (.shx) for the same shapes. Every multipoint becomes one record, so record i matches row i of
 * the .dbf. Polygon rings are closed and oriented as the specification requires: outer rings
 * clockwise, holes counterclockwise. A point file holds Point records, or MultiPoint records when
 * a shape has more than one point. The header is written by {@link #close()}.
 */
public class ShapeFileWriter implements AutoCloseable {
	private static final int HEADER_LENGTH = 100;
	private static final int NULL_SHAPE = 0;
	private static final int POINT = 1;
	private static final int POLYLINE = 3;
	private static final int POLYGON = 5;
	private static final int MULTIPOINT = 8;

	private final FileChannel channel;
	private final ShapeFileType type;
	private final boolean index;
	private final boolean skipEmptyShapes;
	private byte[] byteBuffer;
	// the shape type code, fixed by the first write for point files
	private int shapeType = -1;
	private int recordCount = 0;
	// length of the .shp so far, also when writing the index, whose entries point into it
	private long shpLength = HEADER_LENGTH;
	private double minX = Double.NaN, minY = Double.NaN, maxX = Double.NaN, maxY = Double.NaN;
	private ByteBuffer recordBytes = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
	private double[] xs = new double[64];
	private double[] ys = new double[64];
	private int[] parts = new int[4];

	/**
	 * @param index           write the .shx index instead of the .shp
	 * @param skipEmptyShapes leave out empty shapes; otherwise they become Null shape records
	 * @param byteBuffer      scratch space for reading the multipoints, replaced by a larger one
	 *                        when a multipoint needs more
	 */
	public ShapeFileWriter(File file, ShapeFileType type, boolean index, boolean skipEmptyShapes, byte[] byteBuffer) throws IOException {
		this.channel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE, StandardOpenOption.CREATE,
				StandardOpenOption.TRUNCATE_EXISTING);
		this.type = type;
		this.index = index;
		this.skipEmptyShapes = skipEmptyShapes;
		this.byteBuffer = byteBuffer == null ? new byte[0] : byteBuffer;
		// Leaves room for the header, which close writes once lengths and bounds are known.
		channel.position(HEADER_LENGTH);
	}

	/** Writes the shape file and its .shx index next to it (same name, other extension). */
	public static void write(File shapeFile, ShapeFileType type, GeoMultiPoints shapes) throws IOException {
		byte[] byteBuffer = new byte[0];
		// The .shp is written and closed first. The .shx pass reads the same shapes with the same
		// skip setting, so its entries match the records one to one.
		try (ShapeFileWriter writer = new ShapeFileWriter(shapeFile, type, false, false, byteBuffer)) {
			writer.write(shapes);
		}
		try (ShapeFileWriter writer = new ShapeFileWriter(FileUtils.getFileWithOtherExtension(shapeFile, "shx"), type, true, false, byteBuffer)) {
			writer.write(shapes);
		}
	}

	/** Appends one record per multipoint. */
	public void write(GeoMultiPoints shapes) throws IOException {
		// Fixed at the first call. A Point file with a multi-point shape in this first batch uses
		// MultiPoint records throughout; a later batch with such a shape fails in fillRecord.
		if (shapeType == -1) shapeType = getShapeType(shapes);
		for (int i = 0, n = shapes.size(); i < n; i++) {
			GeoMultiPoint shape = shapes.get(i);
			// Skipped shapes get no record number, so numbers stay consecutive from 1.
			if (shape.isEmpty() && skipEmptyShapes) continue;
			fillRecord(shape);
			// The content length excludes the 8-byte record header.
			int contentLength = recordBytes.position() - 8;
			// The record header is big-endian and counts words. The absolute puts leave the
			// position at the record end for flip, and the order is reset for the next record's
			// content.
			recordBytes.order(ByteOrder.BIG_ENDIAN).putInt(0, ++recordCount).putInt(4, contentLength / 2).order(ByteOrder.LITTLE_ENDIAN);
			if (index) {
				// A new ByteBuffer is big-endian. The entry holds the offset and length of the
				// record in the .shp, in words; the first record gives offset 50 (byte 100).
				ByteBuffer entry = ByteBuffer.allocate(8).putInt((int) (shpLength / 2)).putInt(contentLength / 2);
				writeFully(entry.flip());
			} else {
				writeFully(recordBytes.flip());
			}
			// Advanced in both modes, so index offsets follow the .shp even though the .shp is not
			// written here.
			shpLength += 8 + contentLength;
		}
	}

	/** Writes the header with the final length and bounding box, and closes the file. */
	@Override
	public void close() throws IOException {
		try {
			if (shapeType == -1) shapeType = type == ShapeFileType.POINT ? POINT : type == ShapeFileType.POLYLINE ? POLYLINE : POLYGON;
			// An index holds 8 bytes per record: 3 records give 100 + 24 = 124 bytes, stored as 62
			// words.
			long fileLength = index ? HEADER_LENGTH + 8L * recordCount : shpLength;
			ByteBuffer header = ByteBuffer.allocate(HEADER_LENGTH);
			header.putInt(0, 9994).putInt(24, (int) (fileLength / 2)); // big-endian part
			// From offset 28 on, the header is little-endian.
			header.order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, shapeType);
			// bounding box; zero when there are no shapes, and Z and M ranges stay zero
			header.putDouble(36, zeroIfNaN(minX)).putDouble(44, zeroIfNaN(minY));
			header.putDouble(52, zeroIfNaN(maxX)).putDouble(60, zeroIfNaN(maxY));
			channel.position(0);
			writeFully(header);
		} finally {
			// The file is closed even when writing the header fails.
			channel.close();
		}
	}

	private int getShapeType(GeoMultiPoints shapes) {
		switch (type) {
			case POINT:
				for (int i = 0, n = shapes.size(); i < n; i++)
					if (shapes.get(i).size() > 1) return MULTIPOINT;
				return POINT;
			case POLYLINE:
				return POLYLINE;
			default:
				return POLYGON;
		}
	}

	/** Puts the record (8 bytes left free for its header) in recordBytes, positioned after its end. */
	private void fillRecord(GeoMultiPoint shape) {
		int size = shape.size();
		if (size == 0) {
			// A Null shape record holds only its 4-byte type, so its content length is 4.
			ensureRecordCapacity(12);
			recordBytes.putInt(8, NULL_SHAPE).position(12);
			return;
		}
		int partCount = readShape(shape);
		// Only polygons are closed and oriented; polyline parts are written as read.
		if (shapeType == POLYGON) {
			size = closeRings(partCount, size);
			orientRings(partCount, size);
		}
		// bounds of the coordinates as written (a compressed shape's own bounds may differ slightly)
		double shapeMinX = xs[0], shapeMinY = ys[0], shapeMaxX = xs[0], shapeMaxY = ys[0];
		// The bounds come from xs/ys after closing, so they match the points written.
		for (int i = 1; i < size; i++) {
			shapeMinX = Math.min(shapeMinX, xs[i]);
			shapeMaxX = Math.max(shapeMaxX, xs[i]);
			shapeMinY = Math.min(shapeMinY, ys[i]);
			shapeMaxY = Math.max(shapeMaxY, ys[i]);
		}
		// NaN means no shape has been written yet. Empty shapes leave the bounds unchanged.
		minX = Double.isNaN(minX) ? shapeMinX : Math.min(minX, shapeMinX);
		minY = Double.isNaN(minY) ? shapeMinY : Math.min(minY, shapeMinY);
		maxX = Double.isNaN(maxX) ? shapeMaxX : Math.max(maxX, shapeMaxX);
		maxY = Double.isNaN(maxY) ? shapeMaxY : Math.max(maxY, shapeMaxY);

		if (shapeType == POINT) {
			// the first write chose Point records
			if (size > 1) throw new IllegalArgumentException("More than one point in a shape of a Point shape file");
			// 8 header bytes, 4 for the type and 16 for x and y.
			ensureRecordCapacity(28);
			recordBytes.position(8);
			recordBytes.putInt(POINT).putDouble(xs[0]).putDouble(ys[0]);
			return;
		}
		boolean hasParts = shapeType != MULTIPOINT;
		// 8 header bytes, then type, bounding box and point count (4 + 32 + 4), the part count and
		// starts, and 16 bytes per point. One closed ring of 5 points: 8 + 40 + 8 + 80 = 136.
		ensureRecordCapacity(8 + 40 + (hasParts ? 4 + 4 * partCount : 0) + 16 * size);
		recordBytes.position(8);
		recordBytes.putInt(shapeType).putDouble(shapeMinX).putDouble(shapeMinY).putDouble(shapeMaxX).putDouble(shapeMaxY);
		if (hasParts) recordBytes.putInt(partCount);
		recordBytes.putInt(size);
		if (hasParts) for (int i = 0; i < partCount; i++) recordBytes.putInt(parts[i]);
		for (int i = 0; i < size; i++) recordBytes.putDouble(xs[i]).putDouble(ys[i]);
	}

	/** Reads the points into xs/ys and the part starts into parts; returns the part count. */
	private int readShape(GeoMultiPoint shape) {
		int size = shape.size();
		// A shape that reports no parts is written as one part starting at 0.
		int partCount = Math.max(shape.getPartCount(), 1);
		// The larger buffer replaces only this writer's reference; the array passed in keeps its
		// size.
		if (byteBuffer.length < shape.getMinByteBufferSize()) byteBuffer = new byte[shape.getMinByteBufferSize()];
		// room for a closing point per ring
		if (xs.length < size + partCount) {
			xs = new double[size + partCount];
			ys = new double[size + partCount];
		}
		if (parts.length < partCount) parts = new int[partCount];
		// Entries beyond size keep earlier contents; only the first size entries belong to this
		// shape.
		shape.readXYs(xs, ys, byteBuffer);
		if (shape.getPartCount() == 0) parts[0] = 0;
		else shape.readPartOffSets(parts, byteBuffer);
		return partCount;
	}

	/** Repeats the first point of every ring that does not end with it; returns the new size. */
	private int closeRings(int partCount, int size) {
		for (int part = partCount - 1; part >= 0; part--) {
			int from = parts[part];
			// The last ring ends at size, which already counts points added to later rings.
			int to = part + 1 < partCount ? parts[part + 1] : size;
			// to > from skips empty parts. The comparison is exact, so a ring whose ends differ by
			// rounding gets another point.
			if (to > from && (xs[from] != xs[to - 1] || ys[from] != ys[to - 1])) {
				// Inserting at to shifts every later point by one, so later part starts move up.
				// E.g. parts {0, 4}, size 7, first ring open: its closing point goes to index 4,
				// size becomes 8 and parts {0, 5}.
				System.arraycopy(xs, to, xs, to + 1, size - to);
				System.arraycopy(ys, to, ys, to + 1, size - to);
				xs[to] = xs[from];
				ys[to] = ys[from];
				size++;
				for (int later = part + 1; later < partCount; later++) parts[later]++;
			}
		}
		return size;
	}

	/**
	 * A ring inside an odd number of the other rings is a hole and runs counterclockwise, every
	 * other ring clockwise; rings running the wrong way are reversed.
	 */
	private void orientRings(int partCount, int size) {
		for (int part = 0; part < partCount; part++) {
			int from = parts[part];
			int to = part + 1 < partCount ? parts[part + 1] : size;
			boolean hole = false;
			for (int other = 0; other < partCount; other++) {
				if (other == part) continue;
				int otherTo = other + 1 < partCount ? parts[other + 1] : size;
				// Each ring's first point is tested against every other ring; an odd count of
				// containing rings makes it a hole.
				if (contains(parts[other], otherTo, xs[from], ys[from])) hole = !hole;
			}
			boolean clockwise = signedArea(from, to) < 0;
			// Outer rings must run clockwise and holes counterclockwise, so equal flags mean the
			// wrong direction.
			if (clockwise == hole) reverse(from, to);
		}
	}

	/** Twice the area of the ring, positive when it runs counterclockwise (y pointing up). */
	private double signedArea(int from, int to) {
		double sum = 0;
		// For the counterclockwise unit square (0,0), (1,0), (1,1), (0,1), only the edge from
		// (1,1) to (0,1) adds anything: (1 - 0) * (1 + 1) = 2, twice its area.
		for (int i = from, j = to - 1; i < to; j = i++) sum += (xs[j] - xs[i]) * (ys[j] + ys[i]);
		return sum;
	}

	/** Even-odd test of a point against the ring. */
	private boolean contains(int from, int to, double x, double y) {
		boolean inside = false;
		for (int i = from, j = to - 1; i < to; j = i++) {
			// The first condition makes ys[j] != ys[i], so the division never divides by zero.
			if ((ys[i] > y) != (ys[j] > y) && x < (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i])
				inside = !inside;
		}
		return inside;
	}

	private void reverse(int from, int to) {
		// The closing point equals the first, so reversing keeps the ring closed.
		for (int i = from, j = to - 1; i < j; i++, j--) {
			double x = xs[i];
			xs[i] = xs[j];
			xs[j] = x;
			double y = ys[i];
			ys[i] = ys[j];
			ys[j] = y;
		}
	}

	private void ensureRecordCapacity(int capacity) {
		// Grows to at least double. clear sets the position to 0, and callers then write the whole
		// record anew.
		if (recordBytes.capacity() < capacity) recordBytes = ByteBuffer.allocate(Math.max(capacity, 2 * recordBytes.capacity())).order(ByteOrder.LITTLE_ENDIAN);
		recordBytes.clear();
	}

	private void writeFully(ByteBuffer buffer) throws IOException {
		while (buffer.hasRemaining()) channel.write(buffer);
	}

	private static double zeroIfNaN(double value) {
		return Double.isNaN(value) ? 0 : value;
	}
}
