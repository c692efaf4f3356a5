package com.bbn.openmap.event;

import java.awt.event.MouseEvent;

public class MapMouseSupport {

	public boolean fireMapMouseDragged(MouseEvent p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean fireMapMouseExited(MouseEvent p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean fireMapMouseReleased(MouseEvent p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
