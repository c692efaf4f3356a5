package com.bbn.openmap.layer.util;

import java.awt.Color;
import java.util.Properties;

public class LayerUtils {

	public static Color parseColorFromProperties(Properties p0, String p1, String p2) {
		throw new UnsupportedOperationException("GAP");
	}
}
