package nl.ixvodex.util.coverage;

import nl.ixvodex.util.TwoArgFloatMathFunctions;

public interface Coverage {

	default Geometry getGeometry() {
		throw new UnsupportedOperationException("GAP");
	}

	default float getValueResolution() {
		throw new UnsupportedOperationException("GAP");
	}

	default Coverage.Values getValues() {
		throw new UnsupportedOperationException("GAP");
	}

	default boolean isCompletelyMissing() {
		throw new UnsupportedOperationException("GAP");
	}

	default boolean isLoadRequired() {
		throw new UnsupportedOperationException("GAP");
	}

	default void load() {
		throw new UnsupportedOperationException("GAP");
	}

	default void put(TwoArgFloatMathFunctions p0, Coverage p1, float p2) {
		throw new UnsupportedOperationException("GAP");
	}

	default boolean read(float[] p0, boolean p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static class Values {

		public boolean readColorComponent(byte[] p0, boolean p1) {
			throw new UnsupportedOperationException("GAP");
		}
	}

}
