package nl.ixvodex.geomap;

import java.util.Properties;

/**
 * A BitmapLayer configured through a tiffFile property.
 */
@Deprecated
public class TiffLayer extends BitmapLayer {

    /**
     * Maps tiffFile onto the file property of BitmapLayer. A missing tiffFile is fatal. The datum
     * defaults only when geoDatum is absent.
     */
    public void setProperties(String prefix, Properties props) {
        // get the property that might contain the information about
        // the imagery we are plotting.
        String file = props.getProperty(prefix + ".tiffFile");
        if (file == null)
            throw new RuntimeException("Can not find openmap property:.tiffFile");
        props.setProperty(prefix + ".file", file);
        String datum = "Ordnance Survey Great Britain 1936";
        if (props.getProperty(prefix + ".geoDatum", null) == null)
            props.setProperty(prefix + ".geoDatum", datum);

        super.setProperties(prefix, props);
        // The layer starts hidden after configuration.
        super.setVisible(false);
    }
}
