package nl.ixvodex.util;

public class ObjectArrayUtils {

	public static boolean containsNonNull(Object[] p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static <T> void forEach(T[] p0, java.util.function.Consumer<T> p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int indexOfReference(Object[] p0, Object p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static void reverse(Object[] p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
