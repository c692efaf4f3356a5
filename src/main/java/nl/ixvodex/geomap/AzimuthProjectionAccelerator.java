package nl.ixvodex.geomap;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.proj.Projection;

import java.awt.Point;
import java.util.Arrays;

import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.GeoPointUtils;

/**
 * Accelerates an azimuth projection by interpolating between the projected corners of a grid of cells.
 */
public final class AzimuthProjectionAccelerator implements ProjectionAccelerator {
    /** The projection which forms the base to carry out the calculations. */
    private final Projection projection;

    private double[] lats = null;
    private double[] longs = null;
    private double[] minLats = null;
    private double[] minLons = null;
    private double[] maxLats = null;
    private double[] maxLons = null;
    private double[] xPerLats = null;
    private double[] xPerLons = null;
    private double[] yPerLats = null;
    private double[] yPerLons = null;
    private double[] pixelSizes = null;
    private boolean[] rotations = null;

    /** Maximum width in pixels of a single cell. */
    private final int maxCellWidth;
    /** Maximum height in pixels of a single cell. */
    private final int maxCellHeight;

    /** Number of pixels of the width of the cell. */
    private int cellWidth = 0;
    /** Number of pixels of the height of the cell. */
    private int cellHeight = 0;
    /** Number of columns of the lat/lon cell matrix. */
    private int cols = -1;
    /** Number of rows of the lat/lon cell matrix. */
    private int rows = -1;

    // Lat/lon range of the whole cell matrix
    private double maxLat = Double.NaN;

    private double minLat = Double.NaN;

    private double minLon = Double.NaN;

    private double maxLon = Double.NaN;

    private double visibleMaxLat = Double.NaN;
    private double visibleMinLat = Double.NaN;
    private double visibleMinLon = Double.NaN;
    private double visibleMaxLon = Double.NaN;

    /** Store whether the whole world is visible */
    private boolean wholeWorldVisible = false;

    /** Index of the current cell. */
    private int cellIndex = -1;
    /** Upper left corner latitude in the cell. */
    private double upperLeftCellLat = Double.NaN;
    /** Upper left corner longitude in the cell. */
    private double upperLeftCellLon = Double.NaN;
    /** Upper left corner x in the cell. */
    private int upperLeftCellX = -1;
    /** Upper left corner y in the cell. */
    private int upperLeftCellY = -1;
    /** Pixels in X per degree latitude in the cell. */
    private double xPerLat = Double.NaN;

    /** Pixels in X per degree longitude in the cell. */
    private double xPerLon = Double.NaN;

    /** Pixels in Y per degree latitude in the cell. */
    private double yPerLat = Double.NaN;

    /** Pixels in Y per degree longitude in the cell. */
    private double yPerLon = Double.NaN;

    /** Flag indicating whether the current cell is rotated relative to the lat/lon axes. */
    private boolean rotation = false;

    /** Flag indicating whether current cell is visible. */
    private boolean visibleCell = false;

    /** The pixel size of the current cell. */
    private double pixelSize = Double.NaN;

    /** Default pixel size in degrees. */
    private double defaultPixelSize = Double.NaN;

    /** Last lat and lon for forward. */
    private double lastLat = Double.NaN;

    private double lastLon = Double.NaN;

    private int lastX = Integer.MIN_VALUE;

    private int lastY = Integer.MIN_VALUE;

    private double lastPixelSize = Double.NaN;

    private boolean lastVisible = false;

    private Point tempPoint = new Point();

    /** Marks the whole cache as dirty so it will have to be recalculated. */
    private boolean dirty = true;

    /** The pixel width */
    private double pixelWidth = Double.NaN;

    /**
     * Create projection accelerator based on azimuth projection.
     * @param projection The azimuth projection that can be used to derive the answers.
     */
    public AzimuthProjectionAccelerator(final Projection projection) {
        this.projection = projection;
        this.maxCellWidth = 32;
        this.maxCellHeight = 32;
    }

    /**
     * Marks the whole cache as dirty so it will have to be recalculated.
     */
    @Override
    public void markDirty() {
        dirty = true;
    }

    /**
     * Calculate all the necessary lat lon data.
     */
    private void calculateLatLons() {
        while (dirty) {
            calculateLatLonsOnce();
        }
    }

