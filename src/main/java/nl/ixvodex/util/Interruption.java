package nl.ixvodex.util;

/**
 * Unchecked exception thrown by ThreadUtils when the current thread has been interrupted; the interrupt flag is
 * cleared by then.
 */
public class Interruption extends RuntimeException {
	/**
	 * Exceptions are Serializable, so the class declares its own serial version.
	 */
	private static final long serialVersionUID = 1L;
}
