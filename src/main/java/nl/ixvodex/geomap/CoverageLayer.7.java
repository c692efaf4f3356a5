package nl.ixvodex.geomap;
import com.bbn.openmap.Layer;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.function.Function;

import javax.swing.Icon;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.Duplicable;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.IntSet;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Selectable;
import nl.ixvodex.util.ShapeType;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.WindowUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GeometryUtils;
import nl.ixvodex.util.coverage.GridUtils;
import nl.ixvodex.util.coverage.PolygonsGeometry;
import nl.ixvodex.util.geodatum.CompressedGeoMultiPoint;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoDualPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.io.ShapeFileType;
import nl.ixvodex.util.io.ShapeFileWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CoverageLayer extends Layer
        implements LayerPainter, Disposable, ShapePainterConsumer,
        ClassBreaksLayer, LegendLayer, Selectable,
        LoadableLayer, TemporaryImageConsumer,
        LabelPainter, DecluttererConsumer, ElevationLayer,
        QuadtreeWaterLevelsLayer, Duplicable<CoverageLayer>, MemorySizeProvider {

    private static final Logger log = LogManager.getLogger();

    /**
     * Shared 20-character scratch buffer for number formatting.
     */
    private static final char[] TEMP_BUFFER = new char[20];

    /**
     * Keys this layer's entry in the Buffers cache and in the disposed identity queue.
     */
    private final long identityKey = IdentityKey.next();

    // fundamental
    private boolean disposed = false;

    // To be able to manage multiple vectorLayers with one declutterer
    private int pixelToCellIndexMapOffset = 1;
    private int pixelToCellIndexMapNextLayerOffset = Integer.MAX_VALUE;


    // properties
    private ClassBreaks classBreaks = null;
    private Icon icon = null;
    private boolean flipArrow = true;

    // cached properties
    private Coverage coverage = null;
    private Coverage directionCoverage = null;
    private Coverage uCoverage = null;
    private Coverage vCoverage = null;
    private Coverage redCoverage = null;
    private Geometry geometry = null;
    private GeoDualPoint geometryExtent = null;

    private Key geometryKey = null;
    private String[] labels = null;
    private int[] uniqueCircleSizes = null;
    private int[] circleIndices = null;

    private int bitmapHeight = 0;
    private int bitmapWidth = 0;


    private boolean hasArrows = false;

    private boolean anyPolygonMissing = false;

    private ProjectionKey projectionKey = null;
    private ProjectionAccelerator projectionAccelerator = null;

    private ShapePainter shapePainter = null;

    private int[] highlightedCellIndices = Clasz.ints.emptyArray();
    private boolean highlightedCellDirty = false;

    private boolean toolTipVisible = false;
    private boolean localDatumVisible = false;

    /**
     * Infinite bounds mark an empty plotted range, so the first real value replaces both. clear()
     * restores them.
     */
    private float plottedMinValue = Float.POSITIVE_INFINITY;
    private float plottedMaxValue = Float.NEGATIVE_INFINITY;

    private boolean isQuadtreeSubgridVelocitiesLayer = false;
    private QuadtreeWaterLevelsLayer quadtreeWaterLevelsLayer = null;
    private PolygonsGeometry quadtreeGeometry = null;

    // Sketch
    private GeoMultiPoints sketchGeoMultiPoints = GeoMultiPoints.NONE;
    private GeoPoint[] sketchGeoPoints = GeoPoint.clasz.emptyArray();
    private ShapeType sketchType = ShapeType.POINT;

    public int getCellIndexAtXY(int x, int y) {
        // Once the layer is inside a window, it may only be used on the event dispatch thread.
        assert WindowUtils.getContainingWindow(this) == null || ThreadUtils.isEventDispatchThread();

        if (coverage == null && uCoverage == null && vCoverage == null && redCoverage == null)
            return -1;
        if (shapePainter == null)
            return -1;
        if (isQuadtreeSubgridVelocitiesLayer) {
            if (quadtreeWaterLevelsLayer == null)
                return -1;
            // A velocities layer delegates hit testing to its water levels layer, which must be a
            // CoverageLayer for this cast.
            return ((CoverageLayer) quadtreeWaterLevelsLayer).getCellIndexAtXY(x, y);
        }

        // geometry is dereferenced here, so it must be set whenever a coverage or shapePainter is
        // present.
        if (geometry.getType().hasPolygons()) {
            int[] pixelToCellIndexMap = getPixelToCellIndexMap();
            if (x < 0 || x > bitmapWidth)
                return -1;
            if (y < 0 || y > bitmapHeight)
                return -1;
            // Row-major pixel index; with bitmapWidth 200, pixel (5, 3) is 3 * 200 + 5 = 605.
            int pixelIndex = y * bitmapWidth + x;
            // Guards against a pixel map that is shorter than the current bitmap.
            if (pixelIndex >= pixelToCellIndexMap.length)
                return -1;
            int index = pixelToCellIndexMap[pixelIndex];
            // Map entries are this layer's cell index shifted by pixelToCellIndexMapOffset, so one
            // map can serve several layers. Only values in [offset, nextLayerOffset) belong here.
            // With the default offset of 1, a map value of 5 is cell 4, and 0 never matches a
            // cell.
            if (pixelToCellIndexMapOffset <= index && index < pixelToCellIndexMapNextLayerOffset)
                return index - pixelToCellIndexMapOffset;
            // no polygon hit; only fall back to the nearest cell centre when polygons are missing
            if (!anyPolygonMissing)
                return -1;
        }

        // search the nearest cell centre within a radius of 10 pixels
        int nearestCellIndex = -1;
        int nearestDistanceSquared = Integer.MAX_VALUE;
        try (Buffers buffers = Buffers.get(identityKey, projectionKey, geometryKey, disposed)) {
            if (buffers.cellCenterXYDirty)
                validateCellCentrePixelCoordinates(buffers);
            int[] cellCenterPixelX = buffers.cellCenterPixelX;
            int[] cellCenterPixelY = buffers.cellCenterPixelY;
            for (int cellIndex = 0; cellIndex < cellCenterPixelX.length; cellIndex++) {
                int centerX = cellCenterPixelX[cellIndex];
                // Integer.MIN_VALUE marks a cell centre without pixel coordinates, and such cells
                // are never picked.
                if (centerX == Integer.MIN_VALUE)
                    continue;
                int centerY = cellCenterPixelY[cellIndex];
                if (centerY == Integer.MIN_VALUE)
                    continue;
                int dx = centerX - x;
                int dy = centerY - y;
                int distanceSquared = dx * dx + dy * dy;
                // 100 is the 10-pixel radius squared. Because only a larger distance is skipped, a
                // later cell at an equal distance replaces the earlier one.
                if (distanceSquared > 100 || distanceSquared > nearestDistanceSquared)
                    continue;
                nearestCellIndex = cellIndex;
                nearestDistanceSquared = distanceSquared;
            }
            return nearestCellIndex;
        }
    }

    public float getValue(int cellIndex, float z) {
        assert WindowUtils.getContainingWindow(this) == null || ThreadUtils.isEventDispatchThread();

        try (Buffers buffers = Buffers.get(identityKey, projectionKey, geometryKey, disposed)) {
            if (buffers.valueBufferDirty)
                readCoverages(buffers);
            return getValue(cellIndex, z, buffers);
        }
    }

    private float getValue(int cellIndex, float z, Buffers buffers) {
        if (coverage != null) {
            if (localDatumVisible)
                return buffers.valueBuffer[cellIndex] - z;
            return buffers.valueBuffer[cellIndex];
        }
        if (uCoverage != null) {
            assert vCoverage != null;
            double u = buffers.uBuffer[cellIndex];
            double v = buffers.vBuffer[cellIndex];
            // Vector magnitude computed in double; u 3 and v 4 give 5.
            return (float) Math.sqrt(u * u + v * v);
        }
        // NaN when the layer has neither a scalar nor a u/v coverage.
        return Float.NaN;
    }

    public float getAngle(int cellIndex, int x, int y) {
        assert WindowUtils.getContainingWindow(this) == null || ThreadUtils.isEventDispatchThread();

        try (Buffers buffers = Buffers.get(identityKey, projectionKey, geometryKey, disposed)) {
            if (isQuadtreeSubgridVelocitiesLayer) {
                if (x < 0 || x >= bitmapWidth)
                    return Float.NaN;
                if (y < 0 || y >= bitmapHeight)
                    return Float.NaN;
                int pixelIndex = y * bitmapWidth + x;
                if (pixelIndex < 0 || pixelIndex >= buffers.pixelUBuffer.length)
                    return Float.NaN;
                if (pixelIndex < 0 || pixelIndex >= buffers.pixelVBuffer.length)
                    return Float.NaN;
                float u = buffers.pixelUBuffer[pixelIndex];
                float angle = (float) Math.toDegrees(MathUtils.atan2(buffers.pixelVBuffer[pixelIndex], u));
                // flipArrow turns the direction half a turn.
                if (flipArrow)
                    angle += 180.0F;
                return angle;
            }
            if (buffers.valueBufferDirty)
                readCoverages(buffers);
            if (directionCoverage == null)
                return Float.NaN;
            return buffers.directionBuffer[cellIndex];
        }
    }

    public float getValue(int x, int y) {
        assert WindowUtils.getContainingWindow(this) == null || ThreadUtils.isEventDispatchThread();

        int cellIndex = getCellIndexAtXY(x, y);
        if (cellIndex == -1)
            return Float.NaN;
        try (Buffers buffers = Buffers.get(identityKey, projectionKey, geometryKey, disposed)) {
            if (buffers.valueBufferDirty)
                readCoveragesInterruptible(buffers);
            // The value buffer is checked again after validatePixelZs. If it is still dirty after
            // reading, NaN is returned instead of a stale value.
            validatePixelZs(buffers);
            if (buffers.valueBufferDirty)
                readCoveragesInterruptible(buffers);
            if (buffers.valueBufferDirty)
                return Float.NaN;
            if (isQuadtreeSubgridVelocitiesLayer) {
                if (x < 0 || x >= bitmapWidth)
                    return Float.NaN;
                if (y < 0 || y >= bitmapHeight)
                    return Float.NaN;
                int pixelIndex = y * bitmapWidth + x;
                if (pixelIndex < 0 || pixelIndex >= buffers.pixelUBuffer.length)
                    return Float.NaN;
                if (pixelIndex < 0 || pixelIndex >= buffers.pixelVBuffer.length)
                    return Float.NaN;
                float u = buffers.pixelUBuffer[pixelIndex];
                float v = buffers.pixelVBuffer[pixelIndex];
                return (float) Math.sqrt(u * u + v * v);
            }
            return getValue(cellIndex, getPixelZ(x, y), buffers);
        }
    }

    public float getPixelZ(int x, int y) {
        if (!localDatumVisible)
            return 0.0F;
        try (Buffers buffers = Buffers.get(identityKey, projectionKey, geometryKey, disposed)) {
            validatePixelZs(buffers);
            float[] pixelZBuffer = buffers.pixelZBuffer;
            // The shared empty array, compared by identity, means no z values are available, so
            // the datum offset is 0.
            if (pixelZBuffer == Clasz.floats.emptyArray())
                return 0.0F;
            // No bounds check here, so x and y must lie inside the bitmap.
            return pixelZBuffer[y * bitmapWidth + x];
        }
    }

    public void clear() {
        assert WindowUtils.getContainingWindow(this) == null || ThreadUtils.isEventDispatchThread();

        // Properties such as classBreaks, flipArrow and the visibility flags are kept by clear().
        clearCoverage();
        geometry = null;
        geometryExtent = null;
        icon = null;
        geometryKey = null;
        uniqueCircleSizes = null;
        circleIndices = null;
        labels = null;
        hasArrows = false;
        quadtreeGeometry = null;
        plottedMinValue = Float.POSITIVE_INFINITY;
        plottedMaxValue = Float.NEGATIVE_INFINITY;
    }

    @Override
    public void dispose() {
        // Repeated calls do nothing.
        if (disposed)
            return;
        disposed = true;
        setVisible(false);
        // The buffers stay in the cache after disposal. The identity is queued so the cache can be
        // trimmed later.
        Buffers buffers = (Buffers) ObjectUtils.ignoreCloseable(Buffers.CACHE.get(identityKey));
        if (buffers == null)
            return;
        // remember the disposed identity so its buffers can be released later
        CollectionUtils.extend(Buffers.DISPOSED_IDENTITIES, identityKey,
                new Box<>(buffers.projectionKey, buffers.geometryKey));
        // Eviction starts once 20 identities are queued. The entry with the lowest key is removed,
        // which leaves 19 queued.
        if (Buffers.DISPOSED_IDENTITIES.size() < 20)
            return;
        Map.Entry<Long, ?> entry = Buffers.DISPOSED_IDENTITIES.pollFirstEntry();
        if (entry == null)
            return;
        ObjectUtils.ignoreCloseable(Buffers.CACHE.remove(entry.getKey()));
    }

    @Override
    protected void finalize() {
        // Only a layer that was never disposed is reported.
        if (disposed)
            return;
        log.warn("Program error. Call coverageLayer.dispose() before releasing it-s reference");
    }

    @Override
    public void paint(Graphics graphics) {
    }

    public void paintImmediately(int x, int y, int width, int height) {
    }

    @Override
    public void setShapePainter(ShapePainter shapePainter) {
        this.shapePainter = shapePainter;
        // shapePainter is dereferenced, so null is not accepted.
        this.projectionAccelerator = shapePainter.getProjectionAccelerator();

    }

    public void setHighlightedGridCells(GeoMultiPoints sketchGeoMultiPoints,
                                        GeoPoint[] sketchGeoPoints,
                                        ShapeType shapeType) {
        // The sketch collections may be empty but not null. Highlighted cells are only recomputed
        // later, through highlightedCellDirty.
        Arguments.require.notNull(sketchGeoMultiPoints).notNull(sketchGeoPoints);
        this.sketchGeoMultiPoints = sketchGeoMultiPoints;
        this.sketchGeoPoints = sketchGeoPoints;
        this.sketchType = shapeType;
        this.highlightedCellDirty = true;
    }

    private void calculateHighlightedGridCells() {
        assert !isDisplayable() || ThreadUtils.isEventDispatchThread();

        if (coverage == null && uCoverage == null) {
            highlightedCellIndices = Clasz.ints.emptyArray();
            return;
        }
        // calculated highlighted cells
        int[] lineCellIndices;
        if (sketchType == ShapeType.LINE && !sketchGeoMultiPoints.isEmpty()) {
            // A line sketch is expected to hold exactly one multipoint.
            assert sketchGeoMultiPoints.size() == 1;
            GeoMultiPoint sketchGeoMultiPoint = sketchGeoMultiPoints.get(0);
            // Compressed multipoints select the cells inside the polygon. Other multipoints select
            // the cells crossed by the line through the pixel map.
            if (sketchGeoMultiPoint instanceof CompressedGeoMultiPoint) {
                // compute the covered cells from the geometry
                lineCellIndices = GridUtils.getIndicesInsidePolygon(sketchGeoMultiPoints, geometry);
            } else
                lineCellIndices = (int[]) getCellsWithChainageAtLine(sketchGeoMultiPoint).getObject0();
        } else
            lineCellIndices = Clasz.ints.emptyArray();

        int index = lineCellIndices.length;
        // Room for the line cells plus one per sketch point. Points that hit no cell are skipped
        // and the array is trimmed afterwards.
        int[] sketchShapeCellIndices = Clasz.ints.resizeArray(lineCellIndices, lineCellIndices.length + sketchGeoPoints.length);
        for (GeoPoint sketchGeoPoint : sketchGeoPoints) {
            int cellIndex = getCellIndexAtXY(sketchGeoPoint.getLatitude(), sketchGeoPoint.getLongitude());
            if (cellIndex == -1)
                continue;
            sketchShapeCellIndices[index++] = cellIndex;
        }
        highlightedCellIndices = Clasz.ints.resizeArray(sketchShapeCellIndices, index);
        highlightedCellDirty = false;
    }

    /**
     * Consecutive pixels in the same cell collapse into one entry carrying the chainage of the
     * first pixel. A cell that is left and entered again appears again: cells 4, 4, 7, 4 give 4,
     * 7, 4. Empty arrays are returned when there is no geometry or no polygons.
     */
    public Box<int[], double[]> getCellsWithChainageAtLine(GeoMultiPoint geoMultiPoint) {
        if (geometry == null)
            return new Box<int[], double[]>(Clasz.ints.emptyArray(), Clasz.doubles.emptyArray());
        if (!geometry.getType().hasPolygons())
            return new Box<int[], double[]>(Clasz.ints.emptyArray(), Clasz.doubles.emptyArray());

        int[] pixelToCellIndexMap = getPixelToCellIndexMap();
        Box<int[], double[]> box = ProjectionUtils.getPixelsWithChainageAtMultiLine(geoMultiPoint,
                projectionAccelerator);
        int[] pixels = box.getObject0();
        double[] chainages = box.getObject1();

        // based on real cell, calculate chainage
        int[] cells = Clasz.ints.emptyArray();
        double[] cellChainage = Clasz.doubles.emptyArray();
        int lastCell = -1;
        int count = 0;
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int index = pixelToCellIndexMap[pixel];
            if (index < pixelToCellIndexMapOffset || index >= pixelToCellIndexMapNextLayerOffset)
                continue;
            int cell = index - pixelToCellIndexMapOffset;
            if (cell != lastCell) {
                // cells may grow beyond count, but cellChainage grows to exactly count + 1. Both
                // are trimmed to count after the loop.
                cells = Clasz.ints.ensureCapacity(cells, count + 1);
                cellChainage = Clasz.doubles.resizeArray(cellChainage, count + 1);
                assert cell >= 0;
                cells[count] = cell;
                cellChainage[count] = chainages[i];
                count++;
                lastCell = cell;
            }
        }
        cells = Clasz.ints.resizeArray(cells, count);
        cellChainage = Clasz.doubles.resizeArray(cellChainage, count);
        return new Box<int[], double[]>(cells, cellChainage);
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        assert WindowUtils.getContainingWindow(this) == null || ThreadUtils.isEventDispatchThread();

        // Returning null shows no tooltip.
        if (!toolTipVisible)
            return null;

        // Determine x and y
        int x = event.getX();
        int y = event.getY();
        int cellIndex = getCellIndexAtXY(x, y);
        if (cellIndex == -1)
            return null;
        return getValueText(x, y) + " " + getCenterText(cellIndex);
    }


    private String getValueText(int x, int y) {
        float v = getValue(x, y);
        // coverage and classBreaks are dereferenced, so a tooltip needs both set. The decimal
        // count follows the coverage value resolution.
        int decimals = MathUtils.getNumberOfDecimals(coverage.getValueResolution());
        // TEMP_BUFFER is a static buffer shared by all layers, so formatting relies on calls
        // coming from one thread.
        String valueText = TextUtils.format(v, TextUtils.getDecimalSeparator(), decimals, decimals, TEMP_BUFFER);
        if (classBreaks.getUnit() != null)
            valueText += " " + classBreaks.getUnit();
        return valueText;
    }

    private String getCenterText(int cellIndex) {
        BufferedMapBeanx map = (BufferedMapBeanx) getParent();
        GeoDatum geoDatum = map.getGeoDatum();

        Geometry geo = this.geometry;
        // For a velocities layer, the cell index refers to the quadtree geometry.
        if (isQuadtreeSubgridVelocitiesLayer)
            geo = this.quadtreeGeometry;
        if (geo == null)
            return "";
        GeoPoint cellCentre = geoDatum.create(GeometryUtils.getPoint(geo, cellIndex));
        boolean isGeoLayer = geoDatum == GeoDatum.WGS_1984;
        // Metric datums print whole numbers, other datums print two decimals.
        String pattern = geoDatum.isUsingMeters() ? "0" : "0.00";
        DecimalFormat df = new DecimalFormat(pattern);
        if (isGeoLayer)
            return "lat, long=" + df.format(cellCentre.getY()) + ", " + df.format(cellCentre.getX());
        return "x, y=" + df.format(cellCentre.getLatitude()) + ", " + df.format(cellCentre.getLongitude());
    }


    public void writeShapeFile(File outputShapeFile, GeoDatum geoDatum, Function<String, String> namesMap) throws IOException {
        // Existing .shp, .dbf and .shx files are deleted first. A failed delete aborts before
        // anything is written.
        if (outputShapeFile.exists() && !outputShapeFile.delete())
            throw new IOException("Can not delete " + outputShapeFile);
        File outputDbfFile = FileUtils.getFileWithOtherExtension(outputShapeFile, "dbf");
        if (outputDbfFile.exists() && !outputDbfFile.delete())
            throw new IOException("Can not delete " + outputDbfFile);
        File outputIndexFile = FileUtils.getFileWithOtherExtension(outputShapeFile, "shx");
        if (outputIndexFile.exists() && !outputIndexFile.delete())
            throw new IOException("Can not delete " + outputIndexFile);
        try (Buffers buffers = Buffers.get(identityKey, projectionKey, geometryKey, disposed)) {
            if (buffers.valueBufferDirty)
                readCoveragesInterruptible(buffers);
            // The same index set drives both the polygons and the dbf records, so their rows stay
            // aligned.
            IntSet polygonIndices = getVisibleShapes(buffers);
            GeoMultiPoints polygons = getPolygons(geoDatum, polygonIndices);
            ShapeFileWriter.write(outputShapeFile, ShapeFileType.POLYGON, polygons);
            writeDbFile(outputDbfFile, polygonIndices, namesMap, buffers);
        }
    }

    private GeoMultiPoints getPolygons(GeoDatum geoDatum, IntSet polygonIndices) {
        GeoMultiPoint[] exportPolygons = new GeoMultiPoint[polygonIndices.size()];
        EditableGeoMultiPoint geoPoints = getTempGeoMultiPoint();
        int index = 0;
        int cellIndexCount = geometry.size();
        for (int cellIndex = 0; cellIndex < cellIndexCount; cellIndex++) {
            if (!polygonIndices.contains(cellIndex))
                continue;
            GeoMultiPoint polygon = geometry.getPolygon(cellIndex, geoPoints);
            // When the polygon was written into the reused temporary buffer, it is closed and
            // copied to an immutable form before the next cell overwrites it.
            if (polygon == geoPoints) {
                geoPoints.closePolygon();
                polygon = geoPoints.toImmutable();
            }
            polygon = polygon.convert(geoDatum);
            exportPolygons[index++] = polygon;
        }
        // Holds only if every index in the set is below geometry.size().
        assert index == exportPolygons.length;
        return new GeoMultiPoints(geoDatum, exportPolygons);
    }
}
