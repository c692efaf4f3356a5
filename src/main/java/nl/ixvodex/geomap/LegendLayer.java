/*
 * Layer shown in the legend with an icon, belonging to a layer group.
 */
package nl.ixvodex.geomap;

import nl.ixvodex.util.IconProvider;

public interface LegendLayer extends IconProvider
{
    public LayerGroup getGroup();

    public void setGroup(LayerGroup group);

    public boolean isVisibleInLegend();
}
