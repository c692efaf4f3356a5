package nl.ixvodex.util.geodatum;

public class GeoPointUtils {

	public static double distanceMeters(double p0, double p1, double p2, double p3) {
		throw new UnsupportedOperationException("GAP");
	}

	public static GeoPoint getCentroid(double[] p0, double[] p1, int p2, int p3, double p4, GeoDatum p5) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int getLargestPart(int[] p0, int p1, double[] p2, double[] p3, int p4) {
		throw new UnsupportedOperationException("GAP");
	}

	public static boolean intersects(double p0, double p1, double p2, double p3, double p4, double p5, double p6, double p7, boolean p8) {
		throw new UnsupportedOperationException("GAP");
	}

	public static boolean isClosedPolygons(GeoMultiPoint p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static boolean isHole(double[] p0, double[] p1, int p2, int p3) {
		throw new UnsupportedOperationException("GAP");
	}
}
