package nl.ixvodex.util;

public class ObjectUtils {

	public static <T> T clone(T p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static <T> T defaultIfNull(T p0, T p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static <T> T ignoreCloseable(T p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static <T> T unsafe(T p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
