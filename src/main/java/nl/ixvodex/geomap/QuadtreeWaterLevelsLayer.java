/*
 * Lets a layer expose quadtree cell geometry and read per-cell water levels into an array.
 */
package nl.ixvodex.geomap;

import nl.ixvodex.util.coverage.PolygonsGeometry;

public
interface QuadtreeWaterLevelsLayer
{
    boolean isQuadtreeWaterLevelsLayer();
    PolygonsGeometry getQuadtreeGeometry();
    boolean readQuadtreeWaterLevelValues(float data[]);
}
