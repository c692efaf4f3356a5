package nl.ixvodex.fews.pi;

import java.io.File;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.GeoDatum;

public class EsriAsciiGridUtils {

	public static Geometry readGeometry(File p0, GeoDatum p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static File[] split(File p0, File p1, GeoDatum p2, int p3, long p4) {
		throw new UnsupportedOperationException("GAP");
	}
}
