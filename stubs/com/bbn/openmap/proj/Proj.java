// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap.proj;

import com.bbn.openmap.LatLonPoint;

import java.awt.Color;
import java.awt.Point;

/**
 * Base of the projections: the centre, scale, pixel size and background colour of a map view on a spherical
 * planet. Subclasses give the forward and inverse formulas.
 */
public abstract class Proj implements Projection, Cloneable {

	/** Equatorial radius of WGS 1984, used as the radius of the spherical planet. */
	private static final double PLANET_RADIUS_METERS = 6378137.0;

	/** Screen pixels per metre at 96 dots per inch, so a scale of 1 shows the planet at its true size. */
	private static final double PIXELS_PER_METER = 96 / 0.0254;

	/** Radius of the planet in pixels at scale 1. */
	static final double PLANET_PIXEL_RADIUS = PLANET_RADIUS_METERS * PIXELS_PER_METER;

	/** Centre latitude in radians. */
	protected double ctrLat;

	/** Centre longitude in radians. */
	protected double ctrLon;

	/** Pixels per radian at the centre: the planet's pixel radius divided by the scale. */
	protected double scaled_radius;

	protected double scale;

	protected int width;

	protected int height;

	/** The centre in degrees, as set; getCenter returns exactly these values. */
	private double centerLat;
	private double centerLon;

	private Color backgroundColor = Color.WHITE;

	/**
	 * Calls {@link #computeParameters()} once every field is set.
	 */
	protected Proj(LatLonPoint center, double scale, int width, int height) {
		this.scale = scale;
		this.width = width;
		this.height = height;
		storeCenter(center.getLatitude(), center.getLongitude());
		computeParameters();
	}

	/**
	 * Recomputes what depends on the centre, scale and size; called whenever one of them changes. Subclasses
	 * that override it call this first.
	 */
	protected void computeParameters() {
		scaled_radius = PLANET_PIXEL_RADIUS / scale;
	}

	/**
	 * Sets and returns {@code result}: the pixel of the point at lat, lon, in radians when {@code isRadian},
	 * otherwise in degrees.
	 */
	public abstract Point forward(double lat, double lon, Point result, boolean isRadian);

	@Override
	public Point forward(double lat, double lon, Point result) {
		return forward(ProjMath.degToRad(lat), ProjMath.degToRad(lon), result, true);
	}

	@Override
	public Point forward(double lat, double lon) {
		return forward(lat, lon, new Point());
	}

	@Override
	public Point forward(LatLonPoint point) {
		return forward(point.getLatitude(), point.getLongitude(), new Point());
	}

	@Override
	public LatLonPoint inverse(int x, int y) {
		return inverse(x, y, new LatLonPoint());
	}

	@Override
	public LatLonPoint inverse(Point point) {
		return inverse(point.x, point.y, new LatLonPoint());
	}

	@Override
	public LatLonPoint getUpperLeft() {
		return inverse(0, 0, new LatLonPoint());
	}

	@Override
	public LatLonPoint getLowerRight() {
		return inverse(width, height, new LatLonPoint());
	}

	@Override
	public LatLonPoint getCenter() {
		return new LatLonPoint(centerLat, centerLon);
	}

	public void setCenter(LatLonPoint center) {
		setCenter(center.getLatitude(), center.getLongitude());
	}

	public void setCenter(double lat, double lon) {
		storeCenter(lat, lon);
		computeParameters();
	}

	private void storeCenter(double lat, double lon) {
		LatLonPoint center = new LatLonPoint(lat, lon);
		centerLat = center.getLatitude();
		centerLon = center.getLongitude();
		ctrLat = center.radlat_;
		ctrLon = center.radlon_;
	}

	@Override
	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
		computeParameters();
	}

	/** The smallest scale denominator offered: the planet at its true size. */
	public double getMinScale() {
		return 1;
	}

	/** The largest scale denominator offered: the planet's circumference fills the view's width. */
	public double getMaxScale() {
		return getPlanetPixelCircumference() / Math.max(width, 1);
	}

	/** The planet's circumference in pixels at scale 1; divided by the scale it gives the pixels round the world. */
	public double getPlanetPixelCircumference() {
		return 2 * Math.PI * PLANET_PIXEL_RADIUS;
	}

	@Override
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
		computeParameters();
	}

	@Override
	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
		computeParameters();
	}

	@Override
	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	@Override
	public String getProjectionID() {
		return getClass().getName() + "," + centerLat + "," + centerLon + "," + scale + "," + width + "," + height;
	}

	@Override
	public Projection makeClone() {
		try {
			// Every field is a number or an immutable colour, so a shallow copy is independent.
			return (Projection) clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	/** Rounds to the nearest pixel like Math.round, but saturates at the int range far off screen. */
	static int toPixel(double value) {
		return (int) Math.floor(value + 0.5);
	}

	/**
	 * Azimuthal projections: a point lies in its true direction from the centre, at a distance from the centre
	 * pixel that depends on its angular distance from the centre point.
	 */
	abstract static class Azimuthal extends Proj {

		Azimuthal(LatLonPoint center, double scale, int width, int height) {
			super(center, scale, width, height);
		}

		/** Distance from the centre on a planet of radius 1 of a point at angular distance c (radians). */
		abstract double radius(double c);

		/** Angular distance (radians) of a point at distance rho on a planet of radius 1; NaN off the planet. */
		abstract double distance(double rho);

		@Override
		public Point forward(double lat, double lon, Point result, boolean isRadian) {
			if (!isRadian) {
				lat = ProjMath.degToRad(lat);
				lon = ProjMath.degToRad(lon);
			}
			double dLon = lon - ctrLon;
			double cosLat = Math.cos(lat);
			// Direction of the point as seen from the centre, each component times sin(c).
			double east = cosLat * Math.sin(dLon);
			double north = Math.cos(ctrLat) * Math.sin(lat) - Math.sin(ctrLat) * cosLat * Math.cos(dLon);
			double cosC = Math.sin(ctrLat) * Math.sin(lat) + Math.cos(ctrLat) * cosLat * Math.cos(dLon);
			double sinC = Math.hypot(east, north);
			double factor = sinC == 0 ? 0 : radius(Math.atan2(sinC, cosC)) / sinC;
			result.x = width / 2 + toPixel(scaled_radius * factor * east);
			result.y = height / 2 - toPixel(scaled_radius * factor * north);
			return result;
		}

		/** Pixels off the planet give the centre. */
		@Override
		public LatLonPoint inverse(int x, int y, LatLonPoint result) {
			double east = (x - width / 2) / scaled_radius;
			double north = (height / 2 - y) / scaled_radius;
			double rho = Math.hypot(east, north);
			double c = distance(rho);
			if (rho == 0 || Double.isNaN(c)) {
				result.setLatLon(getCenter());
				return result;
			}
			double sinC = Math.sin(c);
			double cosC = Math.cos(c);
			double sinLat = cosC * Math.sin(ctrLat) + north * sinC * Math.cos(ctrLat) / rho;
			double lat = Math.asin(Math.max(-1, Math.min(1, sinLat)));
			double lon = ctrLon + Math.atan2(east * sinC, rho * Math.cos(ctrLat) * cosC - north * Math.sin(ctrLat) * sinC);
			result.setLatLon(ProjMath.radToDeg(lat), ProjMath.radToDeg(lon));
			return result;
		}
	}
}
