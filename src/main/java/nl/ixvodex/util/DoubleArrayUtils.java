package nl.ixvodex.util;

public class DoubleArrayUtils {

	public static int binarySearch(double[] p0, int p1, int p2, double p3, int p4) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int binarySearchClosest(double[] p0, double p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static boolean containsNaN(double[] p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static void copy(double[] p0, double[] p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static double getInterpolatedValueY(double[] p0, double[] p1, double p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public static boolean isAscending(double[] p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static void reverse(double[] p0, int p1, int p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public static double[] select(double[] p0, int[] p1) {
		throw new UnsupportedOperationException("GAP");
	}
}
