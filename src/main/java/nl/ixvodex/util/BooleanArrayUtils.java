package nl.ixvodex.util;

public class BooleanArrayUtils {

	public static boolean contains(boolean[] p0, boolean p1) {
		throw new UnsupportedOperationException("GAP");
	}
}
