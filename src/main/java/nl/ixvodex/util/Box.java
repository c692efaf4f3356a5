/*
 * Holds two values of independent types, set once by the constructor without null checks and
 * returned unchanged by the getters.
 */
package nl.ixvodex.util;

/**
 * An immutable pair of two objects.
 */
public class Box<A, B> {

	private final A object0;
	private final B object1;

	public Box(A object0, B object1) {
		this.object0 = object0;
		this.object1 = object1;
	}

	public A getObject0() {
		return object0;
	}

	public B getObject1() {
		return object1;
	}
}
