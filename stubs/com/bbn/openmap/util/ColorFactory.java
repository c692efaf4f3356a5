package com.bbn.openmap.util;

import java.awt.Color;

public class ColorFactory {

	public static Color parseColor(String p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
