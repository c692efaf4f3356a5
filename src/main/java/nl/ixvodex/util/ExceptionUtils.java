package nl.ixvodex.util;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Runs code that declares checked exceptions where none may be thrown: a checked exception is
 * rethrown wrapped in an unchecked one (UncheckedIOException for an IOException, otherwise
 * RuntimeException); unchecked exceptions and errors pass unchanged.
 */
public final class ExceptionUtils {

	private ExceptionUtils() {
	}

	public static <E extends Throwable> void uncheck(nl.ixvodex.util.function.Runnable<E> runnable) {
		try {
			runnable.run();
		} catch (Throwable e) {
			// Written as throw so the compiler sees that this path ends.
			throw toUnchecked(e);
		}
	}

	public static <T, E extends Throwable> T uncheck(nl.ixvodex.util.function.Supplier<T, E> supplier) {
		try {
			return supplier.get();
		} catch (Throwable e) {
			throw toUnchecked(e);
		}
	}

	private static RuntimeException toUnchecked(Throwable e) {
		if (e instanceof RuntimeException) return (RuntimeException) e;
		// Errors are thrown here directly because they are not RuntimeExceptions and cannot be
		// returned.
		if (e instanceof Error) throw (Error) e;
		if (e instanceof IOException) return new UncheckedIOException((IOException) e);
		// Restores the interrupt flag, which was cleared when the InterruptedException was thrown.
		if (e instanceof InterruptedException) Thread.currentThread().interrupt();
		return new RuntimeException(e);
	}
}
