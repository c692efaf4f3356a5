package nl.ixvodex.util;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.ToIntFunction;
import javax.swing.Icon;

/**
 * A typed handle on a class: creates and resizes arrays of its instances without casts, shares one
 * empty array, and estimates the shallow memory size of an instance. The static fields give the
 * same for primitive arrays.
 */
public final class Clasz<T> {

	/**
	 * ClassValue keeps one computed value per class, so get returns the same handle for a class
	 * every time.
	 */
	private static final ClassValue<Clasz<?>> CLASZES = new ClassValue<Clasz<?>>() {
		@Override
		protected Clasz<?> computeValue(Class<?> type) {
			return new Clasz<>(type);
		}
	};

	// Estimates for a 64-bit JVM with compressed references.
	private static final int OBJECT_HEADER_SIZE = 12;
	private static final int ARRAY_HEADER_SIZE = 16;
	private static final int REFERENCE_SIZE = 4;

	public static final Clasz.Booleans booleans = new Booleans();

	public static final Clasz.Bytes bytes = new Bytes();

	public static final Clasz.Doubles doubles = new Doubles();

	public static final Clasz.Floats floats = new Floats();

	public static final Clasz.Ints ints = new Ints();

	public static final Clasz.Longs longs = new Longs();

	/**
	 * These fields call get, so CLASZES must stay declared above them: static initialisers run in
	 * text order.
	 */
	public static final Clasz<Color> colors = get(Color.class);

	public static final Clasz<File> files = get(File.class);

	public static final Clasz<String> strings = get(String.class);

	public static final Clasz<Icon> icons = get(Icon.class);

	private final Class<T> type;
	private final Class<T[]> arrayType;
	private final T[] emptyArray;
	/**
	 * -1 means not yet computed; concurrent callers may each compute it, with the same result.
	 */
	private volatile long shallowMemorySize = -1;

	@SuppressWarnings("unchecked")
	private Clasz(Class<T> type) {
		this.type = type;
		// A zero-length array has no elements to change, so one instance can serve every caller.
		this.emptyArray = (T[]) Array.newInstance(type, 0);
		// Taken from a real array, since T[].class cannot be written for a type variable.
		this.arrayType = (Class<T[]>) emptyArray.getClass();
	}

	/**
	 * Returns the one handle for the class.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Clasz<T> get(Class<T> type) {
		return (Clasz<T>) CLASZES.get(type);
	}

	/**
	 * Returns the shared empty array; callers may compare against it by identity.
	 */
	public T[] emptyArray() {
		return emptyArray;
	}

	public T[] copyOfArray(T[] array) {
		// Passing arrayType gives an array of exactly this class, even when the argument is an
		// array of a subclass.
		return Arrays.copyOf(array, array.length, arrayType);
	}

	public T[] copyOfArrayRange(T[] array, int offset, int length) {
		// offset + length past the end pads with nulls; an offset past the end or a negative
		// length throws.
		return Arrays.copyOfRange(array, offset, offset + length, arrayType);
	}

	/**
	 * Returns a copy with the new length, padded with nulls.
	 */
	public T[] resizeArray(T[] array, int length) {
		return Arrays.copyOf(array, length, arrayType);
	}

	/**
	 * Returns the array itself when it holds at least minLength elements, otherwise a larger copy
	 * with room to spare.
	 */
	public T[] ensureCapacity(T[] array, int minLength) {
		return ensureCapacity(array, array.length, minLength);
	}

	/**
	 * Like {@link #ensureCapacity(Object[], int)}, but a grown copy only keeps the first size
	 * elements.
	 */
	public T[] ensureCapacity(T[] array, int size, int minLength) {
		if (array.length >= minLength) return array;
		T[] result = newArray(grow(array.length, minLength));
		// size must not exceed array.length; the slots from size on stay null.
		System.arraycopy(array, 0, result, 0, size);
		return result;
	}

	/**
	 * Concatenates the arrays.
	 */
	@SafeVarargs
	public final T[] join(T[]... arrays) {
		int length = 0;
		for (T[] array : arrays) length += array.length;
		T[] result = newArray(length);
		int pos = 0;
		for (T[] array : arrays) {
			System.arraycopy(array, 0, result, pos, array.length);
			pos += array.length;
		}
		return result;
	}

	public T[] newArrayFrom(Collection<T> collection) {
		// A correctly sized array lets toArray fill it instead of allocating another.
		return collection.toArray(newArray(collection.size()));
	}

	public <S> T[] newArrayFromMapped(S[] source, java.util.function.Function<S, T> mapper) {
		T[] result = newArray(source.length);
		for (int i = 0; i < source.length; i++) {
			result[i] = mapper.apply(source[i]);
		}
		return result;
	}

	/**
	 * Returns a new array of the given length, each element a new object from the supplier.
	 */
	public T[] withInitial(int length, java.util.function.Supplier<T> supplier) {
		T[] result = newArray(length);
		for (int i = 0; i < length; i++) {
			result[i] = supplier.get();
		}
		return result;
	}

	public ArrayBuilder<T> newArrayBuilder() {
		return new ArrayBuilder<>(this);
	}

	public UniqueList<T> newUniqueList() {
		return new UniqueList<>();
	}

