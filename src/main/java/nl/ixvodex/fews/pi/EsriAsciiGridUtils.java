package nl.ixvodex.fews.pi;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.GeoDatum;

/**
 * Reads the grid of an ESRI ASCII grid file and splits large files into smaller ones.
 */
public class EsriAsciiGridUtils {

	private EsriAsciiGridUtils() {
	}

	/**
	 * Reads only the header: the regular grid of the file, in geoDatum.
	 */
	public static Geometry readGeometry(File file, GeoDatum geoDatum) throws IOException {
		// Only the header is read, so the values after it cost nothing.
		try (Reader reader = newReader(file)) {
			return EsriAsciiGridParser.Header.read(new EsriAsciiGridParser.Tokenizer(reader)).createGeometry(geoDatum);
		}
	}

	/**
	 * Cuts the grid into rectangular parts of at most about maxPartLength bytes each, written as
	 * ESRI ASCII grids name_0.asc, name_1.asc, ... in outputDir. Neighbouring parts share
	 * overlapCells rows or columns, so that cells at a part edge are drawn without seams. Values
	 * are copied as written.
	 *
	 * @return the parts, row by row from the north-west
	 */
	public static File[] split(File file, File outputDir, GeoDatum geoDatum, int overlapCells, long maxPartLength) throws IOException {
		Geometry geometry = readGeometry(file, geoDatum);
		int cols = geometry.getCols();
		int rows = geometry.getRows();
		double cellSize = geometry.getCellWidth();
		double west = geometry.getNorthWest().getX();
		double north = geometry.getNorthWest().getY();
		int overlap = Math.max(0, overlapCells);

		// Parts are cut by cell count; the file length per cell estimates the bytes of a part
		double bytesPerCell = Math.max(1, (double) file.length() / ((double) cols * rows));
		long maxCells = Math.max(1, (long) (maxPartLength / bytesPerCell));
		int partCols;
		int partRows;
		// Whole-row bands are used when overlap + 2 rows fit, so each band moves at least 2 rows
		// past the overlap. Otherwise square tiles are used, at least overlap + 1 cells wide so
		// they still advance.
		if ((long) cols * (overlap + 2) <= maxCells) {
			// Bands of whole rows
			partCols = cols;
			partRows = (int) Math.min(rows, maxCells / cols);
		} else {
			int side = (int) Math.sqrt((double) maxCells);
			partCols = Math.min(cols, Math.max(side, overlap + 1));
			partRows = Math.min(rows, Math.max(side, overlap + 1));
		}
		int[][] colRanges = getRanges(cols, partCols, overlap);
		int[][] rowRanges = getRanges(rows, partRows, overlap);

		if (!outputDir.isDirectory()) Files.createDirectories(outputDir.toPath());
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name such as ".asc" whole.
		if (dot > 0) name = name.substring(0, dot);

		List<File> parts = new ArrayList<>();
		// Writers of the parts of the bands that contain the current row
		Writer[][] writers = new Writer[rowRanges.length][];
		try (Reader reader = newReader(file)) {
			EsriAsciiGridParser.Tokenizer tokenizer = new EsriAsciiGridParser.Tokenizer(reader);
			EsriAsciiGridParser.Header header = EsriAsciiGridParser.Header.read(tokenizer);
			// Only one row of tokens is held, so the grid is never in memory as a whole.
			String[] rowTokens = new String[cols];
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					rowTokens[col] = tokenizer.next();
					if (rowTokens[col] == null) throw new IOException("Grid ends in row " + row + " of " + file);
				}
				for (int band = 0; band < rowRanges.length; band++) {
					int[] rowRange = rowRanges[band];
					if (row < rowRange[0] || row >= rowRange[1]) continue;
					if (row == rowRange[0]) {
						writers[band] = new Writer[colRanges.length];
						for (int part = 0; part < colRanges.length; part++) {
							int[] colRange = colRanges[part];
							// Bands open in row order and parts in column order, which numbers
							// them row by row from the north-west.
							File partFile = new File(outputDir, name + '_' + parts.size() + ".asc");
							parts.add(partFile);
							Writer writer = Files.newBufferedWriter(partFile.toPath(), StandardCharsets.US_ASCII);
							writers[band][part] = writer;
							// The lower edge of the band's last row. E.g. north 50, cell size 1
							// and a band ending at row 100 give -50.
							writeHeader(writer, colRange[1] - colRange[0], rowRange[1] - rowRange[0],
									west + colRange[0] * cellSize, north - rowRange[1] * cellSize, cellSize, header.noDataText);
						}
					}
					for (int part = 0; part < colRanges.length; part++) {
						Writer writer = writers[band][part];
						for (int col = colRanges[part][0]; col < colRanges[part][1]; col++) {
							if (col != colRanges[part][0]) writer.write(' ');
							writer.write(rowTokens[col]);
						}
						writer.write('\n');
					}
					if (row == rowRange[1] - 1) {
						closeAll(writers[band]);
						writers[band] = null;
					}
				}
			}
		} finally {
			// Closes the writers of bands still open when reading or writing stopped early.
			for (Writer[] bandWriters : writers) {
				if (bandWriters != null) closeAll(bandWriters);
			}
		}
		return parts.toArray(new File[0]);
	}

	/**
	 * Start (inclusive) and end (exclusive) of parts of at most partSize cells covering count cells,
	 * each starting overlap cells before the end of the previous one.
	 */
	private static int[][] getRanges(int count, int partSize, int overlap) {
		List<int[]> ranges = new ArrayList<>();
		int start = 0;
		while (true) {
			int end = Math.min(start + partSize, count);
			ranges.add(new int[]{start, end});
			if (end == count) break;
			// start + 1 keeps the loop advancing when overlap >= partSize. E.g. count 10, size 4
			// and overlap 1 give [0,4] [3,7] [6,10].
			start = Math.max(start + 1, end - overlap);
		}
		return ranges.toArray(new int[0][]);
	}

	private static void writeHeader(Writer writer, int cols, int rows, double xllCorner, double yllCorner, double cellSize, String noDataText) throws IOException {
		writer.write("ncols " + cols + '\n');
		writer.write("nrows " + rows + '\n');
		writer.write("xllcorner " + toText(xllCorner) + '\n');
		writer.write("yllcorner " + toText(yllCorner) + '\n');
		writer.write("cellsize " + toText(cellSize) + '\n');
		if (noDataText != null) writer.write("NODATA_value " + noDataText + '\n');
	}

	private static String toText(double value) {
		// Plain text without an exponent and without trailing zeros, e.g. "100" for 100.0 and
		// "0.1" for 0.1.
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	/**
	 * Every writer is closed even when one fails; the last failure is rethrown.
	 */
	private static void closeAll(Writer[] writers) throws IOException {
		IOException exception = null;
		for (Writer writer : writers) {
			if (writer == null) continue;
			try {
				writer.close();
			} catch (IOException e) {
				exception = e;
			}
		}
		if (exception != null) throw exception;
	}

	private static BufferedReader newReader(File file) throws IOException {
		// ISO-8859-1 decodes every byte, so reading never fails on an unexpected byte.
		return Files.newBufferedReader(file.toPath(), StandardCharsets.ISO_8859_1);
	}
}
