package nl.ixvodex.util;

public interface Listener<T> {

	void onEvent(T p0);
}