    /**
     * Calculate all the necessary lat lon data.
     * This method can be called once, but easier to use {@link #calculateLatLons}.
     */
    private void calculateLatLonsOnce() {
        dirty = false;
        this.cellWidth = Math.min(projection.getWidth(), maxCellWidth);
        this.cellHeight = Math.min(projection.getHeight(), maxCellHeight);

        // Calculate number of rows and cols
        // Add 3 extra rows and columns around the visible area
        this.rows = ((projection.getHeight() / cellHeight) + 3);
        if (projection.getHeight() % cellHeight != 0) {
            rows++;
        }
        this.cols = ((projection.getWidth() / cellWidth) + 3);
        if (projection.getWidth() % cellWidth != 0) {
            cols++;
        }

        // Create buffers
        int size = rows * cols;
        if (lats == null || lats.length != size) {
            lats = new double[size];
            longs = new double[size];
            minLats = new double[size];
            minLons = new double[size];
            maxLats = new double[size];
            maxLons = new double[size];
            xPerLats = new double[size];
            xPerLons = new double[size];
            yPerLats = new double[size];
            yPerLons = new double[size];
            rotations = new boolean[size];
            pixelSizes = new double[size];
        }

        calculateOrthographicLatLons();
        updateCellRanges();
        updateRotations();

        Arrays.fill(this.xPerLats, Double.NaN);
        Arrays.fill(this.xPerLons, Double.NaN);
        Arrays.fill(this.yPerLats, Double.NaN);
        Arrays.fill(this.yPerLons, Double.NaN);
        this.cellIndex = -1;

        this.upperLeftCellLat = Double.NaN;
        this.upperLeftCellLon = Double.NaN;
        this.upperLeftCellX = -1;
        this.upperLeftCellY = -1;

        this.xPerLat = Double.NaN;
        this.xPerLon = Double.NaN;
        this.yPerLat = Double.NaN;
        this.yPerLon = Double.NaN;

        this.lastLat = Double.NaN;
        this.lastLon = Double.NaN;
        this.lastX = Integer.MIN_VALUE;
        this.lastY = Integer.MIN_VALUE;
        this.lastPixelSize = Double.NaN;

        updatePixelWidth();
    }

    private boolean calculateOrthographicLatLons() {
        LatLonPoint point = new LatLonPoint();

        // For region checking
        final LatLonPoint center = this.projection.getCenter();
        final double centerLat = center.getLatitude();
        final double centerLon = center.getLongitude();
        final int halfWidth = projection.getWidth() / 2;
        final int halfHeight = projection.getHeight() / 2;
        wholeWorldVisible = false;

        // Keep track of lon range to determine if lons should be normalized to positive or negative values.
        double visibleMinLat1 = Double.POSITIVE_INFINITY, visibleMinLon1 = Double.POSITIVE_INFINITY, visibleMinPositiveLon = Double.POSITIVE_INFINITY;
        double visibleMaxLat1 = Double.NEGATIVE_INFINITY, visibleMaxLon1 = Double.NEGATIVE_INFINITY, visibleMaxPositiveLon = Double.NEGATIVE_INFINITY;
        double minLat1 = Double.POSITIVE_INFINITY, minLon1 = Double.POSITIVE_INFINITY, minPositiveLon = Double.POSITIVE_INFINITY;
        double maxLat1 = Double.NEGATIVE_INFINITY, maxLon1 = Double.NEGATIVE_INFINITY, maxPositiveLon = Double.NEGATIVE_INFINITY;

        // The grid starts one cell left and above the view, so node (row, col) sits at pixel
        // (-cellWidth + col*cellWidth, -cellHeight + row*cellHeight); row and col 0 lie outside
        // the view. Each loop stops early once markDirty sets dirty again, and calculateLatLons
        // then starts over.
        for (int row = 0; row < rows && !dirty; row++) {
            lastLon = Double.NaN;
            for (int col = 0; col < cols && !dirty; col++) {
                final int y = -cellHeight + row * cellHeight;
                final int x = -cellWidth + col * cellWidth;
                point = projection.inverse(x, y, point);
                final int index = row * cols + col;
                double lat = point.getLatitude();
                double lon = point.getLongitude();
                assert -180.1 <= lon && lon <= 180.1;
                assert -90.1 <= lat && lat <= 90.1;

                // A point other than the center that inverts to the center lies off the globe
                if ((x != halfWidth || y != halfHeight) && lat == centerLat && lon == centerLon) {
                    lat = Double.NaN;
                    lon = Double.NaN;
                    wholeWorldVisible = true;
                }
                lats[index] = lat;
                longs[index] = lon;

                // Convert negative longs into 180 < positive lons
                final double positiveLon = lon >= 0 ? lon : lon + 360;

                // Keep track of maximum lat/lon values
                if (lat > maxLat1) {
                    maxLat1 = lat;
                }
                if (lon > maxLon1) {
                    maxLon1 = lon;
                }
                if (positiveLon > maxPositiveLon) {
                    maxPositiveLon = positiveLon;
                }

                // Keep track of minimum lat/lon values
                if (lat < minLat1) {
                    minLat1 = lat;
                }
                if (lon < minLon1) {
                    minLon1 = lon;
                }
                if (positiveLon < minPositiveLon) {
                    minPositiveLon = positiveLon;
                }

                // Border nodes lie outside the view, so they widen only the full range and never
                // the visible range.
                if (row == 0 || row == rows - 1 || col == 0 || col == cols - 1) {
                    continue;
                }

                // Keep track of visible maximum lat/lon values
                if (lat > visibleMaxLat1) {
                    visibleMaxLat1 = lat;
                }
                if (lon > visibleMaxLon1) {
                    visibleMaxLon1 = lon;
                }
                if (positiveLon > visibleMaxPositiveLon) {
                    visibleMaxPositiveLon = positiveLon;
                }

                // Keep track of visible minimum lat/lon values
                if (lat < visibleMinLat1) {
                    visibleMinLat1 = lat;
                }
                if (lon < visibleMinLon1) {
                    visibleMinLon1 = lon;
                }
                if (positiveLon < visibleMinPositiveLon) {
                    visibleMinPositiveLon = positiveLon;
                }
            }
        }
        this.minLat = minLat1;
        this.maxLat = maxLat1;
        // Whichever longitude convention gives the narrower span is kept. The -180..180 form is
        // also kept when every shifted value is at least 180, which means all nodes are negative.
        if (maxLon1 - minLon1 <= maxPositiveLon - minPositiveLon || minPositiveLon >= 180) {
            this.minLon = minLon1;
            this.maxLon = maxLon1;
        } else {
            this.minLon = minPositiveLon;
            this.maxLon = maxPositiveLon;
        }

        // Handle the visible range
        this.visibleMinLat = visibleMinLat1;
        this.visibleMaxLat = visibleMaxLat1;
        if (visibleMaxLon1 - visibleMinLon1 <= visibleMaxPositiveLon - visibleMinPositiveLon || visibleMinPositiveLon >= 180) {
            this.visibleMinLon = visibleMinLon1;
            this.visibleMaxLon = visibleMaxLon1;
        } else {
            this.visibleMinLon = visibleMinPositiveLon;
            this.visibleMaxLon = visibleMaxPositiveLon;
        }

        // Widen the lon range to include the visible lon range
        if (visibleMinLon1 < minLon1) {
            this.minLon = visibleMinLon1;
        }
        if (visibleMaxLon1 > maxLon1) {
            this.maxLon = visibleMaxLon1;
        }

        // Default pixel size in degrees longitude per pixel
        this.defaultPixelSize = (visibleMaxLon1 - visibleMinLon1) / projection.getWidth();

        return false;
    }

