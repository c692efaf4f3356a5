package nl.ixvodex.util;

import java.util.Arrays;

/**
 * Helpers for int arrays.
 */
public final class IntArrayUtils {

	private IntArrayUtils() {
	}

	public static void arraycopy(int[] source, int sourceOffset, int[] target, int targetOffset, int length) {
		System.arraycopy(source, sourceOffset, target, targetOffset, length);
	}

	/**
	 * Sets every element to 0.
	 */
	public static void clear(int[] array) {
		Arrays.fill(array, 0);
	}

	/**
	 * Returns the ascending sequence first, first + 1, ..., last (empty when last &lt; first).
	 */
	public static int[] create(int first, int last) {
		// For example, create(3, 5) gives {3, 4, 5}, and create(5, 3) gives an empty array.
		int[] result = new int[Math.max(0, last - first + 1)];
		for (int i = 0; i < result.length; i++) {
			result[i] = first + i;
		}
		return result;
	}

	/**
	 * Adds the amount to every element.
	 */
	public static void increment(int[] array, int amount) {
		for (int i = 0; i < array.length; i++) {
			array[i] += amount;
		}
	}

	/**
	 * Largest element; Integer.MIN_VALUE for an empty array.
	 */
	public static int max(int[] array) {
		return max(array, 0, array.length);
	}

	/**
	 * Largest of length elements from offset; Integer.MIN_VALUE when length is 0.
	 */
	public static int max(int[] array, int offset, int length) {
		int max = Integer.MIN_VALUE;
		// Scans positions offset to offset + length - 1; they must lie inside the array.
		for (int i = offset, end = offset + length; i < end; i++) {
			if (array[i] > max) max = array[i];
		}
		return max;
	}

	/**
	 * Smallest element; Integer.MAX_VALUE for an empty array.
	 */
	public static int min(int[] array) {
		int min = Integer.MAX_VALUE;
		for (int v : array) {
			if (v < min) min = v;
		}
		return min;
	}

	/**
	 * Smallest of length elements from offset, skipping elements equal to missingValue;
	 * Integer.MAX_VALUE when there is none.
	 */
	public static int min(int[] array, int offset, int length, int missingValue) {
		int min = Integer.MAX_VALUE;
		for (int i = offset, end = offset + length; i < end; i++) {
			int v = array[i];
			// A missingValue marks a position without data, so it never becomes the minimum.
			if (v != missingValue && v < min) min = v;
		}
		return min;
	}

	/**
	 * Returns the values without repeats, each at its first position; the array itself when it has
	 * no repeats.
	 */
	public static int[] removeDuplicates(int[] array) {
		// Sized for every element, so the set does not grow during the loop.
		IntSet seen = new IntSet(array.length);
		int[] result = new int[array.length];
		int count = 0;
		for (int v : array) {
			// Keeps the first occurrence only: {4, 1, 4, 2} gives {4, 1, 2}.
			if (seen.add(v)) result[count++] = v;
		}
		// Without repeats the same array instance is returned, so the caller must not treat the
		// result as a copy.
		return count == array.length ? array : Arrays.copyOf(result, count);
	}

	public static int sum(int[] array) {
		int sum = 0;
		for (int v : array) {
			sum += v;
		}
		return sum;
	}
}
