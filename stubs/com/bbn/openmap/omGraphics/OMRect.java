// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap.omGraphics;

/**
 * A latitude/longitude rectangle in degrees. West may be greater than east when the rectangle crosses the
 * 180 degree meridian.
 */
public class OMRect {

	private final double northLat;
	private final double westLon;
	private final double southLat;
	private final double eastLon;

	/**
	 * @param lineType how edges would be drawn (straight, rhumb or great circle); this stand-in never draws them
	 */
	public OMRect(double northLat, double westLon, double southLat, double eastLon, int lineType) {
		this.northLat = northLat;
		this.westLon = westLon;
		this.southLat = southLat;
		this.eastLon = eastLon;
	}

	public double getEastLon() {
		return eastLon;
	}

	public double getNorthLat() {
		return northLat;
	}

	public double getSouthLat() {
		return southLat;
	}

	public double getWestLon() {
		return westLon;
	}
}
