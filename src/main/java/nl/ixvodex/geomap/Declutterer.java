/*
 * Tracks which pixels of a width by height canvas are taken, so callers can test whether an
 * axis-aligned or rotated rectangle would overlap earlier marks before marking it. allocate must
 * run before any mark or test, because it sizes the row-major bit set in which pixel (x, y) is bit
 * y * width + x; free drops that bit set again. The rotated calls treat (x, y) as the rectangle's
 * centre and build its four corners with getRotatedPoints. They then walk row by row, using the
 * corner edges to find the span of columns the shape covers in each row.
 */
package nl.ixvodex.geomap;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ThreadLocalCache;

public class Declutterer {

    /**
     * One bit-set array per thread, reused across allocate calls and stored together with its
     * memory size.
     */
    private static final ThreadLocalCache<long[]> PIXEL_USED_CACHE = new ThreadLocalCache<long[]>();
    /**
     * Bit y * width + x is set once pixel (x, y) is taken; for width 100, pixel (5, 2) is bit 205.
     */
    private long[] pixelUsed = null;
    private int width = 0;
    private int height = 0;

    public void allocate(final int width, final int height) {
        Arguments.require.notNegative(width).notNegative(height);
        this.width = width;
        this.height = height;
        pixelUsed = createBitSet(width * height);
    }

    private static long[] createBitSet(final int size) {
        final long[] cached = PIXEL_USED_CACHE.get();
        final long[] bitSet = BinaryUtils.createBitSet(size, cached);
        // When the helper hands back the cached array it is already in the cache; otherwise the
        // new array replaces it for this thread.
        if (cached == bitSet) {
            return bitSet;
        }
        PIXEL_USED_CACHE.set(bitSet, MemorySizeUtils.sizeOf(bitSet));
        return bitSet;
    }

    public void free() {
        pixelUsed = null;
    }

    public void markPixelsUsed(int x, int y, final int w, final int h) {
        // A rectangle that reaches past any canvas edge is ignored entirely rather than clipped.
        if (x < 0 || y < 0 || MathUtils.inc(x, w) > width || MathUtils.inc(y, h) > height) {
            return;
        }
        // Bit index of the top-left pixel; each pass adds width to reach the same column one row
        // down.
        int i = (y * width) + x;
        for (int yy = 0; yy < h; yy++) {
            BinaryUtils.setBits(pixelUsed, i, w);
            i += width;
        }
    }

    public boolean isAreaClear(int x, int y, final int w, final int h) {
        // Rectangles outside the canvas and empty rectangles both count as not clear.
        if (x < 0 || y < 0 || x + w > width || y + h > height) {
            return false;
        }

        if (w <= 0 || h <= 0) {
            return false;
        }

        // check the last row first
        int i = ((y + (h - 1)) * width) + x;
        // Because the last row is tested here, the loop below only needs the first h - 1 rows.
        if (BinaryUtils.isAnyBitSet(pixelUsed, i, w)) {
            return false;
        }

        i = (y * width) + x;
        for (int yy = 0; yy < h - 1; yy++) {
            if (BinaryUtils.isAnyBitSet(pixelUsed, i, w)) {
                return false;
            }
            i += width; // move down one row
        }

        return true;
    }

    private static double getXOfPointOnLine(final double x1, final double y1, final double x2, final double y2, final double yp) {
        // Solves the line through (x1, y1) and (x2, y2) for x at height yp; for (0, 0), (2, 4) and
        // yp 2, m is 2, b is 0 and the result is 1.
        final double m = (y1 - y2) / (x1 - x2); // line slope
        final double b = y1 - (m * x1); // line intercept
        return (yp - b) / m; // x = (y - b) / m
    }

    /**
     * Left end of row y relative to the centre: rows above the leftmost corner rpts[1] lie on the
     * edge from the top corner rpts[0], the rest on the edge to the bottom corner rpts[3]; floor
     * rounds outward.
     */
    private static int getMinXOffset(final double[][] rpts, final int y) {
        final double y1 = rpts[1][1];
        final double x1 = rpts[1][0];
        if (y < y1) {
            return MathUtils.floor(getXOfPointOnLine(rpts[0][0], rpts[0][1], x1, y1, y));
        } else {
            return MathUtils.floor(getXOfPointOnLine(rpts[3][0], rpts[3][1], x1, y1, y));
        }
    }

    /**
     * Right end of row y, found the same way from the rightmost corner rpts[2] and rounded outward
     * with ceil.
     */
    private static int getMaxXOffset(final double[][] rpts, final int y) {
        final double y2 = rpts[2][1];
        final double x2 = rpts[2][0];
        if (y < y2) {
            return MathUtils.ceil(getXOfPointOnLine(rpts[0][0], rpts[0][1], x2, y2, y));
        } else {
            return MathUtils.ceil(getXOfPointOnLine(rpts[3][0], rpts[3][1], x2, y2, y));
        }
    }

    /**
     * Rotates (x, y) by rotation radians about the origin.
     */
    private static double[] getRotatedPoint(final double x, final double y, final double rotation) {
        return new double[] { x * Math.cos(rotation) - y * Math.sin(rotation), x * Math.sin(rotation) + y * Math.cos(rotation) };
    }