	/**
	 * Estimates the size in bytes of one instance without the objects it refers to: header plus
	 * fields, rounded up to 8 bytes.
	 */
	public long getShallowMemorySize() {
		long size = shallowMemorySize;
		if (size != -1) return size;
		if (type.isArray()) {
			// Only the header: an array class says nothing of its length; getArraySize counts
			// elements.
			size = ARRAY_HEADER_SIZE;
		} else {
			size = OBJECT_HEADER_SIZE;
			// Inherited instance fields take space too; sizes are summed without layout gaps, so
			// this stays an estimate.
			for (Class<?> c = type; c != null; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers())) continue;
					size += getSize(field.getType());
				}
			}
		}
		// Example: one int and one reference give 12 + 4 + 4 = 20, aligned to 24.
		size = align(size);
		shallowMemorySize = size;
		return size;
	}

	@Override
	public String toString() {
		return type.getName();
	}

	@SuppressWarnings("unchecked")
	T[] newArray(int length) {
		return (T[]) Array.newInstance(type, length);
	}

	/**
	 * Size in bytes of a field or array element of the type.
	 */
	static int getSize(Class<?> type) {
		// 4 bytes, matching compressed references.
		if (!type.isPrimitive()) return REFERENCE_SIZE;
		if (type == long.class || type == double.class) return 8;
		if (type == int.class || type == float.class) return 4;
		if (type == short.class || type == char.class) return 2;
		// Only boolean and byte are left.
		return 1;
	}

	/**
	 * Size in bytes of an array with the given element size and length.
	 */
	static long getArraySize(int elementSize, int length) {
		// The multiplication is done in long so large arrays do not overflow int; 10 ints give 16
		// + 40 = 56, already aligned.
		return align(ARRAY_HEADER_SIZE + (long) elementSize * length);
	}

	private static long align(long size) {
		// Rounds up to a multiple of 8: 20 becomes 24, 24 stays 24.
		return (size + 7) & ~7L;
	}

	/**
	 * New capacity for a growing array: half again as large, at least minLength.
	 */
	private static int grow(int length, int minLength) {
		// Done in long so a length near Integer.MAX_VALUE cannot overflow; 10 grows to 10 + 5 + 8
		// = 23, and an empty array to 8.
		long grown = length + (length >> 1) + 8L;
		// minLength wins over the cap, so a request above Integer.MAX_VALUE - 8 is returned
		// unchanged.
		return (int) Math.max(minLength, Math.min(grown, Integer.MAX_VALUE - 8));
	}

	/**
	 * Array helpers for boolean[].
	 */
	public static final class Booleans {

		private static final boolean[] EMPTY = new boolean[0];

		private Booleans() {
		}

		public boolean[] emptyArray() {
			return EMPTY;
		}

		public boolean[] resizeArray(boolean[] array, int length) {
			return Arrays.copyOf(array, length);
		}
	}

	/**
	 * Array helpers for byte[].
	 */
	public static final class Bytes {

		private static final byte[] EMPTY = new byte[0];

		private Bytes() {
		}

		public byte[] copyOfArrayRange(byte[] array, int offset, int length) {
			return Arrays.copyOfRange(array, offset, offset + length);
		}

		public byte[] emptyArray() {
			return EMPTY;
		}

		public byte[] newArray(int length) {
			return new byte[length];
		}
	}

	/**
	 * Array helpers for double[].
	 */
	public static final class Doubles {

		private static final double[] EMPTY = new double[0];

		private Doubles() {
		}

		public double[] emptyArray() {
			return EMPTY;
		}

		public double[] resizeArray(double[] array, int length) {
			return Arrays.copyOf(array, length);
		}
	}

	/**
	 * Array helpers for float[].
	 */
	public static final class Floats {

		private static final float[] EMPTY = new float[0];

		private Floats() {
		}

		public float[] copyOfArray(float[] array) {
			return array.clone();
		}

		public float[] emptyArray() {
			return EMPTY;
		}

		public float[] resizeArray(float[] array, int length) {
			return Arrays.copyOf(array, length);
		}
	}

	/**
	 * Array helpers for int[].
	 */
	public static final class Ints {

		private static final int[] EMPTY = new int[0];

		private Ints() {
		}

		public int[] copyOfArray(int[] array) {
			return array.clone();
		}

		public int[] emptyArray() {
			return EMPTY;
		}

		/**
		 * Returns the array itself when it holds at least minLength elements, otherwise a larger
		 * copy with room to spare.
		 */
		public int[] ensureCapacity(int[] array, int minLength) {
			if (array.length >= minLength) return array;
			// Unlike the generic version, every element of the old array is copied.
			return Arrays.copyOf(array, grow(array.length, minLength));
		}

		public <S> int[] newArrayFromMapped(Collection<S> source, ToIntFunction<S> mapper) {
			// Sized before the loop, so the collection must not change size while it runs.
			int[] result = new int[source.size()];
			int i = 0;
			for (S s : source) {
				result[i++] = mapper.applyAsInt(s);
			}
			return result;
		}

		public IntListBuilder newListBuilder() {
			return new IntListBuilder();
		}

		public int[] resizeArray(int[] array, int length) {
			return Arrays.copyOf(array, length);
		}
	}

	/**
	 * Array helpers for long[].
	 */
	public static final class Longs {

		private static final long[] EMPTY = new long[0];

		private Longs() {
		}

		public long[] emptyArray() {
			return EMPTY;
		}

		public long[] newArray(int length) {
			return new long[length];
		}
	}
}
