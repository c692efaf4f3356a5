/*
 * Projects between latitude/longitude and screen pixels with spherical Mercator formulas on top of
 * OpenMap's Mercator. Forward calls funnel into getPoint and inverse calls into getLatLonPoint,
 * both using the cached Mercator y term of the center latitude that computeParameters must set
 * first.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.proj.Mercator;
import com.bbn.openmap.proj.ProjMath;

import java.awt.Point;

import nl.ixvodex.util.MathUtils;

public class WebMercator extends Mercator {
    private static final double PI_OVER_4 = Math.PI / 4.0;
    private static final double PI_OVER_2 = Math.PI / 2.0;

    /**
     * Cached ln(tan(π/4 + ctrLat/2)); NaN means not yet computed, which the asserts check.
     */
    private double logTanCtrlLat = Double.NaN;

    public WebMercator(LatLonPoint centerPt, double scale, int width, int height) {
        super(centerPt, scale, width, height);
        // Field initializers run after super(...) returns and would reset the cache to NaN, so it
        // is recomputed here.
        computeParameters();
    }

    @Override
    protected void computeParameters() {
        // For ctrLat 0 this is ln(tan(π/4)) = ln 1 = 0.
        logTanCtrlLat = Math.log(Math.tan(PI_OVER_4 + ctrLat / 2.0));
        assert !Double.isNaN(logTanCtrlLat);
        super.computeParameters();
    }

    public Point forward(LatLonPoint llpoint, Point Pout) {
        return getPoint(Pout, normalize_latitude(llpoint.radlat_), llpoint.radlon_);
    }

    @Override
    public Point forward(double lat, double lon, Point Pout) {
        return getPoint(Pout, normalize_latitude(ProjMath.degToRad(lat)), wrap_longitude(ProjMath.degToRad(lon)));
    }

    public Point forward(double lat, double lon, Point Pout, boolean allowOffScreenValues) {
        return getPoint(Pout, normalize_latitude(lat), wrap_longitude(lon));
    }

    private Point getPoint(Point Pout, double lat, double lon) {
        assert !Double.isNaN(logTanCtrlLat);
        // Wrapping the offset from the center keeps points just across the antimeridian next to
        // the center instead of a full circle away.
        Pout.x = (int) (wx + Math.round(scaled_radius * wrap_longitude(lon - ctrLon)));
        double logTanLat = Math.log(Math.tan(PI_OVER_4 + lat / 2.0));
        // A point at the center latitude maps exactly to row hy.
        Pout.y = hy - MathUtils.round(scaled_radius * (logTanLat - logTanCtrlLat));
        return Pout;
    }

    public LatLonPoint inverse(Point ppoint, LatLonPoint llpointToUse) {
        return getLatLonPoint(llpointToUse, ppoint.x, ppoint.y);
    }

    @Override
    public LatLonPoint inverse(int x, int y, LatLonPoint llpointToUse) {
        return getLatLonPoint(llpointToUse, x, y);
    }

    private LatLonPoint getLatLonPoint(LatLonPoint llpointToUse, double x, double y) {
        assert !Double.isNaN(logTanCtrlLat);
        double lon = (x - wx) / scaled_radius + ctrLon;

        llpointToUse.setLongitude(ProjMath.radToDeg(lon));
        // Inverts the forward formula: the bracket recovers ln tan(π/4 + lat/2), and π/2 −
        // 2·atan(e^−v) turns it back into radians before degree conversion.
        llpointToUse.setLatitude(ProjMath.radToDeg(PI_OVER_2 - 2 * Math.atan(Math.exp(-((hy - y) / scaled_radius + logTanCtrlLat)))));
        return llpointToUse;
    }

    protected double[] rhumbProject(Point Plast, Point Pcurrent, boolean wraps, int circumferenceInPixels) {
        throw new UnsupportedOperationException();
    }
}
