package nl.ixvodex.util;

public class CircleBitmapMaskFactory {

	public CircleBitmapMaskFactory(int[] p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public BitmapMask getMask(int p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
