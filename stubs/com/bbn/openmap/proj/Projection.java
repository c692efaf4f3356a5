package com.bbn.openmap.proj;

import com.bbn.openmap.LatLonPoint;
import java.awt.Color;
import java.awt.Point;

public interface Projection {

	default Point forward(LatLonPoint p0) {
		throw new UnsupportedOperationException("GAP");
	}

	default Point forward(double p0, double p1) {
		throw new UnsupportedOperationException("GAP");
	}

	default Point forward(double p0, double p1, Point p2) {
		throw new UnsupportedOperationException("GAP");
	}

	default Color getBackgroundColor() {
		throw new UnsupportedOperationException("GAP");
	}

	default LatLonPoint getCenter() {
		throw new UnsupportedOperationException("GAP");
	}

	default int getHeight() {
		throw new UnsupportedOperationException("GAP");
	}

	default LatLonPoint getLowerRight() {
		throw new UnsupportedOperationException("GAP");
	}

	default String getProjectionID() {
		throw new UnsupportedOperationException("GAP");
	}

	default double getScale() {
		throw new UnsupportedOperationException("GAP");
	}

	default LatLonPoint getUpperLeft() {
		throw new UnsupportedOperationException("GAP");
	}

	default int getWidth() {
		throw new UnsupportedOperationException("GAP");
	}

	default LatLonPoint inverse(int p0, int p1) {
		throw new UnsupportedOperationException("GAP");
	}

	default LatLonPoint inverse(int p0, int p1, LatLonPoint p2) {
		throw new UnsupportedOperationException("GAP");
	}

	default LatLonPoint inverse(Point p0) {
		throw new UnsupportedOperationException("GAP");
	}

	default Projection makeClone() {
		throw new UnsupportedOperationException("GAP");
	}
}
