package nl.ixvodex.util;

/**
 * Math functions of two float arguments, applied cell by cell to coverage values.
 */
public enum TwoArgFloatMathFunctions {

	MULTIPLY {
		@Override
		public float apply(float a, float b) {
			// IEEE float product: NaN when either argument is NaN, and also for zero times
			// infinity.
			return a * b;
		}
	};

	/**
	 * NaN in either argument gives NaN.
	 */
	public abstract float apply(float a, float b);
}
