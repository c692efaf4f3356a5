package nl.ixvodex.util;

public interface Selectable {

	default boolean isSelected() {
		throw new UnsupportedOperationException("GAP");
	}

	default void setSelected(boolean p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
