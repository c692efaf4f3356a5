package nl.ixvodex.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.swing.ImageIcon;

public class BufferedImageIcon extends ImageIcon {

	public BufferedImageIcon(Image p0, String p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public BufferedImageIcon(BufferedImage p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public BufferedImageIcon(File p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
