// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap.event;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A way of handling the mouse on a map, such as panning or zooming. While active it listens to the map's mouse
 * and mouse motion events and the map shows its cursor.
 */
public class AbstractMouseMode extends MouseAdapter {

	private Cursor modeCursor = null;

	public AbstractMouseMode() {
	}

	/** The id the mode is activated with; subclasses return their own. */
	public String getID() {
		return getClass().getSimpleName();
	}

	@Override
	public void mouseDragged(MouseEvent event) {
	}

	/** The cursor the map shows while this mode is active; null gives the default cursor. */
	public Cursor getModeCursor() {
		return modeCursor;
	}

	public void setModeCursor(Cursor cursor) {
		modeCursor = cursor;
	}
}
