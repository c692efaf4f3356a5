package nl.ixvodex.util;

import java.util.Arrays;

import nl.ixvodex.util.function.FloatFunction;

/**
 * Helpers for float arrays; the SkipNaN methods treat NaN as a missing value.
 */
public final class FloatArrayUtils {

	private FloatArrayUtils() {
	}

	/**
	 * Binary search in the ascending range of length elements from offset, with the result of
	 * Arrays.binarySearch (index, or -(insertion point) - 1). hint is an earlier result; when the
	 * key still falls there, no search is needed.
	 */
	public static int binarySearch(float[] array, int offset, int length, float key, int hint) {
		int end = offset + length;
		// A negative hint encodes an insertion point, e.g. -3 gives index 2.
		int index = hint >= 0 ? hint : -(hint + 1);
		if (index >= offset && index <= end) {
			if (hint >= 0 && index < end && array[index] == key) return index;
			// An insertion hint stays valid while the key lies strictly between its neighbours.
			if (hint < 0 && (index == offset || array[index - 1] < key) && (index == end || key < array[index])) return hint;
		}
		// end is exclusive, as Arrays.binarySearch expects.
		return Arrays.binarySearch(array, offset, end, key);
	}

	public static boolean containsNaN(float[] array) {
		for (float v : array) {
			if (Float.isNaN(v)) return true;
		}
		return false;
	}

	/**
	 * Copies all elements of source into the target, which must have the same length.
	 */
	public static void copy(float[] source, float[] target) {
		if (source.length != target.length) throw new IllegalArgumentException("Length " + source.length + " != " + target.length);
		System.arraycopy(source, 0, target, 0, source.length);
	}

	/**
	 * Counts the values that are not NaN among length elements from offset.
	 */
	public static int countNonNaN(float[] array, int offset, int length) {
		int count = 0;
		for (int i = offset, end = offset + length; i < end; i++) {
			if (!Float.isNaN(array[i])) count++;
		}
		return count;
	}

	/**
	 * Concatenates the arrays.
	 */
	public static float[] join(float[][] arrays) {
		int length = 0;
		// The total is an int; lengths adding up to more than Integer.MAX_VALUE overflow and the
		// allocation fails.
		for (float[] array : arrays) length += array.length;
		float[] result = new float[length];
		int pos = 0;
		for (float[] array : arrays) {
			System.arraycopy(array, 0, result, pos, array.length);
			pos += array.length;
		}
		return result;
	}

	/**
	 * Largest value among length elements from offset, NaN when all are NaN.
	 */
	public static float maxSkipNaN(float[] array, int offset, int length) {
		// An empty range, or one with only NaN, returns the starting NaN.
		float max = Float.NaN;
		for (int i = offset, end = offset + length; i < end; i++) {
			float v = array[i];
			// NaN compares false, so it never replaces a number; the isNaN test lets the first
			// number replace the starting NaN. E.g. [NaN, 3, 1] gives 3.
			if (v > max || Float.isNaN(max)) max = v;
		}
		return max;
	}

	/**
	 * Smallest value among length elements from offset, NaN when all are NaN.
	 */
	public static float minSkipNaN(float[] array, int offset, int length) {
		float min = Float.NaN;
		for (int i = offset, end = offset + length; i < end; i++) {
			float v = array[i];
			// Same pattern as maxSkipNaN: [NaN, 3, 1] gives 1.
			if (v < min || Float.isNaN(min)) min = v;
		}
		return min;
	}

	/**
	 * Replaces each NaN among length elements of the target from targetOffset by the source value
	 * at the same position from sourceOffset.
	 */
	public static void replaceNaN(float[] target, int targetOffset, float[] source, int sourceOffset, int length) {
		for (int i = 0; i < length; i++) {
			// A NaN in source is copied as it is, so the target can stay NaN.
			if (Float.isNaN(target[targetOffset + i])) target[targetOffset + i] = source[sourceOffset + i];
		}
	}

	/**
	 * Returns a copy with the new length, padded with zeros.
	 */
	public static float[] resize(float[] array, int length) {
		// A shorter length truncates the array.
		return Arrays.copyOf(array, length);
	}

	/**
	 * Sum of the values that are not NaN; 0 when there are none.
	 */
	public static float sumSkipNaN(float[] array) {
		// Sums in double to limit rounding error over many floats; the result is rounded to float
		// once.
		double sum = 0;
		for (float v : array) {
			if (!Float.isNaN(v)) sum += v;
		}
		return (float) sum;
	}

	/**
	 * Returns a new array with the function applied to each value.
	 */
	public static float[] toArray(float[] array, FloatFunction function) {
		float[] result = new float[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = function.apply(array[i]);
		}
		return result;
	}
}
