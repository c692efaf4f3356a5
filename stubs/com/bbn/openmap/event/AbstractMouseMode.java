package com.bbn.openmap.event;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

public class AbstractMouseMode {

	public AbstractMouseMode() {
		throw new UnsupportedOperationException("GAP");
	}

	public String getID() {
		throw new UnsupportedOperationException("GAP");
	}

	public void mouseDragged(MouseEvent p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setModeCursor(Cursor p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
