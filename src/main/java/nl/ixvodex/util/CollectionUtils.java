package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Helpers for collections and maps.
 */
public final class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * Adds an entry for a new key; throws IllegalArgumentException when the map already has the
	 * key.
	 */
	public static <K, V> void extend(Map<K, V> map, K key, V value) {
		// putIfAbsent also returns null when the key maps to null, so such a key is overwritten
		// instead of rejected.
		if (map.putIfAbsent(key, value) != null) throw new IllegalArgumentException("Key already present: " + key);
	}

	/**
	 * Calls the consumer for each element of a snapshot of the collection, so the consumer may
	 * change the collection, e.g. remove the element.
	 */
	public static <T> void forEach(Collection<T> collection, java.util.function.Consumer<T> consumer) {
		// The copy is what lets the consumer change the collection without a
		// ConcurrentModificationException.
		new ArrayList<>(collection).forEach(consumer);
	}

	/**
	 * Sets the value for the key, whether or not the map had the key.
	 */
	public static void replace(Map<String, EditableColor> map, String key, EditableColor value) {
		map.put(key, value);
	}
}
