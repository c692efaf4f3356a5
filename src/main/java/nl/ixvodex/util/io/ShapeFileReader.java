package nl.ixvodex.util.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.LargeGeoMultiPoint;

/**
 * Reads the records of an ESRI shape file (.shp) one by one as multipoints: Point, MultiPoint,
 * PolyLine and Polygon records, also their Z and M variants, of which only x and y are read.
 * Polygon rings keep their closing point and their order.
 */
public class ShapeFileReader implements AutoCloseable {
	private static final int HEADER_LENGTH = 100;

	private final File file;
	private final DataInputStream in;
	private final GeoDatum geoDatum;
	private final boolean skipNullShapes;
	private final long fileLength;
	/**
	 * Counts the bytes consumed, starting after the header, to find where the records end.
	 */
	private long position = HEADER_LENGTH;
	private byte[] content = new byte[1024];

	/**
	 * @param geoDatum       the datum of the coordinates in the file; the multipoints get it
	 * @param skipNullShapes leave out Null shape records; otherwise they are read as empty
	 *                       multipoints, so record i stays row i of the .dbf
	 */
	public ShapeFileReader(File file, GeoDatum geoDatum, boolean skipNullShapes) throws IOException {
		this.file = file;
		this.in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		this.geoDatum = geoDatum;
		this.skipNullShapes = skipNullShapes;
		boolean success = false;
		try {
			byte[] header = new byte[HEADER_LENGTH];
			in.readFully(header);
			ByteBuffer buffer = ByteBuffer.wrap(header); // big-endian part
			// A shape file starts with 9994, read big-endian like the length at offset 24.
			if (buffer.getInt(0) != 9994) throw new IOException("Not a shape file: " + file);
			// The length is stored in 16-bit words and the long product cannot overflow. E.g. 50
			// words is 100 bytes, a file with only the header.
			fileLength = 2L * buffer.getInt(24);
			success = true;
		} finally {
			// When the constructor throws, the caller gets no object to close, so the stream is
			// closed here.
			if (!success) in.close();
		}
	}

	/** The next shape, or null after the last record. */
	public GeoMultiPoint read() throws IOException {
		// Fewer than 8 bytes left cannot hold a record header, so reading stops and null is
		// returned.
		while (position + 8 <= fileLength) {
			in.readInt(); // record number
			// Record headers are big-endian and give the content length in words, excluding these
			// 8 bytes.
			int contentLength = 2 * in.readInt();
			// The buffer only grows and is reused for later records.
			if (content.length < contentLength) content = new byte[contentLength];
			// readFully throws EOFException when the file ends before the record does.
			in.readFully(content, 0, contentLength);
			position += 8 + contentLength;
			// The record content is little-endian, unlike the record header.
			ByteBuffer buffer = ByteBuffer.wrap(content, 0, contentLength).order(ByteOrder.LITTLE_ENDIAN);
			int shapeType = buffer.getInt();
			switch (shapeType) {
				case 0:
					if (skipNullShapes) continue;
					return new LargeGeoMultiPoint(geoDatum, new double[0], new double[0], 0, new int[0]);
				case 1:
				case 11:
				case 21:
					// Array initializers evaluate left to right, so the first getDouble is x. The
					// point forms one part starting at 0.
					return new LargeGeoMultiPoint(geoDatum, new double[]{buffer.getDouble()}, new double[]{buffer.getDouble()}, 0, new int[1]);
				case 8:
				case 18:
				case 28:
					buffer.position(4 + 32); // after the bounding box
					// MultiPoint records have no part list, so the whole shape is one part at 0.
					return readPoints(buffer, new int[1], buffer.getInt());
				case 3:
				case 13:
				case 23:
				case 5:
				case 15:
				case 25:
					buffer.position(4 + 32);
					// Part count, point count, the part start indices, then the points; Z and M
					// data after the points are never read.
					int[] parts = new int[buffer.getInt()];
					int size = buffer.getInt();
					for (int i = 0; i < parts.length; i++) parts[i] = buffer.getInt();
					return readPoints(buffer, parts, size);
				default:
					throw new IOException("Shape type " + shapeType + " not supported in " + file);
			}
		}
		return null;
	}

	private GeoMultiPoint readPoints(ByteBuffer buffer, int[] parts, int size) {
		double[] xs = new double[size];
		double[] ys = new double[size];
		for (int i = 0; i < size; i++) {
			xs[i] = buffer.getDouble();
			ys[i] = buffer.getDouble();
		}
		// An empty shape gets no parts, like a Null shape.
		return new LargeGeoMultiPoint(geoDatum, xs, ys, 0, size == 0 ? new int[0] : parts);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
