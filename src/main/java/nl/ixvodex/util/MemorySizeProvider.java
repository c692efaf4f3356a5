package nl.ixvodex.util;

/**
 * An object that estimates its own memory use in bytes, including the arrays it owns.
 */
public interface MemorySizeProvider {

	/**
	 * sizeOf returns this value as is and does not measure the object itself.
	 */
	long getMemorySize();
}
