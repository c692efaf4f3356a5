package nl.ixvodex.util.function;

/**
 * Accepts an int and may throw the checked exception E.
 */
@FunctionalInterface
public interface IntConsumer<E extends Throwable> {

	/**
	 * The int stays primitive, and E lets the action throw checked exceptions.
	 */
	void accept(int value) throws E;
}
