/*
 * Estimates velocity components for each pixel of a screen grid from per-cell water levels and
 * per-link values of a quadtree of cells. Every pixel array is row-major with index y *
 * screenWidthPx + x, and all steps share these arrays. Cell levels are painted onto pixels and
 * clamped to the bottom, then turned into a wet mask and into wet cross sections on pixel edges.
 * Link values are spread over each visible cell's boundary in proportion to those cross sections.
 * Each cell is then split recursively into four sub-cells, whose internal edges get fluxes
 * balanced against the sub-cells' wet pixel counts, and small cells end by interpolating u and v
 * linearly over their pixels.
 */
package nl.ixvodex.geomap;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class QuadtreeSubgridUtils {

    /**
     * Holds only static methods, so no instance is ever created.
     */
    private QuadtreeSubgridUtils() {
    }

    /**
     * Cells whose pixel width or height is at or below this are interpolated instead of split;
     * e.g. a 12 by 8 cell is split, while a 12 by 5 cell is not.
     */
    private static final int RECURSION_MIN_CELL_SIZE_PIXELS = 5;
    private static final Logger log = LogManager.getLogger();

    /**
     * Overwrites all output arrays, and the call order matters because each step reads arrays the
     * previous step filled. Pixel arrays need screenWidthPx * screenHeightPx entries, and links is
     * indexed [row][cell] with at least eight rows, since storeLinkValues reads rows 0 to 7 for
     * each cell index.
     */
    public static void determineSubgridVelocities(
            float[] pixelBottomLevels,
            float[] waterLevels,
            float screenHeight,
            float screenWidth,
            int[][] links,
            float[] waterLevelValues,
            QuadtreeCellPixelExtent[] extents,
            int screenWidthPx,
            int screenHeightPx,
            float[] pixelWaterLevels,
            boolean[] wetPixels,
            float[] fluxX,
            float[] fluxY,
            float[] crossX,
            float[] crossY,
            float[] velocityU,
            float[] velocityV
    ) {

        // NaN marks pixels that no visible cell or recursion step reaches; crossX and crossY are
        // not filled because determineWetCrossSections writes every entry.
        Arrays.fill(pixelWaterLevels, Float.NaN);
        Arrays.fill(velocityU, Float.NaN);
        Arrays.fill(velocityV, Float.NaN);
        Arrays.fill(fluxX, Float.NaN);
        Arrays.fill(fluxY, Float.NaN);

        determinePixelWaterLevels(waterLevels, extents, screenWidthPx,
                screenHeightPx, pixelWaterLevels);

        // Must run before the wet test, so that uncovered pixels still holding NaN and pixels
        // whose level is under the bottom get zero depth instead of NaN or a negative depth.
        setWaterLevelEqualToBottomElevationForDryCells(pixelBottomLevels, pixelWaterLevels);

        determineWetPixels(pixelBottomLevels, pixelWaterLevels, wetPixels);

        determineWetCrossSections(pixelBottomLevels, pixelWaterLevels,
                screenHeight, screenWidth, crossX, crossY, screenWidthPx,
                screenHeightPx);

        startRecursion(links, waterLevelValues, extents, screenWidthPx, screenHeightPx,
                wetPixels, fluxX, fluxY, crossX, crossY, velocityU, velocityV);
    }

    /**
     * Copies each completely visible cell's level onto every pixel of its inclusive xMin..xMax by
     * yMin..yMax rectangle. Other pixels keep NaN, and where rectangles overlap, the cell with the
     * higher index wins.
     */
    private static void determinePixelWaterLevels(
            float[] waterLevels,
            QuadtreeCellPixelExtent[] extents,
            int screenWidthPx,
            int screenHeightPx,
            float[] pixelWaterLevels
    ) {
        for (int i = 0; i < extents.length; i++) {
            QuadtreeCellPixelExtent extent = extents[i];
            if (!extent.isCompletelyVisibleOnScreen(screenHeightPx)) {
                continue;
            }

            final int xMin = extent.xMin;
            final int xMax = extent.xMax;
            final int yMin = extent.yMin;
            final int yMax = extent.yMax;

            final float waterLevel = waterLevels[i];
            // index starts at the cell's first pixel and advances one row per y step, and k then
            // walks along that row.
            for (int y = yMin, index = (yMin * screenWidthPx + xMin); y <= yMax; y++, index += screenWidthPx) {
                for (int x = xMin, k = index; x <= xMax; x++, k++) {
                    pixelWaterLevels[k] = waterLevel;
                }
            }
        }
    }

    /**
     * Afterwards every pixel's level is at least its bottom; e.g. a level of 0.8 over a bottom of
     * 1.0 becomes 1.0, giving zero depth.
     */
    private static void setWaterLevelEqualToBottomElevationForDryCells(float[] pixelBottomLevels, float[] pixelWaterLevels) {
        for (int i = 0; i < pixelWaterLevels.length; i++) {
            if (Float.isNaN(pixelWaterLevels[i]) || pixelWaterLevels[i] < pixelBottomLevels[i])
                pixelWaterLevels[i] = pixelBottomLevels[i];
        }
    }

    private static void determineWetPixels(float[] pixelBottomLevels, float[] pixelWaterLevels, boolean[] wetPixels) {
        for (int i = 0; i < wetPixels.length; i++) {
            // A pixel is wet only if its depth exceeds 0.001; a level of 1.0005 over a bottom of
            // 1.0 stays dry.
            wetPixels[i] = (pixelWaterLevels[i] - pixelBottomLevels[i] > 0.001f);
        }
    }

    /**
     * crossX[z] is the wet height of the edge between pixel z and z + 1, scaled by screenWidth,
     * and crossY[z] is that of the edge between z and the pixel one row earlier, scaled by
     * screenHeight. The wet height is the higher level minus the higher bottom; e.g. levels 2.0
     * and 1.5 over bottoms 1.0 and 1.2 give 2.0 - 1.2 = 0.8. With levels clamped to bottoms, it is
     * never negative for non-NaN input.
     */
    private static void determineWetCrossSections(
            float bottomElevations[],
            float waterLevels[],
            float screenHeight,
            float screenWidth,
            float crossX[],
            float crossY[],
            int screenWidthPx,
            int screenHeightPx
    ) {
        // The last pixel of the first row has neither a right neighbour nor a row above, so both
        // of its values are NaN.
        int ixy = screenWidthPx - 1;
        crossX[ixy] = Float.NaN;
        crossY[ixy] = Float.NaN;
        // First row: no earlier row exists, so crossY is NaN.
        for (int i = 0; i < screenWidthPx - 1; i++) {
            float v0 = waterLevels[i];
            float v1 = waterLevels[i + 1];
            float z0 = bottomElevations[i];
            float z1 = bottomElevations[i + 1];
            float depth = (Math.max(v0, v1) - Math.max(z0, z1));
            crossX[i] = depth * screenWidth;
            crossY[i] = Float.NaN;
        }
        // Last column of every later row: there is no right neighbour, so crossX is NaN.
        for (int i = 2 * screenWidthPx - 1; i < crossY.length; i += screenWidthPx) {
            float v0 = waterLevels[i];
            float v1 = waterLevels[i - screenWidthPx];
            float z0 = bottomElevations[i];
            float z1 = bottomElevations[i - screenWidthPx];
            float depth = (Math.max(v0, v1) - Math.max(z0, z1));
            crossX[i] = Float.NaN;
            crossY[i] = depth * screenHeight;
        }
        // k is the first pixel of row j, and every pixel of the row except the last gets both
        // cross sections.
        for (int j = 1, k = screenWidthPx; j < screenHeightPx; j++, k += screenWidthPx) {
            for (int i = 0, z = k; i < screenWidthPx - 1; i++, z++) {
                float v0 = waterLevels[z];
                float v1 = waterLevels[z + 1];
                float v2 = waterLevels[z - screenWidthPx];
                float z0 = bottomElevations[z];
                float z1 = bottomElevations[z + 1];
                float z2 = bottomElevations[z - screenWidthPx];
                crossX[z] = (Math.max(v0, v1) - Math.max(z0, z1)) * screenWidth;
                crossY[z] = (Math.max(v0, v2) - Math.max(z0, z2)) * screenHeight;
            }
        }
    }


    /**
     * The boundary fluxes of every visible cell are stored before any recursion starts, because
     * each recursion reads them through getExternalDischarges.
     */
    private static void startRecursion(
            int[][] linkPerCellIndex,
            float[] values,
            QuadtreeCellPixelExtent[] extents,
            int screenWidthPx,
            int screenHeightPx,
            boolean[] wetPixels,
            float[] fluxX,
            float[] fluxY,
            float[] crossX,
            float[] crossY,
            float[] velocityU,
            float[] velocityV
    ) {
        storeLinkValues(getLinkValues(linkPerCellIndex, values), extents,
                screenWidthPx, screenHeightPx, fluxX, fluxY, crossX, crossY);
        for (QuadtreeCellPixelExtent extent : extents) {
            if (extent.isCompletelyVisibleOnScreen(screenHeightPx)) {
                recursion(extent,
                        screenWidthPx, wetPixels, fluxX, fluxY,
                        crossX, crossY, velocityU, velocityV, 1);
            }
        }
    }

    /**
     * Turns the link index table into values, giving NaN where the index is -1. The result has the
     * shape of links, with the column count taken from links[0], so links must have at least one
     * row.
     */
    private static float[][] getLinkValues(int[][] links, float[] values) {
        int n = links.length;
        int m = links[0].length;
        float[][] linkValues = new float[n][m];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                int k = links[i][j];
                linkValues[i][j] = k == -1 ? Float.NaN : values[k];
            }
        }
        return linkValues;
    }

    /**
     * For each visible cell at least 2 pixels wide and high, spreads its eight link values over
     * its boundary, two per side and one per sub-cell half. Each boundary pixel's flux is the link
     * value times that pixel's cross section. Cells that are skipped keep NaN on their edges from
     * the initial fill, unless another cell writes those pixels.
     */
    private static void storeLinkValues(
            float[][] linkValues,
            QuadtreeCellPixelExtent[] extents,
            int screenWidthPx,
            int screenHeightPx,
            float[] fluxX,
            float[] fluxY,
            float crossX[],
            float[] crossY
    ) {
        int n = linkValues[0].length;
        for (int i = 0; i < n; i++) {
            QuadtreeCellPixelExtent extent = extents[i];
            if (!extent.isCompletelyVisibleOnScreen(screenHeightPx))
                continue;
            final int cellWidth = extent.getCellWidth();
            final int cellHeight = extent.getCellHeight();
            if (cellWidth < 2 || cellHeight < 2)
                continue;

            final int[] xSubCellBoundaries = new int[4];
            final int[] ySubCellBoundaries = new int[4];
            extent.getSubCellBoundaries(xSubCellBoundaries, ySubCellBoundaries);

            final float f1l = linkValues[0][i];
            final float f1r = linkValues[1][i];
            final float f2l = linkValues[2][i];
            final float f2r = linkValues[3][i];
            final float f3b = linkValues[4][i];
            final float f3t = linkValues[5][i];
            final float f4b = linkValues[6][i];
            final float f4t = linkValues[7][i];

            // Row 0 of f1 holds the values for the west column (links 6 and 7), and row 1 holds
            // those for the column cellWidth to the right (links 3 and 2), each by y-half.
            float[][] f1 = new float[2][2];
            f1[0][0] = f4b;
            f1[0][1] = f4t;
            f1[1][0] = f2r;
            f1[1][1] = f2l;

            // Column 0 of f2 goes on the getSouthCellEdgeY row (links 5 and 4 by x-half), and
            // column 1 goes on the row cellHeight rows earlier (links 0 and 1).
            float[][] f2 = new float[2][2];
            f2[0][0] = f3t;
            f2[0][1] = f1l;
            f2[1][0] = f3b;
            f2[1][1] = f1r;

            final int cellLeft = extent.getWestCellEdgeX();
            // The loop runs from the odd entry of ySubCellBoundaries to the even one, so each y
            // pair must hold its smaller row at the odd index.
            for (int i2 = 0; i2 < 2; i2++) {
                for (int j = ySubCellBoundaries[2 * i2 + 1] * screenWidthPx + cellLeft,
                             end = ySubCellBoundaries[2 * i2] * screenWidthPx + cellLeft; j <= end; j += screenWidthPx) {
                    fluxX[j] = f1[0][i2] * crossX[j];
                    fluxX[j + cellWidth] = f1[1][i2] * crossX[j + cellWidth];
                }
            }

            final int cellTop = extent.getSouthCellEdgeY();
            for (int j2 = 0; j2 < 2; j2++) {
                for (int j = xSubCellBoundaries[2 * j2] + cellTop * screenWidthPx,
                             end = xSubCellBoundaries[2 * j2 + 1] + cellTop * screenWidthPx; j <= end; j++) {
                    fluxY[j] = f2[j2][0] * crossY[j];
                    fluxY[j - cellHeight * screenWidthPx] = f2[j2][1] * crossY[j - cellHeight * screenWidthPx];
                }
            }
        }
    }

    /**
     * Each split adds one level. Every call first decides whether to stop, and only cells that are
     * split pass work on to their four sub-cells.
     */
    private static void recursion(
            QuadtreeCellPixelExtent extent,
            int screenWidthPx,
            boolean[] wetPixels,
            float[] fluxX,
            float[] fluxY,
            float[] crossX,
            float[] crossY,
            float[] velocityU,
            float[] velocityV,
            int level
    ) {
        final int w = extent.getCellWidth();
        final int h = extent.getCellHeight();

        final float hStar = RECURSION_MIN_CELL_SIZE_PIXELS;

        // E.g. a 6 by 5 cell stops and is interpolated, while a 6 by 6 cell is split; empty
        // extents get nothing.
        if (w <= hStar || h <= hStar || w < 2 || h < 2) {
            if (w > 0 && h > 0) {
                interpolateUVValuesOnPixelCenters(extent,
                        screenWidthPx, wetPixels, fluxX, fluxY,
                        crossX, crossY, velocityU, velocityV);
            }
            return;
        }

        final int recursionLevelMax = 20;
        // Beyond 20 levels the cell gets no velocities, so its pixels stay NaN.
        if (level > recursionLevelMax) {
            if (log.isDebugEnabled()) {
                log.debug("Warning: runaway recursion in quadtreeSubgridVelocitiesLayer"
                        + " level=" + level
                        + " xMin=" + extent.xMin
                        + " xMax=" + extent.xMax
                        + " yMin=" + extent.yMin
                        + " yMax=" + extent.yMax
                );
            }
            return;
        }

        // split the cell into four sub cells and distribute the discharges over the internal edges
        final int[] xSubCellBoundaries = new int[4];
        final int[] ySubCellBoundaries = new int[4];
        extent.getSubCellBoundaries(xSubCellBoundaries, ySubCellBoundaries);

        final int[][] wetPixelsPerSubCell = new int[2][2];
        final int n = getNumberOfWetPixels(wetPixels, xSubCellBoundaries, ySubCellBoundaries,
                screenWidthPx, wetPixelsPerSubCell);

        final float[][] q = new float[2][2];
        final float[][] r = new float[2][2];
        getExternalDischarges(fluxX, fluxY, extent, xSubCellBoundaries, ySubCellBoundaries,
                screenWidthPx, q, r);

        final float[] s = new float[2];
        final float[] t = new float[2];
        final float sum = getInternalCrossSections(crossX, crossY, xSubCellBoundaries,
                ySubCellBoundaries, screenWidthPx, s, t);

        final float[] qp = new float[2];
        final float[] rp = new float[2];
        calculateInternalDischarges(q, r, s, t, sum, wetPixelsPerSubCell,
                n, qp, rp);

        // Any NaN among the external discharges, such as one from a -1 link, makes uBarMean and
        // therefore fMinus NaN. The cell is then abandoned, and its pixels keep NaN velocities.
        if (Float.isNaN(rp[1])) {
            return;
        }

        // Internal fluxes are written before recursing, because the sub-cells read fluxX and fluxY
        // along their own edges.
        storeInternalDischarges(qp, rp, s, t, xSubCellBoundaries,
                ySubCellBoundaries, screenWidthPx, fluxX, fluxY, crossX, crossY);

        // Builds each sub-cell from one left/right pair of xSubCellBoundaries and one pair of
        // ySubCellBoundaries.
        for (int i = 0; i < 2; i++) {
            int left = xSubCellBoundaries[2 * i];
            int right = xSubCellBoundaries[2 * i + 1];
            for (int j = 0; j < 2; j++) {
                int top = ySubCellBoundaries[2 * j + 1];
                int bottom = ySubCellBoundaries[2 * j];
                recursion(new QuadtreeCellPixelExtent(left, right, top, bottom),
                        screenWidthPx, wetPixels, fluxX, fluxY, crossX,
                        crossY, velocityU, velocityV, level + 1);
            }
        }
    }

    /**
     * Counts the wet pixels of each sub-cell over inclusive bounds, indexed [x-half][y-half], and
     * returns their total. Counts are added to the array, so it must start at zero.
     */
    private static int getNumberOfWetPixels(
            boolean[] wetPixels,
            int[] xSubCellBoundaries,
            int[] ySubCellBoundaries,
            int screenWidthPx,
            int[][] wetPixelsPerSubCell
    ) {
        int n = 0;
        for (int i = 0; i < 2; i++) {
            int left = xSubCellBoundaries[2 * i];
            int right = xSubCellBoundaries[2 * i + 1];
            for (int j = 0; j < 2; j++) {
                int top = ySubCellBoundaries[2 * j + 1];
                int bottom = ySubCellBoundaries[2 * j];
                for (int r = top, k = top * screenWidthPx + left; r <= bottom;
                     r++, k += screenWidthPx) {
                    for (int c = left, k2 = k; c <= right; c++, k2++)
                        if (wetPixels[k2])
                            wetPixelsPerSubCell[i][j]++;
                }
                n += wetPixelsPerSubCell[i][j];
            }
        }
        return n;
    }

    /**
     * Sums the stored boundary fluxes by half. q[0][i] covers the west column and q[1][i] the
     * column cellWidth to its right, for y-half i. r[i][0] covers the getSouthCellEdgeY row and
     * r[i][1] the row cellHeight rows earlier, for x-half i. Sums are added to q and r, so both
     * must start at zero, and a single NaN pixel flux makes its sum NaN.
     */
    private static void getExternalDischarges(
            float[] fluxX,
            float[] fluxY,
            QuadtreeCellPixelExtent extent,
            int[] xSubCellBoundaries,
            int[] ySubCellBoundaries,
            int screenWidthPx,
            float[][] q,
            float[][] r
    ) {
        final int cellWidth = extent.getCellWidth();
        final int cellHeight = extent.getCellHeight();
        final int cellLeft = extent.getWestCellEdgeX();
        final int cellTop = extent.getSouthCellEdgeY();

        for (int i = 0; i < 2; i++) {
            int q1b = ySubCellBoundaries[2 * i + 1];
            int q1t = ySubCellBoundaries[2 * i];
            for (int q1j = q1b * screenWidthPx + cellLeft, end = q1t * screenWidthPx + cellLeft;
                 q1j <= end; q1j += screenWidthPx) {
                q[0][i] += fluxX[q1j];
                q[1][i] += fluxX[q1j + cellWidth];
            }
        }


        for (int i = 0; i < 2; i++) {
            int r1l = xSubCellBoundaries[2 * i];
            int r1r = xSubCellBoundaries[2 * i + 1];
            for (int j = cellTop * screenWidthPx + r1l, end = cellTop * screenWidthPx + r1r;
                 j <= end; j++) {
                r[i][0] += fluxY[j];
                r[i][1] += fluxY[j - cellHeight * screenWidthPx];
            }
        }
    }

    /**
     * s[i] sums crossX down column xSubCellBoundaries[1] for y-half i, and t[i] sums crossY along
     * row ySubCellBoundaries[1] for x-half i. The returned total is floored at 0.001 so it can be
     * divided by; e.g. an all-dry cell returns 0.001 rather than 0.
     */
    private static float getInternalCrossSections(
            float[] crossX,
            float[] crossY,
            int[] xSubCellBoundaries,
            int[] ySubCellBoundaries,
            int screenWidthPx,
            float[] s,
            float[] t
    ) {
        float sum = 0f;
        int a = xSubCellBoundaries[1];
        for (int i = 0; i < 2; i++) {
            int bl = ySubCellBoundaries[2 * i + 1];
            int br = ySubCellBoundaries[2 * i];
            for (int j = bl * screenWidthPx + a, end = br * screenWidthPx + a;
                 j <= end; j += screenWidthPx)
                s[i] += crossX[j];
            sum += s[i];
        }

        int b = ySubCellBoundaries[1];
        for (int i = 0; i < 2; i++) {
            int bl = xSubCellBoundaries[2 * i];
            int br = xSubCellBoundaries[2 * i + 1];
            for (int j = b * screenWidthPx + bl, end = b * screenWidthPx + br;
                 j <= end; j++)
                t[i] += crossY[j];
            sum += t[i];
        }

        return Math.max(0.001f, sum);
    }

    /**
     * uBarMean is the signed sum of the external discharges divided by the wet pixel count,
     * floored at 0.001. Each qStar is one sub-cell's share of it, corrected by that sub-cell's
     * external discharges. fMinus splits the remainder using the fractions s[1]/sum and t[1]/sum.
     * Example: q = {{2,2},{1,1}}, r all 0, one wet pixel per sub-cell, s[1] = t[1] = 1 and sum = 4
     * give uBarMean 0.5, qStar1t = qStar0b = -1.5, qStar0t = 1.5 and fMinus 0, so qp = {1.5, 1.5}
     * and rp = {0, 0}.
     */
    private static void calculateInternalDischarges(
            float[][] q,
            float[][] r,
            float[] s,
            float[] t,
            float sum,
            int[][] wetPixelsPerSubCell,
            int n,
            float[] qp,
            float[] rp
    ) {
        float uBarMean = (q[0][0] + q[0][1]
                - q[1][0] - q[1][1] + r[0][0] + r[1][0] - r[0][1] - r[1][1])
                / Math.max(0.001f, n);

        float qStar1t = uBarMean * wetPixelsPerSubCell[0][0] - q[0][0] - r[0][0];
        float qStar0b = uBarMean * wetPixelsPerSubCell[0][1] - q[0][1] + r[0][1];
        float qStar0t = uBarMean * wetPixelsPerSubCell[1][1] + q[1][1] + r[1][1];

        float fMinus = 0.5f
                * (s[1] * qStar1t / sum + qStar0t + qStar0b
                + t[1] * qStar0t / sum);

        float qp1b = -qStar1t - qStar0b - qStar0t + fMinus;
        float qp1t = qStar0b + qStar0t - fMinus;
        float qp0t = qStar0t - fMinus;

        qp[0] = qp1b;
        qp[1] = qp0t;
        rp[0] = qp1t;
        rp[1] = fMinus;
    }

    /**
     * Each half's discharge is divided by its cross-section sum to get kappa, and each pixel flux
     * is kappa times its cross section. The pixels of a half therefore add up to its discharge
     * whenever that sum is at least 0.001; e.g. qp[0] = 1.5 over s[0] = 3 gives kappa 0.5, so a
     * pixel with cross section 1 gets 0.5.
     */
    private static void storeInternalDischarges(float[] qp,
                                                float[] rp,
                                                float[] s,
                                                float[] t,
                                                int[] xSubCellBoundaries,
                                                int[] ySubCellBoundaries,
                                                int screenWidthPx,
                                                float[] fluxX,
                                                float[] fluxY,
                                                float[] crossX,
                                                float[] crossY
    ) {

        final float[] kappaX = new float[2];
        kappaX[0] = qp[0] / Math.max(0.001f, s[0]);
        kappaX[1] = qp[1] / Math.max(0.001f, s[1]);
        int a = xSubCellBoundaries[1];
        for (int i = 0; i < 2; i++) {
            int bl = ySubCellBoundaries[2 * i + 1];
            int br = ySubCellBoundaries[2 * i];
            for (int j = bl * screenWidthPx + a, end = br * screenWidthPx + a;
                 j <= end; j += screenWidthPx) {
                fluxX[j] = kappaX[i] * crossX[j];
            }
        }


        final float[] kappaY = new float[2];
        kappaY[0] = rp[0] / Math.max(0.001f, t[0]);
        kappaY[1] = rp[1] / Math.max(0.001f, t[1]);

        int b = ySubCellBoundaries[1];
        for (int i = 0; i < 2; i++) {
            int bl = xSubCellBoundaries[2 * i];
            int br = xSubCellBoundaries[2 * i + 1];
            for (int j = b * screenWidthPx + bl, end = b * screenWidthPx + br;
                 j <= end; j++) {
                fluxY[j] = kappaY[i] * crossY[j];
            }
        }
    }

    /**
     * On each of the four sides, the flux total is divided by the cross-section total (floored at
     * 0.001). u and v are then interpolated linearly between opposite sides at pixel centres, and
     * dry pixels get NaN.
     */
    private static void interpolateUVValuesOnPixelCenters(QuadtreeCellPixelExtent extent,
                                                          int screenWidthPx,
                                                          boolean[] wetPixels, float[] fluxX, float[] fluxY,
                                                          float[] crossX, float[] crossY, float[] velocityU, float[] velocityV
    ) {
        final int xMin = extent.xMin;
        final int xMax = extent.xMax;
        final int yMin = extent.yMin;
        final int yMax = extent.yMax;


        float totalFluxX = 0f;
        float totalCrossXWest = 0f;
        for (int i = yMin, k = yMin * screenWidthPx + extent.getWestCellEdgeX();
             i <= yMax; i++, k += screenWidthPx) {
            totalFluxX += fluxX[k];
            totalCrossXWest += crossX[k];
        }

        final float averageFluxXWest = totalFluxX / Math.max(0.001f, totalCrossXWest);

        totalFluxX = 0f;
        float totalCrossXEast = 0f;
        for (int i = yMin, k = yMin * screenWidthPx + xMax; i <= yMax; i++, k += screenWidthPx) {
            totalFluxX += fluxX[k];
            totalCrossXEast += crossX[k];
        }

        final float averageFluxXEast = totalFluxX / Math.max(0.001f, totalCrossXEast);

        float totalFluxY = 0f;
        float totalCrossYNorth = 0f;
        for (int i = xMin, k = yMin * screenWidthPx + xMin; i <= xMax; i++, k++) {
            totalFluxY += fluxY[k];
            totalCrossYNorth += crossY[k];
        }

        final float averageFluxYNorth = totalFluxY / Math.max(0.001f, totalCrossYNorth);

        totalFluxY = 0f;
        float totalCrossYSouth = 0f;
        for (int i = xMin, k = extent.getSouthCellEdgeY() * screenWidthPx + xMin; i <= xMax; i++, k++) {
            totalFluxY += fluxY[k];
            totalCrossYSouth += crossY[k];
        }

        final float averageFluxYSouth = totalFluxY / Math.max(0.001f, totalCrossYSouth);

        // The width is positive here, because recursion calls this method only for w > 0 and h >
        // 0.
        final float duDx = (averageFluxXEast - averageFluxXWest) / extent.getCellWidth();
        final float uW = averageFluxXWest;

        // Column c gets uW + (c + 0.5) * duDx; e.g. west 1, east 3 and width 4 give 1.25, 1.75,
        // 2.25 and 2.75.
        float u = uW + 0.5f * duDx;
        for (int i = xMin, k = yMin * screenWidthPx + xMin; i <= xMax; i++, k++, u += duDx) {
            for (int j = yMin, l = k; j <= yMax; j++, l += screenWidthPx) {
                velocityU[l] = wetPixels[l] ? u : Float.NaN;
            }
        }

        final float dvDy = (averageFluxYNorth - averageFluxYSouth) / extent.getCellHeight();
        final float vN = averageFluxYNorth;

        // Row r gets vN - (r + 0.5) * dvDy; e.g. north 2, south 0 and height 4 give 1.75, 1.25,
        // 0.75 and 0.25.
        float v = vN - 0.5f * dvDy;
        for (int j = yMin, k = yMin * screenWidthPx + xMin; j <= yMax; j++, k += screenWidthPx, v -= dvDy) {
            for (int i = xMin, l = k; i <= xMax; i++, l++) {
                velocityV[l] = wetPixels[l] ? v : Float.NaN;
            }
        }
    }

}
