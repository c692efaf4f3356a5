package com.bbn.openmap.proj;

import com.bbn.openmap.LatLonPoint;
import java.awt.Color;
import java.awt.Point;

public abstract class Proj implements Projection {

	public Point forward(double p0, double p1, Point p2, boolean p3) {
		throw new UnsupportedOperationException("GAP");
	}

	public double getMaxScale() {
		throw new UnsupportedOperationException("GAP");
	}

	public double getMinScale() {
		throw new UnsupportedOperationException("GAP");
	}

	public double getPlanetPixelCircumference() {
		throw new UnsupportedOperationException("GAP");
	}

	public void setBackgroundColor(Color p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setCenter(LatLonPoint p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setCenter(double p0, double p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setHeight(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setScale(double p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setWidth(int p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
