package nl.ixvodex.geomap;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.proj.Cylindrical;

import java.awt.Point;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.GeoPointUtils;

/**
 * Speeds up conversions between geographic coordinates and pixels of a {@link Cylindrical} projection by caching the
 * latitudes of rows of pixels and the last converted coordinates.
 */
public class CylindricalProjectionAccelerator implements ProjectionAccelerator {
    /* Projection. */
    private final Cylindrical projection;

    /* Attributes computed for the last latitude, used as cache. */
    /** Latitudes (in degrees) at start and end of each row. */
    private double[] lats = Clasz.doubles.emptyArray();
    /** Number of rows, lats.length - 1. */
    private int rows = -1;
    /** Maximum latitude (in degrees) of the rows, upper latitude. */
    private double maxLat = Double.NaN;
    /** Minimum latitude (in degrees) of the rows, lower latitude. */
    private double minLat = Double.NaN;
    /** Minimum longitude. */
    private double minLon = Double.NaN;
    /** Maximum longitude. */
    private double maxLon = Double.NaN;
    /** Maximum latitude (in degrees) on map, upper latitude. */
    private double visibleMaxLat = Double.NaN;
    /** Minimum latitude (in degrees) on map, lower latitude. */
    private double visibleMinLat = Double.NaN;
    /** Minimum longitude on map, left longitude. */
    private double visibleMinLon = Double.NaN;
    /** Maximum longitude on map, right longitude. */
    private double visibleMaxLon = Double.NaN;

    /* Priorly computed last stuff, used as cache. */
    /** Last latitude seen by forward() and inverse(). */
    private double lastLat = Double.NaN;
    /** Last longitude seen by forward() and inverse(). */
    private double lastLon = Double.NaN;
    /** Last x pixel seen by forward() and inverse(). */
    private int lastX = Integer.MIN_VALUE;
    /** Last y pixel seen by forward() and inverse(). */
    private int lastY = Integer.MIN_VALUE;
    /** Height of a pixel (in lat degrees) at last computed rowIdx. */
    private double lastPixelHeight = Double.NaN;
    /** Max lat difference at last rowIdx. */
    private double lastYTolerance = Double.NaN;
    /** Whether lastX, lastY map into the view. */
    private boolean lastVisible = false;
    /** Cached result of the binary search for the closest stored lat, for interpolateY(). */
    private int lastBinarySearchResult = -1;
    /** Reused for forward() result, avoid calling new(). */
    private final Point tempPoint = new Point();

    /** True if the parameters have to be recomputed from the projection. */
    private boolean dirty = true;

    /** Height in pixels of a row with a cached latitude. */
    private final static int ROW_HEIGHT = 32;

    /* Computed attributes. */
    /** Pixelwidth (in degrees) of the projected pixels. */
    private double pixelWidth = Double.NaN;
    /** Max longitude difference that is treated as unchanged. */
    private double xTolerance = Double.NaN;

    /** Longitude corresponding to pixel centerX on the screen. */
    private double ctrLon = 0D;
    /** Pixels per degree of longitude. */
    private double scaledRadius = 0D;

    /** Height of screen, in pixels. */
    private int projectionHeight = 0;
    /** Visible width of screen, in pixels. */
    private int projectionWidth = 0;
    /** Pixel x at which longitude = ctrLon. */
    private int centerX = 0;

    /**
     * Creates a translation between pixels in the bbn-style cylindrical projection and geographic coordinates.
     * @param projection The projection to save interesting attributes of.
     */
    public CylindricalProjectionAccelerator(final Cylindrical projection) {
        this.projection = projection;
    }

