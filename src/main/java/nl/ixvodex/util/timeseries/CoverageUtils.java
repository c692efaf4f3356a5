package nl.ixvodex.util.timeseries;

import java.io.File;
import nl.ixvodex.fews.pi.EsriAsciiGridParser;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.geodatum.GeoDatum;

public class CoverageUtils {

	public static Coverage read(File p0, EsriAsciiGridParser p1, GeoDatum p2) {
		throw new UnsupportedOperationException("GAP");
	}
}
