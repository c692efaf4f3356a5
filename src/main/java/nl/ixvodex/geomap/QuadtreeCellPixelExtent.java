package nl.ixvodex.geomap;

import nl.ixvodex.util.Clasz;

/**
 * Pixel bounds of a quadtree cell on screen; Integer.MIN_VALUE marks a bound that is off screen or
 * unknown.
 */
public final class QuadtreeCellPixelExtent {

    public static final Clasz<QuadtreeCellPixelExtent> clasz = Clasz.get(QuadtreeCellPixelExtent.class);

    final int xMin;
    final int xMax;
    final int yMin;
    final int yMax;

    QuadtreeCellPixelExtent(int xMin, int xMax, int yMin, int yMax) {
        this.xMin = xMin;
        this.xMax = xMax;
        this.yMin = yMin;
        this.yMax = yMax;
    }

    public static QuadtreeCellPixelExtent createQuadtreeCellPixelExtentNoOverlap(int xMin, int xMax, int yMin, int yMax, int widthInPixels) {
        // No two adjacent cells of the quadtree grid should have a pixel in common. This geometric constraint ensures
        // that no pixel mask pixel is visible twice. Therefore pixel mask pixels must not lie on the boundary of a cell.
        // East and west boundaries of a cell are managed by changing xMin.
        // North and south boundaries of a cell are managed by changing yMax.
        if (xMin != Integer.MIN_VALUE && (++xMin > xMax || xMin >= widthInPixels)) xMin = Integer.MIN_VALUE;
        // A cell shrinks by one pixel on the west and south so that neighbours share no edge
        // pixel; a bound that crosses its opposite bound or leaves the screen becomes unknown.
        if (yMax != Integer.MIN_VALUE && (--yMax < yMin || yMax < 0)) yMax = Integer.MIN_VALUE;
        return new QuadtreeCellPixelExtent(xMin, xMax, yMin, yMax);
    }

    int getCellWidth() {
        if (xMin == Integer.MIN_VALUE) throw new IllegalStateException("xMin == Integer.MIN_VALUE");
        if (xMax == Integer.MIN_VALUE) throw new IllegalStateException("xMax == Integer.MIN_VALUE");
        return xMax - xMin + 1;
    }

    int getCellHeight() {
        if (yMin == Integer.MIN_VALUE) throw new IllegalStateException("yMin == Integer.MIN_VALUE");
        if (yMax == Integer.MIN_VALUE) throw new IllegalStateException("yMax == Integer.MIN_VALUE");
        return yMax - yMin + 1;
    }

    int getWestCellEdgeX() {
        if (xMin == Integer.MIN_VALUE) throw new IllegalStateException("xMin == Integer.MIN_VALUE");
        // Undoes the xMin shift to return the shared west edge column.
        return xMin - 1;
    }

    int getSouthCellEdgeY() {
        if (yMax == Integer.MIN_VALUE) throw new IllegalStateException("yMax == Integer.MIN_VALUE");
        // Undoes the yMax shift to return the shared south edge row.
        return yMax + 1;
    }

    boolean isCompletelyVisibleOnScreen(int heightInPixels) {
        if (xMin == Integer.MIN_VALUE || xMax == Integer.MIN_VALUE || yMin == Integer.MIN_VALUE || yMax == Integer.MIN_VALUE) return false;
        // Also rejects cells touching the west or bottom screen edge, whose real edge may lie off
        // screen.
        if (xMin <= 0 || yMax >= heightInPixels - 1) return false;
        return true;
    }

    /**
     * Fills four split values per axis: outer bounds at 0 and 3, the middle pair at 1 and 2. Y is
     * filled in reverse because screen y grows southward.
     */
    void getSubCellBoundaries(int[] subXMin, int[] subYMin) {
        // require 2x2 pixels at least
        if (getCellWidth() < 2 || getCellHeight() < 2) throw new IllegalArgumentException("Cannot divide cell with width " + getCellWidth() + " pixels and height " + getCellHeight() + " pixels into four subcells.");
        // x axis divide and round off
        subXMin[0] = xMin;
        // For xMin 10 and xMax 13, 0.5 * 23 - 0.5 = 11, so the halves are 10 to 11 and 12 to 13.
        subXMin[1] = (int) (0.5 * (xMin + xMax) - 0.5);
        subXMin[2] = subXMin[1] + 1;
        subXMin[3] = xMax;
        // y axis divide and round off
        subYMin[3] = yMin;
        subYMin[2] = (int) (0.5 * (yMin + yMax) - 0.5);
        subYMin[1] = subYMin[2] + 1;
        subYMin[0] = yMax;
    }

}
