package nl.ixvodex.util.function;

/**
 * Accepts a value and may throw the checked exception E.
 */
@FunctionalInterface
public interface Consumer<T, E extends Throwable> {

	/**
	 * E lets a consumer throw a checked exception without wrapping it.
	 */
	void accept(T value) throws E;
}
