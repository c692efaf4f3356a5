package nl.ixvodex.util;

public class Listeners<T> {

	public Listeners() {
		throw new UnsupportedOperationException("GAP");
	}

	public void add(Object p0, Listener<T> p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public void add(Listener<T> p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void fire(T p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean isEmpty() {
		throw new UnsupportedOperationException("GAP");
	}

	public void remove(Object p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
