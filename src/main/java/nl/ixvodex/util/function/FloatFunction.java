package nl.ixvodex.util.function;

/**
 * Maps a float to a float, e.g. a unit conversion.
 */
@FunctionalInterface
public interface FloatFunction {

	/**
	 * Takes and returns a primitive float, so no boxing happens per call.
	 */
	float apply(float value);
}
