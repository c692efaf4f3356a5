/*
 * Builds WMS request URLs for a tiled map viewer: getTileUrl turns a tile column, row and zoom
 * into a GetMap request whose EPSG:4326 bounding box covers that tile, getIconUrl asks for the
 * layers' legend image and getToolTipUrl asks for feature info around a point. All three append
 * their query to the configured base URL and URL-encode the comma-joined layer names. The
 * constructor rejects null layer names or vendor parameters, so the URL builders use both without
 * null checks; equals and hashCode compare the same nine configuration fields.
 */
package nl.ixvodex.geomap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.UserAndPasswordProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.swingx.mapviewer.TileFactoryInfo;
import org.jdesktop.swingx.mapviewer.util.MercatorUtils;

public class WmsTileFactoryInfo extends TileFactoryInfo implements IconUrlProvider, ToolTipUrlProvider, UserAndPasswordProvider {
    private static final Logger log = LogManager.getLogger();

    private static final int TILE_SIZE = 256;

    private static final double DEGREES_PER_METER = 8.999999999999999e-06;
    private final String[] layerNames;
    private final String format;
    private final boolean transparent;
    private final boolean toolTipAvailable;
    private final Map<String, String> vendorParameters;
    private final String version;
    private final String user;
    private final String password;

    public WmsTileFactoryInfo(String url, String version, String user, String password, String[] layerNames, String format, boolean transparent,
                              boolean toolTipAvailable, Map<String, String> vendorParameters) {
        // Zoom levels 0 to 15 with a total map zoom of 17, 256-pixel tiles, and x, y and zoom as
        // the query parameter names; getTileUrl repeats the 17 to size the tile grid.
        super(0, 15, 17, TILE_SIZE, true, true, url, "x", "y", "zoom");
        if (layerNames == null) {
            throw new IllegalArgumentException("layerNames == null");
        }
        if (vendorParameters == null) {
            throw new IllegalArgumentException("vendorParameters == null");
        }
        // A vendor version key is still appended later in getTileUrl, next to the version
        // parameter built from the version field.
        if (vendorParameters.containsKey("version")) {
            log.warn("Config.Warn: configuring wms service version through <vendorParameter> element deprecated. Use the <wmsVersion> element instead.");
        }
        this.version = version;
        this.user = user;
        this.password = password;
        this.layerNames = layerNames;
        this.format = format;
        this.transparent = transparent;
        this.toolTipAvailable = toolTipAvailable;
        this.vendorParameters = vendorParameters;
    }

    @Override
    public String getTileUrl(int x, int y, int zoom) {
        try {
            //note that x and y are in WMS space, not geomap user interface space
            final int zoomModelDifference = 17 - zoom;

            final int halfMapWidthInTiles = (int) Math.pow(2, zoomModelDifference - 1);
            final int xOff = x - halfMapWidthInTiles;
            // Shifts the tile indices so the origin is the map centre and row numbers grow
            // northward; at zoom 16, tile (0,0) becomes xOff −1, yOff 0, the north-west quarter.
            final int yOff = halfMapWidthInTiles - 1 - y;

            // the bounding box is computed from the tile coordinates instead of passing them to the server directly
            final int mapWidthInTiles = (int) Math.pow(2, zoomModelDifference);
            final double mapWidthInPixels = TILE_SIZE * mapWidthInTiles;
            final double mapWidthInRadians = 2.0 * Math.PI;

            // At zoom 16 this is 512 / 2π ≈ 81.5, so pixel x −256 converts to −180° and pixel x 0
            // to 0°.
            double rpd = mapWidthInPixels / mapWidthInRadians;//pixels per radian

            int x1 = xOff * TILE_SIZE;
            int x2 = (xOff + 1) * TILE_SIZE;
            int y1 = yOff * TILE_SIZE;
            int y2 = (yOff + 1) * TILE_SIZE;

            double lon1 = MercatorUtils.xToLong(x1, rpd);
            double lat1 = MercatorUtils.yToLat(y1, rpd);
            double lon2 = MercatorUtils.xToLong(x2, rpd);
            double lat2 = MercatorUtils.yToLat(y2, rpd);

            // Keeps the east edge numerically greater than the west edge when the conversion wraps
            // it.
            if (lon2 < lon1) {
                lon2 += 360;
            }

            String bbox;
            if (version.equals("1.1.1")) { //1.1.1 uses lon/lat ordering, other versions lat/lon
                bbox = lon1 + "," + lat1 + "," + lon2 + "," + lat2;
            } else {
                bbox = lat1 + "," + lon1 + "," + lat2 + "," + lon2;
            }

            List<String> params = new ArrayList<String>();
            {
                // The base URL is concatenated without a separator, so it is expected to end in
                // '?' or '&'.
                params.add(baseURL + "SERVICE=WMS");
                params.add("version=" + version);
                params.add("request=GetMap");
                // containsKey is case-sensitive, so only the exact keys Layers and Styles suppress
                // these defaults.
                if (!vendorParameters.containsKey("Layers")) { // Layers is a required parameter, so it can be contained in vendorParameters
                    params.add("Layers=" + URLEncoder.encode(TextUtils.join(layerNames, ','), "UTF-8"));
                }
                params.add("format=" + format);
                params.add("BBOX=" + bbox);
                params.add("width=256");
                params.add("height=256");
                params.add(version.equals("1.1.1") ? "SRS=EPSG:4326" : "CRS=EPSG:4326");
                if (!vendorParameters.containsKey("Styles")) { // Styles is a required parameter, so it can be contained in vendorParameters
                    params.add("Styles=");
                }
                if (transparent) {
                    params.add("transparent=TRUE");
                }
                // Vendor parameters come last; their values are URL-encoded but their keys are
                // not.
                for (Map.Entry<String, String> vendorParameter : vendorParameters.entrySet()) {
                    params.add(vendorParameter.getKey() + "=" + URLEncoder.encode(vendorParameter.getValue(), "UTF-8"));
                }
            }
            return TextUtils.join(params, '&');
        } catch (UnsupportedEncodingException usee) {
            // UTF-8 must be supported by every Java platform, so this branch is not expected to
            // run; it only turns the checked exception into an unchecked one.
            throw new RuntimeException(usee);
        }
    }

