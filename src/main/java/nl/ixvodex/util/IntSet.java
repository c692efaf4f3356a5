package nl.ixvodex.util;

/**
 * A set of ints without boxing (open addressing with linear probing).
 */
public class IntSet {

	private int[] table;
	private boolean[] used;
	private int size = 0;

	public IntSet() {
		this(16);
	}

	/**
	 * Creates a set with room for about the expected number of values before it grows.
	 */
	public IntSet(int expectedSize) {
		// Capacity is a power of two, so a mask can replace a modulo; it is at least twice the
		// expected size, e.g. 32 for 10.
		int capacity = 16;
		while (capacity < expectedSize * 2) capacity *= 2;
		table = new int[capacity];
		used = new boolean[capacity];
	}

	/**
	 * Adds the value; returns false when it was already present.
	 */
	public boolean add(int value) {
		int i = indexOf(value);
		if (used[i]) return false;
		used[i] = true;
		table[i] = value;
		// At most half the slots are used, so a free slot always exists and the probe loop in
		// indexOf ends.
		if (++size * 2 > table.length) rehash();
		return true;
	}

	public boolean contains(int value) {
		return used[indexOf(value)];
	}

	public int size() {
		return size;
	}

	/**
	 * Slot of the value, or the free slot where it belongs.
	 */
	private int indexOf(int value) {
		int mask = table.length - 1;
		int h = value * 0x9E3779B9;
		// Multiplying spreads nearby ints over the table, and the high half is folded into the
		// masked low bits.
		int i = (h ^ h >>> 16) & mask;
		while (used[i] && table[i] != value) i = (i + 1) & mask;
		return i;
	}

	private void rehash() {
		int[] oldTable = table;
		boolean[] oldUsed = used;
		table = new int[oldTable.length * 2];
		used = new boolean[oldTable.length * 2];
		for (int j = 0; j < oldTable.length; j++) {
			if (!oldUsed[j]) continue;
			// Values are distinct and nothing is ever removed, so the slot found in the new table
			// is always free.
			int i = indexOf(oldTable[j]);
			used[i] = true;
			table[i] = oldTable[j];
		}
	}
}
