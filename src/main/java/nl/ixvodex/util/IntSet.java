package nl.ixvodex.util;

public class IntSet {

	public IntSet() {
		throw new UnsupportedOperationException("GAP");
	}

	public IntSet(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean add(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean contains(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public int size() {
		throw new UnsupportedOperationException("GAP");
	}
}
