package nl.ixvodex.util.function;

public interface Runnable<E extends Throwable> {

	void run() throws E;
}
