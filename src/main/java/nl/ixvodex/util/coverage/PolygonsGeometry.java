package nl.ixvodex.util.coverage;

import java.util.function.Consumer;

import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;

/**
 * One polygon per cell with a given centre, e.g. the cells of a quadtree grid.
 */
public class PolygonsGeometry extends CentresGeometry {
	private final GeoMultiPoint[] polygons;

	/**
	 * @param xs x of the cell centres
	 * @param ys y of the cell centres
	 * @param polygons cell outlines in geoDatum, closed; an empty one for a cell without outline.
	 * The arrays are used, not copied.
	 */
	public PolygonsGeometry(GeoDatum geoDatum, double[] xs, double[] ys, GeoMultiPoint[] polygons) {
		super(geoDatum, xs, ys);
		// Cell i has centre i and outline i; the two arrays must line up.
		if (polygons.length != xs.length) throw new IllegalArgumentException("polygons.length != xs.length");
		this.polygons = polygons;
	}

	@Override
	public GeometryType getType() {
		return GeometryType.POLYGONS;
	}

	@Override
	public GeoMultiPoint getPolygon(int cell, EditableGeoMultiPoint buffer) {
		// The stored polygon is returned and the buffer is left untouched, so
		// GeometryUtils.getClosedPolygon neither closes nor copies it.
		return polygons[cell];
	}

	@Override
	public void forEachPolygon(Consumer<GeoMultiPoint[]> consumer) {
		// The whole array is passed at once, not one polygon per call.
		consumer.accept(polygons);
	}
}
