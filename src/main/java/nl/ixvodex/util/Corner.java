package nl.ixvodex.util;

public enum Corner {

	BOTTOM_LEFT, BOTTOM_RIGHT, TOP_LEFT, TOP_RIGHT;
}
