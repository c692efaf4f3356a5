package nl.ixvodex.util;

import java.util.Arrays;

/**
 * A set of times in milliseconds, collected with add and read back in ascending order.
 */
public class TimeSet {

	private long[] times;
	private int size = 0;

	public TimeSet(int initialCapacity) {
		times = new long[Math.max(1, initialCapacity)];
	}

	public void add(long time) {
		// Duplicates are removed only when the array is full. For example, with length 8 and 7
		// distinct values left, 7 > 6, so the array grows to 16.
		if (size == times.length) {
			size = sortAndRemoveDuplicates(times, size);
			// Grow when removing duplicates left less than a quarter free
			if (size > times.length * 3 / 4)
				times = Arrays.copyOf(times, times.length * 2);
		}
		times[size++] = time;
	}

	public long[] toSortedArray() {
		// Compacts in place, so later adds continue after the distinct, sorted values.
		size = sortAndRemoveDuplicates(times, size);
		return Arrays.copyOf(times, size);
	}

	private static int sortAndRemoveDuplicates(long[] array, int length) {
		Arrays.sort(array, 0, length);
		// result counts the distinct values kept; array[result - 1] is the last value kept.
		int result = 0;
		for (int i = 0; i < length; i++)
			if (result == 0 || array[i] != array[result - 1])
				array[result++] = array[i];
		return result;
	}
}
