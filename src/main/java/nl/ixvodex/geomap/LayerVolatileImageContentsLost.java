package nl.ixvodex.geomap;

/**
 * Implemented by layers that paint into a volatile image which the system can discard.
 */
public interface LayerVolatileImageContentsLost
{
    /**
     * Check if the volatile image contents is lost; if yes then a rendering of the
     * volatile image and visual invalidation of the whole map is required.
     * The calling method must invalidate the whole map.
     *
     * @return true if the whole map must be repainted, false otherwise.
     */
    boolean isVolatileImageContentsLost();
}