    private void updatePixelWidth() {
        // Now use inverse for calculation of pixel size
        final int halfWidth = projection.getWidth() / 2;
        final int halfHeight = projection.getHeight() / 2;
        final LatLonPoint from = projection.inverse(halfWidth - 5, halfHeight - 5);
        final LatLonPoint to = projection.inverse(halfWidth + 5, halfHeight + 5);
        // This is degrees per pixel, measured along the diagonal of a 10 by 10 pixel square around
        // the view centre.
        pixelWidth = Math.hypot(to.getLatitude() - from.getLatitude(), to.getLongitude() - from.getLongitude()) / Math.hypot(10, 10);

    }

    private void updateCellRanges() {
        final int lastRow = rows - 1;
        // Every range covers four nodes: itself, the one to the right, the one below, and the one
        // diagonally below-right. The last row and last column therefore start no cell, and their
        // range entries are left unset.
        for (int row = 0; row < lastRow && !dirty; row++) {
            final int lastCol = cols - 1;
            for (int col = 0; col < lastCol && !dirty; col++) {
                final int index = row * cols + col;
                updateLatRange(lats, index, minLats, maxLats);
                updateOrthographicLonRange(longs, index, minLons, maxLons);
            }
        }
    }

    private void updateRotations() {
        final int lastRow = rows - 1;
        for (int row = 0; row < lastRow && !dirty; row++) {
            final int lastCol = cols - 1;
            for (int col = 0; col < lastCol && !dirty; col++) {
                final int index = row * cols + col;
                final double XPerLat = Math.abs(lats[index + 1] - lats[index]);
                double XPerLon = Math.abs(longs[index + 1] - longs[index]);
                // The horizontal longitude step is folded across the 180 meridian. For example,
                // 179 to -179 gives |−358| = 358, which becomes 2.
                if (XPerLon > 180) {
                    XPerLon = 360 - XPerLon;
                }
                final double YPerLat = Math.abs(lats[index + cols] - lats[index]);
                final double YPerLon = Math.abs(longs[index + cols] - longs[index]);
                // A cell counts as rotated when latitude changes by more than a tenth of the
                // longitude change along a row, or the reverse down a column. Such cells are not
                // aligned with the lat/lon axes.
                rotations[index] = XPerLat > XPerLon / 10.0 || YPerLon > YPerLat / 10.0;
            }
        }
    }

