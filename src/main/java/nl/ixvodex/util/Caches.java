package nl.ixvodex.util;

public class Caches {

	public Caches() {
		throw new UnsupportedOperationException("GAP");
	}

	public <K, V> Cache<K,V> add() {
		throw new UnsupportedOperationException("GAP");
	}

	public void dispose() {
		throw new UnsupportedOperationException("GAP");
	}
}
