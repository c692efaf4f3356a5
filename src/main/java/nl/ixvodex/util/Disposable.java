package nl.ixvodex.util;

/**
 * An object that holds resources which dispose() releases; it is not used afterwards.
 */
public interface Disposable {

	/**
	 * The interface does not say whether a second call is harmless; that is up to each
	 * implementation.
	 */
	void dispose();
}