    /**
     * Recalculates the screen dimensions, the cached row latitudes and the visible bounds from the projection.
     */
    private void computeParameters() {
        // The loop runs again if markDirty() is called while the parameters are being recomputed,
        // so the cache never mixes values of two projection states.
        do {
            dirty = false;
            projectionHeight = projection.getHeight();
            projectionWidth = projection.getWidth();
            centerX = projectionWidth / 2;

            // Set rows such that lats.length == rows + 1, 2 extra rows are added.
            rows = projectionHeight / ROW_HEIGHT;
            if (projectionHeight % ROW_HEIGHT != 0) {
                rows++;
            }
            // Two extra rows give the lookup table a margin of one row beyond each screen edge;
            // e.g. a height of 600 gives 19 + 1 + 2 = 22 rows and 23 stored latitudes.
            rows += 2;

            ctrLon = projection.getCenter().getLongitude();

            scaledRadius = projection.getPlanetPixelRadius() / Math.toDegrees(projection.getScale());

            // Every cached pixel and coordinate belongs to the old projection, so all of them are
            // reset; NaN makes every tolerance comparison false and forces fresh computation.
            lastPixelHeight = Double.NaN;
            lastYTolerance = Double.NaN;
            lastLon = Double.NaN;
            lastLat = Double.NaN;
            lastX = Integer.MIN_VALUE;
            lastY = Integer.MIN_VALUE;

            // Circumference in pixels at the current scale; the visible width in degrees is the
            // screen's share of it, e.g. 800 of 3200 pixels gives 90 degrees.
            final double planetCircumference = projection.getPlanetPixelCircumference() / projection.getScale();
            final double visibleWidthLon = (projectionWidth / planetCircumference) * 360D;

            // Must run after rows is updated, because the array length and the loop bound come
            // from it, and before minLat and maxLat, which read its ends.
            calculateRowLats();
            final LatLonPoint upperLeft = projection.getUpperLeft();
            visibleMaxLat = upperLeft.getLatitude();
            visibleMinLon = upperLeft.getLongitude();
            visibleMinLat = projection.getLowerRight().getLatitude();
            visibleMaxLon = visibleMinLon + visibleWidthLon;

            minLat = lats[0];
            maxLat = lats[lats.length - 1];
            // The longitude bounds extend one view width past each side, so lines slightly outside
            // the screen still count as probably visible.
            minLon = visibleMinLon - visibleWidthLon;
            maxLon = visibleMaxLon + visibleWidthLon;

            pixelWidth = visibleWidthLon / projectionWidth;
            // A longitude closer than a tenth of a pixel to the last one is treated as the same x.
            xTolerance = pixelWidth / 10D;
        } while (dirty);
    }

    /**
     * lats[] contains the latitude at the border of each row, bottom to top. It contains 0 .. rows inclusive, ie
     * rows + 1 entries.
     */
    private void calculateRowLats() {
        final int rows = this.rows;
        final int projectionHeight = this.projectionHeight;
        final Cylindrical projection = this.projection;

        // The array is reused unless the row count changed, avoiding an allocation on every
        // recompute.
        if (lats.length != rows + 1) {
            lats = new double[rows + 1];
        }
        final double[] lats = this.lats;

        // Row 0 starts one row below the bottom of the screen.
        LatLonPoint latLonPoint = new LatLonPoint();
        for (int rowIdx = 0; rowIdx <= rows; rowIdx++) {
            // Screen y grows downwards, so rows are sampled from one row below the bottom edge
            // upwards; x is 0 because latitude on a cylindrical projection does not depend on x.
            latLonPoint = projection.inverse(0, projectionHeight + ROW_HEIGHT - (rowIdx * ROW_HEIGHT), latLonPoint);
            final double lat = latLonPoint.getLatitude();
            assert -90.1 <= lat && lat <= 90.1;
            lats[rowIdx] = lat;
        }
    }

