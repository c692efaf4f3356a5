/*
 * Traces arrow tails through a raster of per-pixel flow directions or vector components,
 * simplifies the traced pixel path and draws it with falling opacity. Both trace methods step
 * about one pixel per iteration from a start pixel and write the visited pixels into caller
 * arrays. drawArrowTail then splits the path into three parts, reduces each with
 * removeRedundantPoints and draws it, rewriting the same arrays in place.
 */
package nl.ixvodex.geomap;

import java.awt.Color;
import java.awt.Graphics2D;

import nl.ixvodex.util.EditableColor;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.MathUtils;

public final class CurvedArrowUtils {

    private CurvedArrowUtils() {
    }

    /**
     * Returns the number of path points stored in xarr and yarr, which must hold pixelCount
     * entries. Tracing stops with the points so far at the raster border or on row or column zero.
     * It returns 0 when a pixel's index lies outside [minIndex, maxIndex) or, unless skipOneWay,
     * when a pixel of transparentColor lies within 7 pixels (checked on every third step).
     */
    public static int calculateCurvedTailFromDirections(int[] cta, int w1, int h1,
                                                        int x1,
                                                        int y1,
                                                        int pixelCount,
                                                        int transparentColor,
                                                        boolean skipOneWay,
                                                        boolean inverse,
                                                        int[] indices,
                                                        int minIndex,
                                                        int maxIndex,
                                                        float[] absDirArr,
                                                        int[] xarr,
                                                        int[] yarr) {
        int pointCount = 0;
        double x = x1;
        double y = y1;
        for (int i = 0; i < pixelCount; i++) {
            if (x1 < 0)
                return pointCount;
            if (x1 >= w1)
                return pointCount;
            if (y1 < 0)
                return pointCount;
            if (y1 >= h1)
                return pointCount;
            // indices maps a pixel to its data index, and minIndex is subtracted to address
            // absDirArr.
            int index = indices[(y1 * w1) + x1];
            if ((index < minIndex) || (index >= maxIndex))
                return 0;
            index -= minIndex;
            if (!skipOneWay && i % 3 == 0 && containsColor(cta, w1, h1, x1, y1, 7, transparentColor))
                return 0;
            if (x1 == 0 || y1 == 0)
                return pointCount;
            xarr[pointCount] = x1;
            yarr[pointCount] = y1;
            pointCount++;
            // Example: a direction of 90 gives 0 degrees, plus 180 when not inverse; the cosine is
            // then -1, so x grows by 1 and y stays put. When inverse, x falls by 1 instead.
            float degrees = 90.0f - absDirArr[index];
            if (!inverse) degrees += 180;
            double radians = Math.toRadians(degrees);
            // Positions accumulate as doubles so that sub-pixel steps add up; rounding happens
            // only when choosing the next pixel.
            x -= Math.cos(radians);
            y += Math.sin(radians);
            x1 = MathUtils.round(x);
            y1 = MathUtils.round(y);
        }
        return pointCount;
    }

    /**
     * Same tracing and stop rules as calculateCurvedTailFromDirections, but each step follows the
     * normalised vector (vx, vy) at the pixel.
     */
    public static int calculateCurvedTailFromUV(int[] pixelsArray,
                                                int w1, int h1,
                                                int x1, int y1,
                                                int pixelCount,
                                                int transparentColor,
                                                boolean skipOneWay,
                                                boolean inverse,
                                                int[] indices,
                                                int minIndex,
                                                int maxIndex,
                                                float[] unitsVxArr,
                                                float[] unitsVyArr,
                                                int[] xArr,
                                                int[] yArr) {
        int pointCount = 0;
        double dX = x1;
        double dY = y1;
        for (int i = 0; i < pixelCount; i++) {
            if (x1 < 0) return pointCount;
            if (x1 >= w1) return pointCount;
            if (y1 < 0) return pointCount;
            if (y1 >= h1) return pointCount;
            int index = indices[y1 * w1 + x1];
            if (index < minIndex || index >= maxIndex) return 0;
            index -= minIndex;
            if (!skipOneWay && i % 3 == 0 && containsColor(pixelsArray, w1, h1, x1, y1, 7, transparentColor))
                return 0;
            if (x1 == 0 || y1 == 0)
                return pointCount;
            xArr[pointCount] = x1;
            yArr[pointCount] = y1;
            pointCount++;
            float vx = unitsVxArr[index];
            float vy = unitsVyArr[index];
            // Dividing by the length makes each step one pixel long, and the negative sign when
            // not inverse reverses it.
            double size = Math.sqrt(vx * vx + vy * vy);
            if (!inverse)
                size = -size;
            // Example: vx 3, vy 4, not inverse: size is -5, so dX grows by 0.6 and dY falls by
            // 0.8.
            dX -= vx / size;
            dY += vy / size;
            x1 = MathUtils.round(dX);
            y1 = MathUtils.round(dY);
        }
        return pointCount;
    }

