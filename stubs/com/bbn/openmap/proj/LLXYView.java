// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap.proj;

import com.bbn.openmap.LatLonPoint;

/** The LLXY projection as the map's view; it computes exactly like {@link LLXY}. */
public class LLXYView extends LLXY {

	public LLXYView(LatLonPoint center, double scale, int width, int height) {
		super(center, scale, width, height);
	}
}
