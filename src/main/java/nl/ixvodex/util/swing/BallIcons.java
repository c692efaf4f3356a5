/*
 * Paints a 16-pixel red ball icon, shaded by a radial gradient from white to a darker tone of its
 * color and outlined in a darker tone still.
 */
package nl.ixvodex.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import javax.swing.Icon;

/**
 * Small shaded ball icons.
 */
public class BallIcons {

	/** A red ball. */
	public static final Icon RED = new Ball(new Color(255, 40, 40), 16);

	private static final class Ball implements Icon {
		private final Color color;
		private final int size;

		private Ball(Color color, int size) {
			this.color = color;
			this.size = size;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Works on a copy of the graphics so the hint and paint set here do not reach the
			// caller's graphics.
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				// lit from the top left
				g2.setPaint(new RadialGradientPaint(x + size / 3f, y + size / 3f, size * 0.7f,
						new float[] {0f, 1f}, new Color[] {Color.WHITE, color.darker()}));
				// For size 16 the fill is 14 wide from offset 1, and the outline is one pixel
				// narrower so it stays inside the 16-pixel square.
				g2.fillOval(x + 1, y + 1, size - 2, size - 2);
				g2.setColor(color.darker().darker());
				g2.drawOval(x + 1, y + 1, size - 3, size - 3);
			} finally {
				g2.dispose();
			}
		}

		@Override
		public int getIconWidth() {
			return size;
		}

		@Override
		public int getIconHeight() {
			return size;
		}
	}
}