    /**
     * Update the cell info for a given location.
     * The method {@link #calculateLatLons} must be called once, else the whole cache cannot be calculated properly and this method won't work.
     *
     * @param lat The latitude of the location.
     * @param lon The longitude of the location.
     * @return True if the update has succeeded, false if the location is not in any cell.
     */
    private boolean updateCellInfo(final double lat, final double lon) {
        // Classify which cell the location is located in.
        final int cellIndex = getCellIndex(lat, lon);
        if (cellIndex == -1) {
            return false;
        }

        // If same cell, then just return true
        if (cellIndex == this.cellIndex) {
            return true;
        }
        this.cellIndex = cellIndex;

        // Calculate the row and col
        final int row = this.cellIndex / cols;
        final int col = this.cellIndex % cols;

        // Calculate position in upper left
        upperLeftCellLat = lats[this.cellIndex];
        upperLeftCellLon = longs[this.cellIndex];
        this.upperLeftCellX = -cellWidth + col * cellWidth;
        this.upperLeftCellY = -cellHeight + row * cellHeight;
        // This mirrors the interior test in calculateOrthographicLatLons, but the upper bounds are
        // rows-2 and cols-2 because cells are indexed by their upper-left node.
        visibleCell = 1 <= row && row < rows - 2 && 1 <= col && col < cols - 2;

        // Check current cache data
        rotation = rotations[this.cellIndex];
        xPerLat = xPerLats[this.cellIndex];
        // NaN in xPerLats marks a cell that has not been computed since the last recalculation. A
        // computed cell always stores a number, possibly 0.
        if (!Double.isNaN(xPerLat)) {
            yPerLat = yPerLats[this.cellIndex];
            xPerLon = xPerLons[this.cellIndex];
            yPerLon = yPerLons[this.cellIndex];
            pixelSize = pixelSizes[this.cellIndex];
            return true;
        }

        // Cells next to non-projectable cells or beyond 180 get no interpolation data
        if (hasAnyNonProjectableNeighbourCell(row, col) || maxLons[this.cellIndex] > 180) {
            yPerLon = 0;
            xPerLat = 0;
            xPerLon = 0;
            yPerLat = 0;
            pixelSize = 0;
        }

        // Calculate cell data
        else {
            if (rotation) {
                final double latDiff = maxLats[this.cellIndex] - minLats[this.cellIndex];
                final double lonDiff = maxLons[this.cellIndex] - minLons[this.cellIndex];
                pixelSize = Math.max(latDiff, lonDiff) / cellHeight;

                // Compute the pixel offsets per degree by projecting points offset in latitude and in longitude
                final int upperLeftX = upperLeftCellX;
                final int upperLeftY = upperLeftCellY;
                // This offset uses the smaller side of the cell's lat/lon box as the step size. It
                // is measured in degrees from the upper-left node, and the resulting pixel offsets
                // are divided back by it to get the per-degree factors.
                final double offset = Math.min(latDiff, lonDiff);
                projection.forward(upperLeftCellLat + offset, upperLeftCellLon, tempPoint);
                final int latDeltaY = tempPoint.y - upperLeftY;
                final int latDeltaX = tempPoint.x - upperLeftX;
                projection.forward(upperLeftCellLat, upperLeftCellLon + offset, tempPoint);
                final int lonDeltaY = tempPoint.y - upperLeftY;
                final int lonDeltaX = tempPoint.x - upperLeftX;
                yPerLat = latDeltaY / offset;
                xPerLat = latDeltaX / offset;
                yPerLon = lonDeltaY / offset;
                xPerLon = lonDeltaX / offset;
            } else {
                final double latDiff = lats[this.cellIndex + cols] - lats[this.cellIndex];
                double lonDiff = longs[this.cellIndex + 1] - longs[this.cellIndex];
                // The longitude step across the 180 meridian is wrapped into -180..180, so xPerLon
                // keeps its sign.
                if (lonDiff > 180) {
                    lonDiff -= 360;
                }
                if (lonDiff < -180) {
                    lonDiff += 360;
                }
                xPerLon = cellWidth / lonDiff;
                yPerLon = 0;
                xPerLat = 0;
                yPerLat = cellHeight / latDiff;

                final double pixelSizeLat = Math.abs(latDiff) / cellHeight;
                final double pixelSizeLon = Math.abs(lonDiff) / cellWidth;
                pixelSize = Math.min(pixelSizeLat, pixelSizeLon);
            }
        }

        // Update cache data
        xPerLats[this.cellIndex] = xPerLat;
        yPerLats[this.cellIndex] = yPerLat;
        xPerLons[this.cellIndex] = xPerLon;
        yPerLons[this.cellIndex] = yPerLon;
        pixelSizes[this.cellIndex] = pixelSize;

        return true;
    }

    /**
     * Determine the range of latitudes of the cell.
     * @param lats Nodal points
     * @param index Current row/col to determine
     * @param minLats Output array of minimal latitudes
     * @param maxLats Output array of max latitudes
     */
    private void updateLatRange(final double[] lats, final int index, final double[] minLats, final double[] maxLats) {
        final double lat0 = lats[index];
        final double lat1 = lats[index + 1];
        final double lat2 = lats[index + 1 + cols];
        final double lat3 = lats[index + cols];
        double minLat = min(lat0, lat1, lat2, lat3);
        double maxLat = max(lat0, lat1, lat2, lat3);
        // A cell spanning more than 50 degrees is treated as unusable. NaN makes isInCell reject
        // it and counts as non-projectable for its neighbours.
        if (maxLat - minLat > 50) {
            // Treat a too large range as invalid
            minLat = Double.NaN;
            maxLat = Double.NaN;
        }
        minLats[index] = minLat;
        maxLats[index] = maxLat;
    }

