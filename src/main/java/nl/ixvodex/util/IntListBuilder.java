package nl.ixvodex.util;

import java.util.Arrays;

/**
 * Collects ints one by one and builds an {@link IntUnmodifiableList} of them.
 * Created with Clasz.ints.newListBuilder().
 */
public class IntListBuilder {

	private int[] values = Clasz.ints.emptyArray();
	private int size = 0;

	IntListBuilder() {
	}

	public void add(int value) {
		// Grows the array when it is full; the next line needs room for index size.
		values = Clasz.ints.ensureCapacity(values, size + 1);
		values[size++] = value;
	}

	/**
	 * Returns a list of the values added so far; the builder can go on adding.
	 */
	public IntUnmodifiableList build() {
		// Copied, so values added later never show up in a list already built.
		return new IntUnmodifiableList(Arrays.copyOf(values, size));
	}
}
