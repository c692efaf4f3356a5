package nl.ixvodex.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Helpers for icons: loading them from resources, simple drawn icons and conversion to images.
 */
public class IconUtils {

	/**
	 * A width x height rectangle filled with the fill color and outlined with the border color.
	 */
	public static Icon createRectangleIcon(Color fill, Color border, int width, int height) {
		return new Icon() {
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				// Nothing is painted for a zero or negative size.
				if (width <= 0 || height <= 0) return;
				Color color = g.getColor();
				g.setColor(fill);
				g.fillRect(x, y, width, height);
				g.setColor(border);
				// drawRect covers width + 1 by height + 1 pixels, so minus 1 keeps the outline
				// inside the filled area.
				g.drawRect(x, y, width - 1, height - 1);
				// Restores the caller's color, since the Graphics is shared with later painting.
				g.setColor(color);
			}

			@Override
			public int getIconWidth() {
				return width;
			}

			@Override
			public int getIconHeight() {
				return height;
			}
		};
	}

	/**
	 * Reads the icon from the resource folder/name next to the class, e.g. getIcon(LayerPanel.class,
	 * "icons", "layers.png") reads nl/ixvodex/geomap/icons/layers.png.
	 */
	public static ImageIcon getIcon(Class<?> clazz, String folder, String name) {
		// Class.getResource resolves a relative name against the package of the class.
		URL url = clazz.getResource(folder + "/" + name);
		if (url == null) throw new IllegalArgumentException("Icon " + folder + "/" + name + " not found next to " + clazz.getName());
		try {
			BufferedImage image = ImageIO.read(url);
			// ImageIO.read returns null when no reader knows the format.
			if (image == null) throw new IOException("Unknown image format: " + url);
			return new BufferedImageIcon(image, name);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The highest {@link Transparency} value of the icons, OPAQUE when there are none; icons that are not
	 * images count as TRANSLUCENT.
	 */
	public static int getTransparency(Icon[] icons) {
		int res = Transparency.OPAQUE;
		if (icons == null) return res;
		for (Icon icon : icons) {
			if (icon == null) continue;
			if (icon instanceof ImageIcon && ((ImageIcon) icon).getImage() instanceof Transparency)
				res = Math.max(res, ((Transparency) ((ImageIcon) icon).getImage()).getTransparency());
			else
				res = Transparency.TRANSLUCENT;
		}
		return res;
	}

	/**
	 * The icon painted into a new INT_ARGB image of its size.
	 */
	public static BufferedImage toBufferedImage(Icon icon) {
		// At least 1 x 1, because BufferedImage rejects a zero or negative size.
		BufferedImage res = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = res.createGraphics();
		try {
			// The component is null, so the icon must be able to paint without one.
			icon.paintIcon(null, g, 0, 0);
		} finally {
			g.dispose();
		}
		return res;
	}
}
