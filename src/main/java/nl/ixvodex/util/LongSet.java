package nl.ixvodex.util;

public class LongSet {

	public LongSet(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void add(long p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public long[] toArray() {
		throw new UnsupportedOperationException("GAP");
	}
}
