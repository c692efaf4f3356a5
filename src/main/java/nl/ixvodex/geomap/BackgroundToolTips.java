package nl.ixvodex.geomap;

/**
 * Tells that tooltip queries should always be performed in background threads.
 */
public interface BackgroundToolTips {

    /**
     * @return true if in all cases no synchronous GetFeatureInfo queries should ever be performed.
     */
    boolean isQueryToolTipInBackground();

}
