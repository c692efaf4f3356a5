package nl.ixvodex.util;

import java.util.Arrays;

/**
 * Bit sets stored in long arrays: bit i is bit (i % 64) of element i / 64.
 */
public final class BinaryUtils {

	private BinaryUtils() {
	}

	/**
	 * Returns a cleared bit set for size bits: the given array when it is large enough (it is
	 * cleared), otherwise a new one.
	 */
	public static long[] createBitSet(int size, long[] reuse) {
		// Rounds up to whole longs: 64 bits need 1 element, 65 need 2.
		int length = (size + 63) >>> 6;
		if (reuse != null && reuse.length >= length) {
			Arrays.fill(reuse, 0, length, 0L);
			return reuse;
		}
		return new long[length];
	}

	/**
	 * Tells whether any of the length bits starting at bit start is set.
	 */
	public static boolean isAnyBitSet(long[] bits, int start, int length) {
		// A zero or negative length reads nothing, even when start is out of range.
		if (length <= 0) return false;
		int end = start + length; // exclusive
		int first = start >>> 6;
		int last = (end - 1) >>> 6;
		long firstMask = -1L << start; // shifts use the low 6 bits
		// Shift counts use only their low 6 bits, so this keeps the low end % 64 bits; when end is
		// a multiple of 64 the shift is 0 and the whole long is kept.
		long lastMask = -1L >>> -end;
		if (first == last) return (bits[first] & firstMask & lastMask) != 0;
		if ((bits[first] & firstMask) != 0) return true;
		for (int i = first + 1; i < last; i++) {
			if (bits[i] != 0) return true;
		}
		return (bits[last] & lastMask) != 0;
	}

	/**
	 * Sets the length bits starting at bit start.
	 */
	public static void setBits(long[] bits, int start, int length) {
		// A zero or negative length writes nothing, even when start is out of range.
		if (length <= 0) return;
		int end = start + length; // exclusive
		int first = start >>> 6;
		int last = (end - 1) >>> 6;
		long firstMask = -1L << start;
		long lastMask = -1L >>> -end;
		if (first == last) {
			bits[first] |= firstMask & lastMask;
			return;
		}
		bits[first] |= firstMask;
		for (int i = first + 1; i < last; i++) {
			bits[i] = -1L;
		}
		bits[last] |= lastMask;
	}
}