    /**
     * Translates a coordinate to pixels, like {@link Cylindrical#forward(LatLonPoint, Point, boolean)}, using cached
     * values where possible.
     * @param lat The latitude to be translated.
     * @param lon The longitude to be translated.
     * @param result Placeholder for translation result.
     * @return boolean True if the resulting pixel lies within the screen.
     */
    @Override
    public final boolean forward(final double lat, final double lon, final Point result) {
        if (dirty) {
            computeParameters();
        }
        // Comparisons with NaN are false, so after a reset neither coordinate counts as unchanged.
        final boolean lonUnchanged = (lastLon - xTolerance < lon && lon < lastLon + xTolerance);
        final boolean latUnchanged = (lastLat - lastYTolerance < lat && lat < lastLat + lastYTolerance);
        final boolean xyUnchanged = lonUnchanged && latUnchanged;
        if (xyUnchanged) {
            result.x = lastX;
            result.y = lastY;
            return lastVisible;
        }

        // Longitude and latitude are cached separately, so a point with only a new latitude reuses
        // the last x.
        final int x = lonUnchanged ? lastX : computeX(lon);
        if (!lonUnchanged) {
            lastLon = lon;
            lastX = x;
        }

        final int y = latUnchanged ? lastY : interpolateY(lat);
        if (!latUnchanged) {
            lastLat = lat;
            lastY = y;
        }

        result.x = x;
        result.y = y;

        lastVisible = isVisible(x, y);
        return lastVisible;
    }

    @Override
    public LatLonPoint inverse(final int x, final int y, final LatLonPoint latLonPoint) {
        if (dirty) {
            computeParameters();
        }
        // Pixels are compared exactly, because they are integers, unlike the tolerance test in
        // forward().
        final boolean xUnchanged = (x == lastX);
        final boolean yUnchanged = (y == lastY);
        final boolean xyUnchanged = xUnchanged && yUnchanged;

        if (xyUnchanged) {
            latLonPoint.setLatLon(lastLat, lastLon);
            return latLonPoint;
        }

        final double lon = xUnchanged ? lastLon : computeLon(x);
        final double lat = yUnchanged ? lastLat : interpolateLat(y);

        // Both cached pairs are overwritten, so the next forward() of this coordinate is answered
        // from the cache.
        lastLat = lat;
        lastLon = lon;
        lastX = x;
        lastY = y;
        lastVisible = isVisible(x, y);

        latLonPoint.setLatLon(lat, lon);
        return latLonPoint;
    }

    private int computeX(final double lon) {
        final double wrappedLon = wrapLongitude(lon);
        // The longitude is wrapped twice: once into [-180, 180] and once after subtracting the
        // center, so a point across the date line lands on the near side of the center.
        return centerX + MathUtils.round(scaledRadius * wrapLongitude(wrappedLon - ctrLon));
    }

    private static double wrapLongitude(final double lon) {
        if (-180D <= lon && lon <= 180D) {
            return lon;
        }
        // The sum is reduced modulo 360 and then shifted by 180; input already within [-180, 180]
        // returns unchanged.
        final double val = ((lon + 180D) % 360D);
        return val + (val < 0 ? 180D : -180D);
    }

    private double computeLon(final int x) {
        return ((x - centerX) / scaledRadius) + ctrLon;
    }

    // Approximately same as forward() on y only.
    private int interpolateY(final double lat) {
        final int foundIdx;
        final double[] lats = this.lats;

        // The previous result is passed as a hint, as successive points of a shape usually fall in
        // the same row.
        final int result = DoubleArrayUtils.binarySearch(lats, 0, lats.length, lat, lastBinarySearchResult);
        lastBinarySearchResult = result;
        if (result < 0) {
            // A negative result encodes the insertion point as -(ins + 1); one less than that is
            // the index of the stored latitude just below lat.
            foundIdx = -(result + 1) - 1;
        } else {
            foundIdx = result;
        }

        final int rowIdx;
        // In case lat was out of lat bounds before binary search
        if (foundIdx < 0) {
            rowIdx = 0;
        } else if (foundIdx >= rows) {
            rowIdx = rows - 1;
        } else {
            rowIdx = foundIdx;
        }
        final double bottomLat = lats[rowIdx];
        final double topLat = lats[rowIdx + 1];
        final double rowHeight = topLat - bottomLat;

        // The pixel height of the row becomes the latitude tolerance used by forward(), one tenth
        // of it.
        lastPixelHeight = rowHeight / ROW_HEIGHT;
        lastYTolerance = lastPixelHeight / 10D;

        // Linear interpolation within the row: the row's bottom pixel minus the fraction of the
        // row height covered by lat.
        return MathUtils.round(projectionHeight + ROW_HEIGHT - (rowIdx * ROW_HEIGHT) - ((lat - bottomLat) / rowHeight
                        * ROW_HEIGHT));
    }


