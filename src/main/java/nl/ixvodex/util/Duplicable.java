package nl.ixvodex.util;

/**
 * An object that can make an independent copy of itself.
 */
public interface Duplicable<T> {

	/**
	 * Changes to the copy must not affect this object, nor the reverse.
	 */
	T duplicate();
}
