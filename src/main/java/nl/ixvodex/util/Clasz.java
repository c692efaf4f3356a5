package nl.ixvodex.util;

import java.awt.Color;
import java.io.File;
import java.util.Collection;
import java.util.function.ToIntFunction;
import javax.swing.Icon;
import nl.ixvodex.util.IntListBuilder;

public class Clasz<T> {

	public static Clasz.Booleans booleans = null;

	public static Clasz.Bytes bytes = null;

	public static Clasz.Doubles doubles = null;

	public static Clasz.Floats floats = null;

	public static Clasz.Ints ints = null;

	public static Clasz.Longs longs = null;

	public static Clasz<Color> colors = null;

	public static Clasz<File> files = null;

	public static Clasz<String> strings = null;

	public static Clasz<Icon> icons = null;

	public T[] copyOfArray(T[] p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public T[] copyOfArrayRange(T[] p0, int p1, int p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public T[] emptyArray() {
		throw new UnsupportedOperationException("GAP");
	}

	public T[] ensureCapacity(T[] p0, int p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public T[] ensureCapacity(T[] p0, int p1, int p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public static <T> Clasz<T> get(Class<T> p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public long getShallowMemorySize() {
		throw new UnsupportedOperationException("GAP");
	}

	public T[] join(T[]... p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public ArrayBuilder<T> newArrayBuilder() {
		throw new UnsupportedOperationException("GAP");
	}

	public T[] newArrayFrom(Collection<T> p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public <S> T[] newArrayFromMapped(S[] p0, java.util.function.Function<S,T> p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public UniqueList<T> newUniqueList() {
		throw new UnsupportedOperationException("GAP");
	}

	public T[] resizeArray(T[] p0, int p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public T[] withInitial(int p0, java.util.function.Supplier<T> p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static class Booleans {

		public boolean[] emptyArray() {
			throw new UnsupportedOperationException("GAP");
		}

		public boolean[] resizeArray(boolean[] p0, int p1) {
			throw new UnsupportedOperationException("GAP");
		}
	}


	public static class Bytes {

		public byte[] copyOfArrayRange(byte[] p0, int p1, int p2) {
			throw new UnsupportedOperationException("GAP");
		}

		public byte[] emptyArray() {
			throw new UnsupportedOperationException("GAP");
		}

		public byte[] newArray(int p0) {
			throw new UnsupportedOperationException("GAP");
		}
	}


	public static class Doubles {

		public double[] emptyArray() {
			throw new UnsupportedOperationException("GAP");
		}

		public double[] resizeArray(double[] p0, int p1) {
			throw new UnsupportedOperationException("GAP");
		}
	}


	public static class Floats {

		public float[] copyOfArray(float[] p0) {
			throw new UnsupportedOperationException("GAP");
		}

		public float[] emptyArray() {
			throw new UnsupportedOperationException("GAP");
		}

		public float[] resizeArray(float[] p0, int p1) {
			throw new UnsupportedOperationException("GAP");
		}
	}


	public static class Ints {

		public int[] copyOfArray(int[] p0) {
			throw new UnsupportedOperationException("GAP");
		}

		public int[] emptyArray() {
			throw new UnsupportedOperationException("GAP");
		}

		public int[] ensureCapacity(int[] p0, int p1) {
			throw new UnsupportedOperationException("GAP");
		}

		public <S> int[] newArrayFromMapped(Collection<S> p0, ToIntFunction<S> p1) {
			throw new UnsupportedOperationException("GAP");
		}

		public IntListBuilder newListBuilder() {
			throw new UnsupportedOperationException("GAP");
		}

		public int[] resizeArray(int[] p0, int p1) {
			throw new UnsupportedOperationException("GAP");
		}
	}


	public static class Longs {

		public long[] emptyArray() {
			throw new UnsupportedOperationException("GAP");
		}

		public long[] newArray(int p0) {
			throw new UnsupportedOperationException("GAP");
		}
	}

}
