// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap.omGraphics;

/** A latitude/longitude rectangle as drawn on the screen, such as a zoom rectangle; same as {@link OMRect}. */
public class OMRect2D extends OMRect {

	public OMRect2D(double northLat, double westLon, double southLat, double eastLon, int lineType) {
		super(northLat, westLon, southLat, eastLon, lineType);
	}
}
