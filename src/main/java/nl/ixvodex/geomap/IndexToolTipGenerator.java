package nl.ixvodex.geomap;

/**
 * Callback interface for OMDrawing container to get tool tip for object given it's index within the grid
 */
public interface IndexToolTipGenerator {
    /**
     * Returns the tool tip for the object at this grid index.
     */
    String getToolTip(int index);
}
