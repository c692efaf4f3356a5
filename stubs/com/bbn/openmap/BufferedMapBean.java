// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap;

import java.awt.Graphics2D;

/** A map that paints its layers into an image and repaints that image until the layers need rendering again. */
public class BufferedMapBean extends MapBean {

	/** True when the image no longer shows the layers and they must be painted again; set from other threads too. */
	protected volatile boolean needToRenderLayers = true;

	public BufferedMapBean() {
	}

	/** Fills the whole view with the projection's background colour. */
	public void drawBackgroundColor(Graphics2D graphics) {
		graphics.setColor(projection.getBackgroundColor());
		graphics.fillRect(0, 0, projection.getWidth(), projection.getHeight());
	}

	/** With true, the layers are rendered again and the map repainted. */
	public void setRequestPaint(boolean requestPaint) {
		if (!requestPaint) return;
		needToRenderLayers = true;
		repaint();
	}
}
