package nl.ixvodex.util;

public class MathUtils {

	public static double atan2(float p0, float p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int ceil(double p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int floor(double p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int getNumberOfDecimals(float p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int inc(int p0, int p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static double max(double p0, double p1, double p2, double p3) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int max(int p0, int p1, int p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public static float maxSkipNaN(float p0, float p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static double min(double p0, double p1, double p2, double p3) {
		throw new UnsupportedOperationException("GAP");
	}

	public static float minSkipNaN(float p0, float p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int round(double p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
