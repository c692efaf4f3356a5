/*
 * Static helpers for layers: one asks whether any layer needs loading or a cache refresh, the
 * other measures how many meters a screen pixel covers at the map centre.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.Layer;
import com.bbn.openmap.proj.Projection;

import nl.ixvodex.util.geodatum.GeoPointUtils;

public final class LayerUtils
{
    private LayerUtils()
    {
    }

    /**
     * Whether a load or cache update is required for any of the given layers.
     */
    public static boolean isUpdateCacheOrLoadRequired(final Layer[] layers)
    {
        for (final Layer layer : layers)
        {
            // Null entries are skipped; a layer can implement both interfaces and is checked for
            // each.
            if (layer == null)
                continue;
            try
            {
                if (layer instanceof LoadableLayer)
                {
                    if (((LoadableLayer)layer).isLoadRequired())
                        return true;
                }
            }
            catch (final Exception e)
            {
                // could not validate whether caches need to be refreshed
            }
            // An exception from either check counts as not required, and the loop moves on to the
            // next check or layer.
            try
            {
                if (layer instanceof CachedLayer)
                {
                    if (((CachedLayer)layer).isUpdateCacheRequired())
                        return true;
                }
            }
            catch (final Exception e)
            {
                // could not validate whether caches need to be refreshed
            }
        }
        return false;
    }

    public static double[] determineScreenPixelSize(Projection projection)
    {
        int width = projection.getWidth();
        int height = projection.getHeight();
        // Samples a 100-pixel span through the centre, first horizontally and then vertically, and
        // divides the ground distance by 100; for example, 2500 m over the span gives 25 m per
        // pixel.
        LatLonPoint p1 = projection.inverse(width / 2 - 50, height / 2);
        LatLonPoint p2 = projection.inverse(width / 2 + 50, height / 2);
        double xPixelSize = GeoPointUtils.distanceMeters(p1.getLatitude(), p1.getLongitude(), p2.getLatitude(), p2.getLongitude()) / 100;
        p1 = projection.inverse(width / 2, height / 2 - 50);
        p2 = projection.inverse(width / 2, height / 2 + 50);
        double yPixelSize = GeoPointUtils.distanceMeters(p1.getLatitude(), p1.getLongitude(), p2.getLatitude(), p2.getLongitude()) / 100;
        // Index 0 holds the horizontal size and index 1 the vertical, both in meters per pixel.
        return new double[] {xPixelSize, yPixelSize};
    }
}
