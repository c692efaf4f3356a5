package nl.ixvodex.fews.pi;

import java.io.IOException;
import java.io.Reader;
import java.util.Locale;

import nl.ixvodex.util.coverage.ArrayCoverage;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;

/**
 * Reads an ESRI ASCII grid: a header of ncols, nrows, xllcorner or xllcenter, yllcorner or
 * yllcenter, cellsize and an optional NODATA_value (keys in any case and order), then nrows rows
 * of ncols values from north to south.
 */
public class EsriAsciiGridParser {

	public EsriAsciiGridParser() {
	}

	/**
	 * Reads the grid into a coverage over a regular grid in geoDatum; NODATA values become NaN.
	 * The value resolution follows the most decimals written, e.g. 0.01 for "12.25".
	 */
	public Coverage parse(Reader reader, GeoDatum geoDatum) throws IOException {
		Tokenizer tokenizer = new Tokenizer(reader);
		Header header = Header.read(tokenizer);
		RegularGridGeometry geometry = header.createGeometry(geoDatum);
		float[] values = new float[geometry.size()];
		int maxDecimals = 0;
		for (int i = 0; i < values.length; i++) {
			String token = tokenizer.next();
			if (token == null) throw new IOException("Grid ends after " + i + " of " + values.length + " values");
			float value = parseValue(token);
			// The number test catches the same value written differently, e.g. "-9999.0" for
			// "-9999". The text test also matches a NODATA_value that parses to NaN.
			if (value == header.noDataValue || token.equals(header.noDataText)) {
				values[i] = Float.NaN;
				continue;
			}
			values[i] = value;
			maxDecimals = Math.max(maxDecimals, getDecimals(token));
		}
		// E.g. 2 decimals at most give 0.01, and integers only give 1.
		return new ArrayCoverage(geometry, values, (float) Math.pow(10, -maxDecimals));
	}

	static float parseValue(String token) throws IOException {
		try {
			return Float.parseFloat(token);
		} catch (NumberFormatException e) {
			throw new IOException("Not a number: " + token, e);
		}
	}

	/**
	 * Decimals of a number as written, e.g. 2 for "1.25" and 3 for "1.5e-2"; at most 7, the
	 * precision of a float.
	 */
	private static int getDecimals(String token) {
		int point = token.indexOf('.');
		int exponent = Math.max(token.indexOf('e'), token.indexOf('E'));
		int end = exponent == -1 ? token.length() : exponent;
		// E.g. "1.5e-2" gives 1 decimal before the exponent, minus -2, so 3. "12e3" gives -3,
		// which is clamped to 0.
		int decimals = point == -1 ? 0 : end - point - 1;
		if (exponent != -1) {
			try {
				decimals -= Integer.parseInt(token.substring(exponent + 1).replace("+", ""));
			} catch (NumberFormatException e) {
				// An unreadable exponent counts as 0 decimals; parseValue has already accepted the
				// token.
				return 0;
			}
		}
		return Math.max(0, Math.min(7, decimals));
	}

	/**
	 * The header of an ESRI ASCII grid.
	 */
	static final class Header {
		int cols = -1;
		int rows = -1;
		/** Lower-left corner of the grid (outer corner, not cell centre). */
		double xllCorner = Double.NaN;
		double yllCorner = Double.NaN;
		double cellSize = Double.NaN;
		float noDataValue = Float.NaN;
		/** The NODATA_value as written, null when the header has none. */
		String noDataText = null;

		/**
		 * Reads the header and leaves the tokenizer at the first value.
		 */
		static Header read(Tokenizer tokenizer) throws IOException {
			Header header = new Header();
			double xllCenter = Double.NaN;
			double yllCenter = Double.NaN;
			while (true) {
				String key = tokenizer.next();
				if (key == null) throw new IOException("No values after the header");
				String lowerCaseKey = key.toLowerCase(Locale.ROOT);
				// The first token that is not a key is the first value, so it is handed back to
				// the tokenizer.
				if (!isKey(lowerCaseKey)) {
					tokenizer.pushBack(key);
					break;
				}
				String value = tokenizer.next();
				if (value == null) throw new IOException("No value for " + key);
				try {
					switch (lowerCaseKey) {
						case "ncols": header.cols = Integer.parseInt(value); break;
						case "nrows": header.rows = Integer.parseInt(value); break;
						case "xllcorner": header.xllCorner = Double.parseDouble(value); break;
						case "yllcorner": header.yllCorner = Double.parseDouble(value); break;
						case "xllcenter": xllCenter = Double.parseDouble(value); break;
						case "yllcenter": yllCenter = Double.parseDouble(value); break;
						case "cellsize": header.cellSize = Double.parseDouble(value); break;
						// isKey lets only nodata_value reach this case.
						default:
							header.noDataValue = Float.parseFloat(value);
							header.noDataText = value;
					}
				} catch (NumberFormatException e) {
					throw new IOException("Invalid " + key + ": " + value, e);
				}
			}
			// !(cellSize > 0) also rejects a missing cellsize, which is still NaN.
			if (header.cols <= 0 || header.rows <= 0 || !(header.cellSize > 0))
				throw new IOException("Header needs positive ncols, nrows and cellsize");
			// A corner given in the header wins over a centre. E.g. xllcenter 100.5 with cellsize
			// 1 gives corner 100.
			if (Double.isNaN(header.xllCorner)) header.xllCorner = xllCenter - header.cellSize / 2;
			if (Double.isNaN(header.yllCorner)) header.yllCorner = yllCenter - header.cellSize / 2;
			if (Double.isNaN(header.xllCorner) || Double.isNaN(header.yllCorner))
				throw new IOException("Header needs xllcorner or xllcenter and yllcorner or yllcenter");
			return header;
		}

		private static boolean isKey(String lowerCaseKey) {
			switch (lowerCaseKey) {
				case "ncols":
				case "nrows":
				case "xllcorner":
				case "yllcorner":
				case "xllcenter":
				case "yllcenter":
				case "cellsize":
				case "nodata_value":
					return true;
				default:
					return false;
			}
		}

		RegularGridGeometry createGeometry(GeoDatum geoDatum) {
			// The geometry starts at the north-west corner because rows are written north to
			// south. E.g. yllcorner 0 with 10 rows of 5 gives 50.
			return new RegularGridGeometry(geoDatum, xllCorner, yllCorner + rows * cellSize, cellSize, cellSize, cols, rows);
		}
	}

	/**
	 * Splits text into tokens separated by white space.
	 */
	static final class Tokenizer {
		private final Reader reader;
		private final char[] buffer = new char[8192];
		private int position = 0;
		private int limit = 0;
		private final StringBuilder token = new StringBuilder();
		private String pushedBack = null;

		Tokenizer(Reader reader) {
			this.reader = reader;
		}

		/**
		 * The next token, null at the end of the text.
		 */
		String next() throws IOException {
			// Only one token can be pushed back.
			if (pushedBack != null) {
				String result = pushedBack;
				pushedBack = null;
				return result;
			}
			token.setLength(0);
			while (true) {
				if (position == limit) {
					limit = reader.read(buffer);
					position = 0;
					// read returns -1 at the end of the text. A result of 0 is treated as the end
					// too.
					if (limit <= 0) {
						limit = 0;
						return token.length() == 0 ? null : token.toString();
					}
				}
				char c = buffer[position++];
				// Space and every control character, including tab, CR and LF, separate tokens.
				if (c <= ' ') {
					if (token.length() != 0) return token.toString();
				} else {
					token.append(c);
				}
			}
		}

		void pushBack(String token) {
			pushedBack = token;
		}
	}
}
