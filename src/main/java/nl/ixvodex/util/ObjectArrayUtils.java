package nl.ixvodex.util;

/**
 * Helpers for object arrays.
 */
public final class ObjectArrayUtils {

	private ObjectArrayUtils() {
	}

	/**
	 * An empty array gives false.
	 */
	public static boolean containsNonNull(Object[] array) {
		for (Object o : array) {
			if (o != null) return true;
		}
		return false;
	}

	public static <T> void forEach(T[] array, java.util.function.Consumer<T> consumer) {
		for (T element : array) {
			consumer.accept(element);
		}
	}

	/**
	 * Returns the index of the element that is the object itself (compared with ==), or -1.
	 */
	public static int indexOfReference(Object[] array, Object object) {
		for (int i = 0; i < array.length; i++) {
			// Compared by identity: an equal but different object is not found.
			if (array[i] == object) return i;
		}
		return -1;
	}

	/**
	 * Reverses the order of the elements in place.
	 */
	public static void reverse(Object[] array) {
		// For an odd length the middle element stays in place.
		for (int i = 0, j = array.length - 1; i < j; i++, j--) {
			Object tmp = array[i];
			array[i] = array[j];
			array[j] = tmp;
		}
	}
}
