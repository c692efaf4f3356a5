package nl.ixvodex.geomap;

import java.awt.Graphics2D;

/**
 * Layers painted by the map bean in a fill pass and a line pass.
 */
public interface LayerPainter
{
    /**
     * @param paintFill whether fills are painted; lines are painted when paintLine is set.
     */
    void paint(Graphics2D graphics2D, boolean paintFill, boolean paintLine);
}
