package nl.ixvodex.util;

import java.util.Objects;

/**
 * Helpers for String arrays.
 */
public final class StringArrayUtils {

	private StringArrayUtils() {
	}

	/**
	 * Returns the index of the first element equal to the text (null matches null), or -1.
	 */
	public static int indexOf(String[] array, String text) {
		for (int i = 0; i < array.length; i++) {
			// Objects.equals, so a null element matches a null text.
			if (Objects.equals(array[i], text)) return i;
		}
		return -1;
	}
}
