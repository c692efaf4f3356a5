package nl.ixvodex.util.io;

import nl.ixvodex.util.function.Consumer;

/**
 * Holds a freshly created resource in a try-with-resources block and closes it there unless
 * {@link #markSuccessful} has handed it over, so a failing set-up does not leak it.
 */
public class AutoCloseOnFailure<T extends AutoCloseable> implements AutoCloseable {
	private final T resource;
	private boolean successful = false;

	public AutoCloseOnFailure(T resource) {
		this.resource = resource;
	}

	/**
	 * Runs the last set-up step on the resource; when it returns normally the resource is kept
	 * open and returned to the caller.
	 */
	public <E extends Throwable> T markSuccessful(Consumer<T, E> setUp) throws E {
		// If setUp throws, successful stays false and the enclosing try-with-resources closes the
		// resource.
		setUp.accept(resource);
		successful = true;
		return resource;
	}

	@Override
	public void close() throws Exception {
		// After markSuccessful the caller owns the resource and must close it; a null resource is
		// ignored.
		if (!successful && resource != null) resource.close();
	}
}
