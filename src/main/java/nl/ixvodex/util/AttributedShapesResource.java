package nl.ixvodex.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.io.ShapeFileReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The shapes of one shape file (.shp with its .dbf) in WGS 1984, with the attribute columns that
 * are wanted, for a shape layer. All shapes form one tile (index 0), so the visible extent passed
 * to the tile methods (minLat, maxLat, minLon, maxLon) does not matter and there is no cache to
 * update. The file is read again when it changes on disk or when more attributes are wanted. A
 * failed read is logged and not retried until {@link #clearErrors()}.
 */
public class AttributedShapesResource {
	private static final Logger log = LogManager.getLogger();

	private final File shapeFile;
	private final File dbfFile;
	private final GeoDatum geoDatum;
	private final Set<String> wantedTextAttributes = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
	private final Set<String> wantedNumberAttributes = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
	private final Object loadLock = new Object();
	private volatile int wantedVersion = 0;
	/**
	 * Starts at -1, unequal to wantedVersion 0, so the first check asks for a load.
	 */
	private volatile int loadedWantedVersion = -1;
	private volatile long loadedShapeFileTime = 0;
	private volatile long loadedDbfFileTime = 0;
	private volatile AttributedShapes loadedShapes = null;
	private volatile ShapeType shapeType = null;
	private volatile Exception error = null;

	/** The coordinates in the shape file are of the given datum. */
	public AttributedShapesResource(File shapeFile, GeoDatum geoDatum) {
		this.shapeFile = shapeFile;
		this.dbfFile = FileUtils.getFileWithOtherExtension(shapeFile, "dbf");
		this.geoDatum = geoDatum;
	}

	/** The column will be loaded as numbers; null is ignored. */
	public synchronized void addWantedNumberAttribute(String name) {
		// The set ignores case, so adding "NAME" after "name" adds nothing and triggers no reload.
		if (name != null && wantedNumberAttributes.add(name)) wantedVersion++;
	}

	/** The column will be loaded as texts; null is ignored. */
	public synchronized void addWantedTextAttribute(String name) {
		if (name != null && wantedTextAttributes.add(name)) wantedVersion++;
	}

	/** Allows a failed read to be tried again. */
	public void clearErrors() {
		// Volatile, so the next isLoadRequired sees the cleared error without locking.
		error = null;
	}

	public int getCachedTileCount() {
		return 1;
	}

	/** The shapes read last, also when a later read failed; null when nothing was read yet. */
	public AttributedShapes getLoadedShapes(int tile, double minLat, double maxLat, double minLon, double maxLon) {
		return loadedShapes;
	}

	public int getMaxTileCount() {
		return 1;
	}

	/** The type of the shapes as given in the header of the shape file; null for a file of Null shapes. */
	public ShapeType getShapeType() {
		// Read once and cached; read() sets it again on each load, so a changed file is picked up.
		ShapeType type = shapeType;
		if (type != null) return type;
		try {
			type = readShapeType();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		shapeType = type;
		return type;
	}

	public int getTileCount() {
		return 1;
	}

	/** True when nothing was read yet, or the files or the wanted attributes changed since, unless reading failed. */
	public boolean isLoadRequired(int tile, double minLat, double maxLat, double minLon, double maxLon) {
		// After a failure no reload is asked for, even when the files change, until clearErrors.
		if (error != null) return false;
		return loadedShapes == null || loadedWantedVersion != wantedVersion
				|| shapeFile.lastModified() != loadedShapeFileTime || dbfFile.lastModified() != loadedDbfFileTime;
	}

	public boolean isUpdateCacheRequired(int tile, double minLat, double maxLat, double minLon, double maxLon) {
		return false;
	}

	/** Reads the files when {@link #isLoadRequired} and returns the loaded shapes (see {@link #getLoadedShapes}). */
	public AttributedShapes load(int tile, double minLat, double maxLat, double minLon, double maxLon) {
		synchronized (loadLock) {
			// Checked again under the lock, so callers that waited while another thread loaded
			// return its result without reading again.
			if (!isLoadRequired(tile, minLat, maxLat, minLon, maxLon)) return loadedShapes;
			try {
				// On failure loadedShapes keeps the previous result.
				loadedShapes = read();
			} catch (IOException | RuntimeException e) {
				error = e;
				log.error("Can not read " + shapeFile, e);
			}
			return loadedShapes;
		}
	}

	public void updateCache(int tile, double minLat, double maxLat, double minLon, double maxLon) {
		// all shapes are read straight from the shape file
	}

	@Override
	public String toString() {
		return shapeFile.getPath();
	}

	private AttributedShapes read() throws IOException {
		// File times are taken before reading, so a file changed during the read differs from them
		// and is read again.
		long shapeFileTime = shapeFile.lastModified();
		long dbfFileTime = dbfFile.lastModified();
		int version;
		String[] textNames;
		String[] numberNames;
		synchronized (this) {
			// Version and names are taken together under the lock of the add methods; a name added
			// during the read raises wantedVersion past the stored one and causes another load.
			version = wantedVersion;
			textNames = wantedTextAttributes.toArray(new String[0]);
			numberNames = wantedNumberAttributes.toArray(new String[0]);
		}

		// Null shapes are dropped; rows keeps the record number of every shape for the .dbf.
		List<GeoMultiPoint> shapes = new ArrayList<>();
		int[] rows = new int[16];
		try (ShapeFileReader reader = new ShapeFileReader(shapeFile, geoDatum, false)) {
			int record = 0;
			// record++ sits in the loop update, so it also counts the skipped Null shapes and
			// stays the .dbf row number.
			for (GeoMultiPoint shape = reader.read(); shape != null; shape = reader.read(), record++) {
				if (shape.isEmpty()) continue;
				// Doubles when full (16, 32, 64, ...) to keep pace with shapes.
				if (shapes.size() == rows.length) rows = Arrays.copyOf(rows, 2 * rows.length);
				rows[shapes.size()] = record;
				shapes.add(shape.convert(GeoDatum.WGS_1984));
			}
		}
		Map<String, String[]> textValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		Map<String, double[]> numberValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// Without wanted attributes or without a .dbf the maps stay empty and the getters return
		// null.
		if ((textNames.length > 0 || numberNames.length > 0) && dbfFile.exists())
			readAttributes(rows, shapes.size(), textNames, numberNames, textValues, numberValues);
		shapeType = readShapeType();

		// A new read must differ in modified time from the previous one, also when only the wanted
		// attributes changed.
		AttributedShapes previous = loadedShapes;
		// Never decreases and always changes, e.g. files at 900 after a previous time of 1000 give
		// 1001.
		long modifiedTime = Math.max(Math.max(shapeFileTime, dbfFileTime), previous == null ? 0 : previous.getModifiedTime() + 1);
		// Set only after the whole read succeeded, so a failed read leaves the old state.
		loadedShapeFileTime = shapeFileTime;
		loadedDbfFileTime = dbfFileTime;
		loadedWantedVersion = version;
		GeoMultiPoints multiPoints = new GeoMultiPoints(GeoDatum.WGS_1984, shapes.toArray(new GeoMultiPoint[0]));
		return new AttributedShapes(multiPoints, textValues, numberValues, modifiedTime);
	}

	private ShapeType readShapeType() throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(shapeFile))) {
			in.skipBytes(32);
			// The shape type is a little-endian int at byte 32 of the header; readInt is
			// big-endian, hence reverseBytes.
			switch (Integer.reverseBytes(in.readInt())) {
				// Point and MultiPoint with their Z and M forms.
				case 1: case 11: case 21: case 8: case 18: case 28:
					return ShapeType.POINT;
				case 3: case 13: case 23:
					return ShapeType.LINE;
				case 5: case 15: case 25:
					return ShapeType.POLYGON;
				// Null shape (0) and any other type.
				default:
					return null;
			}
		}
	}

	/** A wanted column of the .dbf with the values read for it. */
	private static final class Column {
		final int offset;
		final int length;
		final String[] texts;
		final double[] numbers;

		Column(int offset, int length, String[] texts, double[] numbers) {
			this.offset = offset;
			this.length = length;
			this.texts = texts;
			this.numbers = numbers;
		}
	}

	/**
	 * Reads the wanted columns of the dBase table for the given rows (ascending); a wanted name
	 * that is not a column is left out of the maps.
	 */
	private void readAttributes(int[] rows, int count, String[] textNames, String[] numberNames,
								Map<String, String[]> textValues, Map<String, double[]> numberValues) throws IOException {
		Charset charset = getDbfCharset();
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(dbfFile)))) {
			byte[] start = new byte[32];
			in.readFully(start);
			ByteBuffer header = ByteBuffer.wrap(start).order(ByteOrder.LITTLE_ENDIAN);
			// dBase header: record count at 4, header length at 8, record length at 10,
			// little-endian; the shorts are unsigned.
			int rowCount = header.getInt(4);
			int headerLength = header.getShort(8) & 0xFFFF;
			int rowLength = header.getShort(10) & 0xFFFF;
			byte[] descriptors = new byte[headerLength - 32];
			in.readFully(descriptors);

			List<Column> columns = new ArrayList<>();
			int offset = 1; // after the deletion flag
			// Field descriptors are 32 bytes each and end at a 0x0D byte.
			for (int pos = 0; pos + 32 <= descriptors.length && descriptors[pos] != 0x0D; pos += 32) {
				int nameLength = 0;
				while (nameLength < 11 && descriptors[pos + nameLength] != 0) nameLength++;
				String name = new String(descriptors, pos, nameLength, StandardCharsets.US_ASCII).trim();
				// Field length is byte 16 of the descriptor; offset adds up all columns, wanted or
				// not.
				int length = descriptors[pos + 16] & 0xFF;
				// A column wanted both as text and as number gets a Column for each.
				for (String wanted : textNames) {
					if (!wanted.equalsIgnoreCase(name)) continue;
					String[] texts = new String[count];
					textValues.put(wanted, texts);
					columns.add(new Column(offset, length, texts, null));
				}
				for (String wanted : numberNames) {
					if (!wanted.equalsIgnoreCase(name)) continue;
					double[] numbers = new double[count];
					Arrays.fill(numbers, Double.NaN);
					numberValues.put(wanted, numbers);
					columns.add(new Column(offset, length, null, numbers));
				}
				offset += length;
			}

			byte[] row = new byte[rowLength];
			// Rows are read in order and matched against the ascending rows; reading stops after
			// the last wanted row.
			for (int r = 0, k = 0; r < rowCount && k < count; r++) {
				in.readFully(row);
				if (r != rows[k]) continue;
				for (Column column : columns) {
					String text = new String(row, column.offset, column.length, charset).trim();
					// A blank field gives a null text or leaves the number NaN.
					if (column.texts != null) column.texts[k] = text.isEmpty() ? null : text;
					else if (!text.isEmpty()) column.numbers[k] = parseNumber(text);
				}
				k++;
			}
		}
	}

	/** NaN for a value that is no number, e.g. the asterisks of an overflow. */
	private static double parseNumber(String text) {
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/** The charset named in the .cpg file next to the shape file, else ISO 8859-1. */
	private Charset getDbfCharset() throws IOException {
		File cpgFile = FileUtils.getFileWithOtherExtension(shapeFile, "cpg");
		if (!cpgFile.exists()) return StandardCharsets.ISO_8859_1;
		try {
			// Charset.forName throws subclasses of IllegalArgumentException for an unknown or
			// illegal name, which fall back below.
			return Charset.forName(FileUtils.readText(cpgFile).trim());
		} catch (IllegalArgumentException e) {
			return StandardCharsets.ISO_8859_1;
		}
	}
}
