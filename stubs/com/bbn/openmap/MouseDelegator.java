// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap;

import com.bbn.openmap.event.AbstractMouseMode;
import com.bbn.openmap.event.NullMouseMode;

import java.util.ArrayList;
import java.util.List;

/** Keeps the mouse modes of a map; the active one receives the map's mouse events and sets its cursor. */
public class MouseDelegator {

	private final MapBean map;
	private final List<AbstractMouseMode> modes = new ArrayList<>();
	private AbstractMouseMode activeMode = null;

	public MouseDelegator(MapBean map) {
		this.map = map;
	}

	public void addMouseMode(AbstractMouseMode mode) {
		modes.add(mode);
	}

	/** Adds the mode that does nothing, {@link NullMouseMode#modeID}, and makes it active. */
	public void setDefaultMouseModes() {
		NullMouseMode nullMode = new NullMouseMode();
		addMouseMode(nullMode);
		activate(nullMode);
	}

	public void setActiveMouseModeWithID(String id) {
		for (AbstractMouseMode mode : modes) {
			if (mode.getID().equals(id)) {
				activate(mode);
				return;
			}
		}
		throw new IllegalArgumentException("No mouse mode with id " + id);
	}

	private void activate(AbstractMouseMode mode) {
		if (activeMode != null) {
			map.removeMouseListener(activeMode);
			map.removeMouseMotionListener(activeMode);
		}
		activeMode = mode;
		map.addMouseListener(mode);
		map.addMouseMotionListener(mode);
		map.setCursor(mode.getModeCursor());
	}
}
