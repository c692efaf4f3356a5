/*
 * Declares the projection helpers: forward and inverse conversion that fills a Point or
 * LatLonPoint given by the caller, visibility tests for pixels, shapes and lat/lon boxes, octant
 * lookup, bounds of the visible area, pixel width, and markDirty.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.proj.Projection;

import java.awt.Point;

import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;

public interface ProjectionAccelerator {
    boolean forward(double lat, double lon, Point p);

    LatLonPoint inverse(int x, int y, LatLonPoint llpoint);

    boolean isVisible(int x, int y);

    boolean isShapeProbablyVisible(GeoMultiPoint shape);

    boolean isAnyShapeProbablyVisible(GeoMultiPoints shape);

    boolean hasMinSize(GeoMultiPoints shape, int minSize);

    boolean isProbablyVisible(double minLat, double maxLat, double minLon, double maxLon);

    int getOctant(double lat, double lon);

    Projection getProjection();

    void markDirty();

    double getPixelWidth();

    double getVisibleMaxLat();

    double getVisibleMaxLon();

    double getVisibleMinLon();

    double getVisibleMinLat();

    boolean isWholeWorldVisible();
}
