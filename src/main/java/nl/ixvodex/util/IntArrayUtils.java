package nl.ixvodex.util;

public class IntArrayUtils {

	public static void arraycopy(int[] p0, int p1, int[] p2, int p3, int p4) {
		throw new UnsupportedOperationException("GAP");
	}

	public static void clear(int[] p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int[] create(int p0, int p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static void increment(int[] p0, int p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int max(int[] p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int max(int[] p0, int p1, int p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int min(int[] p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int min(int[] p0, int p1, int p2, int p3) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int[] removeDuplicates(int[] p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int sum(int[] p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
