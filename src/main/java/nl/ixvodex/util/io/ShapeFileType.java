package nl.ixvodex.util.io;

/**
 * The kind of shapes a shape file written by {@link ShapeFileWriter} holds.
 */
public enum ShapeFileType {

	POINT, POLYGON, POLYLINE;
}
