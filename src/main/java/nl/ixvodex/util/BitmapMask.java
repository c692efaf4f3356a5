package nl.ixvodex.util;

public class BitmapMask {

	public boolean containsColor(int[] p0, int p1, int p2, int p3, int p4, int p5) {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean containsOnlyColor(int[] p0, int p1, int p2, int p3, int p4, int p5) {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean draw(int[] p0, int p1, int p2, int p3, int p4, int p5) {
		throw new UnsupportedOperationException("GAP");
	}

	public BitmapMask getExtent() {
		throw new UnsupportedOperationException("GAP");
	}

	public int getHeight() {
		throw new UnsupportedOperationException("GAP");
	}

	public int getOriginX() {
		throw new UnsupportedOperationException("GAP");
	}

	public int getOriginY() {
		throw new UnsupportedOperationException("GAP");
	}

	public int getWidth() {
		throw new UnsupportedOperationException("GAP");
	}
}
