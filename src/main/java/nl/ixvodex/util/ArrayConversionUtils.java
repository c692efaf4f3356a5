package nl.ixvodex.util;

public class ArrayConversionUtils {

	public static double[] toDoubleArray(String[] p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
