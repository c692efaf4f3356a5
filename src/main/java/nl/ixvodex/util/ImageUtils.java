package nl.ixvodex.util;

import java.awt.image.BufferedImage;

public class ImageUtils {

	public static BufferedImage toBufferedImage(BufferedImage p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
