package nl.ixvodex.util;

import java.util.Map;

import nl.ixvodex.util.geodatum.GeoMultiPoints;

/**
 * Shapes with the values of their attribute columns: value i of a column belongs to shape i.
 * Column names are matched ignoring case.
 */
public class AttributedShapes {
	private final GeoMultiPoints shapes;
	private final Map<String, String[]> textValues;
	private final Map<String, double[]> numberValues;
	private final long modifiedTime;

	/** The maps must ignore case in their keys. */
	AttributedShapes(GeoMultiPoints shapes, Map<String, String[]> textValues, Map<String, double[]> numberValues, long modifiedTime) {
		// The maps and arrays are kept as given, so changing an array returned by a getter changes
		// this object.
		this.shapes = shapes;
		this.textValues = textValues;
		this.numberValues = numberValues;
		this.modifiedTime = modifiedTime;
	}

	/** The values of the column, NaN where a shape has none; null when the column is not loaded. */
	public double[] getAttributeNumberValues(String name) {
		// Case is ignored only because the maps were built with CASE_INSENSITIVE_ORDER.
		return numberValues.get(name);
	}

	/** The trimmed texts of the column, null where a shape has none; null when the column is not loaded. */
	public String[] getAttributeTextValues(String name) {
		return textValues.get(name);
	}

	/** Changes whenever the shapes or their attributes were loaded anew. */
	public long getModifiedTime() {
		return modifiedTime;
	}

	public GeoMultiPoints getShapes() {
		return shapes;
	}

	public int size() {
		// Every column array has this length.
		return shapes.size();
	}
}
