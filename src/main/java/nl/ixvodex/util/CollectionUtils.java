package nl.ixvodex.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {

	public static <K, V> void extend(Map<K,V> p0, K p1, V p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public static <T> void forEach(Collection<T> p0, java.util.function.Consumer<T> p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static void replace(Map<String,EditableColor> p0, String p1, EditableColor p2) {
		throw new UnsupportedOperationException("GAP");
	}
}
