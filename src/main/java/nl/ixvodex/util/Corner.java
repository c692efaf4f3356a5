package nl.ixvodex.util;

/**
 * A corner of a rectangle, e.g. of the map.
 */
public enum Corner {

	/**
	 * The constants are declared in this order, so reordering them changes their ordinal() values.
	 */
	BOTTOM_LEFT, BOTTOM_RIGHT, TOP_LEFT, TOP_RIGHT;
}
