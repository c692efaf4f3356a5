package nl.ixvodex.util;

public class Box<A, B> {

	public Box(A p0, B p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public A getObject0() {
		throw new UnsupportedOperationException("GAP");
	}

	public B getObject1() {
		throw new UnsupportedOperationException("GAP");
	}
}
