package nl.ixvodex.util.geodatum;

public class GeoDualPoint {

	public double getMaxX() {
		throw new UnsupportedOperationException("GAP");
	}

	public double getMaxY() {
		throw new UnsupportedOperationException("GAP");
	}

	public double getMinX() {
		throw new UnsupportedOperationException("GAP");
	}

	public double getMinY() {
		throw new UnsupportedOperationException("GAP");
	}
}
