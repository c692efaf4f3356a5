package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoDualPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.GeoPoint;

public class GeometryUtils {

	public static GeoMultiPoint getCellCenterMultiPoint(Geometry p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static GeoMultiPoints getGridLines(Geometry p0, GeoDatum p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static GeoMultiPoints getLines(Geometry p0, GeoDatum p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static GeoPoint getPoint(Geometry p0, int p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static GeoMultiPoints getPolygons(Geometry p0, GeoDatum p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static GeoDualPoint getRectangularGridExtent(Geometry p0, EditableGeoMultiPoint p1) {
		throw new UnsupportedOperationException("GAP");
	}
}
