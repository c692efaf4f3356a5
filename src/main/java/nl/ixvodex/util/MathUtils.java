package nl.ixvodex.util;

import java.math.BigDecimal;

/**
 * Math helpers: rounding to int, min and max of several values, NaN-skipping min and max.
 */
public final class MathUtils {

	private MathUtils() {
	}

	/**
	 * Angle of the point (x, y) in radians, like Math.atan2(y, x).
	 */
	public static double atan2(float y, float x) {
		return Math.atan2(y, x);
	}

	/**
	 * Smallest int not below the value (saturating at the int range).
	 */
	public static int ceil(double value) {
		// A cast of NaN to int gives 0, and values beyond the int range give Integer.MIN_VALUE or
		// Integer.MAX_VALUE.
		return (int) Math.ceil(value);
	}

	/**
	 * Largest int not above the value (saturating at the int range).
	 */
	public static int floor(double value) {
		return (int) Math.floor(value);
	}

	/**
	 * Number of decimals in the shortest decimal form of the value, e.g. 2 for 0.25 and 0 for 10;
	 * 0 for NaN and infinity.
	 */
	public static int getNumberOfDecimals(float value) {
		if (Float.isNaN(value) || Float.isInfinite(value)) return 0;
		// Float.toString gives the shortest form, so 0.1f counts 1 decimal, not the digits of its
		// binary value; 10 becomes 1E+1 with scale -1, hence the max with 0.
		return Math.max(0, new BigDecimal(Float.toString(value)).stripTrailingZeros().scale());
	}

	/**
	 * Adds b to a, saturating at the int range instead of overflowing.
	 */
	public static int inc(int a, int b) {
		// Added as longs, so the sum itself cannot overflow before clamping.
		long sum = (long) a + b;
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, sum));
	}

	public static double max(double a, double b, double c, double d) {
		// Math.max gives NaN when any value is NaN.
		return Math.max(Math.max(a, b), Math.max(c, d));
	}

	public static int max(int a, int b, int c) {
		return Math.max(Math.max(a, b), c);
	}

	/**
	 * The larger value, ignoring a NaN; NaN only when both are NaN.
	 */
	public static float maxSkipNaN(float a, float b) {
		if (Float.isNaN(a)) return b;
		if (Float.isNaN(b)) return a;
		// Example: maxSkipNaN(NaN, 3) is 3.
		return Math.max(a, b);
	}

	public static double min(double a, double b, double c, double d) {
		return Math.min(Math.min(a, b), Math.min(c, d));
	}

	/**
	 * The smaller value, ignoring a NaN; NaN only when both are NaN.
	 */
	public static float minSkipNaN(float a, float b) {
		if (Float.isNaN(a)) return b;
		if (Float.isNaN(b)) return a;
		return Math.min(a, b);
	}

	/**
	 * Nearest int, halves rounded up (saturating at the int range).
	 */
	public static int round(double value) {
		// Math.round rounds halves up, so -2.5 gives -2; its long result is clamped to the int
		// range.
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(value)));
	}
}
