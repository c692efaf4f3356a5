package nl.ixvodex.util;

public class ExceptionUtils {

	public static <E extends Throwable> void uncheck(nl.ixvodex.util.function.Runnable<E> p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static <T, E extends Throwable> T uncheck(nl.ixvodex.util.function.Supplier<T,E> p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
