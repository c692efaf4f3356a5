/*
 * Builds per-shape label text from a template whose %name% tags are replaced by that shape's
 * attribute values. setShapes binds the shape set; getText(i) then substitutes through the
 * translator, which reads the shape index that getText stores, so calls must not overlap.
 */
package nl.ixvodex.geomap;

import java.text.ParseException;

import nl.ixvodex.util.AttributedShapes;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.text.Translator;

public class ShapeLabelGenerator {

	private final String text;
	private final String singleAttributeName;
	private AttributedShapes shapes = null;
	private int shapeIndex = -1;
	private String[] singleAttribute = null;

	public ShapeLabelGenerator(String text) {
		this.text = text;
		// Text that is a single %name% tag takes a fast path using one attribute column.
		singleAttributeName = TextUtils.count(text, "%") == 2 && text.startsWith("%") && text.endsWith("%") ? text.substring(1, text.length() - 1) : null;
	}

	public AttributedShapes getShapes() {
		return shapes;
	}

	public void setShapes(AttributedShapes shapes) {
		if (this.shapes == shapes) return;
		this.shapes = shapes;
		// Fetches the tag's column once; if that yields null, getText falls back to tag
		// replacement.
		singleAttribute = singleAttributeName == null ? null : shapes.getAttributeTextValues(singleAttributeName);
	}

	public String getText(int shapeIndex) {
		if (singleAttribute != null) return singleAttribute[shapeIndex];
		this.shapeIndex = shapeIndex;
		try {
			return TextUtils.replaceTags(text, '%', '%', translator);
		} catch (ParseException e) {
			return null;
		}
	}

	public String[] getNeededAttributes() {
		try {
			return TextUtils.getTags(text, '%', '%');
		} catch (ParseException e) {
			return Clasz.strings.emptyArray();
		}
	}

	private final Translator translator = tag -> {
		String[] attributeValues = shapes.getAttributeTextValues(tag);
		// Unknown attribute names stay in the text as %tag%, and null values become empty strings.
		if (attributeValues == null) return "%" + tag + "%";
		String value = attributeValues[shapeIndex];
		return value == null ? "" : value;
	};
}
