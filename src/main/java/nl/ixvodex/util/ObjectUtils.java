package nl.ixvodex.util;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;

/**
 * Helpers for objects in general.
 */
public final class ObjectUtils {

	private ObjectUtils() {
	}

	/**
	 * Returns an independent copy: duplicate() for a {@link Duplicable}, a shallow copy for an
	 * array, otherwise the public clone() of a Cloneable. null gives null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T clone(T object) {
		if (object == null) return null;
		// Tested first, so duplicate() wins over the array and Cloneable paths.
		if (object instanceof Duplicable) return ((Duplicable<T>) object).duplicate();
		Class<?> type = object.getClass();
		if (type.isArray()) {
			int length = Array.getLength(object);
			// Created with the original component type, so a String[] stays a String[]; the
			// elements are shared, not copied.
			Object copy = Array.newInstance(type.getComponentType(), length);
			System.arraycopy(object, 0, copy, 0, length);
			return (T) copy;
		}
		if (!(object instanceof Cloneable)) throw new IllegalArgumentException("Can not clone " + type.getName());
		try {
			// getMethod finds public methods only; Object.clone is protected, so a Cloneable
			// without a public clone ends in the IllegalArgumentException below.
			return (T) type.getMethod("clone").invoke(object);
		} catch (InvocationTargetException e) {
			// Unwrapped, so callers see the exception that clone itself threw.
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) throw (RuntimeException) cause;
			if (cause instanceof Error) throw (Error) cause;
			throw new IllegalStateException("Can not clone " + type.getName(), cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Can not clone " + type.getName() + ": no public clone()", e);
		}
	}

	public static <T> T defaultIfNull(T value, T defaultValue) {
		// When both are null the result is null.
		return value != null ? value : defaultValue;
	}

	/**
	 * Returns the argument. Marks an AutoCloseable that the caller deliberately does not close,
	 * e.g. one taken from a cache that keeps owning it.
	 */
	public static <T> T ignoreCloseable(T closeable) {
		return closeable;
	}

	/**
	 * Returns the argument. Marks a mutable object, e.g. an array, that is stored or handed out
	 * without a defensive copy, so it must not be changed afterwards.
	 */
	public static <T> T unsafe(T object) {
		return object;
	}
}