    private void updateOrthographicLonRange(final double[] longs, final int index, final double[] minLons, final double[] maxLons) {
        final double lon00 = longs[index];
        final double lon01 = longs[index + 1];
        final double lon11 = longs[index + 1 + cols];
        final double lon10 = longs[index + cols];
        // These are the four corners again, shifted to 0..360, so a cell crossing the 180 meridian
        // can be given a narrow range.
        final double lon000 = lon00 < 0 ? (lon00 + 360) : lon00;
        final double lon011 = lon01 < 0 ? (lon01 + 360) : lon01;
        final double lon111 = lon11 < 0 ? (lon11 + 360) : lon11;
        final double lon100 = lon10 < 0 ? (lon10 + 360) : lon10;
        final double minLon0 = min(lon00, lon01, lon11, lon10);
        final double maxLon0 = max(lon00, lon01, lon11, lon10);
        final double minLon1 = min(lon000, lon011, lon111, lon100);
        final double maxLon1 = max(lon000, lon011, lon111, lon100);

        double minLon;
        double maxLon;
        if (maxLon1 - minLon1 < maxLon0 - minLon0) {
            minLon = minLon1;
            maxLon = maxLon1;
        } else {
            minLon = minLon0;
            maxLon = maxLon0;
        }
        // Ranges are shifted back so that minLon is never above 180. maxLon can still be above 180
        // for a cell crossing the meridian, and updateCellInfo gives such cells no interpolation
        // data.
        if (minLon > 180) {
            minLon -= 360;
            maxLon -= 360;
        }
        if (maxLon - minLon > 50) {
            minLon = Double.NaN;
            maxLon = Double.NaN;
        }
        minLons[index] = minLon;
        maxLons[index] = maxLon;
    }

    private static double min(final double d1, final double d2, final double d3, final double d4) {
        // Any NaN corner makes the whole result NaN, which marks the cell unusable.
        if (Double.isNaN(d1) || Double.isNaN(d2) || Double.isNaN(d3) || Double.isNaN(d4)) {
            return Double.NaN;
        }
        double v = d1;
        if (d2 < v) {
            v = d2;
        }
        if (d3 < v) {
            v = d3;
        }
        if (d4 < v) {
            v = d4;
        }
        return v;
    }

    private static double max(final double d1, final double d2, final double d3, final double d4) {
        if (Double.isNaN(d1) || Double.isNaN(d2) || Double.isNaN(d3) || Double.isNaN(d4)) {
            return Double.NaN;
        }
        double v = d1;
        if (d2 > v) {
            v = d2;
        }
        if (d3 > v) {
            v = d3;
        }
        if (d4 > v) {
            v = d4;
        }
        return v;
    }

    private int getCellIndex(final double lat, final double lon) {
        // First do check on whether it is the current cell or in neighbourhood
        if (cellIndex != -1) {
            if (isInCell(lat, lon, cellIndex)) {
                return cellIndex;
            }
            final int cell = getNeighbourCellIndex(cellIndex, lat, lon);
            if (cell != -1) {
                return cell;
            }

            // Make assumption on whether it is in next cell
            double dlat = lat - upperLeftCellLat;
            double dlon = lon - upperLeftCellLon;
            final int localX = (int) (dlat * xPerLat + dlon * xPerLon);
            final int localY = (int) (dlat * yPerLat + dlon * yPerLon);
            final int assumedRow = (upperLeftCellY + localY) / cellHeight + 1;
            final int assumedCol = (upperLeftCellX + localX) / cellWidth + 1;
            final int assumedCell = assumedRow * cols + assumedCol;
            if (isInCell(lat, lon, assumedRow, assumedCol)) {
                return assumedCell;
            }

            // Try the neighbours of the assumed cell
            final int assumedNeighbourCell = getNeighbourCellIndex(assumedCell, lat, lon);
            if (assumedNeighbourCell != -1) {
                return assumedNeighbourCell;
            }
        }

        // Looking up in the cells did not work, now use the projection
        tempPoint = projection.forward(lat, lon, tempPoint);
        final int x = tempPoint.x;
        final int y = tempPoint.y;
        lastX = x;
        lastY = y;
        lastLat = lat;
        lastLon = lon;
        lastPixelSize = 0.2;
        if (x <= -cellWidth) {
            return -1;
        }
        if (y <= -cellHeight) {
            return -1;
        }

        // Get row and col index for first location
        final int row = (y + cellHeight) / cellHeight;
        final int col = (x + cellWidth) / cellWidth;
        if (row >= rows - 1) {
            return -1;
        }
        if (col >= cols - 1) {
            return -1;
        }

        assert row >= 0;
        assert col >= 0;
        int cell = row * cols + col;
        if (!isInCell(lat, lon, cell)) {
            cell = getNeighbourCellIndex(cell, lat, lon);
        }

        lastPixelSize = cell == -1 ? 0.2 : pixelSize;

        return cell;
    }

    private int getNeighbourCellIndex(final int cellIndex, final double lat, final double lon) {
        final int row = cellIndex / cols;
        final int col = cellIndex % cols;
        // The eight neighbours are tried in a fixed order starting with the east one. The first
        // cell whose box accepts the point wins, so overlapping boxes resolve in this order.
        if (isInCell(lat, lon, row, col + 1)) {
            return cellIndex + 1;
        }
        if (isInCell(lat, lon, row + 1, col + 1)) {
            return cellIndex + 1 + cols;
        }
        if (isInCell(lat, lon, row + 1, col)) {
            return cellIndex + cols;
        }
        if (isInCell(lat, lon, row + 1, col - 1)) {
            return cellIndex + cols - 1;
        }
        if (isInCell(lat, lon, row, col - 1)) {
            return cellIndex - 1;
        }
        if (isInCell(lat, lon, row - 1, col - 1)) {
            return cellIndex - 1 - cols;
        }
        if (isInCell(lat, lon, row - 1, col)) {
            return cellIndex - cols;
        }
        if (isInCell(lat, lon, row - 1, col + 1)) {
            return cellIndex + 1 - cols;
        }
        return -1;
    }

