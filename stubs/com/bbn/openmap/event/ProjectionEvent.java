package com.bbn.openmap.event;

import com.bbn.openmap.proj.Projection;

public class ProjectionEvent {

	public Projection getProjection() {
		throw new UnsupportedOperationException("GAP");
	}
}
