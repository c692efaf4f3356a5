package nl.ixvodex.geomap;

import com.bbn.openmap.Layer;
import java.awt.Graphics2D;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import nl.ixvodex.util.ShapeType;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;

public class ShapePainter {

	public ShapePainter(ProjectionAccelerator p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void dispose() {
		throw new UnsupportedOperationException("GAP");
	}

	public void ensureBufferCapacity(GeoMultiPoint p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public ProjectionAccelerator getProjectionAccelerator() {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean isDonutImageContentsLost() {
		throw new UnsupportedOperationException("GAP");
	}

	public void paintFlowLine(Graphics2D p0, int[] p1, Layer p2, GeoMultiPoint p3, int p4, int p5, int p6, boolean p7) {
		throw new UnsupportedOperationException("GAP");
	}

	public void paintLabel(Graphics2D p0, int[] p1, GeoMultiPoint p2, String p3, int p4, int p5, int p6) {
		throw new UnsupportedOperationException("GAP");
	}

	public void paintShape(Graphics2D p0, int[] p1, Layer p2, GeoMultiPoint p3, ShapeType p4, int p5, int p6, BufferedImage p7, int p8, int p9, int p10) {
		throw new UnsupportedOperationException("GAP");
	}

	public void paintShapes(Graphics2D p0, Layer p1, GeoMultiPoints p2, ShapeType p3, int p4, int p5, BufferedImage p6, int p7, int p8) {
		throw new UnsupportedOperationException("GAP");
	}

	public void paintShapes(Graphics2D p0, Layer p1, GeoMultiPoints p2, ShapeType p3, int p4, int[] p5, int p6, int[] p7, int p8, TexturePaint p9, BufferedImage p10, BufferedImage[] p11, int p12, int p13, int p14) {
		throw new UnsupportedOperationException("GAP");
	}

	public void resetColor() {
		throw new UnsupportedOperationException("GAP");
	}

	public void resetDonutImageContentsLostFlag() {
		throw new UnsupportedOperationException("GAP");
	}

	public void setColorIndexDonutImageScale(float p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setPaintingColorIndices(boolean p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void update() {
		throw new UnsupportedOperationException("GAP");
	}
}
