package nl.ixvodex.util.io;

public enum ShapeFileType {

	POINT, POLYGON, POLYLINE;
}
