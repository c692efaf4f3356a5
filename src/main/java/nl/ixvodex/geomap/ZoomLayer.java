package nl.ixvodex.geomap;

public interface ZoomLayer {

    /**
     * @param nrCallsBefore Number of calls to zoom() within the same zoom before this one.
     * @param targetScale   Currently targeted scale.
     * @return Target scale accepted by the layer.
     * If the target scale is not in range because of min/max zoom, the scale should be adjusted.
     * If the target scale is unreachable (values in between min and max are not achievable), this should be adjusted.
     */
    double zoom(int nrCallsBefore, double targetScale);
}
