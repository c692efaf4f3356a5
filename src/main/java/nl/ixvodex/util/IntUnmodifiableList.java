package nl.ixvodex.util;

/**
 * A read-only list of ints, built by {@link IntListBuilder}.
 */
public class IntUnmodifiableList {

	private final int[] values;

	IntUnmodifiableList(int[] values) {
		// Kept as is, not copied; the constructor is package-private, and callers must not change
		// the array afterwards.
		this.values = values;
	}

	public int get(int index) {
		return values[index];
	}

	public int size() {
		return values.length;
	}
}