    private boolean isInCell(final double lat, final double lon, final int row, final int col) {
        // Only upper-left nodes can start a cell, so the last row and column are excluded.
        if (row < 0 || row >= rows - 1) {
            return false;
        }
        if (col < 0 || col >= cols - 1) {
            return false;
        }
        final int cell = row * cols + col;
        return isInCell(lat, lon, cell);
    }

    private boolean isInCell(final double lat, final double lon, final int cellIndex) {
        if (cellIndex == -1) {
            return false;
        }
        final double minLat = minLats[cellIndex];
        final double maxLat = maxLats[cellIndex];
        final double minLon = minLons[cellIndex];
        final double maxLon = maxLons[cellIndex];
        if (Double.isNaN(minLat)) {
            return false;
        }
        // Boxes are widened by defaultPixelSize on each side, so points on a shared edge match
        // either cell.
        if (lat < minLat - defaultPixelSize) {
            return false;
        }
        if (lat > maxLat + defaultPixelSize) {
            return false;
        }
        double actualLon = lon;
        // Longitude is moved into 0..360 only when the cell's box extends past 180 and the shifted
        // value still falls below maxLon.
        if (lon < minLon && lon + 360 < maxLon) {
            actualLon += 360;
        }
        return minLon - defaultPixelSize <= actualLon && actualLon <= maxLon + defaultPixelSize;
    }

    //
    // ProjectionAccelerator interface
    //

    @Override
    public Projection getProjection() {
        return projection;
    }

    @Override
    public boolean forward(final double lat, final double lon, final Point point) {
        if (dirty) {
            calculateLatLons();
        }

        // Check space of lat or lon
        if (lastLat - lastPixelSize < lat && lat < lastLat + lastPixelSize) {
            if (lastLon - lastPixelSize < lon && lon < lastLon + lastPixelSize) {
                point.x = this.lastX;
                point.y = this.lastY;
                return this.lastVisible;
            }
        }

        // Cache current point
        if (!updateCellInfo(lat, lon)) {
            point.x = this.lastX;
            point.y = this.lastY;
            lastVisible = false;
            // After a miss, only whole-world views keep a fixed 0.2 degree radius. This limits how
            // far the miss result is reused.
            this.lastPixelSize = wholeWorldVisible ? 0.2 : defaultPixelSize;
            return false;
        }
        this.lastPixelSize = this.defaultPixelSize;

        assert -180.1 <= lon && lon <= 180.1;

        // Normalize the longitude difference to the range -180..180
        double deltaLat = lat - upperLeftCellLat;
        double deltaLon = lon - upperLeftCellLon;
        // The longitude difference is wrapped into -180..180, for example -350 becomes 10.
        if (deltaLon < 0) {
            deltaLon += 360;
        }
        if (deltaLon > 180) {
            deltaLon -= 360;
        }
        // Invalidate the last point cache
        this.lastLon = Double.NaN;

        // Whether the current cell is visible
        this.lastVisible = visibleCell;

        // Calculate new x,y points
        double deltaX;
        double deltaY;
        if (rotation) {
            deltaX = deltaLat * xPerLat + deltaLon * xPerLon;
            deltaY = deltaLat * yPerLat + deltaLon * yPerLon;
            // Zero factors mean the cell has no interpolation data, so the projection is called
            // directly.
            if (deltaX == 0 && deltaY == 0) {
                // No interpolation data, fall back to the projection
                slowForward(lat, lon, point, 2);
                return visibleCell;
            }
        } else {
            deltaX = deltaLon * xPerLon;
            deltaY = deltaLat * yPerLat;
        }

        // Calculate x and y
        point.x = upperLeftCellX + (int) deltaX;
        point.y = upperLeftCellY + (int) deltaY;

        return visibleCell;
    }

    private void slowForward(final double lat, final double lon, final Point point, final double pixelSize) {
        assert -180.1 <= lon && lon <= 180.1;
        projection.forward(lat, lon, point);

        // Check whether world is visible and discontinuity has happened
        if (wholeWorldVisible && lastX != Integer.MIN_VALUE) {
            final double diffLat = lat - lastLat;
            final double diffLon = lon - lastLon;

            // Check if points are close together
            if (-20 <= diffLat && diffLat <= 20) {
                if (-20 <= diffLon && diffLon <= 20) {
                    final int diffX = Math.abs(point.x - lastX);
                    final int diffY = Math.abs(point.y - lastY);
                    if (diffX > 20 || diffY > 20) {
                        point.x = lastX;
                        point.y = lastY;
                        return;
                    }
                }
            }
        }

        this.lastX = point.x;
        this.lastY = point.y;
        this.lastLat = lat;
        this.lastLon = lon;
        this.lastPixelSize = pixelSize;
    }

