package nl.ixvodex.geomap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Callback interface for OMDrawing container to get some shape with certain color match for some data grid object, say shape in meters for some grid cell
 */
public interface IndexShapePainter {
    // Since OMGraphic objects have own rendering via render(Graphics2D g) and can have own fill and line color set this is meant to render one disposable shape only with dedicated fillColor and lineColor
    void paintShape(Graphics2D g, int index, Color lineColor, Color fillColor, BufferedImage patternImage);
}
