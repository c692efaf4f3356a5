package nl.ixvodex.util;

import java.lang.ref.SoftReference;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

/**
 * One cached value per thread, e.g. a reusable work buffer. Values larger than 1 MB are held softly, so the
 * garbage collector may drop them when memory runs short; get then returns null (or a new initial value).
 */
public class ThreadLocalCache<T> {

	/**
	 * Sizes above this, 1,048,576 bytes, are held softly; a value of exactly 1 MB is still held
	 * strongly.
	 */
	private static final long STRONG_LIMIT = 1024 * 1024;

	/**
	 * Each thread sees only its own slot. A SoftReference cleared by the collector reads as null
	 * in get.
	 */
	private final ThreadLocal<Object> values = new ThreadLocal<>(); // the value or a SoftReference to it
	private final Supplier<T> initial;
	private final ToLongFunction<T> memorySize;

	public ThreadLocalCache() {
		this(null, null);
	}

	private ThreadLocalCache(Supplier<T> initial, ToLongFunction<T> memorySize) {
		this.initial = initial;
		this.memorySize = memorySize;
	}

	/**
	 * A cache whose get creates a value with initial when the thread has none, sized with memorySize.
	 */
	public static <T> ThreadLocalCache<T> withInitial(Supplier<T> initial, ToLongFunction<T> memorySize) {
		return new ThreadLocalCache<>(initial, memorySize);
	}

	/**
	 * The value of the current thread, or null when it has none and there is no initial supplier.
	 */
	@SuppressWarnings("unchecked")
	public T get() {
		Object stored = values.get();
		// A cleared SoftReference gives null here, which is treated like no value at all.
		T value = (T) (stored instanceof SoftReference ? ((SoftReference<?>) stored).get() : stored);
		// With the public constructor, initial is null, so a dropped soft value stays null until
		// set is called again.
		if (value == null && initial != null) {
			value = initial.get();
			set(value, memorySize.applyAsLong(value));
		}
		return value;
	}

	/**
	 * Caches the value for the current thread; memorySize is its size in bytes.
	 */
	public void set(T value, long memorySize) {
		values.set(memorySize > STRONG_LIMIT ? new SoftReference<>(value) : value);
	}
}