    @Override
    public LatLonPoint inverse(final int x, final int y, final LatLonPoint point) {
        if (dirty) {
            calculateLatLons();
        }

        // Use slow algorithm if the x/y position is not visible
        if (!isVisible(x, y)) {
            LatLonPoint llp = projection.inverse(x, y);
            // A point off the globe inverts to the centre. Only positions within 2 pixels of the
            // centre may really map there.
            if (llp.equals(projection.getCenter()) && !isCenter(x, y)) {
                llp = null;
            }
            return llp;
        }

        // Avoid NaN or ranges
        final int upperLeft = x / cellWidth + 1 + (y / cellHeight + 1) * cols;
        final int upperRight = upperLeft + 1;
        final int lowerLeft = upperLeft + cols;
        final int lowerRight = lowerLeft + 1;
        final double lat00 = lats[upperLeft];
        final double lat01 = lats[upperRight];
        final double lat10 = lats[lowerLeft];
        final double lat11 = lats[lowerRight];
        if (Double.isNaN(lat00) && Double.isNaN(lat01) && Double.isNaN(lat10) && Double.isNaN(lat11)) {
            return null;
        }
        // Partly valid cells cannot be interpolated, so the projection is used.
        if (Double.isNaN(lat00) || Double.isNaN(lat01) || Double.isNaN(lat10) || Double.isNaN(lat11)) {
            LatLonPoint llp = projection.inverse(x, y);
            if (llp.equals(projection.getCenter()) && !isCenter(x, y)) {
                llp = null;
            }
            return llp;
        }

        double lon00 = longs[upperLeft];
        double lon01 = longs[upperRight];
        double lon10 = longs[lowerLeft];
        double lon11 = longs[lowerRight];

        // Adjust lons so they are continuous
        if (lon01 + 180 < lon00) {
            lon01 += 360;
        }
        if (lon00 + 180 < lon01) {
            lon00 += 360;
        }
        if (lon11 + 180 < lon10) {
            lon11 += 360;
        }
        if (lon10 + 180 < lon11) {
            lon10 += 360;
        }

        // Interpolate longitude
        final double dx = (double) (x % cellWidth) / cellWidth;
        final double dy = (double) (y % cellHeight) / cellHeight;
        final double dx1 = 1.0D - dx;
        final double lonUpper = dx1 * lon00 + dx * lon01;
        final double lonLower = dx1 * lon10 + dx * lon11;

        double lonUpper2 = lonUpper;
        double lonLower2 = lonLower;
        // The upper and lower values are aligned again before the vertical blend. Values may end
        // up anywhere in -180..540.
        if (lonUpper + 180 < lonLower) {
            lonUpper2 += 360;
        }
        if (lonLower + 180 < lonUpper) {
            lonLower2 += 360;
        }

        // Compute interpolated longitude
        final double dy1 = 1.0D - dy;
        double lon = dy1 * lonUpper2 + dy * lonLower2;

        // Normalize back to 360 range
        if (lon > 360) {
            lon -= 360;
        }

        // Final interpolation for latitude
        final double lat = dy1 * (dx1 * lat00 + dx * lat01) + dy * (dx1 * lat10 + dx * lat11);

        point.setLatLon(lat, lon);
        return point;
    }

