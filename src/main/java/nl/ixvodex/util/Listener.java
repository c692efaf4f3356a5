package nl.ixvodex.util;

/**
 * Receives the events fired by {@link Listeners}.
 */
@FunctionalInterface
public interface Listener<T> {

	/**
	 * Called on the thread that calls fire.
	 */
	void onEvent(T event);
}
