package nl.ixvodex.util.function;

/**
 * Supplies a value and may throw the checked exception E.
 */
@FunctionalInterface
public interface Supplier<T, E extends Throwable> {

	/**
	 * E lets a supplier throw a checked exception without wrapping it.
	 */
	T get() throws E;
}
