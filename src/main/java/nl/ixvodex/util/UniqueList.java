package nl.ixvodex.util;

public class UniqueList<T> {

	public T intern(T p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
