package nl.ixvodex.geomap;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.proj.Cylindrical;
import com.bbn.openmap.proj.ProjMath;

import java.awt.Point;

/**
 * The FixedLLXY extends the original LLXY implementation by rendering the LLXY
 * projection in the complete center region.
 */
public class FixedLLXY extends Cylindrical {

    /**
     * Projection type id passed to the Cylindrical base class.
     */
    private static final transient int LLXYType = 6304;

    /**
     * Latitudes are clamped this many radians short of the poles.
     */
    protected static double epsilon = 0.01;

    protected int wx;
    protected int hy;

    public FixedLLXY(LatLonPoint cp, double s, int w, int h) {
        super(cp, s, w, h, LLXYType);
    }

    @Override
    public String toString() {
        return "LLXY[" + super.toString();
    }

    @Override
    protected void computeParameters() {
        super.computeParameters();
        // Centres are recomputed whenever the base class recomputes its parameters, so forward and
        // inverse follow size changes.
        hy = height / 2; // vertical centre of the image
        wx = width / 2; // horizontal centre of the image
    }

    public double normalize_latitude(double lat) {
        if (lat > Math.PI / 2 - epsilon) {
            return Math.PI / 2 - epsilon;
        } else if (lat < -Math.PI / 2 + epsilon) {
            return -Math.PI / 2 + epsilon;
        } else {
            return lat;
        }
    }

    /**
     * Check to see if a lat/lon point is drawable without clipping, which is
     * all coordinates for this projection.
     *
     * @return always true
     */
    public boolean isPlotable(double lat, double lon) {
        return true;
    }

    /**
     * Given a lat, lon, get the appropriate (x, y) pixel point on the current
     * projection.
     *
     * @param llp the latitude/longitude location.
     * @param xy the Point object to place the calculated (x, y) in
     * @return the java.awt.Point that was set for chaining
     */
    public Point forward(LatLonPoint llp, Point xy) {
        double lat = normalize_latitude(llp.radlat_);
        double lon = llp.radlon_;

        // Longitude difference is wrapped so points on the far side of the date line land next to
        // the centre; latitude grows upward, so it is subtracted from the centre latitude for
        // screen y.
        xy.x = (int) (Math.round(scaled_radius * wrap_longitude(lon - ctrLon)) + wx);
        xy.y = (int) Math.round(scaled_radius * (ctrLat - lat) + hy);
        return xy;
    }

    /**
     * Given a lat, lon, get the appropriate (x, y) pixel point on the current
     * projection.
     *
     * @param lat latitude in decimal degrees.
     * @param lon longitude in decimal degrees.
     * @return the java.awt.Point that was set for chaining
     */
    @Override
    public Point forward(double lat, double lon, Point xy) {
        lat = normalize_latitude(ProjMath.degToRad(lat));
        lon = wrap_longitude(ProjMath.degToRad(lon));

        xy.x = (int) (Math.round(scaled_radius * wrap_longitude(lon - ctrLon)) + wx);
        xy.y = (int) Math.round(scaled_radius * (ctrLat - lat) + hy);
        return xy;
    }

    /**
     * Given a lat, lon, get the appropriate (x, y) pixel point on the current
     * projection.
     *
     * @param lat radian latitude of point
     * @param lon radian longitude of point
     * @param xy the Point object to place the calculated (x, y) in
     * @param isRadian true if arguments are radians
     * @return the java.awt.Point that was set for chaining
     */
    public Point forward(double lat, double lon, Point xy, boolean isRadian) {
        lat = normalize_latitude(lat);
        lon = wrap_longitude(lon);

        xy.x = (int) (Math.round(scaled_radius * wrap_longitude(lon - ctrLon)) + wx);
        xy.y = (int) Math.round(scaled_radius * (ctrLat - lat) + hy);
        return xy;
    }

    /**
     * Given a pixel X,Y, get the appropriate LatLonPoint on the current
     * projection.
     *
     * @param xy the Point object with the (x, y) pixel point to be used.
     * @param llp the LatLonPoint object to place the calculated lat, lon in
     * @return the LatLonPoint passed in
     */
    public LatLonPoint inverse(Point xy, LatLonPoint llp) {
        // Inverse does not clamp or wrap, so it is not an exact reverse of forward near the poles
        // or date line.
        llp.setLatitude(ProjMath.radToDeg((hy - (double) xy.y) / scaled_radius + ctrLat));
        llp.setLongitude(ProjMath.radToDeg(((double) xy.x - wx) / scaled_radius + ctrLon));
        return llp;
    }

    /**
     * Given a pixel X,Y, get the appropriate LatLonPoint on the current
     * projection.
     *
     * @param x x pixel point to be used.
     * @param y y pixel point to be used.
     * @param llp the LatLonPoint object to place the calculated lat, lon in
     * @return the LatLonPoint passed in
     */
    public LatLonPoint inverse(int x, int y, LatLonPoint llp) {
        llp.setLatitude(ProjMath.radToDeg((hy - (double) y) / scaled_radius + ctrLat));
        llp.setLongitude(ProjMath.radToDeg(((double) x - wx) / scaled_radius + ctrLon));
        return llp;
    }
}
