/*
 * Links quadtree grid cells to flow links and maps cell bounds to screen pixels.
 * readQuadTreeFlowCellLinks probes each cell's four side midpoints. When a midpoint has no nearby
 * link, it probes the two quarter points of that side instead, writing the nearest flow link index
 * or -1 into eight per-cell arrays. createQuadtreeCellCornerLatLongCoordinates copies each cell
 * polygon's bounding box into four arrays, which createQuadtreeCellPixelExtents can project to
 * pixels to build one QuadtreeCellPixelExtent per cell. logDebugMessageWithQuadtreeFlowlinkIndices
 * logs one line of link indices per cell.
 */
package nl.ixvodex.geomap;

import java.awt.Point;
import java.util.Arrays;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.ScatteredPointSearcher;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QuadtreeGeometryUtils {

    private static final Logger log = LogManager.getLogger();

    private QuadtreeGeometryUtils() {
    }

    public static void readQuadTreeFlowCellLinks(Geometry cellGeometry, Geometry flowLinkGeometry,
                                                 int[] northWestFlowIndices, int[] northEastFlowIndices, int[] eastNorthFlowIndices,
                                                 int[] eastSouthFlowIndices, int[] southEastFlowIndices, int[] southWestFlowIndices,
                                                 int[] westSouthFlowIndices, int[] westNorthFlowIndices) {

        // All eight output arrays must have one slot per cell, and both geometries must use WGS
        // 1984, so Y is latitude and X longitude in degrees.
        Arguments.require.notNull(cellGeometry)
                .notNullAndLengthOf(cellGeometry.size(), northWestFlowIndices)
                .notNullAndLengthOf(cellGeometry.size(), northEastFlowIndices)
                .notNullAndLengthOf(cellGeometry.size(), eastNorthFlowIndices)
                .notNullAndLengthOf(cellGeometry.size(), eastSouthFlowIndices)
                .notNullAndLengthOf(cellGeometry.size(), southEastFlowIndices)
                .notNullAndLengthOf(cellGeometry.size(), southWestFlowIndices)
                .notNullAndLengthOf(cellGeometry.size(), westSouthFlowIndices)
                .notNullAndLengthOf(cellGeometry.size(), westNorthFlowIndices)
                .equals(GeoDatum.WGS_1984, cellGeometry.getGeoDatum())
                .equals(GeoDatum.WGS_1984, flowLinkGeometry.getGeoDatum());

        // Built once over the flow link geometry's points and reused for every probe.
        ScatteredPointSearcher scatteredPointSearcher = new ScatteredPointSearcher(flowLinkGeometry, flowLinkGeometry.getGeoDatum());
        EditableGeoMultiPoint cellPolygon = new EditableGeoMultiPoint(4);
        // One-element buffers reused by every findFlowLink call; only slot 0 of the indices is
        // read.
        int[] indicesResultBuffer = {-1};
        double[] distancesResultBuffer = {0.0d};
        for (int cellIndex = 0, cellGeometrySize = cellGeometry.size(); cellIndex < cellGeometrySize; cellIndex++) {
            // Checks for interruption on every hundredth cell (0, 100, 200, ...).
            if (cellIndex % 100 == 0) ThreadUtils.checkInterrupted();

            double cellCenterX = cellGeometry.getX(cellIndex);
            double cellCenterY = cellGeometry.getY(cellIndex);

            // Get corners
            GeoMultiPoint cellCorners = cellGeometry.getPolygon(cellIndex, cellPolygon);

            // use distance not degrees so it doesn't matter how distorted the grid is
            double cellWidthMeters = GeoPointUtils.distanceMeters(cellCorners.getMinY(), cellCorners.getMinX(), cellCorners.getMinY(), cellCorners.getMaxX());
            // The probe points below are offset in the geometry's own units (degrees); the meter
            // width only sets the search radius.
            double cellWidth = cellCorners.getMaxX() - cellCorners.getMinX();
            double cellHeight = cellCorners.getMaxY() - cellCorners.getMinY();
            // The radius is a tenth of the cell width: a 500 m wide cell only accepts links within
            // 50 m of a probe point.
            double maxSearchRadius = cellWidthMeters / 10; // TODO: decide on value based on minimum flowlink length, only works for distance up to 180

            // Find links at cell borders
            int northFlowIndex = findFlowLink(-1, scatteredPointSearcher, indicesResultBuffer, distancesResultBuffer, cellCenterX, cellCenterY + 0.5 * cellHeight, maxSearchRadius);
            // Each side probe sits at that side's midpoint, half a cell width or height from the
            // center, with north as +Y and east as +X.
            int eastFlowIndex = findFlowLink(-1, scatteredPointSearcher, indicesResultBuffer, distancesResultBuffer, cellCenterX + 0.5 * cellWidth, cellCenterY, maxSearchRadius);
            int southFlowIndex = findFlowLink(-1, scatteredPointSearcher, indicesResultBuffer, distancesResultBuffer, cellCenterX, cellCenterY - 0.5 * cellHeight, maxSearchRadius);
            int westFlowIndex = findFlowLink(-1, scatteredPointSearcher, indicesResultBuffer, distancesResultBuffer, cellCenterX - 0.5 * cellWidth, cellCenterY, maxSearchRadius);

            // Find links halfway borders
            northWestFlowIndices[cellIndex] = findFlowLink(northFlowIndex, scatteredPointSearcher, indicesResultBuffer, distancesResultBuffer, cellCenterX - 0.25 * cellWidth, cellCenterY + 0.5 * cellHeight, maxSearchRadius);
            // A side whose midpoint found a link passes it on, so both quarter slots of that side
            // get the same index without a new search. Only when it is -1 are the quarter points,
            // a quarter cell from center along the side, searched.
            northEastFlowIndices[cellIndex] = findFlowLink(northFlowIndex, scatteredPointSearcher, indicesResultBuffer, distancesResultBuffer, cellCenterX + 0.25 * cellWidth, cellCenterY + 0.5 * cellHeight, maxSearchRadius);
            eastNorthFlowIndices[cellIndex] = findFlowLink(eastFlowIndex, scatteredPointSearcher, indicesResultBuffer, distancesResultBuffer, cellCenterX + 0.5 * cellWidth, cellCenterY + 0.25 * cellHeight, maxSearchRadius);
            eastSouthFlowIndices[cellIndex] = findFlowLink(eastFlowIndex, scatteredPointSearcher, indicesResultBuffer, distancesResultBuffer, cellCenterX + 0.5 * cellWidth, cellCenterY - 0.25 * cellHeight, maxSearchRadius);
            southEastFlowIndices[cellIndex] = findFlowLink(southFlowIndex, scatteredPointSearcher, indicesResultBuffer, distancesResultBuffer, cellCenterX + 0.25 * cellWidth, cellCenterY - 0.5 * cellHeight, maxSearchRadius);
            southWestFlowIndices[cellIndex] = findFlowLink(southFlowIndex, scatteredPointSearcher, indicesResultBuffer, distancesResultBuffer, cellCenterX - 0.25 * cellWidth, cellCenterY - 0.5 * cellHeight, maxSearchRadius);
            westSouthFlowIndices[cellIndex] = findFlowLink(westFlowIndex, scatteredPointSearcher, indicesResultBuffer, distancesResultBuffer, cellCenterX - 0.5 * cellWidth, cellCenterY - 0.25 * cellHeight, maxSearchRadius);
            westNorthFlowIndices[cellIndex] = findFlowLink(westFlowIndex, scatteredPointSearcher, indicesResultBuffer, distancesResultBuffer, cellCenterX - 0.5 * cellWidth, cellCenterY + 0.25 * cellHeight, maxSearchRadius);
        }
    }

    private static int findFlowLink(int flowLinkIndexToStartWith, ScatteredPointSearcher scatteredPointSearcher,
                                    int[] indicesResultBuffer, double[] distancesResultBuffer, double x, double y, double maxSearchRadius) {
        int link = flowLinkIndexToStartWith;
        // Any index other than -1 is returned unchanged, so the searcher is queried only when the
        // side probe found nothing.
        if (link != -1) return link;
        int found = scatteredPointSearcher.findClosestPoints(x, y, 0, 1, 1, 0, maxSearchRadius, 1, null, -1, indicesResultBuffer, distancesResultBuffer, false);
        // A zero count maps to -1; otherwise the index left in indicesResultBuffer[0] is returned.
        return found == 0 ? -1 : indicesResultBuffer[0];
    }

    public static void logDebugMessageWithQuadtreeFlowlinkIndices(int[][] flowlinkIndicesToQuadtreeIndices) {
        StringBuilder logMessage = new StringBuilder(100);
        // The outer index is the link slot and the inner one the cell, so
        // flowlinkIndicesToQuadtreeIndices[i][c] is slot i of cell c; one Integer array is
        // refilled for each cell.
        Integer[] flowlinkIndices = new Integer[flowlinkIndicesToQuadtreeIndices.length];
        // Needs at least one row, whose length sets the cell count; every row must be at least
        // that long.
        for (int quadtreeIndex = 0; quadtreeIndex < flowlinkIndicesToQuadtreeIndices[0].length; quadtreeIndex++) {
            for (int i = 0; i < flowlinkIndicesToQuadtreeIndices.length; i++) {
                flowlinkIndices[i] = flowlinkIndicesToQuadtreeIndices[i][quadtreeIndex];
            }
            // Each cell yields one line such as quadtreeCellIndex=3 flowlinkIndices=[12, -1, 40],
            // and all lines are logged as one debug message.
            logMessage.append("quadtreeCellIndex=").append(quadtreeIndex).append(" flowlinkIndices=").append(Arrays.asList(flowlinkIndices)).append('\n');
        }
        log.debug(logMessage.toString());
    }

    public static void createQuadtreeCellCornerLatLongCoordinates(Geometry cellGeometry,
                                                                  EditableGeoMultiPoint cellPolygon,
                                                                  double[] minLats, double[] minLongs,
                                                                  double[] maxLats, double[] maxLongs) {
        // Output arrays must hold cellGeometry.size() entries. Y bounds become latitudes and X
        // bounds longitudes, and cellPolygon is passed to every getPolygon call.
        for (int cellIndex = 0, cellGeometrySize = cellGeometry.size(); cellIndex < cellGeometrySize; cellIndex++) {
            // Get corners of cell in wgs84 coordinates
            GeoMultiPoint cellCorners = cellGeometry.getPolygon(cellIndex, cellPolygon);
            minLats[cellIndex] = cellCorners.getMinY();
            minLongs[cellIndex] = cellCorners.getMinX();
            maxLats[cellIndex] = cellCorners.getMaxY();
            maxLongs[cellIndex] = cellCorners.getMaxX();
        }
    }

    public static void createQuadtreeCellPixelExtents(double[] minLats, double[] minLongs, double[] maxLats, double[] maxLongs,
                                                      int widthInPixels, int heightInPixels,
                                                      ProjectionAccelerator projectionAccelerator, QuadtreeCellPixelExtent[] quadtreeCellExtents) {
        int xMin;
        int xMax;
        int yMin;
        int yMax;
        Point screenPoint = new Point();
        // quadtreeCellExtents sets the cell count, so the four coordinate arrays must be at least
        // that long; screenPoint is refilled by every forward call.
        for (int cellIndex = 0; cellIndex < quadtreeCellExtents.length; cellIndex++) {
            // xMin and yMax now in location of minLats[cellIndex] minLongs[cellIndex]
            // xMax and yMin now in location of maxLats[cellIndex] maxLongs[cellIndex]
            // get xMin YMax in pixel space
            double cornerLat = minLats[cellIndex];
            double cornerLon = minLongs[cellIndex];
            // A NaN corner leaves both of its pixel values as Integer.MIN_VALUE, the marker
            // QuadtreeCellPixelExtent checks before using them.
            if (Double.isNaN(cornerLat) || Double.isNaN(cornerLon)) {
                xMin = Integer.MIN_VALUE;
                yMax = Integer.MIN_VALUE;
            } else {
                projectionAccelerator.forward(cornerLat, cornerLon, screenPoint);
                xMin = screenPoint.x;
                yMax = screenPoint.y;
                // Off-screen coordinates are discarded one axis at a time: with width 800, x = -5
                // or x = 800 becomes Integer.MIN_VALUE while an in-range y is kept.
                if (xMin < 0 || xMin >= widthInPixels) xMin = Integer.MIN_VALUE;
                if (yMax < 0 || yMax >= heightInPixels) yMax = Integer.MIN_VALUE;
            }
            // get xMax YMin in pixel space
            cornerLat = maxLats[cellIndex];
            cornerLon = maxLongs[cellIndex];
            if (Double.isNaN(cornerLat) || Double.isNaN(cornerLon)) {
                xMax = Integer.MIN_VALUE;
                yMin = Integer.MIN_VALUE;
            } else {
                projectionAccelerator.forward(cornerLat, cornerLon, screenPoint);
                xMax = screenPoint.x;
                yMin = screenPoint.y;
                if (xMax < 0 || xMax >= widthInPixels) xMax = Integer.MIN_VALUE;
                if (yMin < 0 || yMin >= heightInPixels) yMin = Integer.MIN_VALUE;
            }
            // Example: corners projected to (120, 340) and (180, 290) give xMin 120, yMax 340,
            // xMax 180, yMin 290. The no-overlap factory then moves xMin to 121 and yMax to 339,
            // so neighbouring cells share no pixel.
            quadtreeCellExtents[cellIndex] = QuadtreeCellPixelExtent.createQuadtreeCellPixelExtentNoOverlap(xMin, xMax, yMin, yMax, widthInPixels);
        }
    }
}
