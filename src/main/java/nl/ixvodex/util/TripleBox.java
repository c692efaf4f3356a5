/*
 * Holds three values of independent types, set once by the constructor and only read back through
 * the getters.
 */
package nl.ixvodex.util;

/**
 * An immutable triple of three objects.
 */
public class TripleBox<A, B, C> {

	/**
	 * Declared raw because TripleBox.class carries no type arguments.
	 */
	@SuppressWarnings("rawtypes")
	public static final Clasz clasz = Clasz.get(TripleBox.class);

	private final A object0;
	private final B object1;
	private final C object2;

	public TripleBox(A object0, B object1, C object2) {
		this.object0 = object0;
		this.object1 = object1;
		this.object2 = object2;
	}

	public A getObject0() {
		return object0;
	}

	public B getObject1() {
		return object1;
	}

	public C getObject2() {
		return object2;
	}
}
