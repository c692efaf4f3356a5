package nl.ixvodex.util;

public class MemorySizeUtils {

	public static long sizeOf(Object p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
