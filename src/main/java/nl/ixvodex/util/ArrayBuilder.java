package nl.ixvodex.util;

public class ArrayBuilder<T> {

	public void add(T p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public T[] build() {
		throw new UnsupportedOperationException("GAP");
	}
}
