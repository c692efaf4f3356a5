package nl.ixvodex.util;

public class TripleBox<A, B, C> {

	public static Clasz clasz = null;

	public TripleBox(A p0, B p1, C p2) {
		throw new UnsupportedOperationException("GAP");
	}
}
