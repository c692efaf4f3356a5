package nl.ixvodex.util;

import java.util.Arrays;

/**
 * Helpers for long arrays.
 */
public final class LongArrayUtils {

	private LongArrayUtils() {
	}

	/**
	 * Returns the index of the first element equal to the value, or -1.
	 */
	public static int indexOf(long[] array, long value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) return i;
		}
		return -1;
	}

	/**
	 * Returns a copy with the new length, padded with zeros.
	 */
	public static long[] resize(long[] array, int length) {
		// A shorter length drops the elements at the end.
		return Arrays.copyOf(array, length);
	}
}
