package nl.ixvodex.geomap;

import java.awt.Graphics2D;

/**
 * Layers painted by the map bean with explicit visibility and active state.
 */
public interface LayerPainter
{
    /**
     * @param visible whether the layer is visible.
     */
    void paint(Graphics2D graphics2D, boolean visible, boolean active);
}
