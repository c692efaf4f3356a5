package nl.ixvodex.util.coverage;

import nl.ixvodex.util.TwoArgFloatMathFunctions;

/**
 * Values over the cells of a geometry, one float per cell; NaN is a missing value.
 */
public interface Coverage {

	Geometry getGeometry();

	/**
	 * The smallest difference between two values that is meaningful, e.g. 0.01 for values written
	 * with two decimals; NaN when unknown.
	 */
	float getValueResolution();

	Coverage.Values getValues();

	boolean isCompletelyMissing();

	/**
	 * True when {@link #load()} must run before {@link #read(float[], boolean)} can return all
	 * values. Coverages held in memory never need loading.
	 */
	default boolean isLoadRequired() {
		return false;
	}

	/**
	 * Loads the values of a lazily loaded coverage; may take long, so it is called off the event
	 * dispatch thread.
	 */
	default void load() {
	}

	/**
	 * Sets every value of this coverage to function(value of other, value), e.g. MULTIPLY with
	 * the coverage itself as other scales all values. The geometries must have the same size.
	 */
	void put(TwoArgFloatMathFunctions function, Coverage other, float value);

	/**
	 * Copies the values into buffer, one per cell. Returns false when not all values could be read
	 * yet (a lazily loaded coverage that is not loaded must not block the event dispatch thread);
	 * the caller then reads again later.
	 */
	boolean read(float[] buffer, boolean isEventDispatchThread);

	/**
	 * The values of a coverage, one per cell of its geometry.
	 */
	final class Values {
		/**
		 * Shares the coverage's array, so it always shows the current values.
		 */
		private final float[] values;

		Values(float[] values) {
			this.values = values;
		}

		/**
		 * Writes the values as bytes, for a coverage holding one colour component (0..255) of an
		 * RGB image: values are rounded and clipped to 0..255, NaN gives 0. Returns false when not
		 * all values could be read, like {@link Coverage#read(float[], boolean)}.
		 */
		public boolean readColorComponent(byte[] buffer, boolean isEventDispatchThread) {
			float[] values = this.values;
			// Assumes buffer holds at least one byte per value. The flag is ignored, and the
			// method always returns true.
			for (int i = 0; i < values.length; i++) {
				float value = values[i];
				// value != value holds only for NaN.
				if (value != value) {
					buffer[i] = 0;
					continue;
				}
				// For example, 255.6 rounds to 256 and is clipped to 255. 200 is stored as the
				// signed byte -56, so readers mask with 0xFF.
				buffer[i] = (byte) Math.max(0, Math.min(255, Math.round(value)));
			}
			return true;
		}
	}
}
