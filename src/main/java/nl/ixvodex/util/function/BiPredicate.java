package nl.ixvodex.util.function;

/**
 * A test on two values that may throw the checked exception E.
 */
@FunctionalInterface
public interface BiPredicate<A, B, E extends Throwable> {

	/**
	 * Returns a predicate that accepts every pair.
	 */
	static <A, B, E extends Throwable> BiPredicate<A, B, E> all() {
		// Ignores both values and never throws, whatever E is.
		return (a, b) -> true;
	}

	boolean test(A a, B b) throws E;
}
