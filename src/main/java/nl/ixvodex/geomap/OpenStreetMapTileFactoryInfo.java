/*
 * Describes OpenStreetMap-style PNG tiles at a base URL: 256-pixel tiles, zoom levels 1 to 17 of
 * 19 in total. Equality and hash depend only on the base URL.
 */
package nl.ixvodex.geomap;

import nl.ixvodex.util.TextUtils;

import org.jdesktop.swingx.mapviewer.TileFactoryInfo;

public class OpenStreetMapTileFactoryInfo extends TileFactoryInfo {

    private static final int ZOOM_LEVEL_COUNT = 19;

    public OpenStreetMapTileFactoryInfo() {
        this("http://tile.openstreetmap.org");
    }

    public OpenStreetMapTileFactoryInfo(String baseUrl) {
        super(1, 17, ZOOM_LEVEL_COUNT,  256, true, true, baseUrl, "x", "y", "z");
    }

    public String getTileUrl(int x, int y, int zoom) {
        // The server counts zoom the other way round, so zoom 2 requests the path /17/x/y.png.
        return baseURL + "/" + (ZOOM_LEVEL_COUNT - zoom) + "/" + x + "/" + y + ".png";
    }

    public String toString() { return baseURL;}

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OpenStreetMapTileFactoryInfo that = (OpenStreetMapTileFactoryInfo)o;
        return TextUtils.equals(baseURL, that.baseURL);
    }

    public int hashCode() {
        return baseURL.hashCode();
    }
}
