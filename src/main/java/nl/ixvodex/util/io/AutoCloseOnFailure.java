package nl.ixvodex.util.io;

public class AutoCloseOnFailure<T> implements AutoCloseable {

	public AutoCloseOnFailure(T p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public <E extends Throwable> T markSuccessful(nl.ixvodex.util.function.Consumer<T,E> p0) throws E {
		throw new UnsupportedOperationException("GAP");
	}

	public void close() {
		throw new UnsupportedOperationException("GAP");
	}
}
