package nl.ixvodex.util;

import java.util.Arrays;

/**
 * Helpers for double arrays.
 */
public final class DoubleArrayUtils {

	private DoubleArrayUtils() {
	}

	/**
	 * Binary search in the ascending range of length elements from offset, with the result of
	 * Arrays.binarySearch (index, or -(insertion point) - 1). hint is an earlier result; when the
	 * key still falls there, no search is needed.
	 */
	public static int binarySearch(double[] array, int offset, int length, double key, int hint) {
		int end = offset + length;
		// A negative hint encodes an insertion point; decode it, e.g. hint -3 gives index 2.
		int index = hint >= 0 ? hint : -(hint + 1);
		if (index >= offset && index <= end) {
			// A found hint is kept only if that element still equals the key.
			if (hint >= 0 && index < end && array[index] == key) return index;
			// An insertion hint stays valid while the key lies strictly between its neighbours;
			// e.g. hint -3 on [1, 4, 9] fits keys between 4 and 9.
			if (hint < 0 && (index == offset || array[index - 1] < key) && (index == end || key < array[index])) return hint;
		}
		// Otherwise search the whole range; end is exclusive, as Arrays.binarySearch expects.
		return Arrays.binarySearch(array, offset, end, key);
	}

	/**
	 * Returns the index of the element closest to the key in the ascending, non-empty array.
	 */
	public static int binarySearchClosest(double[] array, double key) {
		int index = Arrays.binarySearch(array, key);
		if (index >= 0) return index;
		int insertion = -(index + 1);
		// A key below the first or above the last element clamps to that end.
		if (insertion == 0) return 0;
		if (insertion == array.length) return array.length - 1;
		// Ties go to the lower neighbour: key 5 between 4 and 6 returns the index of 4.
		return key - array[insertion - 1] <= array[insertion] - key ? insertion - 1 : insertion;
	}

	public static boolean containsNaN(double[] array) {
		for (double v : array) {
			if (Double.isNaN(v)) return true;
		}
		return false;
	}

	/**
	 * Copies all elements of source into the target, which must have the same length.
	 */
	public static void copy(double[] source, double[] target) {
		if (source.length != target.length) throw new IllegalArgumentException("Length " + source.length + " != " + target.length);
		System.arraycopy(source, 0, target, 0, source.length);
	}

	/**
	 * Interpolates linearly in the table of ascending xs and their ys; an x outside the table
	 * gives the y at the nearest end.
	 */
	public static double getInterpolatedValueY(double[] xs, double[] ys, double x) {
		int last = xs.length - 1;
		if (x <= xs[0]) return ys[0];
		if (x >= xs[last]) return ys[last];
		int index = Arrays.binarySearch(xs, x);
		if (index >= 0) return ys[index];
		int upper = -(index + 1);
		int lower = upper - 1;
		// E.g. x 2.5 between xs 2 and 3 gives fraction 0.5, so y is halfway between their ys.
		double fraction = (x - xs[lower]) / (xs[upper] - xs[lower]);
		return ys[lower] + fraction * (ys[upper] - ys[lower]);
	}

	/**
	 * Tells whether every element is at least its predecessor (NaN fails).
	 */
	public static boolean isAscending(double[] array) {
		for (int i = 1; i < array.length; i++) {
			// The negated >= makes a NaN on either side fail the check.
			if (!(array[i] >= array[i - 1])) return false;
		}
		return true;
	}

	/**
	 * Reverses the order of length elements from offset in place.
	 */
	public static void reverse(double[] array, int offset, int length) {
		// j starts at the last element, and i < j stops at the middle, so an odd middle element
		// stays in place.
		for (int i = offset, j = offset + length - 1; i < j; i++, j--) {
			double tmp = array[i];
			array[i] = array[j];
			array[j] = tmp;
		}
	}

	/**
	 * Returns the elements at the indices, in the order of the indices.
	 */
	public static double[] select(double[] array, int[] indices) {
		double[] result = new double[indices.length];
		for (int i = 0; i < indices.length; i++) {
			result[i] = array[indices[i]];
		}
		return result;
	}
}
