package nl.ixvodex.util;

import nl.ixvodex.util.function.FloatFunction;

public class FloatArrayUtils {

	public static int binarySearch(float[] p0, int p1, int p2, float p3, int p4) {
		throw new UnsupportedOperationException("GAP");
	}

	public static boolean containsNaN(float[] p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static void copy(float[] p0, float[] p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int countNonNaN(float[] p0, int p1, int p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public static float[] join(float[][] p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static float maxSkipNaN(float[] p0, int p1, int p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public static float minSkipNaN(float[] p0, int p1, int p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public static void replaceNaN(float[] p0, int p1, float[] p2, int p3, int p4) {
		throw new UnsupportedOperationException("GAP");
	}

	public static float[] resize(float[] p0, int p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static float sumSkipNaN(float[] p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static float[] toArray(float[] p0, FloatFunction p1) {
		throw new UnsupportedOperationException("GAP");
	}
}
