package nl.ixvodex.util;

public class ArrowBitmapMaskFactory {

	public BitmapMask getMask(int p0, int p1) {
		throw new UnsupportedOperationException("GAP");
	}
}
