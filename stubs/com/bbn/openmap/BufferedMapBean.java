package com.bbn.openmap;

import com.bbn.openmap.event.LayerEvent;
import com.bbn.openmap.event.ProjectionListener;
import com.bbn.openmap.proj.Proj;
import com.bbn.openmap.proj.Projection;
import java.awt.Graphics2D;

public class BufferedMapBean extends MapBean {

	public boolean needToRenderLayers;

	public Proj projection;

	public BufferedMapBean() {
		throw new UnsupportedOperationException("GAP");
	}

	public void addProjectionListener(ProjectionListener p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void drawBackgroundColor(Graphics2D p0) {
		throw new UnsupportedOperationException("GAP");
	}

	protected void fireProjectionChanged() {
		throw new UnsupportedOperationException("GAP");
	}

	public LatLonPoint getCenter() {
		throw new UnsupportedOperationException("GAP");
	}

	public void removeProjectionListener(ProjectionListener p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setCenter(LatLonPoint p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setCenter(double p0, double p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setLayers(LayerEvent p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setProjection(Projection p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setRequestPaint(boolean p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setScale(double p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
