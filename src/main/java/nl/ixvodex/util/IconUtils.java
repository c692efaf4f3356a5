package nl.ixvodex.util;

import java.awt.Color;
import java.awt.image.BufferedImage;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconUtils {

	public static Icon createRectangleIcon(Color p0, Color p1, int p2, int p3) {
		throw new UnsupportedOperationException("GAP");
	}

	public static ImageIcon getIcon(Class<?> p0, String p1, String p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int getTransparency(Icon[] p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static BufferedImage toBufferedImage(Icon p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
