package nl.ixvodex.util;

/**
 * An immutable range of float values from min to max; EMPTY has NaN bounds.
 */
public class FloatRange {

	/**
	 * NaN bounds make every comparison with EMPTY's bounds false.
	 */
	public static final FloatRange EMPTY = new FloatRange(Float.NaN, Float.NaN);

	private final float min;
	private final float max;

	public FloatRange(float min, float max) {
		this.min = min;
		this.max = max;
	}
}
