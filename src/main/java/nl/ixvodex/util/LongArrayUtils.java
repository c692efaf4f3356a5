package nl.ixvodex.util;

public class LongArrayUtils {

	public static int indexOf(long[] p0, long p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static long[] resize(long[] p0, int p1) {
		throw new UnsupportedOperationException("GAP");
	}
}