    // Approximately the inverse of interpolateY().
    private double interpolateLat(final int y) {
        // Pixel distance upwards from the bottom of row 0, which lies one row below the screen's
        // bottom edge.
        final int yTilRowTop = projectionHeight + ROW_HEIGHT - y;

        int rowIdx = yTilRowTop / ROW_HEIGHT;
        rowIdx = (rowIdx < 0) ? 0 : rowIdx;
        rowIdx = (rowIdx >= rows) ? rows - 1 : rowIdx;
        // array excl upper index
        if (rowIdx > lats.length - 2) {
            rowIdx = lats.length - 2;
        }

        final double bottomLat = lats[rowIdx];
        final double topLat = lats[rowIdx + 1];

        final double rowHeight = topLat - bottomLat;
        lastPixelHeight = rowHeight / ROW_HEIGHT;
        lastYTolerance = lastPixelHeight / 10D;
        return bottomLat + (((yTilRowTop - (ROW_HEIGHT * rowIdx)) / (double) ROW_HEIGHT) * (rowHeight));
    }

    /**
     * Checks whether the specified pixel lies within the screen.
     * @param x The x-pixel coordinate.
     * @param y The y-pixel coordinate.
     */
    @Override
    public boolean isVisible(final int x, final int y) {
        return (x >= 0 && y >= 0 // check if the point is within the screen boundaries
                && x < projectionWidth && y < projectionHeight);
    }

    @Override
    public final boolean isShapeProbablyVisible(final GeoMultiPoint shape) {
        if (dirty) {
            computeParameters();
        }
        // A view wider than 180 degrees is checked against the whole longitude range,
        // to account for the +/- 180 longitude discontinuity.
        final boolean result;
        // A view wider than 180 degrees may cross the date line, where min and max longitude
        // cannot describe the view as one interval.
        if (visibleMaxLon - visibleMinLon > 180D) {
            result = shape.isVisible(-180D, 180D, visibleMinLat, visibleMaxLat);
        } else {
            // A view past 180 also shows shapes stored at -180 and above.
            result = shape.isVisible(visibleMinLon, visibleMaxLon, visibleMinLat, visibleMaxLat)
                    || shape.isVisible(visibleMinLon - 360D, visibleMaxLon - 360D, visibleMinLat, visibleMaxLat);
        }
        return result;
    }

    @Override
    public final boolean isAnyShapeProbablyVisible(final GeoMultiPoints points) {
        if (dirty) {
            computeParameters();
        }
        // A view wider than 180 degrees is checked against the whole longitude range,
        // to account for the +/- 180 longitude discontinuity.
        final boolean result;
        if (visibleMaxLon - visibleMinLon > 180D) {
            result = points.isVisible(-180D, 180D, visibleMinLat, visibleMaxLat);
        } else {
            result = points.isVisible(visibleMinLon, visibleMaxLon, visibleMinLat, visibleMaxLat)
                    || points.isVisible(visibleMinLon - 360D, visibleMaxLon - 360D, visibleMinLat, visibleMaxLat);
        }
        return result;
    }

    /**
     * Checks whether the projected bounding box of the points is larger than the given number of pixels.
     */
    @Override
    public final boolean hasMinSize(final GeoMultiPoints points, final int minSize) {
        if (dirty) {
            computeParameters();
        }
        final double minX = points.getMinX();
        final double maxX = points.getMaxX();

        // A shape spanning nearly all longitudes is always large enough, as projecting its ends
        // across the date line would give a misleading width.
        if (minX <= -179D && maxX >= 179D) {
            return true;
        }

        // Longitudes beyond 180 are shifted back by 360 before projecting.
        final double maxXc = maxX > 180D ? (maxX - 360D) : maxX;

        // The shared point is overwritten by both forward() calls, so the first corner is copied
        // out first.
        final Point p = tempPoint;
        this.forward(points.getMinY(), minX, p);
        final int minPX = p.x;
        final int minPY = p.y;
        this.forward(points.getMaxY(), maxXc, p);
        final int dx = p.x - minPX;
        if (dx > minSize) {
            return true;
        }
        final int dy = p.y - minPY;
        if (dy > minSize) {
            return true;
        }
        return (dx * dx + dy * dy) > minSize * minSize;
    }

