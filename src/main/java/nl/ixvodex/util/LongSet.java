package nl.ixvodex.util;

import java.util.Arrays;

/**
 * A set of longs without boxing that remembers the order in which values were first added.
 */
public class LongSet {

	private long[] values;
	private int size = 0;
	/** Open-addressing table of positions in values plus 1; 0 marks a free slot. */
	private int[] table;

	/**
	 * Creates a set with room for about the expected number of values before it grows.
	 */
	public LongSet(int expectedSize) {
		int capacity = 16;
		while (capacity < expectedSize * 2) capacity *= 2;
		// At least 4, so a set created for 0 values still grows when it doubles.
		values = new long[Math.max(expectedSize, 4)];
		table = new int[capacity];
	}

	/**
	 * Adds the value unless it is already present.
	 */
	public void add(long value) {
		int i = slotOf(value);
		if (table[i] != 0) return;
		// Doubles the values array; table positions stay valid because values are only appended.
		if (size == values.length) values = Arrays.copyOf(values, size * 2);
		values[size++] = value;
		// Holds size after the increment, which is the new value's position plus 1.
		table[i] = size;
		if (size * 2 > table.length) rehash();
	}

	/**
	 * Returns the values in the order they were first added.
	 */
	public long[] toArray() {
		return Arrays.copyOf(values, size);
	}

	/**
	 * Slot of the value, or the free slot where it belongs.
	 */
	private int slotOf(long value) {
		int mask = table.length - 1;
		// The high 32 bits of the product are better mixed than the low bits.
		int i = (int) ((value * 0x9E3779B97F4A7C15L) >>> 32) & mask;
		while (table[i] != 0 && values[table[i] - 1] != value) i = (i + 1) & mask;
		return i;
	}

	private void rehash() {
		table = new int[table.length * 2];
		for (int j = 0; j < size; j++) {
			// Reinserts in the order the values were added; positions in values do not change.
			table[slotOf(values[j])] = j + 1;
		}
	}
}
