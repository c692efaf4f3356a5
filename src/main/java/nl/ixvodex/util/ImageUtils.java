package nl.ixvodex.util;

import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

/**
 * Helpers for images.
 */
public class ImageUtils {

	/**
	 * The image in an int RGB or ARGB layout, which draws fast; an image already in one is returned as is.
	 */
	public static BufferedImage toBufferedImage(BufferedImage image) {
		int type = image.getType();
		// Images already in an int layout are not copied, so the caller may get the argument
		// itself back.
		if (type == BufferedImage.TYPE_INT_RGB || type == BufferedImage.TYPE_INT_ARGB || type == BufferedImage.TYPE_INT_ARGB_PRE)
			return image;
		boolean opaque = image.getTransparency() == Transparency.OPAQUE;
		// An opaque source gets INT_RGB, so no alpha channel is kept for it.
		BufferedImage res = new BufferedImage(image.getWidth(), image.getHeight(), opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = res.createGraphics();
		try {
			// A BufferedImage is fully loaded, so no image observer is needed.
			g.drawImage(image, 0, 0, null);
		} finally {
			g.dispose();
		}
		return res;
	}
}
