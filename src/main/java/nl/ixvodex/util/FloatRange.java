package nl.ixvodex.util;

public class FloatRange {

	public static FloatRange EMPTY = null;

	public FloatRange(float p0, float p1) {
		throw new UnsupportedOperationException("GAP");
	}
}
