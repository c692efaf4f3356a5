package nl.ixvodex.geomap;
import com.bbn.openmap.Layer;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Function;

import nl.ixvodex.fews.common.colors.PredefinedColor;
import nl.ixvodex.util.ArrowBitmapMaskFactory;
import nl.ixvodex.util.CircleBitmapMaskFactory;
import nl.ixvodex.util.ColorUtils;
import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.Duplicable;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.ImageCache;
import nl.ixvodex.util.IntSet;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.Selectable;
import nl.ixvodex.util.ShapeType;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GeometryType;
import nl.ixvodex.util.coverage.PolygonsGeometry;
import nl.ixvodex.util.coverage.QuadrilateralGridGeometry;
import nl.ixvodex.util.function.Supplier;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.io.DBaseColumn;
import nl.ixvodex.util.io.DBaseFileWriter;

public class CoverageLayer extends Layer
    implements LayerPainter, Disposable, ShapePainterConsumer, ClassBreaksLayer, LegendLayer, Selectable,
               LoadableLayer, TemporaryImageConsumer, LabelPainter, DecluttererConsumer, ElevationLayer,
               QuadtreeWaterLevelsLayer, Duplicable<CoverageLayer>, MemorySizeProvider {

    private final long identityKey = IdentityKey.next();
    private boolean disposed = false;

    private Supplier<Coverage, Exception> loader = null;
    private volatile Coverage loadedCoverage = null;

    private ImageCache temporaryImage = null;

    private ClassBreaks classBreaks = null;
    private ArrowBitmapMaskFactory arrowBitmapMaskFactory = null;
    private CircleBitmapMaskFactory circleBitmapMaskFactory = null;
    private CircleBitmapMaskFactory backGroundCircleBitmapMaskFactory = null;
    private int pixelMapIndex = 0;

    private Coverage coverage = null;
    private Coverage directionCoverage = null;
    private Coverage uCoverage = null;
    private Coverage vCoverage = null;
    private Geometry geometry = null;

    private Key geometryKey = null;

    private String[] labels = null;
    private int[] circleIndices = null;

    private Color contourColor = null;
    private String[] contourLabels = null;

    private int bitmapHeight = 0;
    private int bitmapWidth = 0;

    private ProjectionKey projectionKey = null;

    private ShapePainter shapePainter = null;

    private volatile Color gridLineColor = null;
    private volatile GeoMultiPoints gridLines = null;
    private volatile GeoMultiPoint gridCellCenters = null;
    private volatile ImageCache gridLinesImage = null;

    private Declutterer declutterer = null;
    private boolean localDatumReferenceLayer = false;
    private ElevationLayer elevationLayer = null;
    private boolean isQuadtreeWaterLevelsLayer = false;
    private boolean isQuadtreeSubgridVelocitiesLayer = false;

    private PolygonsGeometry quadtreeGeometry = null;

    private boolean labelsVisible = true;
    private boolean centerLabels = false;
    private Font labelFont = null;

    private void writeDbFile(File file, IntSet cellNumbers, Function<String, String> shapeIdMapper,
                             Buffers buffers) throws IOException {
        try (DBaseFileWriter writer = new DBaseFileWriter(file, StandardCharsets.ISO_8859_1, TimeZoneUtils.GMT)) {
            // The declared row count is cellNumbers.size(). The loop writes one row per number
            // below geometry.size(), so cellNumbers must hold only valid cell indices.
            writer.setRows(cellNumbers.size());

            // Width is at least 1, so the column still gets a width of 1 when every mapped id is
            // null or empty.
            DBaseColumn shapeIdColumn = shapeIdMapper == null ? null :
                writer.addCharacterColumn("SHAPE_ID", Math.max(getMaxShapeIdLength(cellNumbers, shapeIdMapper), 1));

            // Numeric columns are 18 characters wide with 4 decimals.
            DBaseColumn valueColumn = writer.addNumericColumn("VALUE", 18, 4);
            DBaseColumn directionColumn = directionCoverage == null ? null : writer.addNumericColumn("DIRECTION", 18, 4);
            DBaseColumn uColumn = uCoverage == null ? null : writer.addNumericColumn("U", 18, 4);
            DBaseColumn vColumn = vCoverage == null ? null : writer.addNumericColumn("V", 18, 4);
            writer.writeHeader();

            int cellCount = geometry.size();
            // Rows are written in ascending cell order, whatever order the set holds.
            for (int i = 0; i < cellCount; i++) {
                if(!cellNumbers.contains(i))
                    continue;

                writer.setDouble(valueColumn, getValue(i, 0, buffers));

                if (shapeIdColumn != null)
                    writer.setString(shapeIdColumn, shapeIdMapper.apply(geometry.getLabel(i)));
                // Direction, U and V values are read straight from the buffers by cell index, so
                // those buffers must already be filled.
                if (directionCoverage != null)
                    writer.setDouble(directionColumn, buffers.directionBuffer[i]);
                if (uCoverage != null)
                    writer.setDouble(uColumn, buffers.uBuffer[i]);
                if (vCoverage != null)
                    writer.setDouble(vColumn, buffers.vBuffer[i]);

                writer.writeRow();
            }

            writer.writeEndOfFileMark();
        }
    }

    private int getMaxShapeIdLength(IntSet cellNumbers, Function<String, String> shapeIdMapper) {
        int maxLength = 0;
        int cellCount = geometry.size();
        for (int i = 0; i < cellCount; i++) {
            if (!cellNumbers.contains(i))
                continue;
            String shapeId = shapeIdMapper.apply(geometry.getLabel(i));
            if (shapeId != null)
                maxLength = Math.max(maxLength, shapeId.length());
        }
        return maxLength;
    }

    private IntSet getVisibleShapes(Buffers buffers) {
        EditableGeoMultiPoint tmpGeoPolygon = getTempGeoMultiPoint();
        // The initial capacity is one sixty-fourth of the cell count, for example 100 for 6400
        // cells.
        IntSet numbers = new IntSet(geometry.size() / 64);
        int cellCount = geometry.size();
        for (int i = 0; i < cellCount; i++) {
            // A shape counts as visible only when its value is not NaN and its polygon is not
            // empty. The temporary point object is reused for every cell.
            if (!Float.isNaN(getValue(i, 0, buffers)) && !geometry.getPolygon(i, tmpGeoPolygon).isEmpty())
                numbers.add(i);
        }
        return numbers;
    }

    public Supplier<Coverage, Exception> getLoader() {
        return loader;
    }

    public void setLoader(Supplier<Coverage, Exception> loader) {
        this.loader = loader;
    }

    public boolean isElevationLayer() {
        return localDatumReferenceLayer;
    }

    public void markAsLocalDatumReferenceLayer() {
        localDatumReferenceLayer = true;
        pixelMapIndex = -1;
    }

    @Override
    public boolean isQuadtreeWaterLevelsLayer() {
        return isQuadtreeWaterLevelsLayer;
    }

    public void setQuadTreeWaterLevelsLayerType(boolean isQuadtreeWaterLevelsLayer) {
        this.isQuadtreeWaterLevelsLayer = isQuadtreeWaterLevelsLayer;
    }

    public boolean isQuadtreeSubgridVelocitiesLayer() {
        return isQuadtreeSubgridVelocitiesLayer;
    }

    public void setQuadTreeSubGridVelocitiesLayerType(boolean isQuadtreeSubgridVelocitiesLayer) {
        this.isQuadtreeSubgridVelocitiesLayer = isQuadtreeSubgridVelocitiesLayer;
    }

    public boolean isLoadRequired() throws Exception {
        // Invisible layers never load, not even their elevation layer.
        if (!isVisible())
            return false;

        ElevationLayer tmpLocalDatumReferenceLayer = elevationLayer;
        // The elevation layer is checked and loaded before this layer's own coverages.
        if (tmpLocalDatumReferenceLayer instanceof LoadableLayer)
            if (((LoadableLayer)tmpLocalDatumReferenceLayer).isLoadRequired())
                return true;

        // Fields are copied to locals so that a concurrent setter cannot null a field between its
        // check and its use.
        Coverage tmpCoverage = coverage;
        Coverage tmpDirectionCoverage = directionCoverage;
        Coverage tmpUCoverage = uCoverage;
        Coverage tmpVCoverage = vCoverage;

        // A pending loader with nothing loaded yet is reason enough to load, even when no coverage
        // is set.
        if (loader != null && tmpCoverage == null && loadedCoverage == null)
            return true;
        if (tmpCoverage != null && tmpCoverage.isLoadRequired())
            return true;
        if (tmpDirectionCoverage != null && tmpDirectionCoverage.isLoadRequired())
            return true;
        if (tmpUCoverage != null && tmpUCoverage.isLoadRequired())
            return true;
        if (tmpVCoverage != null && tmpVCoverage.isLoadRequired())
            return true;

        return isLoadGridLinesRequired();
    }

    private boolean isLoadGridLinesRequired() {
        Geometry geometry = this.geometry;
        if (geometry == null)
            return false;
        if (gridLineColor == null)
            return false;

        GeometryType geometryType = geometry.getType();
        // Polygon and line geometries need grid lines. Geometries that are neither rectangular
        // grids nor lines also need cell centres, while rectangular grids never need centres.
        if ((geometryType.hasPolygons() || geometryType.hasLines()) && gridLines == null)
            return true;
        return !geometryType.isRectangularGrid() && !geometryType.hasLines() && gridCellCenters == null;
    }

    public void load() throws Exception {
        ElevationLayer tmpLocalDatumReferenceLayer = elevationLayer;
        if (tmpLocalDatumReferenceLayer instanceof LoadableLayer)
            ((LoadableLayer)tmpLocalDatumReferenceLayer).load();

        Supplier<Coverage, Exception> tmpLoader = loader;
        if (tmpLoader != null) {
            // The loader runs only once. Clearing it stops isLoadRequired from reporting true
            // through the loader branch again. Returning here means coverages and grid lines are
            // not loaded in the same call.
            loadedCoverage = tmpLoader.get();
            this.loader = null;
            return;
        }

        Coverage tmpCoverage = coverage;
        Coverage tmpDirectionCoverage = directionCoverage;
        Coverage tmpUCoverage = uCoverage;
        Coverage tmpVCoverage = vCoverage;

        if (tmpCoverage != null)
            tmpCoverage.load();
        if (tmpDirectionCoverage != null)
            tmpDirectionCoverage.load();
        if (tmpUCoverage != null)
            tmpUCoverage.load();
        if (tmpVCoverage != null)
            tmpVCoverage.load();

        // Grid lines are only built when a grid line colour is set.
        if (gridLineColor == null)
            return;
        if (!isLoadGridLinesRequired())
            return;

        // Both results are built before either volatile field is assigned, so readers never see
        // lines and centres built from different calls.
        GeoMultiPoints tmpGridLines = createGridLines();
        GeoMultiPoint tmpGridCellCenters = createGridCellCenters();

        gridLines = tmpGridLines;
        gridCellCenters = tmpGridCellCenters;

        ImageCache tmpGridLinesImage = gridLinesImage;
        // The cached grid-line image is marked dirty so the next paint redraws it with the new
        // lines.
        if (tmpGridLinesImage != null)
            tmpGridLinesImage.markDirty();
    }

    public void paintLabels(Graphics2D g) {
        if (labels == null)
            return;
        Geometry tmpGeometry = geometry;
        if (tmpGeometry == null)
            return;
        if (tmpGeometry.size() != labels.length)
            return;

        // Buffers are shared per layer, projection and geometry key, and are released when the try
        // block ends.
        try (Buffers buffers = Buffers.get(identityKey, projectionKey, geometryKey, disposed)) {
            if (buffers.valueBufferDirty)
                readCoverages(buffers);
            // readCoverages may leave the buffer dirty. In that case there are no values to
            // classify, so no labels are painted.
            if (buffers.valueBufferDirty)
                return;

            g.setFont(labelFont);

            // Ensure that cache buffers have the correct length
            if (buffers.labelPainted.length != labels.length) {
                buffers.labelPainted = new boolean[labels.length];
                buffers.labelWidths = new int[labels.length];
                buffers.labelHeights = new int[labels.length];
                Arrays.fill(buffers.labelWidths, -1);
                Arrays.fill(buffers.labelHeights, -1);
            }

            // Painted flags are reset on every paint, while measured widths and heights are kept
            // across paints.
            Arrays.fill(buffers.labelPainted, false);
            validateCellCentrePixelCoordinates(buffers);

            // paint per priority level, each level once positive and once negative
            for (int priority = 0; priority < 15; priority++) {
                paintLabels(g, priority, buffers);
                paintLabels(g, -priority, buffers);
            }
        }
    }

    public boolean isLabelsVisible() {
        return labelsVisible;
    }

    public void setLabelsVisible(boolean labelsVisible) {
        this.labelsVisible = labelsVisible;
        // The parent is null while the layer is not added to a map bean. The flag is still stored
        // in that case.
        BufferedMapBeanx tmpMapBean = (BufferedMapBeanx)getParent();
        if (tmpMapBean == null)
            return;
        tmpMapBean.markDirty();
        tmpMapBean.repaint();
    }

    private void paintLabels(Graphics2D g, int priority, Buffers buffers) {
        ClassBreaks tmpClassBreaks = classBreaks;
        if (tmpClassBreaks == null)
            return;
        // Missing values first, then the class breaks from last to first
        paintMissingValueLabels(g, priority, buffers);
        for (int c = tmpClassBreaks.size() - 1; c >= 0; c--)
            paintLabels(g, priority, c, buffers);
    }

    private void paintMissingValueLabels(Graphics g, int priority, Buffers buffers) {
        FontMetrics fontMetrics = getFontMetrics(g.getFont());
        ClassBreaks tmpClassBreaks = classBreaks;
        // The mask keeps the alpha byte of the ARGB value. A fully transparent missing-value
        // colour means missing cells get no labels.
        if ((tmpClassBreaks.getMissingValueRgb() & 0xff000000) == 0)
            return;

        int symbolSizeIndex = 0;
        int[] tmpCircleIndices = circleIndices;
        CircleBitmapMaskFactory tmpCircleBitmapMaskFactory = circleBitmapMaskFactory;
        CircleBitmapMaskFactory tmpBackGroundCircleBitmapMaskFactory = backGroundCircleBitmapMaskFactory;
        ArrowBitmapMaskFactory tmpArrowBitmapMaskFactory = arrowBitmapMaskFactory;

        int cellCount = geometry.size();
        for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
            float value = getValue(cellIndex, 0, buffers);
            if (!Float.isNaN(value))
                continue;

            // Per-cell circle indices apply only when there is exactly one per cell. Otherwise the
            // index set before the loop is used for every cell.
            if (tmpCircleIndices != null && tmpCircleIndices.length == cellCount)
                symbolSizeIndex = tmpCircleIndices[cellIndex];
            int symbolSize = getSymbolSize(tmpCircleBitmapMaskFactory, tmpBackGroundCircleBitmapMaskFactory,
                                           tmpArrowBitmapMaskFactory, symbolSizeIndex);
            paintLabel(g, priority, fontMetrics, symbolSize, cellIndex, buffers);
        }
    }

    private void paintLabels(Graphics g, int priority, int classIndex, Buffers buffers) {
        FontMetrics fontMetrics = getFontMetrics(g.getFont());
        ClassBreaks tmpClassBreaks = classBreaks;
        float tmpLowerValue = tmpClassBreaks.getLowerValue(classIndex);
        float tmpUpperValue = tmpClassBreaks.getUpperValue(classIndex);
        // Classes with a fully transparent colour get no labels.
        if ((tmpClassBreaks.getRgbColor(classIndex) & 0xff000000) == 0)
            return;

        String[] tmpLabels = labels;
        int[] tmpCircleIndices = circleIndices;
        CircleBitmapMaskFactory tmpCircleBitmapMaskFactory = circleBitmapMaskFactory;
        CircleBitmapMaskFactory tmpBackGroundCircleBitmapMaskFactory = backGroundCircleBitmapMaskFactory;
        ArrowBitmapMaskFactory tmpArrowBitmapMaskFactory = arrowBitmapMaskFactory;

        // Symbol sizes follow the class index only when the class breaks define them; otherwise
        // index 0 is used.
        int symbolSizeIndex = tmpClassBreaks.isSymbolSizeDefined() ? classIndex : 0;
        int cellCount = geometry.size();
        for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
            // labels has one entry per cell; paintLabels(Graphics2D) returns early when the
            // lengths differ.
            if (tmpLabels[cellIndex] == null)
                continue;

            float value = getValue(cellIndex, 0, buffers);
            if (Float.isNaN(value))
                continue;
            // Classes are half-open ranges, lower inclusive and upper exclusive. With breaks 0 to
            // 5 and 5 to 10, a value of 5 falls in the second class.
            if (value < tmpLowerValue)
                continue;
            if (value >= tmpUpperValue)
                continue;

            if (tmpCircleIndices != null && tmpCircleIndices.length == cellCount)
                symbolSizeIndex = tmpCircleIndices[cellIndex];

            int symbolSize = getSymbolSize(tmpCircleBitmapMaskFactory, tmpBackGroundCircleBitmapMaskFactory,
                                           tmpArrowBitmapMaskFactory, symbolSizeIndex);
            paintLabel(g, priority, fontMetrics, symbolSize, cellIndex, buffers);
        }
    }

    private static int getSymbolSize(CircleBitmapMaskFactory circleBitmapMaskFactory,
                                     CircleBitmapMaskFactory backGroundCircleBitmapMaskFactory,
                                     ArrowBitmapMaskFactory arrowBitmapMaskFactory, int symbolSizeIndex) {
        // The background circle takes precedence over the circle, and the circle over the arrow.
        // The result is 0 when no symbol factory is set.
        if (backGroundCircleBitmapMaskFactory != null)
            return backGroundCircleBitmapMaskFactory.getMask(symbolSizeIndex).getWidth();
        if (circleBitmapMaskFactory != null)
            return circleBitmapMaskFactory.getMask(symbolSizeIndex).getWidth();
        if (arrowBitmapMaskFactory != null)
            return arrowBitmapMaskFactory.getMask(symbolSizeIndex, 0).getWidth();
        return 0;
    }

    private void paintLabel(Graphics g, int priority, FontMetrics fontMetrics, int symbolSize, int cellIndex,
                            Buffers buffers) {
        if (buffers.labelPainted[cellIndex])
            return;

        int pixelX = buffers.cellCenterPixelX[cellIndex];
        // Integer.MIN_VALUE marks a cell whose centre has no pixel position, so it gets no label.
        if (pixelX == Integer.MIN_VALUE)
            return;
        int pixelY = buffers.cellCenterPixelY[cellIndex];
        if (pixelY == Integer.MIN_VALUE)
            return;

        String label = labels[cellIndex];

        if (buffers.labelWidths[cellIndex] == -1) {
            Rectangle bounds = fontMetrics.getStringBounds(label, g).getBounds();
            buffers.labelWidths[cellIndex] = bounds.width;
            buffers.labelHeights[cellIndex] = bounds.height;
        }
        // With a label 40 pixels wide, the anchor moves 20 pixels left so the text is centred on
        // the cell.
        if (centerLabels)
            pixelX -= buffers.labelWidths[cellIndex] / 2;

        boolean labelPainted = LabelPaintUtils.paint(
            g, pixelX, pixelY, priority, symbolSize, declutterer, fontMetrics,
            label, buffers.labelWidths[cellIndex], buffers.labelHeights[cellIndex], 0,
            PredefinedColor.TEXT.getColor(), PredefinedColor.MAP_LABEL_BACKGROUND.getColor(), null);
        // Stores false when the declutterer rejected the label, so a later priority level or class
        // may still try the same cell.
        buffers.labelPainted[cellIndex] = labelPainted;
    }

    private void paintContourLinesWithLabels(Graphics2D g) {
        GeoMultiPoint[] contourLines = getContours();
        if (contourLines.length == 0)
            return;

        ImageCache tmpTemporaryImage = temporaryImage;
        tmpTemporaryImage.validate(bitmapWidth, bitmapHeight, null);

        BufferedImage tmpBufferedImage = (BufferedImage)tmpTemporaryImage.getImage();
        // Pixels are written directly through the raster's data buffer, so acceleration of this
        // image is turned off.
        tmpBufferedImage.setAccelerationPriority(0);
        // This is the image's backing array, so writes to it change the image directly.
        int[] pixelData = ((DataBufferInt)tmpBufferedImage.getRaster().getDataBuffer()).getData();

        Graphics2D gr = tmpBufferedImage.createGraphics();
        try {
            gr.setBackground(ColorUtils.TRANSPARENT_COLOR);
            // The shared temporary image may still hold an earlier frame, so it is cleared to
            // transparent first.
            gr.clearRect(0, 0, bitmapWidth, bitmapHeight);
            paintContourLines(gr, contourLines);
            if (contourLabels != null)
                paintContourLabels(gr, pixelData, contourLines);
        }
        finally {
            gr.dispose();
        }

        g.drawImage(tmpBufferedImage, 0, 0, this);
    }

    private void paintContourLines(Graphics2D gr, GeoMultiPoint[] contourLines) {
        ShapePainter tmpShapePainter = shapePainter;
        for (GeoMultiPoint contourLine : contourLines)
            tmpShapePainter.ensureBufferCapacity(contourLine);
        tmpShapePainter.resetColor();

        int rgb = contourColor.getRGB();
        for (GeoMultiPoint contourLine : contourLines)
            tmpShapePainter.paintShape(gr, null, this, contourLine, ShapeType.LINE, rgb, 0, null, 10, 0, 1);
    }

    private void paintContourLabels(Graphics2D gr, int[] pixelData, GeoMultiPoint[] contourLines) {
        int textBackgroundRgb = PredefinedColor.TEXT_BACKGROUND.getColor().getRGB();

        ShapePainter tmpShapePainter = shapePainter;
        for (GeoMultiPoint contourLine : contourLines)
            tmpShapePainter.ensureBufferCapacity(contourLine);
        tmpShapePainter.resetColor();

        String[] tmpContourLabels = contourLabels;
        int contourLineRgb = contourColor.getRGB();
        // paint labels from last to first
        for (int contourLineIndex = contourLines.length - 1; contourLineIndex >= 0; contourLineIndex--) {
            String label = tmpContourLabels[contourLineIndex];
            if (label != null)
                tmpShapePainter.paintLabel(gr, pixelData, contourLines[contourLineIndex], label, textBackgroundRgb,
                                           contourLineRgb, -1);
        }

        // make pixels used for label background transparent
        for (int offset = 0; offset < pixelData.length; offset++) {
            if (pixelData[offset] == textBackgroundRgb)
                pixelData[offset] = 0;
        }
    }

    public void setDeclutterer(Declutterer declutterer) {
        this.declutterer = declutterer;
    }

    public static boolean containsRectangularGrid(CoverageLayer[] layers) {
        for (CoverageLayer layer : layers) {
            if (layer.geometry != null && layer.geometry.getType().isRectangularGrid())
                return true;
        }
        return false;
    }

    public static boolean containsPolygons(CoverageLayer[] layers) {
        for (CoverageLayer layer : layers) {
            if (layer.geometry != null && layer.geometry.getType().hasPolygons())
                return true;
        }
        return false;
    }

    public static boolean containsPoints(CoverageLayer[] layers) {
        for (CoverageLayer layer : layers) {
            if (layer.geometry != null) {
                // Line geometries count as points only when they have cells and the first cell has
                // an x coordinate.
                if (layer.geometry.getType().hasPoints())
                    return true;
                else if (layer.geometry.getType().hasLines()
                    && layer.geometry.size() > 0
                    && !Double.isNaN(layer.geometry.getX(0)))
                    return true;
            }
        }
        return false;
    }

    public static boolean containsProfile(CoverageLayer[] layers) {
        for (CoverageLayer layer : layers) {
            if (layer.geometry != null && layer.geometry.getType() == GeometryType.PROFILE)
                return true;
        }
        return false;
    }

    public static GeoPoint getGeoPoint(CoverageLayer[] layers, int mouseX, int mouseY) {
        // Layers are searched from last to first, so a later layer wins over an earlier one at the
        // same pixel.
        for (int i = layers.length - 1; i >= 0; i--) {
            CoverageLayer layer = layers[i];
            int cell = layer.getCellIndexAtXY(mouseX, mouseY);
            if (cell == -1)
                continue;

            Geometry geometry = layer.geometry;
            // Velocity layers take coordinates from their quadtree geometry rather than from their
            // own geometry.
            if (layer.isQuadtreeSubgridVelocitiesLayer)
                geometry = layer.quadtreeGeometry;

            // provide hint with last found cell
            if (geometry instanceof QuadrilateralGridGeometry)
                ((QuadrilateralGridGeometry)geometry).setLastFoundCell(cell);

            // A layer without geometry is skipped and the search continues with earlier layers.
            if (geometry != null) {
                double x = geometry.getX(cell);
                double y = geometry.getY(cell);
                // The height is the cell's z plus the pixel offset at the mouse position.
                double z = geometry.getZ(cell) + layer.getPixelZ(mouseX, mouseY);
                return geometry.getGeoDatum().createXYZ(x, y, z);
            }
        }
        return null;
    }

    public static void clear(CoverageLayer[] layers) {
        for (CoverageLayer layer : layers)
            layer.clear();
    }

    public static void clearCoverages(CoverageLayer[] layers) {
        for (CoverageLayer layer : layers)
            layer.clearCoverage();
    }

    public static void setClassBreaks(CoverageLayer[] layers, ClassBreaks classBreaks) {
        for (CoverageLayer layer : layers)
            layer.setClassBreaks(classBreaks);
    }
}
