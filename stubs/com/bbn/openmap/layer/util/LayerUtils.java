// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap.layer.util;

import com.bbn.openmap.util.ColorFactory;

import java.awt.Color;
import java.util.Properties;

/** Reads layer settings from properties. */
public class LayerUtils {

	private LayerUtils() {}

	/**
	 * The colour under the key, or else the default, both as {@link ColorFactory#parseColor(String)} reads them;
	 * null when both are missing.
	 */
	public static Color parseColorFromProperties(Properties properties, String key, String defaultColor) {
		String value = properties.getProperty(key, defaultColor);
		return value == null ? null : ColorFactory.parseColor(value);
	}
}
