/*
 * Fits an OpenMap projection so that a lat/lon rectangle fills its view. setExtent centers the
 * projection on the rectangle, then repeatedly projects the rectangle's corners and rescales until
 * the larger pixel span matches the canvas to within 0.2%. Cylindrical projections are also
 * recentered to balance the top and bottom margins, and get a final latitude correction.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.omGraphics.OMRect;
import com.bbn.openmap.proj.Cylindrical;
import com.bbn.openmap.proj.LLXY;
import com.bbn.openmap.proj.Proj;

import java.awt.Point;

import nl.ixvodex.util.MathUtils;

public final class OpenMapUtils {

    private OpenMapUtils() {}

    private static LatLonPoint getCenter(OMRect extent) {
        double east = extent.getEastLon();
        double west = extent.getWestLon();

        // When a rectangle crosses the antimeridian, east is below west. For example, west 170 and
        // east -170 become 170 and 190, giving a center longitude of 180.
        if (east < west) east += 360;
        return new LatLonPoint((extent.getNorthLat() + extent.getSouthLat()) / 2, (east + west) / 2);
    }

    public static void setExtent(Proj projection, OMRect extent) {
        // The search runs on a tenfold canvas so that integer corner pixels give finer ratios.
        // Dividing by 10 after the loop restores the size and keeps the shown area.
        projection.setWidth(projection.getWidth() * 10);
        projection.setHeight(projection.getHeight() * 10);
        projection.setScale(10e3);
        projection.setCenter(getCenter(extent));
        //iterative search for correct scale and center.
        for (int i = 0; i < 100; i++) {
            Point p1 = projection.forward(extent.getNorthLat(), extent.getWestLon());
            Point p2 = projection.forward(extent.getSouthLat(), extent.getEastLon());
            // On the tighter axis, qf is the corner span divided by the canvas size. A qf above 1
            // raises the scale, which zooms out.
            double qf = Math.max(Math.abs(p2.x - p1.x) / (double) projection.getWidth(),
                                 Math.abs(p2.y - p1.y) / (double) projection.getHeight());
            projection.setScale(projection.getScale() * qf);
            if (Math.abs(qf - 1) > 2e-3) {
            } else if (projection instanceof LLXY) {
                break;
            } else if (projection instanceof Cylindrical) {
                // This is half of the bottom margin minus the top margin. Shifting the center
                // pixel by it equalizes the two margins.
                double qy = (-p1.y + (projection.getHeight() - p2.y)) / 2.;
                if (qy == 0 && qf == 1) break;
                projection.setCenter(projection.inverse(MathUtils.round(projection.getWidth() / 2.), MathUtils.round(projection.getHeight() / 2. - qy)));
            } else {
                break; //TODO: ortographic?
            }
        }
        projection.setWidth(projection.getWidth() / 10);
        projection.setHeight(projection.getHeight() / 10);
        projection.setScale(projection.getScale() * 10);
        if (projection instanceof LLXY) return;
        if (!(projection instanceof Cylindrical)) return;

        //in case of Mercartor projection, project center to compensate for effect that latitude scale is non-linear
        double qy = (projection.getUpperLeft ().getLatitude() - extent.getNorthLat()
                  +  projection.getLowerRight().getLatitude() - extent.getSouthLat()) / 2;
        LatLonPoint center = projection.getCenter ();
        projection.setCenter(center.getLatitude() - qy, center.getLongitude());
    }
}
