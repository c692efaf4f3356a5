package nl.ixvodex.util;

import java.util.Arrays;

/**
 * Sorting helpers.
 */
public final class SortUtils {

	private SortUtils() {
	}

	/**
	 * Sorts length keys from offset ascending and moves the companion elements at the same
	 * positions along with them. The sort is stable.
	 */
	public static void sort(double[] keys, int[] companion, int offset, int length) {
		// Boxed, because Arrays.sort takes a comparator only for objects; that sort is stable.
		Integer[] order = new Integer[length];
		for (int i = 0; i < length; i++) {
			order[i] = offset + i;
		}
		// Double.compare puts -0.0 before 0.0 and NaN last.
		Arrays.sort(order, (a, b) -> Double.compare(keys[a], keys[b]));
		double[] sortedKeys = new double[length];
		int[] sortedCompanion = new int[length];
		for (int i = 0; i < length; i++) {
			sortedKeys[i] = keys[order[i]];
			sortedCompanion[i] = companion[order[i]];
		}
		// Only the range offset to offset + length - 1 is written back; the other elements stay.
		System.arraycopy(sortedKeys, 0, keys, offset, length);
		System.arraycopy(sortedCompanion, 0, companion, offset, length);
	}
}
