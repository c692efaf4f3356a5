package com.bbn.openmap.event;

import java.awt.Point;
import java.awt.event.MouseEvent;

public class NavMouseMode extends AbstractMouseMode {

	public boolean autoZoom;

	public MapMouseSupport mouseSupport;

	public Point point1;

	public Point point2;

	public NavMouseMode() {
		throw new UnsupportedOperationException("GAP");
	}

	public void mousePressed(MouseEvent p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
