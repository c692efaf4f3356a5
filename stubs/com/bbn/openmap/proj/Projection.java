// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap.proj;

import com.bbn.openmap.LatLonPoint;

import java.awt.Color;
import java.awt.Point;

/**
 * A map view: converts between latitude/longitude in degrees and pixels of a view of a given width and height,
 * around a centre at a scale.
 */
public interface Projection {

	Point forward(LatLonPoint point);

	Point forward(double lat, double lon);

	/** Sets and returns {@code result}: the pixel of the point at lat, lon in degrees. */
	Point forward(double lat, double lon, Point result);

	Color getBackgroundColor();

	/** A new point each call, so callers may change it. */
	LatLonPoint getCenter();

	int getHeight();

	/** The point at the lower right corner of the view, pixel (width, height). */
	LatLonPoint getLowerRight();

	/** A text that changes whenever the projection's type, centre, scale or size changes. */
	String getProjectionID();

	/** The scale denominator: pixels per radian at the centre are the planet's pixel radius divided by it. */
	double getScale();

	/** The point at the upper left corner of the view, pixel (0, 0). */
	LatLonPoint getUpperLeft();

	int getWidth();

	LatLonPoint inverse(int x, int y);

	/** Sets and returns {@code result}: the point at pixel x, y. */
	LatLonPoint inverse(int x, int y, LatLonPoint result);

	LatLonPoint inverse(Point point);

	Projection makeClone();
}
