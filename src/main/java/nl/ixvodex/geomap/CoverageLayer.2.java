package nl.ixvodex.geomap;
import com.bbn.openmap.Layer;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.proj.Projection;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.Icon;

import nl.ixvodex.fews.common.colors.PredefinedColor;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.BufferedImageIcon;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ColorUtils;
import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.Duplicable;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.ImageCache;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.Selectable;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.WindowUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.PolygonsGeometry;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;

public class CoverageLayer extends Layer
        implements LayerPainter,
        Disposable,
        ShapePainterConsumer,
        ClassBreaksLayer,
        LegendLayer,
        Selectable,
        LoadableLayer,
        TemporaryImageConsumer,
        LabelPainter,
        DecluttererConsumer,
        ElevationLayer,
        QuadtreeWaterLevelsLayer,
        Duplicable<CoverageLayer>,
        MemorySizeProvider {
    /**
     * Unique per instance; it is the key under which this layer's Buffers are fetched, so a
     * duplicate layer never shares them.
     */
    private final long identityKey = IdentityKey.next();
    private boolean disposed = false;
    private ImageCache temporaryImage = null;
    private LayerGroup layerGroup = null;
    private ClassBreaks classBreaks = null;
    private Icon icon = null;
    // There are different sorts of coverages.
    // coverage contains normal value coverages
    // direction coverage is combined with coverage in case of arrows
    // uCoverage, vCoverage: when having u and v component currents
    // redCoverage, greenCoverage, blueCoverage: colour components
    private Coverage coverage = null;
    private Coverage directionCoverage = null;
    private Coverage uCoverage = null;
    private Coverage vCoverage = null;
    private Coverage redCoverage = null;
    private Coverage greenCoverage = null;
    private Coverage blueCoverage = null;
    private Geometry geometry = null;
    private Key geometryKey = null;
    private Color contourColor = null;
    private float[] contourValues = null;
    // Dimensions of the temporary buffer.
    private int bitmapHeight = 0;
    private int bitmapWidth = 0;
    // Cached geometry of the map pixels that the coverage occupies.
    private boolean pixelExtentDirty = true;
    /**
     * MAX_VALUE/MIN_VALUE mean no pixel of the coverage is on the map; paintCells skips drawing
     * the bitmap while minPixelX is still MAX_VALUE.
     */
    private int minPixelX = Integer.MAX_VALUE;
    private int maxPixelX = Integer.MIN_VALUE;
    private int minPixelY = Integer.MAX_VALUE;
    private int maxPixelY = Integer.MIN_VALUE;
    // Reuseable temporary geographical point.
    private EditableGeoPoint tempGeoPoint = null;
    private boolean hasArrows = false;
    private int pixelCount = 0;
    private Projection projection = null;
    private ProjectionKey projectionKey = null;
    private ProjectionAccelerator projectionAccelerator = null;
    /**
     * Kept as an empty array rather than null so paintHighlightedCells can test the length without
     * a null check.
     */
    private int[] highlightedCellIndices = Clasz.ints.emptyArray();
    private boolean highlightedCellDirty = false;
    private boolean visibleInLegend = false;
    private volatile Color gridLineColor = null;
    private volatile GeoMultiPoints gridLines = null;
    private volatile GeoMultiPoint gridCellCenters = null;
    private volatile ImageCache gridLinesImage = null;
    private boolean localDatumVisible = false;
    /**
     * The infinities mean nothing has been plotted yet; paintCells turns them into NaN after an
     * overlay pass that plotted no value.
     */
    private float plottedMinValue = Float.POSITIVE_INFINITY;
    private float plottedMaxValue = Float.NEGATIVE_INFINITY;
    private ElevationLayer elevationLayer = null;
    private boolean isQuadtreeSubgridVelocitiesLayer = false;
    private float dxPixel = 1.0f;
    private float dyPixel = 1.0f;
    private PolygonsGeometry quadtreeGeometry = null;

    private void validateQuadtreeCellPixelExtents(Buffers buffers) {
        // Precondition.
        if (!isQuadtreeSubgridVelocitiesLayer) {
            throw new IllegalStateException("CoverageLayer.validateQuadtreeCellPixelExtents should only be called for QuadtreeSubgridVelocitiesLayers.");
        }
        // Nothing to do until a projection change or a new geometry marks the extents dirty.
        if (!buffers.quadtreeCellPixelExtentsDirty) return;
        validateQuadtreeCellCornerLatLongCoordinates(buffers);
        // Without a quadtree geometry the extents become an empty array and are marked valid, so
        // this branch is not repeated on every paint.
        if (quadtreeGeometry == null) {
            buffers.quadtreeCellPixelExtents = QuadtreeCellPixelExtent.clasz.emptyArray();
            buffers.quadtreeCellPixelExtentsDirty = false;
            return;
        }
        final int size = quadtreeGeometry.size();
        // The array is reused while the cell count stays the same and reallocated only when it
        // changes.
        if (buffers.quadtreeCellPixelExtents == null || size != buffers.quadtreeCellPixelExtents.length) {
            buffers.quadtreeCellPixelExtents = new QuadtreeCellPixelExtent[size];
        }
        int width = projection.getWidth();
        int height = projection.getHeight();
        QuadtreeGeometryUtils.createQuadtreeCellPixelExtents(buffers.cellLowerLeftLat, buffers.cellLowerLeftLong,
                buffers.cellUpperRightLat, buffers.cellUpperRightLong, width, height, projectionAccelerator,
                buffers.quadtreeCellPixelExtents);

        // Mark pixel extents validated.
        buffers.quadtreeCellPixelExtentsDirty = false;
    }

    @Override
    public boolean isVisibleInLegend() {
        return visibleInLegend;
    }

    public void setVisibleInLegend(boolean visibleInLegend) {
        this.visibleInLegend = visibleInLegend;
    }

    @Override
    public boolean isSelected() {
        // Selection is the same thing as the layer's visibility; there is no separate selected
        // state.
        return super.isVisible();
    }

    @Override
    public void setSelected(boolean visible) {
        super.setVisible(visible);
    }

    public void setMarkerName(String markerName) {
        this.markerName = markerName;
    }

    @Override
    public Icon getIcon() {
        // An explicitly set icon wins; otherwise the icon is a 20x15 swatch in the colour of the
        // first class break, or null without class breaks.
        Icon icon = this.icon;
        if (icon != null)
            return icon;
        ClassBreaks classBreaks = this.classBreaks;
        if (classBreaks == null)
            return null;
        final Color color = classBreaks.getColor(0);
        int width = 20;
        int height = 15;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        try {
            Graphics2D g = image.createGraphics();
            try {
                g.setBackground(ColorUtils.TRANSPARENT_COLOR);
                g.clearRect(0, 0, width, height);
                g.setColor(color);
                g.fillRect(0, 0, width, height);
            } finally {
                g.dispose();
            }
        } finally {
            // Flushing only releases cached resources; the image stays usable for the icon.
            image.flush();
        }
        return new BufferedImageIcon(image);
    }

    @Override
    public String toString() {
        return markerName;
    }

    @Override
    public LayerGroup getGroup() {
        return layerGroup;
    }

    @Override
    public void setGroup(LayerGroup layerGroup) {
        this.layerGroup = layerGroup;
    }

    public void projectionChanged(ProjectionEvent event) {
        this.projection = event.getProjection();
        this.projectionKey = new ProjectionKey(projection);
        bitmapWidth = projection.getWidth();
        bitmapHeight = projection.getHeight();
        // Pixel count of the full bitmap, e.g. 800x600 gives 480000.
        pixelCount = bitmapWidth * bitmapHeight;
        highlightedCellDirty = true;
        pixelExtentDirty = true;
        try (Buffers buffers = Buffers.getExisting(identityKey)) {
            // Buffers are invalidated only when the projection really differs; every pixel-derived
            // buffer must be marked here or it would keep the old screen positions.
            if (buffers != null && !Objects.equals(buffers.projectionKey, projectionKey)) {
                buffers.pixelToCellIndexMapDirty = true;
                buffers.pixelCellCenterDistancesDirty = true;
                buffers.contours = null;
                buffers.projectionKey = projectionKey;
                buffers.cellCenterXYDirty = true;
                buffers.quadtreeCellPixelExtentsDirty = true;
                buffers.pixelZsDirty = true;
                buffers.pixelUVBufferDirty = true;
                buffers.arrowDeclutterCellCenterPixelsDirty = true;
            }
        }
        if (gridLinesImage != null)
            gridLinesImage.markDirty();

        if (isQuadtreeSubgridVelocitiesLayer) {
            // Screen pixel size is only needed, and only updated, for quadtree subgrid velocity
            // layers.
            double[] pixelSize = LayerUtils.determineScreenPixelSize(projection);
            dxPixel = (float) pixelSize[0];
            dyPixel = (float) pixelSize[1];
        }
    }

    @Override
    public void paint(Graphics2D graphics, boolean recalculateValues, boolean includeOverlays) {
        // Once the layer is inside a window it may only be painted on the event dispatch thread.
        assert WindowUtils.getContainingWindow(this) == null || ThreadUtils.isEventDispatchThread();
        int[] pixelToCellIndexMap = getPixelToCellIndexMap();  // grid mapping
        boolean paintContourLabels = this.contourColor != null && this.contourValues != null;
        boolean paintLocalDatumValues = localDatumVisible && elevationLayer != null;
        // Cell-centre distances are only computed when contour labels or local datum values will
        // be drawn.
        long[] pixelCellCenterDistances = paintContourLabels || paintLocalDatumValues ? getPixelCellCenterDistances() : null;

        // The buffers are tied to the current projection and geometry keys.
        try (Buffers buffers = Buffers.get(identityKey, projectionKey, geometryKey, disposed)) {
            paintCells(graphics, recalculateValues, includeOverlays, pixelToCellIndexMap, pixelCellCenterDistances, buffers);
            validatePixelZs(buffers);
            if (includeOverlays) {
                paintHighlightedCells(graphics);
                paintContourLinesWithLabels(graphics);
                paintGridLines(graphics);
            }
        }
    }

    private void paintCells(Graphics2D graphics, boolean recalculateValues, boolean includeOverlays, int[] pixelToCellIndexMap, long[] pixelCellCenterDistances, Buffers buffers) {
        // Check requirements for painting.
        if (classBreaks == null && redCoverage == null)
            return;

        if (coverage == null && uCoverage == null && redCoverage == null)
            return;

        // A non-null uCoverage implies a vCoverage, because setUVCoverage always sets both. On
        // mismatched sizes an error message is drawn at (50,50) and nothing is painted.
        if (uCoverage != null && uCoverage.getGeometry().size() != vCoverage.getGeometry().size()) {
            graphics.setColor(PredefinedColor.ERROR_MESSAGE_FOREGROUND.getColor());
            graphics.drawString("When combining u and v coverage both geometries should be the same", 50, 50);
            return;
        }
        // A direction coverage is only set together with a value coverage, so coverage is not null
        // here.
        if (directionCoverage != null && coverage.getGeometry().size() != directionCoverage.getGeometry().size()) {
            graphics.setColor(PredefinedColor.ERROR_MESSAGE_FOREGROUND.getColor());
            graphics.drawString("The geometry of the direction coverage should be the same as the geometry of the value coverage", 50, 50);
            return;
        }
        if (redCoverage != null && (redCoverage.getGeometry().size() != greenCoverage.getGeometry().size() || redCoverage.getGeometry().size() != blueCoverage.getGeometry().size())) {
            graphics.setColor(PredefinedColor.ERROR_MESSAGE_FOREGROUND.getColor());
            graphics.drawString("When combining red, blue and green coverage all geometries should be the same", 50, 50);
            return;
        }

        // The plotted range is reset only when values are recalculated; otherwise the previous
        // range is kept.
        if (recalculateValues) {
            plottedMinValue = Float.POSITIVE_INFINITY;
            plottedMaxValue = Float.NEGATIVE_INFINITY;
        }

        // Validate bitmap.
        int bitmapWidth = this.bitmapWidth;
        int bitmapHeight = this.bitmapHeight;
        temporaryImage.validate(bitmapWidth, bitmapHeight, null);
        BufferedImage image = (BufferedImage) temporaryImage.getImage();
        // Priority 0 asks Java2D not to keep this often rewritten image in accelerated memory.
        image.setAccelerationPriority(0.0f);
        int[] data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        assert data.length == bitmapWidth * bitmapHeight;
        // With assertions off, a bitmap that does not match the projection size is silently not
        // painted.
        if (data.length != bitmapWidth * bitmapHeight)
            return;
        IntArrayUtils.clear(data);

        // fill the model if needed
        assert geometry != null;
        // Pixel positions must be valid before the arrow declutter and image steps below read
        // them.
        validateCellCentrePixelCoordinates(buffers);
        if (isQuadtreeSubgridVelocitiesLayer)
            validateQuadtreeCellPixelExtents(buffers);
        validateArrowDeclutterCellCenterPixels(data, buffers);
        prepareImage(image, data, bitmapWidth, bitmapHeight, recalculateValues, includeOverlays, pixelToCellIndexMap, pixelCellCenterDistances, buffers);

        // Paint pixel bitmap.
        if (minPixelX != Integer.MAX_VALUE)
            graphics.drawImage(image, minPixelX, minPixelY, maxPixelX, maxPixelY, minPixelX, minPixelY, maxPixelX, maxPixelY, this);
        if (includeOverlays) {
            // Paint vector overlay.
            if (geometry.getType().hasLines())
                paintLines(graphics, buffers);
            // Done only after an overlay pass, so a pass without overlays leaves the infinities in
            // place.
            if (plottedMinValue == Float.POSITIVE_INFINITY) plottedMinValue = Float.NaN;
            if (plottedMaxValue == Float.NEGATIVE_INFINITY) plottedMaxValue = Float.NaN;
        }
    }

    private void prepareImage(BufferedImage image, int[] data, int width, int height, boolean recalculateValues, boolean includeOverlays,
                              int[] pixelToCellIndexMap, long[] pixelCellCenterDistances, Buffers buffers) {
        if (buffers.valueBufferDirty)
            readCoveragesInterruptible(buffers);
        // Paint polygons.
        if (pixelToCellIndexMap != null && pixelToCellIndexMap.length == 0) {
            Arrays.fill(data, 0);
            return;
        } else if (geometry.getType().hasPolygons() && !isQuadtreeSubgridVelocitiesLayer && recalculateValues) {
            colorBitMapPixels(data, pixelToCellIndexMap, pixelCellCenterDistances, buffers);
        } else if (includeOverlays) {
            IntArrayUtils.clear(data);
        }

        // Arrows and circles are overlays and are left out when overlays are excluded.
        if (!includeOverlays) return;

        // Paint vector overlay.
        Graphics2D imageGraphics = image.createGraphics();
        try {
            if (hasArrows)
                paintArrows(imageGraphics, data, width, height, pixelToCellIndexMap, buffers);
            if (hasCircles())
                paintCircles(data, buffers);
        } finally {
            imageGraphics.dispose();
        }
    }

    private void validateCellCenterLatLong(Buffers buffers) {
        // Precondition.
        if (!buffers.cellCenterLatLongDirty)
            return;
        // Mark validated.
        buffers.cellCenterLatLongDirty = false;
        // Validate buffer size.
        Geometry geometry = this.geometry;
        double[] cellCenterLat = buffers.cellCenterLat;
        double[] cellCenterLon = buffers.cellCenterLong;
        // Latitude and longitude arrays are always allocated together, so checking one length
        // covers both.
        if (cellCenterLon == null || geometry.size() != cellCenterLon.length) {
            cellCenterLon = new double[geometry.size()];
            cellCenterLat = new double[geometry.size()];
            buffers.cellCenterLong = cellCenterLon;
            buffers.cellCenterLat = cellCenterLat;
        }
        // Fill buffers.
        EditableGeoPoint tempGeoPoint = this.tempGeoPoint;
        for (int i = 0, size = geometry.size(); i < size; i++) {
            tempGeoPoint.setXYZ(geometry.getX(i), geometry.getY(i), 0);
            cellCenterLat[i] = tempGeoPoint.getLatitude();
            cellCenterLon[i] = tempGeoPoint.getLongitude();
        }
    }

    private void validateQuadtreeCellCornerLatLongCoordinates(Buffers buffers) {
        // Precondition.
        if (!isQuadtreeSubgridVelocitiesLayer) {
            throw new IllegalStateException("CoverageLayer.validateQuadtreeCellCornerLatLongCoordinates should only be called for QuadtreeSubgridVelocitiesLayers.");
        }
        // The quadtree geometry is validated first because the corner coordinates are derived from
        // it.
        if (!buffers.quadtreeCellCornerLatLongDirty) return;
        validateQuadtreeGeometry(buffers);
        // Validate corner latlong coordinates.
        final PolygonsGeometry quadtreeGeometry = this.quadtreeGeometry;
        // Without a quadtree geometry all four corner arrays become empty, which keeps them the
        // same length as each other.
        if (quadtreeGeometry == null) {
            buffers.cellLowerLeftLat = Clasz.doubles.emptyArray();
            buffers.cellLowerLeftLong = Clasz.doubles.emptyArray();
            buffers.cellUpperRightLat = Clasz.doubles.emptyArray();
            buffers.cellUpperRightLong = Clasz.doubles.emptyArray();
            buffers.quadtreeCellCornerLatLongDirty = false;
            return;
        }
        final int size = quadtreeGeometry.size();
        // The four corner arrays are always allocated together, so checking one length covers all
        // of them.
        if (buffers.cellLowerLeftLat == null || size != buffers.cellLowerLeftLat.length) {
            buffers.cellLowerLeftLat = new double[size];
            buffers.cellLowerLeftLong = new double[size];
            buffers.cellUpperRightLat = new double[size];
            buffers.cellUpperRightLong = new double[size];
        }
        EditableGeoMultiPoint tempGeoMultiPoint = getTempGeoMultiPoint();
        QuadtreeGeometryUtils.createQuadtreeCellCornerLatLongCoordinates(quadtreeGeometry, tempGeoMultiPoint,
                buffers.cellLowerLeftLat, buffers.cellLowerLeftLong,
                buffers.cellUpperRightLat, buffers.cellUpperRightLong);

        // Mark corner validated.
        buffers.quadtreeCellCornerLatLongDirty = false;
    }


    private void paintHighlightedCells(Graphics g) {
        if (highlightedCellDirty)
            calculateHighlightedGridCells();
        // Returns before any allocation when nothing is highlighted.
        if (highlightedCellIndices.length == 0) return;
        Graphics2D graphics2D = (Graphics2D) g;
        Point point = new Point();
        Geometry geometry = this.geometry;
        if (geometry == null) return;
        ProjectionAccelerator projectionAccelerator = this.projectionAccelerator;
        int[] highlightedCellIndices = this.highlightedCellIndices;
        EditableGeoPoint point1 = geometry.getGeoDatum().createEditablePoint();
        for (int i : highlightedCellIndices) {
            point1.setXYZ(geometry.getX(i), geometry.getY(i), 0.0);
            // The forward projection writes into the reused Point, so no Point is allocated per
            // cell.
            projectionAccelerator.forward(point1.getLatitude(), point1.getLongitude(), point);
            graphics2D.setColor(PredefinedColor.GRID_DISPLAY_SELECTION_FOREGROUND.getColor());
            // A 6-pixel dot centred on the cell centre.
            g.fillOval(point.x - 3, point.y - 3, 6, 6);
        }
    }

    public void setGridLineColor(Color gridLineColor) {
        // Reference comparison: setting the same Color instance keeps the cached grid lines. A new
        // colour drops lines, centres and image so they are rebuilt.
        if (this.gridLineColor == gridLineColor) return;
        this.gridLineColor = gridLineColor;
        this.gridLines = null;
        this.gridCellCenters = null;
        this.gridLinesImage = null;
    }

    public void setLocalDatumVisible(boolean localDatumVisible) {
        this.localDatumVisible = localDatumVisible;
    }

    public void clearCoverage() {
        if (this.coverage != null || this.uCoverage != null || this.redCoverage != null) {
            // The pixel-to-cell map and distances are kept in the buffers of the parent's first
            // layer; without a parent there is nothing to invalidate.
            try (Buffers buffers = getParent() == null ? null : Buffers.getExisting(getFirstLayer().identityKey)) {
                if (buffers != null) {
                    buffers.pixelToCellIndexMapDirty = true;
                    buffers.pixelCellCenterDistancesDirty = true;
                    buffers.contours = null;
                }
            }
        }
        this.coverage = null;
        this.directionCoverage = null;
        this.uCoverage = null;
        this.vCoverage = null;
        this.redCoverage = null;
        this.greenCoverage = null;
        this.blueCoverage = null;
    }

    public void setCoverage(Coverage coverage) {
        Arguments.require.notNull(coverage);
        assert WindowUtils.getContainingWindow(this) == null || ThreadUtils.isEventDispatchThread();
        // The first layer's pixel map is invalidated only when going from no value coverage to
        // one; replacing one value coverage with another leaves it as is.
        if (this.coverage == null) try (Buffers buffers = getParent() == null ? null : Buffers.getExisting(getFirstLayer().identityKey)) {
            if (buffers != null) {
                buffers.pixelToCellIndexMapDirty = true;
                buffers.pixelCellCenterDistancesDirty = true;
                buffers.contours = null;
            }
        }
        setGeometry(coverage.getGeometry());
        this.coverage = coverage;
        this.directionCoverage = null;
        this.uCoverage = null;
        this.vCoverage = null;
        this.redCoverage = null;
        this.greenCoverage = null;
        this.blueCoverage = null;
        // Quadtree subgrid velocity layers draw arrows even from a single value coverage.
        hasArrows = isQuadtreeSubgridVelocitiesLayer;
        try (Buffers buffers = getParent() == null ? null : Buffers.getExisting(getFirstLayer().identityKey)) {
            if (buffers != null) {
                buffers.contours = null;
            }
        }
        try (Buffers buffers = Buffers.getExisting(identityKey)) {
            // If this layer has never been painted it has no buffers yet, so there is nothing to
            // mark.
            if (buffers == null) return;
            buffers.valueBufferDirty = true;
            buffers.pixelZsDirty = true;
            buffers.quadtreeWaterLevelsDirty = true;
            buffers.pixelUVBufferDirty = true;
            buffers.contours = null;
        }
    }

    public void setCoverageWithDirection(Coverage coverage, Coverage directionCoverage) {
        // Value and direction must share one geometry, because cells are matched by index.
        Arguments.require
                .notNull(coverage)
                .notNull(directionCoverage)
                .equals(coverage.getGeometry(), directionCoverage.getGeometry());
        assert WindowUtils.getContainingWindow(this) == null || ThreadUtils.isEventDispatchThread();
        if (this.coverage == null) try (Buffers buffers = getParent() == null ? null : Buffers.getExisting(getFirstLayer().identityKey)) {
            if (buffers != null) {
                buffers.pixelToCellIndexMapDirty = true;
                buffers.pixelCellCenterDistancesDirty = true;
                buffers.contours = null;
            }
        }
        setGeometry(coverage.getGeometry());
        this.coverage = coverage;
        this.directionCoverage = directionCoverage;
        this.uCoverage = null;
        this.vCoverage = null;
        this.redCoverage = null;
        this.greenCoverage = null;
        this.blueCoverage = null;
        hasArrows = true;
        try (Buffers buffers = getParent() == null ? null : Buffers.getExisting(getFirstLayer().identityKey)) {
            if (buffers != null) {
                buffers.contours = null;
            }
        }
        try (Buffers buffers = Buffers.getExisting(identityKey)) {
            if (buffers == null) return;
            // Only the value buffer is marked; unlike setCoverage, the z, water-level and uv
            // buffers and the layer's own contours are not reset here.
            buffers.valueBufferDirty = true;
        }
    }

    public void setUVCoverage(Coverage uCoverage, Coverage vCoverage) {
        // u and v must share one geometry, because each arrow combines the two values at the same
        // cell index.
        Arguments.require
                .notNull(uCoverage)
                .notNull(vCoverage)
                .equals(uCoverage.getGeometry(), vCoverage.getGeometry());
        assert WindowUtils.getContainingWindow(this) == null || ThreadUtils.isEventDispatchThread();
        if (this.uCoverage == null) try (Buffers buffers = getParent() == null ? null : Buffers.getExisting(getFirstLayer().identityKey)) {
            if (buffers != null) {
                buffers.pixelToCellIndexMapDirty = true;
                buffers.pixelCellCenterDistancesDirty = true;
                buffers.contours = null;
            }
        }
        setGeometry(uCoverage.getGeometry());
        this.coverage = null;
        this.directionCoverage = null;
        this.redCoverage = null;
        this.greenCoverage = null;
        this.blueCoverage = null;
        this.uCoverage = uCoverage;
        this.vCoverage = vCoverage;
        hasArrows = true;
        try (Buffers buffers = getParent() == null ? null : Buffers.getExisting(getFirstLayer().identityKey)) {
            if (buffers != null) {
                buffers.contours = null;
            }
        }
        try (Buffers buffers = Buffers.getExisting(identityKey)) {
            if (buffers == null) return;
            buffers.valueBufferDirty = true;
        }
    }
}
