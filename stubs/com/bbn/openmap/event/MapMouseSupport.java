// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap.event;

import java.awt.event.MouseEvent;

/**
 * Passes a mouse mode's events on to map mouse listeners, which may consume them. No map mouse listeners can be
 * registered in this stand-in, so no event is ever consumed.
 */
public class MapMouseSupport {

	public boolean fireMapMouseDragged(MouseEvent event) {
		return false;
	}

	public boolean fireMapMouseExited(MouseEvent event) {
		return false;
	}

	public boolean fireMapMouseReleased(MouseEvent event) {
		return false;
	}
}