    /**
     * The test for the straight line through points in the world, intersecting with current view bounds.
     */
    @Override
    public final boolean isProbablyVisible(final double minLat, final double maxLat,
                                           final double minLon, final double maxLon) {
        if (dirty) {
            computeParameters();
        }
        final boolean result;
        // A view wider than 180 degrees is checked against the whole longitude range,
        // to account for the +/- 180 longitude discontinuity.
        if (visibleMaxLon - visibleMinLon > 180) {
            result = GeoPointUtils.intersects(minLon, maxLon, minLat, maxLat, -180., 180., this.minLat, this.maxLat, true);
        } else {
            result = GeoPointUtils.intersects(minLon, maxLon, minLat, maxLat, this.minLon, this.maxLon, this.minLat, this.maxLat, true)
                    || GeoPointUtils.intersects(minLon, maxLon, minLat, maxLat, this.minLon - 360D, this.maxLon - 360D, this.minLat, this.maxLat, true);
        }
        return result;
    }

    /**
     * Getter for the octant of the point specified.
     * @param lat The latitude to be translated.
     * @param lon The longitude to be translated.
     * @return An int value between 1 and 8 (inclusive), or -1 if the point <i>is</i> visible.
     *         <table border="0" > <tr align="center"> <td>4</td> <td>3</td> <td>2</td> </tr> <tr align="center">
     *         <td>5</td> <td>-</td> <td>1</td> </tr> <tr align="center"> <td>6</td> <td>7</td> <td>8</td> </tr>
     *         </table>
     */
    @Override
    public int getOctant(final double lat, double lon) {
        if (dirty) {
            computeParameters();
        }
        assert -180.1 <= lon && lon <= 180.1;

        // To account for the +/- 180 longitude discontinuity, shift the longitude
        // into the view when that is possible.
        if ((lon < visibleMinLon) && (lon + 360D) < visibleMaxLon) {
            lon += 360D;
        }

        int octant = -1; // -1 denotes: is visible.
        if (lat < visibleMinLat) {
            if (lon < visibleMinLon) {
                octant = 6;
            } else if (lon > visibleMaxLon) {
                octant = 8;
            } else {
                octant = 7;
            }
        } else if (lat > visibleMaxLat) {
            if (lon < visibleMinLon) {
                octant = 4;
            } else if (lon > visibleMaxLon) {
                octant = 2;
            } else {
                octant = 3;
            }
        } else if (lon < visibleMinLon) {
            octant = 5;
        } else if (lon > visibleMaxLon) {
            octant = 1;
        }
        return octant;
    }

    @Override
    public boolean isWholeWorldVisible() {
        // A cylindrical view always reports that it does not show the whole world.
        return false;
    }

    @Override
    public Cylindrical getProjection() {
        return projection;
    }

    @Override
    public void markDirty() {
        dirty = true;
    }

    /**
     * Returns the pixel width in degrees.
     * @return double
     */
    @Override
    public double getPixelWidth() {
        if (dirty) {
            computeParameters();
        }
        return pixelWidth;
    }

    @Override
    public double getVisibleMaxLat() {
        if (dirty) {
            computeParameters();
        }
        return visibleMaxLat;
    }

    @Override
    public double getVisibleMaxLon() {
        if (dirty) {
            computeParameters();
        }
        return visibleMaxLon;
    }

    @Override
    public double getVisibleMinLon() {
        if (dirty) {
            computeParameters();
        }
        return visibleMinLon;
    }

    @Override
    public double getVisibleMinLat() {
        if (dirty) {
            computeParameters();
        }
        return visibleMinLat;
    }
}
