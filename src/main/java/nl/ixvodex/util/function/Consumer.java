package nl.ixvodex.util.function;

public interface Consumer<T, E extends Throwable> {

	void accept(T p0) throws E;
}
