package nl.ixvodex.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A thread-safe key-value cache whose entries carry their memory size. All caches share one memory
 * budget (a quarter of the maximum heap); when it is exceeded, the least recently used entries of
 * any cache are dropped.
 */
public class Cache<K, V> {

	/**
	 * Fixed when the class loads; every Cache instance counts against this one budget.
	 */
	private static final long MAX_MEMORY_SIZE = Runtime.getRuntime().maxMemory() / 4;
	/** Estimated size of the bookkeeping for one entry, added to the size the caller gives. */
	private static final long ENTRY_MEMORY_SIZE = 100;

	/** Guards every cache and the shared usage order. */
	private static final Object LOCK = new Object();
	/** Entries of all caches, least recently used first (access order). */
	private static final LinkedHashMap<Entry, Entry> USAGE_ORDER = new LinkedHashMap<>(16, 0.75f, true);
	private static long totalMemorySize = 0;

	private final HashMap<K, Entry> entries = new HashMap<>();

	public Cache() {
	}

	/**
	 * Stores the value under the key, replacing any earlier one, and returns the value.
	 */
	public V cache(K key, V value, long memorySize) {
		synchronized (LOCK) {
			// The old entry leaves the usage order and the total before the new one is counted, so
			// replacing never counts memory twice.
			Entry old = entries.remove(key);
			if (old != null) drop(old);
			Entry entry = new Entry(this, key, value, memorySize + ENTRY_MEMORY_SIZE);
			entries.put(key, entry);
			USAGE_ORDER.put(entry, entry);
			totalMemorySize += entry.memorySize;
			// When the new entry alone exceeds the budget, it is evicted too, and the returned
			// value is then not cached.
			evict();
		}
		return value;
	}

	public void clear() {
		synchronized (LOCK) {
			for (Entry entry : entries.values()) {
				drop(entry);
			}
			// Each entry is dropped before the map is emptied, so the shared total shrinks by
			// exactly this cache's entries.
			entries.clear();
		}
	}

	/**
	 * Returns the cached value, or null when there is none or it was dropped.
	 */
	@SuppressWarnings("unchecked")
	public V get(K key) {
		synchronized (LOCK) {
			Entry entry = entries.get(key);
			if (entry == null) return null;
			USAGE_ORDER.get(entry); // marks it as recently used
			return (V) entry.value;
		}
	}

	/**
	 * Removes the entry and returns its value, or null when there was none.
	 */
	@SuppressWarnings("unchecked")
	public V remove(K key) {
		synchronized (LOCK) {
			Entry entry = entries.remove(key);
			if (entry == null) return null;
			drop(entry);
			return (V) entry.value;
		}
	}

	/**
	 * Removes the entry from the usage order and the memory total, not from its cache.
	 */
	private static void drop(Entry entry) {
		USAGE_ORDER.remove(entry);
		totalMemorySize -= entry.memorySize;
	}

	private static void evict() {
		Iterator<Entry> iterator = USAGE_ORDER.keySet().iterator();
		while (totalMemorySize > MAX_MEMORY_SIZE && iterator.hasNext()) {
			Entry eldest = iterator.next();
			iterator.remove();
			totalMemorySize -= eldest.memorySize;
			// Only the owning map is touched here; drop would subtract the size a second time and
			// change USAGE_ORDER outside the iterator.
			eldest.cache.entries.remove(eldest.key);
		}
	}

	/**
	 * One cached value; compared by identity in the usage order.
	 */
	private static final class Entry {
		final Cache<?, ?> cache;
		final Object key;
		final Object value;
		final long memorySize;

		Entry(Cache<?, ?> cache, Object key, Object value, long memorySize) {
			this.cache = cache;
			this.key = key;
			this.value = value;
			this.memorySize = memorySize;
		}
	}
}
