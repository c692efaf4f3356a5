package nl.ixvodex.geomap;

import java.awt.Graphics2D;

/**
 * Callback interface for OMDrawing container to get some color for grid cell given it's index within the grid
 */
public interface IndexColorPainter {
    /**
     * Both arrays are parallel: entry i gives the border and the fill index color of one shape.
     */
    void paintIndexColors(Graphics2D g, int[] borderIndexColors, int[] fillIndexColors) throws Exception;
    int getIndexColorCount() throws Exception;
    int getIndexColorsVersion();
    boolean useForPolygonSelection();
}
