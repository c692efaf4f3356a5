package nl.ixvodex.util;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.image.VolatileImage;

public class ImageCache {

	public static Clasz<ImageCache> clasz = null;

	public ImageCache() {
		throw new UnsupportedOperationException("GAP");
	}

	public ImageCache(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void clear() {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean contentsLost() {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean contentsLostWithoutClear() {
		throw new UnsupportedOperationException("GAP");
	}

	public Graphics2D createGraphics() {
		throw new UnsupportedOperationException("GAP");
	}

	public VolatileImage getAcceleratedImage() {
		throw new UnsupportedOperationException("GAP");
	}

	public Image getImage() {
		throw new UnsupportedOperationException("GAP");
	}

	public int getTransparency() {
		throw new UnsupportedOperationException("GAP");
	}

	public void markDirty() {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean validate(int p0, int p1, GraphicsConfiguration p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean validate(int p0, int p1, GraphicsConfiguration p2, boolean p3) {
		throw new UnsupportedOperationException("GAP");
	}
}
