// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap.util;

import java.awt.Color;

/** Reads colours written as hexadecimal numbers. */
public class ColorFactory {

	private ColorFactory() {}

	/**
	 * Parses hexadecimal RGB ("ff0000") or, with more than six digits, ARGB ("80ff0000"), with an optional
	 * leading '#' or "0x". RGB colours are opaque.
	 *
	 * @throws NumberFormatException when the text is not hexadecimal
	 */
	public static Color parseColor(String text) {
		String hex = text.trim();
		if (hex.startsWith("#")) hex = hex.substring(1);
		else if (hex.startsWith("0x") || hex.startsWith("0X")) hex = hex.substring(2);
		int value = (int) Long.parseLong(hex, 16);
		return hex.length() > 6 ? new Color(value, true) : new Color(value);
	}
}
