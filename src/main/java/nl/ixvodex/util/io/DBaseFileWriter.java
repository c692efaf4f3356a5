package nl.ixvodex.util.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Writes a dBase III table (.dbf), e.g. the attributes of a shape file. Usage: setRows, add the
 * columns, writeHeader, then per row set the values and writeRow, and finally writeEndOfFileMark.
 */
public class DBaseFileWriter implements AutoCloseable {
	private static final int MAX_NAME_LENGTH = 10;

	private final OutputStream out;
	private final Charset charset;
	private final TimeZone timeZone;
	private final List<DBaseColumn> columns = new ArrayList<>();
	/**
	 * Must be set before writeHeader, which stores it; the number of writeRow calls is not checked
	 * against it.
	 */
	private int rows = 0;
	// deletion flag plus all field widths
	private int rowLength = 1;
	private byte[] row = null;

	/**
	 * The charset encodes the character values; the time zone gives the date of last update in
	 * the header.
	 */
	public DBaseFileWriter(File file, Charset charset, TimeZone timeZone) throws IOException {
		this.out = new BufferedOutputStream(new FileOutputStream(file));
		this.charset = charset;
		this.timeZone = timeZone;
	}

	/** A text column of at most 254 bytes; names are cut to 10 characters. */
	public DBaseColumn addCharacterColumn(String name, int length) {
		return addColumn(name, 'C', length, 0);
	}

	/** A number column written as right-aligned text with this width and number of decimals. */
	public DBaseColumn addNumericColumn(String name, int length, int decimals) {
		return addColumn(name, 'N', length, decimals);
	}

	private DBaseColumn addColumn(String name, char type, int length, int decimals) {
		// A non-null row means the header, with its fixed row layout, has been written.
		if (row != null) throw new IllegalStateException("Header already written");
		// The field descriptor holds the length in one byte.
		if (length < 1 || length > 254) throw new IllegalArgumentException("Column length " + length + " not in 1..254");
		DBaseColumn column = new DBaseColumn(name, type, length, decimals, rowLength);
		columns.add(column);
		rowLength += length;
		return column;
	}

	/** NaN and infinite values are written as blanks (no value); too wide values as asterisks. */
	public void setDouble(DBaseColumn column, double value) {
		String text = "";
		if (Double.isFinite(value)) {
			// BigDecimal(double) takes the exact binary value, and HALF_UP rounds that. With 2
			// decimals, 0.125 becomes 0.13, but 2.675, stored slightly below, becomes 2.67.
			text = new BigDecimal(value).setScale(column.decimals, RoundingMode.HALF_UP).toPlainString();
			// The width includes sign and decimal point: -12.50 needs 6.
			if (text.length() > column.length) text = "*".repeat(column.length);
		}
		byte[] bytes = text.getBytes(charset);
		// Right-aligned: the bytes end at the field end and the part before them is blanked, so
		// empty text blanks the whole field. Like setString, this needs the row that writeHeader
		// allocates.
		int start = column.offset + column.length - bytes.length;
		Arrays.fill(row, column.offset, start, (byte) ' ');
		System.arraycopy(bytes, 0, row, start, bytes.length);
	}

	/** The number of rows that will follow; it is stored in the header. */
	public void setRows(int rows) {
		this.rows = rows;
	}

	/** Null is written as blanks; longer texts are cut to the column length. */
	public void setString(DBaseColumn column, String value) {
		// The cut counts bytes in the charset, not characters.
		byte[] bytes = value == null ? new byte[0] : value.getBytes(charset);
		int n = Math.min(bytes.length, column.length);
		System.arraycopy(bytes, 0, row, column.offset, n);
		Arrays.fill(row, column.offset + n, column.offset + column.length, (byte) ' ');
	}

	public void writeEndOfFileMark() throws IOException {
		// Write this once, after the last row; close does not add it.
		out.write(0x1A);
	}

	public void writeHeader() throws IOException {
		// 32 bytes of file header, 32 per field descriptor and the terminator byte: 3 columns give
		// 32 + 96 + 1 = 129.
		int headerLength = 32 + 32 * columns.size() + 1;
		byte[] header = new byte[headerLength];
		Calendar today = Calendar.getInstance(timeZone);
		header[0] = 0x03; // dBase III without memo
		// The year is one byte counted from 1900, and Calendar months start at 0, hence the + 1
		// below.
		header[1] = (byte) (today.get(Calendar.YEAR) - 1900);
		header[2] = (byte) (today.get(Calendar.MONTH) + 1);
		header[3] = (byte) today.get(Calendar.DAY_OF_MONTH);
		putLittleEndian(header, 4, rows, 4);
		// Header and row lengths take two bytes each, so neither may exceed 65535.
		putLittleEndian(header, 8, headerLength, 2);
		putLittleEndian(header, 10, rowLength, 2);
		for (int i = 0; i < columns.size(); i++) {
			DBaseColumn column = columns.get(i);
			int pos = 32 + 32 * i;
			byte[] name = column.name.getBytes(StandardCharsets.US_ASCII);
			// Bytes beyond 10 are dropped; byte 10 of the descriptor stays 0 and ends the name.
			System.arraycopy(name, 0, header, pos, Math.min(name.length, MAX_NAME_LENGTH));
			header[pos + 11] = (byte) column.type;
			header[pos + 16] = (byte) column.length;
			header[pos + 17] = (byte) column.decimals;
		}
		header[headerLength - 1] = 0x0D; // end of the field descriptors
		out.write(header);
		// Allocating the row also marks the header as written (see addColumn). The spaces make
		// unset fields blank and set the deletion flag to ' '.
		row = new byte[rowLength];
		Arrays.fill(row, (byte) ' ');
	}

	/** Writes the values set since the previous row; unset values are blank. */
	public void writeRow() throws IOException {
		out.write(row);
		Arrays.fill(row, (byte) ' '); // also the deletion flag: ' ' is a valid row
	}

	@Override
	public void close() throws IOException {
		out.close();
	}

	private static void putLittleEndian(byte[] bytes, int pos, int value, int byteCount) {
		// Lowest byte first: 129 in 2 bytes gives 0x81, 0x00.
		for (int i = 0; i < byteCount; i++) bytes[pos + i] = (byte) (value >>> (8 * i));
	}
}
