package nl.ixvodex.util;

public class TimeSet {

	public TimeSet(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void add(long p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public long[] toSortedArray() {
		throw new UnsupportedOperationException("GAP");
	}
}
