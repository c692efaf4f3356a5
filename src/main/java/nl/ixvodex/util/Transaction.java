package nl.ixvodex.util;

public class Transaction implements AutoCloseable {

	public Transaction() {
		throw new UnsupportedOperationException("GAP");
	}

	public void commit() {
		throw new UnsupportedOperationException("GAP");
	}

	public void close() {
		throw new UnsupportedOperationException("GAP");
	}
}
