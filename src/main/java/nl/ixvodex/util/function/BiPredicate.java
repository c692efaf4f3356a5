package nl.ixvodex.util.function;

public interface BiPredicate<A, B, E extends Throwable> {

	static <A, B, E extends Throwable> nl.ixvodex.util.function.BiPredicate<A,B,E> all() {
		throw new UnsupportedOperationException("GAP");
	}

	boolean test(A p0, B p1) throws E;
}
