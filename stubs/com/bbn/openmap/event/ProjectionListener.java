package com.bbn.openmap.event;

public interface ProjectionListener {

	void projectionChanged(ProjectionEvent p0);
}
