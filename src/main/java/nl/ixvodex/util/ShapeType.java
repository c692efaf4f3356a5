package nl.ixvodex.util;

/**
 * The kind of geometry of a shape: line, point or polygon.
 */
public enum ShapeType {

	/**
	 * Declaration order sets ordinal() and compareTo, so inserting a constant changes them.
	 */
	LINE, POINT, POLYGON;
}
