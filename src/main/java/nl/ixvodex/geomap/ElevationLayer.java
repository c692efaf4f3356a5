package nl.ixvodex.geomap;

/**
 * Allows manipulation and rendering of the elevation grid over the tile server for functions as shaded relief
 */
public interface ElevationLayer {
    /**
     * Fills the given array with z values and returns whether that succeeded.
     */
    boolean readPixelZValues(float[] zValues);
    boolean isElevationLayer();
}