    public String getIconUrl() {
        try {
            String layers = URLEncoder.encode(TextUtils.join(layerNames, ','), "UTF-8");
            // The legend request is always built as WMS 1.1.1, whatever version this instance was
            // configured with.
            return baseURL + "REQUEST=GetLegendGraphic&LAYER=" + layers + "&STYLE=&FORMAT=image/png&VERSION=1.1.1&SERVICE=WMS";
        } catch (UnsupportedEncodingException usee) {
            throw new RuntimeException(usee);
        }
    }

    public boolean isToolTipAvailable() { return toolTipAvailable; }

    public String getToolTipUrl(double lat, double lon) {
        // Returns null when tool tips are disabled, so callers must handle that.
        if (!toolTipAvailable) return null;
        try {
            String layers = URLEncoder.encode(TextUtils.join(layerNames, ','), "UTF-8");
            // Half-width of a box of about 100 metres each side of the point; lat 52, lon 5 gives
            // a BBOX of about 4.9991,51.9991,5.0009,52.0009.
            double delta = 100 * DEGREES_PER_METER;
            // Asks for a 10×10-pixel image of that box at pixel (5,5), its centre, in 1.1.1
            // lon/lat order with SRS, querying every configured layer.
            return baseURL + "Y=5&X=5&SERVICE=WMS&FORMAT=" + format + "&HEIGHT=10&REQUEST=GetFeatureInfo&WIDTH=10&BBOX=" +
                    (lon - delta) + "," + (lat - delta) + "," + (lon + delta) + "," + (lat + delta) +
                    "&SRS=EPSG:4326&LAYERS=" + layers + "&QUERY_LAYERS=" + layers + "&VERSION=1.1.1";
        } catch (UnsupportedEncodingException usee) {
            throw new RuntimeException(usee);
        }
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return baseURL;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WmsTileFactoryInfo that = (WmsTileFactoryInfo) o;

        if (toolTipAvailable != that.toolTipAvailable) return false;
        if (transparent != that.transparent) return false;
        if (baseURL != null ? !baseURL.equals(that.baseURL) : that.baseURL != null) return false;
        if (version != null ? !version.equals(that.version) : that.version != null) return false;
        if (format != null ? !format.equals(that.format) : that.format != null) return false;
        // Arrays.equals compares the layer names in order, so the same layers listed in another
        // order make the instances unequal.
        if (!Arrays.equals(layerNames, that.layerNames)) return false;
        if (password != null ? !password.equals(that.password) : that.password != null) return false;
        if (user != null ? !user.equals(that.user) : that.user != null) return false;
        if (vendorParameters != null ? !vendorParameters.equals(that.vendorParameters) : that.vendorParameters != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same nine fields as equals, so equal instances always get equal hash codes.
        int result = layerNames != null ? Arrays.hashCode(layerNames) : 0;
        result = 31 * result + (format != null ? format.hashCode() : 0);
        result = 31 * result + (transparent ? 1 : 0);
        result = 31 * result + (toolTipAvailable ? 1 : 0);
        result = 31 * result + (vendorParameters != null ? vendorParameters.hashCode() : 0);
        result = 31 * result + (user != null ? user.hashCode() : 0);
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + (baseURL != null ? baseURL.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        return result;
    }
}
