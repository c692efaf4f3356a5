package nl.ixvodex.util.io;

import java.io.OutputStream;

public class ChunkedByteArrayOutputStream extends OutputStream {

	public ChunkedByteArrayOutputStream() {
		throw new UnsupportedOperationException("GAP");
	}

	public void reset() {
		throw new UnsupportedOperationException("GAP");
	}

	public byte[] toByteArray() {
		throw new UnsupportedOperationException("GAP");
	}

	public void write(byte[] p0, int p1, int p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public void write(int p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
