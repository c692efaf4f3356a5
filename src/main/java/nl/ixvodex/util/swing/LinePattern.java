package nl.ixvodex.util.swing;

public class LinePattern {

	public static LinePattern NONE = null;

	public static LinePattern get(String p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public float[] getDashPattern(float p0, float p1, float p2) {
		throw new UnsupportedOperationException("GAP");
	}
}
