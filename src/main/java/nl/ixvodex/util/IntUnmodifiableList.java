package nl.ixvodex.util;

public class IntUnmodifiableList {

	public int get(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public int size() {
		throw new UnsupportedOperationException("GAP");
	}
}
