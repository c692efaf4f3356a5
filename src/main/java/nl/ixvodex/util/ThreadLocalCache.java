package nl.ixvodex.util;

import java.util.function.ToLongFunction;

public class ThreadLocalCache<T> {

	public ThreadLocalCache() {
		throw new UnsupportedOperationException("GAP");
	}

	public T get() {
		throw new UnsupportedOperationException("GAP");
	}

	public void set(T p0, long p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static <T> ThreadLocalCache<T> withInitial(java.util.function.Supplier<T> p0, ToLongFunction<T> p1) {
		throw new UnsupportedOperationException("GAP");
	}
}
