package nl.ixvodex.util;

import nl.ixvodex.util.geodatum.GeoMultiPoints;

public class AttributedShapes {

	public double[] getAttributeNumberValues(String p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public String[] getAttributeTextValues(String p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public long getModifiedTime() {
		throw new UnsupportedOperationException("GAP");
	}

	public GeoMultiPoints getShapes() {
		throw new UnsupportedOperationException("GAP");
	}

	public int size() {
		throw new UnsupportedOperationException("GAP");
	}
}
