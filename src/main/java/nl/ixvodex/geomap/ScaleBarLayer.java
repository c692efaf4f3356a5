/*
 * Draws a metric scale bar in one corner of the map, sized from the current projection.
 * projectionChanged stores the latest projection; paint(Graphics2D, ...) measures the ground
 * distance across 100 pixels at the map centre, picks a round length from a fixed table and draws
 * five alternating segments labelled with cumulative distances.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.Layer;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.proj.Projection;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import nl.ixvodex.fews.common.colors.PredefinedColor;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.geodatum.GeoPointUtils;
import nl.ixvodex.util.swing.SwingUtils;

public class ScaleBarLayer extends Layer implements LayerPainter, StaticLayer {

	private static final double[] VALID_SCALE_BAR_KM_LENGTHS = new double[] { 0.1,  0.25, 0.5, 1, 2.5, 5, 10, 25, 50, 100, 250, 500, 1000, 2000, 5000 };

	private Projection projection = null;
	/**
	 * Corner: 0 top-left, 2 top-right, 3 bottom-right, anything else (default 1) bottom-left.
	 */
	private int position = 1;

	public ScaleBarLayer() {
	}

	public void projectionChanged(ProjectionEvent event) {
		projection = event.getProjection();
	}

	public void paint(Graphics2D g, boolean paintFill, boolean paintLine) {

		// Drawn only in the line pass; with a null projection before the first projection
		// event this would fail.
		if (!paintLine) return;

		final int w = projection.getWidth();
		final int h = projection.getHeight();

		LatLonPoint p1 = projection.inverse(w / 2 - 50, h / 2);
		LatLonPoint p2 = projection.inverse(w / 2 + 50, h / 2);

		// Km per screen pixel: metres between two points 100 pixels apart, divided by 1000 and by
		// 100.
		double pixelDistanceKm = GeoPointUtils.distanceMeters(p1.getLatitude(), p1.getLongitude(), p2.getLatitude(), p2.getLongitude()) / 1000 / 100;
		// Target is a quarter of the width in pixels (integer division), at least 300, converted
		// to km. Example: w = 2000 gives 500 pixels; at 0.5 km per pixel that is 250 km, a table
		// entry, so the bar is 500 pixels.
		double targetDistanceKm = w / 4;
		if (targetDistanceKm < 300) targetDistanceKm = 300;
		targetDistanceKm *= pixelDistanceKm;
		final int scaleBarLengthInValuesIndex = DoubleArrayUtils.binarySearchClosest(VALID_SCALE_BAR_KM_LENGTHS, targetDistanceKm);
		double effectiveDistanceKm = VALID_SCALE_BAR_KM_LENGTHS[scaleBarLengthInValuesIndex];

		final int realDistanceScaleL = (int) (effectiveDistanceKm / pixelDistanceKm);

		SwingUtils.setDefaultTextRenderingHints(g);
		Font f = SwingUtils.getScaledFont(Font.BOLD, 10);
		g.setStroke(SwingUtils.DEFAULT_STROKE);
		g.setColor(PredefinedColor.TEXT.getColor());
		g.setFont(f);
		FontMetrics fontMetrics = g.getFontMetrics();

		// Each of five segments gets l pixels and d units. A segment of 1 km or less switches to
		// metres: a 5 km bar gives d = 1, labelled 1000 to 5000 m.
		int l = realDistanceScaleL / 5;
		double d = effectiveDistanceKm / 5;
		String s;
		if (d > 1) {
			s = "km";
		} else {
			s = "m";
			d *= 1000;
		}

		int x, y;

		// y is the text baseline and segments span 4 to 9 pixels below it, so h - 14 leaves the
		// bar 5 pixels above the bottom edge.
		if (position == 0) {
			x = 10;
			y = 10;
		} else if (position == 2) {
			x = w - 10 - 5 * l;
			y = 10;
		} else if (position == 3) {
			x = w - 10 - 5 * l;
			y = h - 14;
		} else {
			x = 10;
			y = h - 14;
		}

		// paint the units
		g.drawString(s, x, y);

		// paint the boxes and the values
		for (int i = 0; i < 5; i++) {

			String totalDistanceAsString = TextUtils.toString(MathUtils.round((i + 1) * d));
			int stringWidth = (int) fontMetrics.getStringBounds(totalDistanceAsString, g).getWidth();

			// paint the value
			g.setColor(PredefinedColor.TEXT.getColor());
			// Right-aligned to the segment's end, so it reads the distance at that point.
			g.drawString(totalDistanceAsString, x + l - stringWidth, y);

			g.setColor(i % 2 == 0 ? PredefinedColor.GRID_DISPLAY_SCALE_BAR_SEGMENT_EVEN.getColor() : PredefinedColor.GRID_DISPLAY_SCALE_BAR_SEGMENT_ODD.getColor());

			// paint the block
			g.fillRect(x, y + 4, l, 5);

			x += l;

		}
	}

	public void paint(Graphics g) {
	}

	public void paintImmediately(int x, int y, int w, int h) {
	}

	public void setPosition(final int position) {
		if (position < 0 || position > 3) throw new IllegalArgumentException("position < 0 || position > 3");
		this.position = position;
	}

	public int getTransparency() {
		return BITMASK;
	}

	public boolean isStatic() {
		return true;
	}
}
