/*
 * Configures a tile server layer from properties that share a prefix, each read as prefix plus a
 * dotted key. setProperties builds the tile URL info from the pattern and zoom settings,
 * initialises the layer with it and the cache directory, sets an extent when bounds are given, and
 * only then passes the properties to the superclass.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.omGraphics.OMRect;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import nl.ixvodex.util.Arguments;

public class GenericTileServerLayer extends TileServerLayer {

    @Override
    public void setProperties(String prefix, Properties props) {
        Arguments.require.notNull(prefix).notNull(props);

        // cacheDir, the three zoom levels and tileSize are required: a missing cacheDir makes the
        // File constructor throw, and a missing number makes parsing throw NumberFormatException.
        File cacheDir = new File(props.getProperty(prefix + ".cacheDir"));
        String urlPattern = props.getProperty(prefix + ".tileUrlPattern");
        int minZoomLevel = Integer.parseInt(props.getProperty(prefix + ".minZoomLevel"));
        int maxZoomLevel = Integer.parseInt(props.getProperty(prefix + ".maxZoomLevel"));
        int topZoomLevel = Integer.parseInt(props.getProperty(prefix + ".topZoomLevel"));
        int tileSize = Integer.parseInt(props.getProperty(prefix + ".tileSize"));
        // Absent bounds default to NaN.
        double westLon = Double.parseDouble(props.getProperty(prefix + ".westLon", "NaN"));
        double eastLon = Double.parseDouble(props.getProperty(prefix + ".eastLon", "NaN"));
        double northLat = Double.parseDouble(props.getProperty(prefix + ".northLat", "NaN"));
        double southLat = Double.parseDouble(props.getProperty(prefix + ".southLat", "NaN"));
        GenericTileFactoryInfo tileInfo = new GenericTileFactoryInfo(urlPattern, minZoomLevel, maxZoomLevel, topZoomLevel, tileSize);
        try {
            // An IOException from init is rethrown unchecked, so a layer that cannot initialise
            // fails setProperties.
            init(tileInfo, urlPattern, false, cacheDir, 8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // setExtent is called only when all four bounds are present; with any one missing it is
        // skipped.
        if (!Double.isNaN(westLon) && !Double.isNaN(eastLon) && !Double.isNaN(northLat) && !Double.isNaN(southLat))
            super.setExtent(new OMRect(northLat, westLon, southLat, eastLon, 0));

        super.setProperties(prefix, props);
    }
}
