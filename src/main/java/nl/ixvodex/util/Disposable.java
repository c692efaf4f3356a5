package nl.ixvodex.util;

public interface Disposable {

	default void dispose() {
		throw new UnsupportedOperationException("GAP");
	}
}
