// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap.event;

import java.awt.Point;
import java.awt.event.MouseEvent;

/** Base of the navigating mouse modes: remembers where the mouse was pressed and where it is dragged to. */
public class NavMouseMode extends AbstractMouseMode {

	/** Set when the mouse is pressed: a drag may zoom; cleared when the mouse leaves the map. */
	protected boolean autoZoom = false;

	protected MapMouseSupport mouseSupport = new MapMouseSupport();

	/** Where the mouse was pressed, or null. */
	protected Point point1 = null;

	/** Where the mouse was last dragged to, or null. */
	protected Point point2 = null;

	public NavMouseMode() {
	}

	@Override
	public void mousePressed(MouseEvent event) {
		point1 = event.getPoint();
		point2 = null;
		autoZoom = true;
	}
}
