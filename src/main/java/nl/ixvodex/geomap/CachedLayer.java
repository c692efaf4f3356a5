package nl.ixvodex.geomap;

/**
 * Layer that is actually a <code>BufferedImage</code>.
 */
public interface CachedLayer {

    /**
     * Detects if any data that is needed to construct the bitmap of this dynamic layer, has migrated to a state that means the
     * rendering was invalid. This method is called in a thread that may not be a GUI updater thread.
     *
     * @return true if cache update is required
     * @throws Exception cause because some data was not ready
     */
    boolean isUpdateCacheRequired() throws Exception;

    /**
     * Called if and only if {@link #isUpdateCacheRequired()} returns true. Updates itself from the original dynamic source.
     * This method is always called in a thread the is not the GUI update thread.
     *
     * @throws Exception cause because some data was not ready
     */
    void updateCache() throws Exception;
}
