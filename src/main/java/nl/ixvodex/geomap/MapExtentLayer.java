/*
 * Draws a red 5-pixel outline around the area another map bean currently shows, converted into
 * this layer's own projection, which makes it suitable for an overview map. The layer stores its
 * own projection from projectionChanged and reads the other map's projection at paint time. A
 * Swing timer checks every 100 ms whether the other map's projection id still matches the one
 * recorded at the last line pass. If it does not, it marks the parent BufferedMapBeanx dirty and
 * repaints it. dispose stops the timer.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.Layer;
import com.bbn.openmap.MapBean;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.proj.Projection;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.ActionEvent;

import javax.swing.Timer;

import nl.ixvodex.util.Disposable;

public class MapExtentLayer extends Layer implements LayerPainter, Disposable {
	private final MapBean mapBean;
	private final Timer timer;
	private final Stroke stroke = new BasicStroke(5f);
	private Projection projection = null;
	private String projectionId = null;

	private void timerActionListener(final ActionEvent e) {
		if (!isShowing()) return;
		// Null until the first line pass, so nothing is repainted before the rectangle has
		// been drawn once.
		if (projectionId == null) return;
		// An unchanged projection id means the drawn rectangle is still current.
		if (mapBean.getProjection().getProjectionID().equals(projectionId)) return;
		// The layer must be a child of a BufferedMapBeanx for this cast to succeed.
		BufferedMapBeanx mapBeanx = (BufferedMapBeanx) getParent();
		mapBeanx.markDirty();
		mapBeanx.repaint();
	}

	public MapExtentLayer(MapBean mapBean) {
		this.mapBean = mapBean;
		timer = new Timer(100, this::timerActionListener);
		timer.start();
	}

	@Override
	public void projectionChanged(ProjectionEvent event) {
		projection = event.getProjection();
	}

	@Override
	public void dispose() {
		timer.stop();
	}

	@Override
	public void paint(Graphics2D g, boolean paintFill, boolean paintLine) {
		// Only the line pass draws anything; fill passes are ignored.
		if (!paintLine) return;
		Projection targetProjection = mapBean.getProjection();
		// Uses the projection stored by projectionChanged, so that method must have run before the
		// first line pass. The other map's geographic corners are converted to pixel positions in
		// this layer.
		Point ul = projection.forward(targetProjection.getUpperLeft());
		Point lr = projection.forward(targetProjection.getLowerRight());
		g.setStroke(stroke);
		g.setColor(Color.RED);
		// Width and height come from the corner difference; for example, ul (10, 20) and lr (60,
		// 50) give a rectangle of 50 by 30 pixels.
		g.drawRect(ul.x, ul.y, lr.x - ul.x, lr.y - ul.y);
		// The id is recorded after drawing, so the timer requests no repaint until the other map's
		// projection changes again.
		projectionId = mapBean.getProjection().getProjectionID();
	}

	/** @noinspection EmptyMethod*/ // Drawing is done through paint(Graphics2D, boolean, boolean)
	@Override
	public void paint(Graphics graphics) {}

	/** @noinspection EmptyMethod*/ // Drawing is done through paint(Graphics2D, boolean, boolean)
	public void paintImmediately(int x, int y, int w, int h) {}

}
