/*
 * Turns tile coordinates into a tile URL by filling placeholders in a fixed pattern, and
 * identifies tile sources by that pattern. getTileUrl substitutes column, row, a zoom counted down
 * from totalMapZoom and a quad key built by tileToQuadKey; equality and hash code use only the
 * pattern.
 */
package nl.ixvodex.geomap;

import nl.ixvodex.util.TextUtils;

import org.jdesktop.swingx.mapviewer.TileFactoryInfo;

public class GenericTileFactoryInfo extends TileFactoryInfo {

    //MaxZoomLevel, MinZoomLevel, TotalMapZoom and TileSize are properties of the base class
    private final String urlPattern;

    public GenericTileFactoryInfo(String urlPattern, int minZoom, int maxZoom, int totalMapZoom, int tileSize) {
        super(minZoom, maxZoom, totalMapZoom, tileSize, false, false, "", "", "", "");
        this.urlPattern = urlPattern;
    }

    /**
     * The zoom written into the URL is totalMapZoom minus zoom: with totalMapZoom 17 and zoom 5,
     * both %ZOOM% and the quad key length are 12.
     */
    public String getTileUrl(int x, int y, int zoom) {
        String url = urlPattern;
        url = TextUtils.replaceAll(url, "%COLUMN%", Integer.toString(x));
        url = TextUtils.replaceAll(url, "%ROW%", Integer.toString(y));
        url = TextUtils.replaceAll(url, "%ZOOM%", Integer.toString(getTotalMapZoom() - zoom));

        // quad key placeholders '%QUAD_KEY%' and '%RIGHT(QUAD_KEY,1)%'
        String quadKey = tileToQuadKey(x, y, getTotalMapZoom() - zoom);
        url = TextUtils.replaceAll(url, "%QUAD_KEY%", quadKey);
        url = TextUtils.replaceAll(url, "%RIGHT(QUAD_KEY,1)%", TextUtils.right(quadKey, 1));
        return url;
    }

    /**
     * Digit i takes bit i of x as 1 and bit i of y as 2, highest bit first. For x 3, y 5, level 3:
     * bit 0 gives 1+2=3, bit 1 gives 1, bit 2 gives 2, so the key is 213; level 0 gives an empty
     * key.
     */
    private static String tileToQuadKey(int tilex, int tiley, int level) {
        char[] key = new char[level];
        for (int i = 0; i < key.length; i++) {
            int lt = 1 << i;
            int digit = 0;
            if ((tilex & lt) != 0)
                digit++;
            if ((tiley & lt) != 0)
                digit += 2;
            key[level - 1 - i] = (char) ('0' + digit);
        }
        return new String(key);
    }

    public String toString() {
        return baseURL;
    }

    /**
     * Two infos with the same pattern are equal whatever their zoom settings or tile size.
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        GenericTileFactoryInfo that = (GenericTileFactoryInfo) o;
        return urlPattern.equals(that.urlPattern);
    }

    public int hashCode() {
        return urlPattern.hashCode();
    }
}
