// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap.event;

/** Is told when the projection of a map changes. */
@FunctionalInterface
public interface ProjectionListener {

	void projectionChanged(ProjectionEvent event);
}
