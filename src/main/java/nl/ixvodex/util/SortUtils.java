package nl.ixvodex.util;

public class SortUtils {

	public static void sort(double[] p0, int[] p1, int p2, int p3) {
		throw new UnsupportedOperationException("GAP");
	}
}
