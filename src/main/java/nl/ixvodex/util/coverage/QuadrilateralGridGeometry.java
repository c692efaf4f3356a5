package nl.ixvodex.util.coverage;

public class QuadrilateralGridGeometry {

	public void setLastFoundCell(int p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