    private boolean isCenter(int x, int y) {
        int width = projection.getWidth();
        if (x < width / 2 - 2 || x > width / 2 + 2) {
            return false;
        }
        int height = projection.getHeight();
        if (y < height / 2 - 2 || y > height / 2 + 2) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isVisible(final int x, final int y) {
        return 0 <= x && x < projection.getWidth() && 0 <= y && y < projection.getHeight();
    }

    @Override
    public boolean isShapeProbablyVisible(final GeoMultiPoint bounds) {
        if (dirty) {
            calculateLatLons();
        }
        if (wholeWorldVisible) {
            return true;
        }
        // A visible span wider than 180 degrees is treated as covering all longitudes.
        if (visibleMaxLon - visibleMinLon > 180) {
            return bounds.isVisible(-180.0, 180.0, visibleMinLat, visibleMaxLat);
        }
        // A visible range past 180 also covers shapes stored at -180 and above.
        return bounds.isVisible(visibleMinLon, visibleMaxLon, visibleMinLat, visibleMaxLat)
                || bounds.isVisible(visibleMinLon - 360, visibleMaxLon - 360, visibleMinLat, visibleMaxLat);
    }

    @Override
    public boolean isAnyShapeProbablyVisible(final GeoMultiPoints points) {
        if (dirty) {
            calculateLatLons();
        }
        if (wholeWorldVisible) {
            return true;
        }
        if (visibleMaxLon - visibleMinLon > 180) {
            return points.isVisible(-180.0, 180.0, visibleMinLat, visibleMaxLat);
        }
        return points.isVisible(visibleMinLon, visibleMaxLon, visibleMinLat, visibleMaxLat)
                || points.isVisible(visibleMinLon - 360, visibleMaxLon - 360, visibleMinLat, visibleMaxLat);
    }

    @Override
    public boolean hasMinSize(final GeoMultiPoints points, final int minSize) {
        if (dirty) {
            calculateLatLons();
        }
        final double minX = points.getMinX();
        double maxX = points.getMaxX();
        if (minX <= -179 && maxX >= 179) {
            return true;
        }
        // The longitude is only brought down when it is past 180. The 179/-179 test above catches
        // shapes that span the globe.
        if (maxX > 180) {
            maxX -= 360;
        }
        forward(points.getMinY(), minX, tempPoint);
        final int minXPixel = tempPoint.x;
        final int minYPixel = tempPoint.y;
        forward(points.getMaxY(), maxX, tempPoint);
        final int maxXPixel = tempPoint.x;
        final int maxYPixel = tempPoint.y;
        final int dx = maxXPixel - minXPixel;
        if (dx > minSize) {
            return true;
        }
        final int dy = maxYPixel - minYPixel;
        if (dy > minSize) {
            return true;
        }
        // This is a diagonal size test that avoids a square root. For example, dx = dy = 4 against
        // minSize 5 gives 32 > 25.
        final int minSizeSquare = minSize * minSize;
        return dx * dx + dy * dy > minSizeSquare;
    }

    @Override
    public boolean isProbablyVisible(final double minLat, final double maxLat, final double minLon, final double maxLon) {
        if (dirty) {
            calculateLatLons();
        }
        // A full range is used when the visible span is wider than 180 degrees.
        if (visibleMaxLon - visibleMinLon > 180) {
            return GeoPointUtils.intersects(minLon, maxLon, minLat, maxLat, -180.0, 180.0, this.minLat, this.maxLat, true);
        }
        return GeoPointUtils.intersects(minLon, maxLon, minLat, maxLat, this.minLon, this.maxLon, this.minLat, this.maxLat, true)
                || GeoPointUtils.intersects(minLon, maxLon, minLat, maxLat, this.minLon - 360, this.maxLon - 360, this.minLat, this.maxLat, true);
    }

    @Override
    public int getOctant(final double lat, final double lon) {
        if (dirty) {
            calculateLatLons();
        }
        assert -180.1 <= lon && lon <= 180.1;

        // If whole world visible, then leave
        if (wholeWorldVisible) {
            return -1;
        }

        // Correct the longitude
        double correctedLon = lon;
        // The longitude is moved into the 0..360 form when the visible range uses it. Otherwise
        // points just past 180 would be classed as west.
        if (lon < visibleMinLon && lon + 360 < visibleMaxLon) {
            correctedLon = lon + 360;
        }

        // Determine the octant of the given location:
        // 1 = E, 2 = NE, 3 = N, 4 = NW, 5 = W, 6 = SW, 7 = S, 8 = SE, -1 = inside the visible area
        if (lat < visibleMinLat) {
            if (correctedLon < visibleMinLon) {
                return 6;
            }
            if (correctedLon > visibleMaxLon) {
                return 8;
            }
            return 7;
        }
        if (lat > visibleMaxLat) {
            if (correctedLon < visibleMinLon) {
                return 4;
            }
            if (correctedLon > visibleMaxLon) {
                return 2;
            }
            return 3;
        }
        if (correctedLon < visibleMinLon) {
            return 5;
        }
        if (correctedLon > visibleMaxLon) {
            return 1;
        }
        return -1;
    }

    @Override
    public boolean isWholeWorldVisible() {
        if (dirty) {
            calculateLatLons();
        }
        return wholeWorldVisible;
    }

    @Override
    public double getVisibleMaxLat() {
        if (dirty) {
            calculateLatLons();
        }
        return visibleMaxLat;
    }

    @Override
    public double getVisibleMaxLon() {
        if (dirty) {
            calculateLatLons();
        }
        return visibleMaxLon;
    }

    @Override
    public double getVisibleMinLon() {
        if (dirty) {
            calculateLatLons();
        }
        return visibleMinLon;
    }

    @Override
    public double getVisibleMinLat() {
        if (dirty) {
            calculateLatLons();
        }
        return visibleMinLat;
    }

    @Override
    public double getPixelWidth() {
        if (dirty) {
            calculateLatLons();
        }
        return pixelWidth;
    }

    /**
     * Can be used to check if all neighbour cells have valid projections.
     * @param row Row of the cell.
     * @param col Column of the cell.
     * @return True if has at least 1 non-projectable neighbour cell.
     */
    private boolean hasAnyNonProjectableNeighbourCell(final int row, final int col) {
        if (!wholeWorldVisible) {
            return false;
        }
        // Cells in the border or beyond count as non-projectable when the whole globe is shown,
        // which also keeps the neighbour indices in range.
        if (row < 1 || col < 1 || row >= rows - 1 || col >= cols - 1) {
            return true;
        }
        final int pos = col + row * cols;
        final int nextRowDelta = cols;
        return isNaN(pos - 1 - nextRowDelta) || isNaN(pos + 1 - nextRowDelta)
                || isNaN(pos - 1 + nextRowDelta) || isNaN(pos + 1 + nextRowDelta)
                || isNaN(pos - 1) || isNaN(pos + 1)
                || isNaN(pos - nextRowDelta) || isNaN(pos + nextRowDelta);
    }

    /**
     * Determine whether cell has NaN values in its latitude range.
     * @param pos Position to check.
     * @return True if cell contains NaN values, false if it is valid.
     */
    private boolean isNaN(final int pos) {
        // Only latitude ranges are checked. Longitude ranges become NaN together with them
        // whenever any corner node is NaN.
        return Double.isNaN(minLats[pos]) || Double.isNaN(maxLats[pos]);
    }

}
