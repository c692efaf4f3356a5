package nl.ixvodex.util.io;

import java.io.File;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;

public class ShapeFileReader implements AutoCloseable {

	public ShapeFileReader(File p0, GeoDatum p1, boolean p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public GeoMultiPoint read() {
		throw new UnsupportedOperationException("GAP");
	}

	public void close() {
		throw new UnsupportedOperationException("GAP");
	}
}
