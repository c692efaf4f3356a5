package nl.ixvodex.contour;

public class ContourLibJava {

	public static int calculateIsoLines(int p0, double[] p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int createContourObject() {
		throw new UnsupportedOperationException("GAP");
	}

	public static void deleteContourObject() {
		throw new UnsupportedOperationException("GAP");
	}

	public static int getContourLinesCount(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int getPoints(int p0, int p1, double[] p2, double[] p3) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int getPointsCount(int p0, int p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int setGrid(int p0, int p1, double[] p2, double[] p3, double[] p4) {
		throw new UnsupportedOperationException("GAP");
	}
}