    /**
     * Returns the corners of a w x h rectangle rotated around its centre, ordered as the corner with the minimum y,
     * the minimum x, the maximum x and the maximum y.
     */
    private static double[][] getRotatedPoints(final int w, final int h, double rotation) {
        final double deg_360 = 2D * Math.PI;
        final double deg_270 = 1.5D * Math.PI;
        final double deg_180 = Math.PI;
        final double deg_90  = .5D * Math.PI;

        // Brings rotation into the 0 to 2 pi range, so the quadrant tests below can pick the
        // corner order.
        if (rotation > deg_360) {
            rotation = rotation % deg_360;
        }
        if (rotation < 0.0D) {
            rotation = (rotation % deg_360) + deg_360;
        }

        final double x1 = -w / 2.0;
        final double y1 = -h / 2.0;
        final double x2 = w / 2.0;
        final double y2 = h / 2.0;

        final double[][] rpts = new double[4][];
        // Each quadrant assigns the four corners so that rpts keeps the order described above for
        // every angle in that quadrant.
        if (rotation < deg_90) {
            rpts[0] = getRotatedPoint(x1,y1,rotation);
            rpts[1] = getRotatedPoint(x1,y2,rotation);
            rpts[2] = getRotatedPoint(x2,y1,rotation);
            rpts[3] = getRotatedPoint(x2,y2,rotation);
        }
        else if (rotation < deg_180) {
            rpts[0] = getRotatedPoint(x1,y2,rotation);
            rpts[1] = getRotatedPoint(x2,y2,rotation);
            rpts[2] = getRotatedPoint(x1,y1,rotation);
            rpts[3] = getRotatedPoint(x2,y1,rotation);
        }
        else if (rotation < deg_270) {
            rpts[0] = getRotatedPoint(x2,y2,rotation);
            rpts[1] = getRotatedPoint(x2,y1,rotation);
            rpts[2] = getRotatedPoint(x1,y2,rotation);
            rpts[3] = getRotatedPoint(x1,y1,rotation);
        }
        else {
            rpts[0] = getRotatedPoint(x2,y1,rotation);
            rpts[1] = getRotatedPoint(x1,y1,rotation);
            rpts[2] = getRotatedPoint(x2,y2,rotation);
            rpts[3] = getRotatedPoint(x1,y2,rotation);
        }
        return rpts;
    }

    /**
     * Marks the pixels covered by a w by h rectangle centred on (x, y) and turned by rotation
     * radians, clipping rows and columns to the canvas.
     */
    public void markPixelsUsed(final int x, final int y, final int w, final int h, final double rotation) {
        // Half the diagonal bounds how far the rotated rectangle can reach from its centre,
        // used for a quick rejection.
        final int max_rad = (int) Math.ceil(Math.hypot(w, h) / 2.0D);

        // For w 3 and h 4 the half diagonal is 2.5, so max_rad is 3; a centre farther than that
        // beyond an edge cannot reach the canvas.
        if (x - max_rad >= width || y - max_rad >= height || x + max_rad < 0 || y + max_rad < 0) {
            return;
        }

        final double[][] rptx = getRotatedPoints(w, h, rotation); // the rotated points

        // Rows run from the top corner rpts[0] down to the bottom corner rpts[3], rounded outward.
        final int minYOffset = MathUtils.floor(rptx[0][1]);
        final int maxYOffset = MathUtils.ceil(rptx[3][1]);

        // Start index of the first row; it is negative while that row lies above the canvas.
        int i = (y + minYOffset) * width; // minimum row
        for(int yOffset = minYOffset; yOffset <= maxYOffset; yOffset++, i += width) { // height loop
            // Rows above the canvas are skipped, but the loop update still adds width, which keeps
            // i at the start of row y + yOffset.
            if (y + yOffset < 0) { continue; }
            if (y + yOffset >= height) break;

            final int minXOffset = getMinXOffset(rptx, yOffset);
            final int maxXOffset = getMaxXOffset(rptx, yOffset);

            // The span is clipped to column 0 on the left and to width on the right; an empty span
            // is skipped.
            int xStart = x + minXOffset;
            if (xStart < 0) xStart = 0;
            int xlen = (x + maxXOffset) - xStart + 1;
            if (xlen <= 0) continue;
            if (xStart + xlen > width) xlen = width - xStart;

            BinaryUtils.setBits(pixelUsed, i + xStart, xlen);
        }
    }

    /**
     * Walks the rows the same way as the rotated markPixelsUsed, but returns false at the first
     * covered pixel and true when no row inside the canvas has one, including when no row lies
     * inside.
     */
    public boolean isAreaClear(final int x, final int y, final int w, final int h, final double rotation) {
        final int max_rad = MathUtils.ceil(Math.hypot(w, h) / 2.0);

        if (x - max_rad > width || y - max_rad > height || x + max_rad < 0 || y + max_rad < 0) {
            // completely outside the declutter canvas
            return false;
        }

        final double[][] rptx = getRotatedPoints(w, h, rotation); // the rotated points

        final int minYOffset = MathUtils.floor(rptx[0][1]);
        final int maxYOffset = MathUtils.ceil(rptx[3][1]);

        int i = (y + minYOffset) * width; // minimum row
        for(int yOffset = minYOffset; yOffset <= maxYOffset; yOffset++, i += width) { // height loop
            if (y + yOffset < 0) { continue; }
            if (y + yOffset >= height) break;

            final int minXOffset = getMinXOffset(rptx, yOffset);
            final int maxXOffset = getMaxXOffset(rptx, yOffset);

            int xStart = x + minXOffset;
            if (xStart < 0) xStart = 0;
            int xlen = (x + maxXOffset) - xStart + 1;
            if (xlen <= 0) continue;

            if (xStart + xlen > width) xlen = width - xStart;

            // Any set bit in the clipped span means the shape overlaps an earlier mark.
            if (BinaryUtils.isAnyBitSet(pixelUsed, i + xStart, xlen)) {
                return false;
            }
        }
        return true;
    }
}