    /**
     * Return true if the square with radius r around x, y contains the target color
     */
    private static boolean containsColor(int[] cta, int w, int h, int x, int y, int r, int targetColor) {
        // The window is clamped to the raster, so with r 7 it spans at most 15x15 pixels.
        int ix1 = Math.max(x - r, 0);
        int ix2 = Math.min(x + r, w - 1);
        int iy1 = Math.max(y - r, 0);
        int iy2 = Math.min(y + r, h - 1);
        int ls=ix2-ix1+1;
        int i = iy1 * w + ix1;
        for (int iy = iy1; iy <= iy2; iy++)
        {
            if (containsColor(cta, i, ls, targetColor))
                return true;
            i += w;
        }
        return false;
    }

    /**
     * Scans ls consecutive entries from start, that is, one row of the window.
     */
    private static boolean containsColor(int[] pixels, int start, int ls, int targetColor) {
        int ie=start+ls;
        for(int ii=start;ii<ie;ii++)
        {
            if (pixels[ii] == targetColor)
                return true;
        }
        return false;
    }

    /**
     * Remove redundant points from pixel lines.
     *
     * @param x Coordinates of pixel line start points
     * @param y Coordinates of pixel line start points
     * @return The nr of x, y pairs that remain
     */
    public static int removeRedundantPoints(int[] x, int[] y, int count) {
        // Paths of two points or fewer are already minimal.
        if (count <= 2) return count;

        // For almost straight lines return only start and end
        if (isAlmostStraightLine(x, y, count)) {
            // Keeps only the first and last point.
            x[1] = x[count - 1];
            y[1] = y[count - 1];
            return 2;
        }

        // Remove colinear segments
        int newCount = 0;
        // A point is kept only when the step that reaches it differs from the previous step, and
        // repeated points are skipped. Example: (0,0),(1,0),(2,0),(3,0),(3,1),(3,2),(3,3) is not
        // almost straight and becomes (0,0),(3,0),(3,3), so 3 is returned.
        int x0 = x[0];
        int y0 = y[0];
        int xDir0 = 0;
        int yDir0 = 0;
        for (int i = 1; i < count; i++) {
            int x1 = x[i];
            int y1 = y[i];
            int xDir = x1 - x0;
            int yDir = y1 - y0;
            if (xDir == 0 && yDir == 0)
                continue;
            if (xDir != xDir0 || yDir != yDir0)
                newCount++;
            x0 = x1;
            y0 = y1;
            xDir0 = xDir;
            yDir0 = yDir;
            // newCount never exceeds i, so a write never lands on an entry that is still unread.
            if (newCount != i) {
                x[newCount] = x1;
                y[newCount] = y1;
            }
        }
        return newCount + 1;
    }

    /**
     * Return true if line ends are almost connected by a straight line
     */
    public static boolean isAlmostStraightLine(int[] x, int[] y, int count) {
        // Compares each point with the point at the same fraction along the straight line between
        // the ends; any deviation above one pixel in x or y fails.
        double xStart = x[0];
        double yStart = y[0];
        double xEnd = x[count - 1];
        double yEnd = y[count - 1];
        double xDir = xEnd - xStart;
        double yDir = yEnd - yStart;
        for (int i = 0; i < count; i++) {
            int x1 = x[i];
            int y1 = y[i];
            double factor = i / (double) (count - 1);
            if (Math.abs(x1 - (xStart + factor * xDir)) > 1)
                return false;
            if (Math.abs(y1 - (yStart + factor * yDir)) > 1)
                return false;
        }
        return true;
    }

    /**
     * Draw the tail in three parts: opaque, fading and faint
     */
    static void drawArrowTail(int[] x, int[] y, int count, EditableColor color, Graphics2D g) {
        // Example for 30 points: points 0 to 10 are drawn opaque. Chunks of up to 5 points then
        // start every 4 points, sharing an end point, with alpha 224, 162 and 99 at 10, 14 and 18.
        // Points 20 to 29 are drawn with alpha 100.
        int p1 = (count / 3);
        drawArrowTailPart(x, y, 0, p1 + 1, g, color, 255);
        int p2 = (count * 2 / 3);
        for (int p = p1; p < p2; p += 4) {
            int alpha = 255 - 156 * Math.min(p - p1 + 2, p2 - p1) / (p2 - p1);
            drawArrowTailPart(x, y, p, Math.min(5, p2 - p + 1), g, color, alpha);
        }
        int p3=(count - p2);
        drawArrowTailPart(x, y, p2, p3, g, color, 100);
        // The colour object is changed in place, so its alpha is restored for the caller.
        color.setAlpha(255);
    }

    /**
     * Moves the part's points to the start of the arrays, which changes the caller's arrays;
     * drawArrowTail reads the parts in increasing offset order.
     */
    private static void drawArrowTailPart(int[] x, int[] y, int offset, int count, Graphics2D g, EditableColor color, int alpha) {
        if (offset > 0) {
            IntArrayUtils.arraycopy(x, offset, x, 0, count);
            IntArrayUtils.arraycopy(y, offset, y, 0, count);
        }
        int ic = removeRedundantPoints(x, y, count);
        color.setAlpha(alpha);
        g.setColor(Color.BLACK);
        g.setColor(color);
        if (ic == 2) {
            g.drawLine(x[0], y[0], x[1], y[1]);
        } else {
            g.drawPolyline(x, y, ic);
        }
    }
}
