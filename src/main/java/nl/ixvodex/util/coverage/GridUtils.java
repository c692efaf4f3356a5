package nl.ixvodex.util.coverage;

import nl.ixvodex.util.IntListBuilder;
import nl.ixvodex.util.geodatum.GeoMultiPoints;

public class GridUtils {

	public static void bridgeSmallGaps(int p0, int p1, int[] p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int[] getIndicesInsidePolygon(GeoMultiPoints p0, Geometry p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static void getLineIndices(int p0, int p1, int p2, int p3, int p4, int p5, IntListBuilder p6) {
		throw new UnsupportedOperationException("GAP");
	}
}
