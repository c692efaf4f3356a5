package com.bbn.openmap;

import com.bbn.openmap.event.AbstractMouseMode;

public class MouseDelegator {

	public MouseDelegator(MapBean p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void addMouseMode(AbstractMouseMode p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setActiveMouseModeWithID(String p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setDefaultMouseModes() {
		throw new UnsupportedOperationException("GAP");
	}
}
