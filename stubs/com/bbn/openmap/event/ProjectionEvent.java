// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap.event;

import com.bbn.openmap.proj.Projection;

import java.util.EventObject;

/** Tells a projection listener the projection a map now shows. */
public class ProjectionEvent extends EventObject {

	private final transient Projection projection;

	public ProjectionEvent(Object source, Projection projection) {
		super(source);
		this.projection = projection;
	}

	public Projection getProjection() {
		return projection;
	}
}
