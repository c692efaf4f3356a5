package nl.ixvodex.util;

public class Cache<K, V> {

	public Cache() {
		throw new UnsupportedOperationException("GAP");
	}

	public V cache(K p0, V p1, long p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public void clear() {
		throw new UnsupportedOperationException("GAP");
	}

	public V get(K p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public V remove(K p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
