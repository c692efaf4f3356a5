package nl.ixvodex.util;

public class CompressUtils {

	public static int compress(float[] p0, int p1, int p2, byte[] p3, int p4, int p5, float p6, float p7, float p8, byte[] p9) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int compress(int[] p0, int p1, int p2, byte[] p3, int p4, int p5, int p6, int p7) {
		throw new UnsupportedOperationException("GAP");
	}

	public static void expand(byte[] p0, int p1, int p2, float[] p3, int p4, int p5, byte[] p6) {
		throw new UnsupportedOperationException("GAP");
	}

	public static void expand(byte[] p0, int p1, int p2, int[] p3, int p4, int p5, byte[] p6) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int getMaxCompressedSize(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int getMaxCompressedSize(int p0, int p1, int p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public static double getValueResolution(byte[] p0, int p1, int p2) {
		throw new UnsupportedOperationException("GAP");
	}
}
