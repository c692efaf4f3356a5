package nl.ixvodex.util;

import java.lang.reflect.Array;
import java.util.Objects;

/**
 * Chainable argument checks, e.g. {@code Arguments.require.notNull(a).inRange(0, 9, i)}. A failed
 * check throws an IllegalArgumentException that tells what was wrong.
 */
public final class Arguments {

	/**
	 * The one shared instance; every check returns it, so checks chain and a chain stops at the
	 * first failure.
	 */
	public static final Arguments require = new Arguments();

	private Arguments() {
	}

	/**
	 * The values must be in ascending order (equal neighbours allowed) and not NaN.
	 */
	public Arguments ascending(float[] values) {
		for (int i = 0; i < values.length; i++) {
			if (Float.isNaN(values[i])) throw new IllegalArgumentException("Value at index " + i + " is NaN");
			// Equal neighbours pass, so {1, 1, 2} is accepted while {2, 1} fails at index 1; NaN
			// was already rejected at this index.
			if (i > 0 && values[i] < values[i - 1]) {
				throw new IllegalArgumentException("Values not ascending at index " + i + ": " + values[i - 1] + " > " + values[i]);
			}
		}
		return this;
	}

	public Arguments equals(Object expected, Object actual) {
		// Objects.equals treats two nulls as equal.
		if (!Objects.equals(expected, actual)) throw new IllegalArgumentException("Arguments differ: " + expected + " and " + actual);
		return this;
	}

	/**
	 * The value must be between min and max, both inclusive.
	 */
	public Arguments inRange(int min, int max, int value) {
		if (value < min || value > max) throw new IllegalArgumentException("Value " + value + " not in range " + min + ".." + max);
		return this;
	}

	/**
	 * Every value must be between min and max, both inclusive.
	 */
	public Arguments inRange(int min, int max, int[] values) {
		// An empty array passes.
		for (int i = 0; i < values.length; i++) {
			int value = values[i];
			if (value < min || value > max) {
				throw new IllegalArgumentException("Value " + value + " at index " + i + " not in range " + min + ".." + max);
			}
		}
		return this;
	}

	public Arguments isTrue(boolean condition) {
		if (!condition) throw new IllegalArgumentException("Condition not met");
		return this;
	}

	/**
	 * An array that is given (not null) must have the length.
	 */
	public Arguments lengthOf(int length, Object array) {
		// Null passes here; notNullAndLengthOf also rejects null.
		if (array == null) return this;
		int actual = getLength(array);
		if (actual != length) throw new IllegalArgumentException("Array length " + actual + " should be " + length);
		return this;
	}

	public Arguments notContainsNull(Object[] array) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == null) throw new IllegalArgumentException("Element at index " + i + " is null");
		}
		return this;
	}

	public Arguments notNaN(double value) {
		if (Double.isNaN(value)) throw new IllegalArgumentException("Value is NaN");
		return this;
	}

	/**
	 * The value must be zero or positive (so not NaN).
	 */
	public Arguments notNegative(double value) {
		// Written as !(value >= 0) because every comparison with NaN is false, so NaN fails too;
		// -0.0 passes.
		if (!(value >= 0)) throw new IllegalArgumentException("Value " + value + " is negative");
		return this;
	}

	public Arguments notNull(Object value) {
		if (value == null) throw new IllegalArgumentException("Argument is null");
		return this;
	}

	/**
	 * The array must be given and have the length.
	 */
	public Arguments notNullAndLengthOf(int length, Object array) {
		// notNull runs first, so a null array fails instead of passing lengthOf.
		return notNull(array).lengthOf(length, array);
	}

	private static int getLength(Object array) {
		// Primitive arrays are accepted as well as object arrays; anything else fails here rather
		// than inside Array.getLength.
		if (!array.getClass().isArray()) throw new IllegalArgumentException("Not an array: " + array.getClass().getName());
		return Array.getLength(array);
	}
}
