package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.Clasz;

public interface GeoMultiPoint {

	Clasz<GeoMultiPoint> clasz = null;

	default GeoMultiPoint convert(GeoDatum p0) {
		throw new UnsupportedOperationException("GAP");
	}

	default GeoDatum getGeoDatum() {
		throw new UnsupportedOperationException("GAP");
	}

	default double getMaxX() {
		throw new UnsupportedOperationException("GAP");
	}

	default double getMaxY() {
		throw new UnsupportedOperationException("GAP");
	}

	default int getMinByteBufferSize() {
		throw new UnsupportedOperationException("GAP");
	}

	default double getMinX() {
		throw new UnsupportedOperationException("GAP");
	}

	default double getMinY() {
		throw new UnsupportedOperationException("GAP");
	}

	default int getPartCount() {
		throw new UnsupportedOperationException("GAP");
	}

	default double getX(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	default double getY(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	default boolean isEmpty() {
		throw new UnsupportedOperationException("GAP");
	}

	default boolean isVisible(double p0, double p1, double p2, double p3) {
		throw new UnsupportedOperationException("GAP");
	}

	default int readPartOffSets(int[] p0, byte[] p1) {
		throw new UnsupportedOperationException("GAP");
	}

	default int readXYs(double[] p0, double[] p1, byte[] p2) {
		throw new UnsupportedOperationException("GAP");
	}

	default int size() {
		throw new UnsupportedOperationException("GAP");
	}
}
