package nl.ixvodex.util;

public class BinaryUtils {

	public static long[] createBitSet(int p0, long[] p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static boolean isAnyBitSet(long[] p0, int p1, int p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public static void setBits(long[] p0, int p1, int p2) {
		throw new UnsupportedOperationException("GAP");
	}
}
