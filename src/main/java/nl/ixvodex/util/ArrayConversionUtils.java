package nl.ixvodex.util;

/**
 * Conversions between arrays of different element types.
 */
public final class ArrayConversionUtils {

	private ArrayConversionUtils() {
	}

	/**
	 * Parses each text as a double; a text that is not a number gives NaN.
	 */
	public static double[] toDoubleArray(String[] texts) {
		double[] result = new double[texts.length];
		for (int i = 0; i < texts.length; i++) {
			try {
				// Only NumberFormatException is caught; any other failure of parseDouble ends the
				// whole conversion.
				result[i] = TextUtils.parseDouble(texts[i]);
			} catch (NumberFormatException e) {
				result[i] = Double.NaN;
			}
		}
		return result;
	}
}
