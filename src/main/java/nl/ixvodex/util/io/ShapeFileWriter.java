package nl.ixvodex.util.io;

import java.io.File;
import nl.ixvodex.util.geodatum.GeoMultiPoints;

public class ShapeFileWriter implements AutoCloseable {

	public ShapeFileWriter(File p0, ShapeFileType p1, boolean p2, boolean p3, byte[] p4) {
		throw new UnsupportedOperationException("GAP");
	}

	public static void write(File p0, ShapeFileType p1, GeoMultiPoints p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public void write(GeoMultiPoints p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void close() {
		throw new UnsupportedOperationException("GAP");
	}
}
