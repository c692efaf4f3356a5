/*
 * Contract for layers whose labels are painted separately and can be switched off.
 */
package nl.ixvodex.geomap;

import java.awt.Graphics2D;

public interface LabelPainter
{
    void paintLabels(Graphics2D g2d);
    
    boolean isLabelsVisible();

	void setLabelsVisible(boolean visible);
}
