package nl.ixvodex.util;

/**
 * Collects elements one by one and builds an array of exactly their number.
 * Created with {@link Clasz#newArrayBuilder()}.
 */
public class ArrayBuilder<T> {

	private final Clasz<T> clasz;
	private T[] elements;
	private int size = 0;

	ArrayBuilder(Clasz<T> clasz) {
		this.clasz = clasz;
		this.elements = clasz.emptyArray();
	}

	public void add(T element) {
		// ensureCapacity may give back another array, so the field is reassigned before the
		// element is stored.
		elements = clasz.ensureCapacity(elements, size, size + 1);
		elements[size++] = element;
	}

	/**
	 * Returns a new array with the elements added so far; the builder can go on adding.
	 */
	public T[] build() {
		// Only the first size slots are taken, so spare capacity never shows in the result.
		return clasz.copyOfArrayRange(elements, 0, size);
	}
}
