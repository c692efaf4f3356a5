package nl.ixvodex.util;

public interface Duplicable<T> {

	T duplicate();
}
