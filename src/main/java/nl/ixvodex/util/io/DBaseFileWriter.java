package nl.ixvodex.util.io;

import java.io.File;
import java.nio.charset.Charset;
import java.util.TimeZone;

public class DBaseFileWriter implements AutoCloseable {

	public DBaseFileWriter(File p0, Charset p1, TimeZone p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public DBaseColumn addCharacterColumn(String p0, int p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public DBaseColumn addNumericColumn(String p0, int p1, int p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setDouble(DBaseColumn p0, double p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setRows(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setString(DBaseColumn p0, String p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public void writeEndOfFileMark() {
		throw new UnsupportedOperationException("GAP");
	}

	public void writeHeader() {
		throw new UnsupportedOperationException("GAP");
	}

	public void writeRow() {
		throw new UnsupportedOperationException("GAP");
	}

	public void close() {
		throw new UnsupportedOperationException("GAP");
	}
}
