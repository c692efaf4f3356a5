package nl.ixvodex.util.function;

public interface IntConsumer<E extends Throwable> {

	void accept(int p0) throws E;
}
