package nl.ixvodex.util.coverage;

import nl.ixvodex.util.TwoArgFloatMathFunctions;

/**
 * Coverage whose values are held in memory in a float array.
 */
public class ArrayCoverage implements Coverage {
	private final Geometry geometry;
	private final float[] values;
	private final Coverage.Values valuesView;
	private float valueResolution;

	/**
	 * @param values one per cell of the geometry, NaN for missing; the array is used, not copied
	 * @param valueResolution see {@link Coverage#getValueResolution()}, NaN when unknown
	 */
	public ArrayCoverage(Geometry geometry, float[] values, float valueResolution) {
		// read and put index values by cell, so the array must match the geometry exactly.
		if (values.length != geometry.size())
			throw new IllegalArgumentException("values.length " + values.length + " != geometry.size() " + geometry.size());
		this.geometry = geometry;
		this.values = values;
		// The view shares the array, so changes made by put are visible through getValues.
		this.valuesView = new Coverage.Values(values);
		this.valueResolution = valueResolution;
	}

	@Override
	public Geometry getGeometry() {
		return geometry;
	}

	@Override
	public float getValueResolution() {
		return valueResolution;
	}

	@Override
	public Coverage.Values getValues() {
		return valuesView;
	}

	@Override
	public boolean isCompletelyMissing() {
		for (float value : values) {
			// value == value is false only for NaN. An empty coverage counts as completely
			// missing.
			if (value == value) return false;
		}
		return true;
	}

	@Override
	public void put(TwoArgFloatMathFunctions function, Coverage other, float value) {
		if (other.getGeometry().size() != values.length)
			throw new IllegalArgumentException("other coverage has another size");
		// When other is this, the values are read and written in place. That works because each
		// cell is read before it is overwritten.
		float[] otherValues = values;
		if (other != this) {
			otherValues = new float[values.length];
			// false allows a lazily loaded other to take its time; still getting false is an
			// error.
			if (!other.read(otherValues, false))
				throw new IllegalStateException("Values of other coverage not available");
		}
		// The resolution is scaled too and kept non-negative: 0.01 with value -3 gives 0.03. NaN
		// stays NaN.
		for (int i = 0; i < values.length; i++) {
			values[i] = function.apply(otherValues[i], value);
		}
		// The resolution scales with the values; exact for MULTIPLY, the only function
		valueResolution = Math.abs(function.apply(other.getValueResolution(), value));
	}

	@Override
	public boolean read(float[] buffer, boolean isEventDispatchThread) {
		// Copies values.length floats, so buffer must be at least that long. The event dispatch
		// thread flag is ignored because nothing needs loading.
		System.arraycopy(values, 0, buffer, 0, values.length);
		return true;
	}
}
