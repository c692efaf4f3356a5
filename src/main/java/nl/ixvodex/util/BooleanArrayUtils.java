/*
 * Scans a boolean array for a value and stops at the first match; an empty array gives false.
 */
package nl.ixvodex.util;

/**
 * Helpers for boolean arrays.
 */
public final class BooleanArrayUtils {

	private BooleanArrayUtils() {
	}

	public static boolean contains(boolean[] array, boolean value) {
		for (boolean b : array) {
			if (b == value) return true;
		}
		return false;
	}
}
