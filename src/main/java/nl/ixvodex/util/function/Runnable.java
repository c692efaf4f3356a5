package nl.ixvodex.util.function;

/**
 * An action without arguments or result that may throw the checked exception E.
 */
@FunctionalInterface
public interface Runnable<E extends Throwable> {

	/**
	 * Inside this package the simple name Runnable means this type, not java.lang.Runnable.
	 */
	void run() throws E;
}
