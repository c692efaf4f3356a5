package nl.ixvodex.util.swing;

import java.awt.Color;
import javax.swing.Icon;

public class BlankIcon implements Icon {

	public BlankIcon(Color p0, int p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public int getIconHeight() {
		throw new UnsupportedOperationException("GAP");
	}

	public int getIconWidth() {
		throw new UnsupportedOperationException("GAP");
	}

	public void paintIcon(java.awt.Component c, java.awt.Graphics g, int x, int y) {
		throw new UnsupportedOperationException("GAP");
	}
}
