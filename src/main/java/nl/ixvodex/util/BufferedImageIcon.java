package nl.ixvodex.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * An ImageIcon around an image that is already in memory, or read at once from a file.
 */
public class BufferedImageIcon extends ImageIcon {

	public BufferedImageIcon(Image image, String description) {
		super(image, description);
	}

	public BufferedImageIcon(BufferedImage image) {
		super(image);
	}

	/**
	 * Reads the image file (any format ImageIO reads); fails when it cannot be read.
	 */
	public BufferedImageIcon(File file) {
		// The file path becomes the icon description.
		this(read(file), file.getPath());
	}

	private static BufferedImage read(File file) {
		try {
			BufferedImage image = ImageIO.read(file);
			// ImageIO.read returns null instead of throwing when no reader knows the format, so
			// that case fails as an IOException as well.
			if (image == null) throw new IOException("Unknown image format: " + file);
			return image;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
