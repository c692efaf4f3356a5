package nl.ixvodex.util;

import java.util.HashMap;

/**
 * Keeps one instance of each distinct value, so equal values can share one object.
 * Created with {@link Clasz#newUniqueList()}.
 */
public class UniqueList<T> {

	private final HashMap<T, T> instances = new HashMap<>();

	UniqueList() {
	}

	/**
	 * Returns the instance equal to the value that was interned first, or the value itself when it
	 * is new.
	 */
	public T intern(T value) {
		// putIfAbsent returns the earlier instance, or null when the value is new. Values must not
		// change their equals or hashCode after interning.
		T existing = instances.putIfAbsent(value, value);
		return existing == null ? value : existing;
	}
}
