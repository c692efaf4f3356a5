package nl.ixvodex.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

/**
 * A square icon filled with one color; with a transparent color it only takes up space.
 */
public class BlankIcon implements Icon {

	private final Color color;
	private final int size;

	public BlankIcon(Color color, int size) {
		this.color = color;
		this.size = size;
	}

	@Override
	public int getIconHeight() {
		return size;
	}

	@Override
	public int getIconWidth() {
		return size;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// A fully transparent color paints nothing, so the icon only reserves its size.
		if (color.getAlpha() == 0) return;
		Color previous = g.getColor();
		g.setColor(color);
		g.fillRect(x, y, size, size);
		// Restores the caller's color so later painting with g is unaffected.
		g.setColor(previous);
	}
}
