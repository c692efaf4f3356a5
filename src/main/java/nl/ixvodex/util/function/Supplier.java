package nl.ixvodex.util.function;

public interface Supplier<T, E extends Throwable> {

	T get() throws E;
}
