package nl.ixvodex.util;

public enum ShapeType {

	LINE, POINT, POLYGON;
}
