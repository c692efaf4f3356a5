package nl.ixvodex.util;

public class StringArrayUtils {

	public static int indexOf(String[] p0, String p1) {
		throw new UnsupportedOperationException("GAP");
	}
}
