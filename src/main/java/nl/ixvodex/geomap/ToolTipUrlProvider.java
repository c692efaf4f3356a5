/*
 * Supplies a tooltip URL for a map coordinate, when tooltips are available.
 */
package nl.ixvodex.geomap;

public interface ToolTipUrlProvider
{
    boolean isToolTipAvailable();

    String getToolTipUrl( double latitude, double longitude );
}
