package nl.ixvodex.util;

import java.util.ArrayList;

/**
 * Creates caches for one owner and clears them all when the owner is disposed.
 */
public class Caches {

	private final ArrayList<Cache<?, ?>> caches = new ArrayList<>();

	public Caches() {
	}

	public synchronized <K, V> Cache<K, V> add() {
		Cache<K, V> cache = new Cache<>();
		caches.add(cache);
		return cache;
	}

	/**
	 * Clears every cache that add() created and forgets them.
	 */
	public synchronized void dispose() {
		for (Cache<?, ?> cache : caches) {
			cache.clear();
		}
		// Forgotten caches stay usable by whoever holds them, but a later dispose no longer clears
		// them.
		caches.clear();
	}
}
