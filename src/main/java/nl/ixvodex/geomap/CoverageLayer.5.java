package nl.ixvodex.geomap;
import com.bbn.openmap.Layer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import nl.ixvodex.fews.common.colors.PredefinedColor;
import nl.ixvodex.util.BitmapMask;
import nl.ixvodex.util.CircleBitmapMaskFactory;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ColorUtils;
import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.Duplicable;
import nl.ixvodex.util.EditableColor;
import nl.ixvodex.util.ImageCache;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.Selectable;
import nl.ixvodex.util.ShapeType;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GeometryUtils;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CoverageLayer extends Layer implements LayerPainter, Disposable, ShapePainterConsumer, ClassBreaksLayer,
        LegendLayer, Selectable, LoadableLayer, TemporaryImageConsumer, LabelPainter, DecluttererConsumer,
        ElevationLayer, QuadtreeWaterLevelsLayer, Duplicable<CoverageLayer>, MemorySizeProvider {
    private static final Logger log = LogManager.getLogger();

    private int pixelToCellIndexMapOffset = 1;
    private int pixelToCellIndexMapNextLayerOffset = Integer.MAX_VALUE;
    private ClassBreaks classBreaks = null;
    private boolean curvedArrowTail = false;
    private boolean flipArrow = true;
    private boolean arrowOverlap = false;
    private int arrowMinimumPixelDistanceBetweenTwoCellCenters = 0;
    private boolean[] arrowVisible = Clasz.booleans.emptyArray();
    private BitmapMask arrowDeclutterCircleMask = null;
    private boolean multipleArrowsPerValue = true;
    private Color arrowColor = null;
    private final EditableColor editableArrowColor = new EditableColor(0);
    private Coverage directionCoverage = null;
    private Geometry geometry = null;
    private GeoMultiPoint hideOtherLayersArea = null;
    private int bitmapHeight = 0;
    private int bitmapWidth = 0;
    private boolean pixelExtentDirty = true;
    private int minPixelX = Integer.MAX_VALUE;
    private int maxPixelX = Integer.MIN_VALUE;
    private int minPixelY = Integer.MAX_VALUE;
    private int maxPixelY = Integer.MIN_VALUE;
    private boolean hasArrows = false;
    private boolean anyPolygonMissing = false;
    private int pixelCount = 0;
    private ShapePainter shapePainter = null;
    private volatile Color gridLineColor = null;
    private volatile GeoMultiPoints gridLines = null;
    private volatile GeoMultiPoint gridCellCenters = null;
    private volatile ImageCache gridLinesImage = null;
    private boolean localDatumVisible = false;
    private boolean isQuadtreeSubgridVelocitiesLayer = false;

    /**
     * Computes the bounding box of the bitmap pixels whose coverage value lies in
     * [pixelToCellIndexMapOffset, pixelToCellIndexMapNextLayerOffset). When nothing is found, the
     * min fields stay at Integer.MAX_VALUE and the max fields at Integer.MIN_VALUE, which means an
     * empty extent.
     */
    private void updatePixelExtent(int[] pixelCoverage) {
        pixelExtentDirty = false;
        // The scan below indexes by bitmapWidth and bitmapHeight, so a coverage array of any other
        // length is treated as empty. Line geometries always get an empty extent.
        if (pixelCoverage.length == 0 || pixelCoverage.length != pixelCount || geometry != null && geometry.getType().hasLines()) {
            minPixelX = Integer.MAX_VALUE;
            maxPixelX = Integer.MIN_VALUE;
            minPixelY = Integer.MAX_VALUE;
            maxPixelY = Integer.MIN_VALUE;
            return;
        }
        // If the first and last pixel contain a value from own layer then we assume the whole layer fills the bitmap
        int firstValue = pixelCoverage[0];
        int lastValue = pixelCoverage[pixelCoverage.length - 1];
        int offset = pixelToCellIndexMapOffset;
        int endOffset = pixelToCellIndexMapNextLayerOffset;
        if (offset <= firstValue && firstValue < endOffset && offset <= lastValue && lastValue < endOffset) {
            minPixelX = 0;
            maxPixelX = bitmapWidth - 1;
            minPixelY = 0;
            maxPixelY = bitmapHeight - 1;
            return;
        }

        // Otherwise find actual bounding box of pixel coverage
        int width = bitmapWidth;
        int height = bitmapHeight;
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        // Only every 5th row and every 2nd column is sampled, for speed. The 5 pixel margin added
        // afterwards makes up for pixels skipped between samples.
        for (int py = 0, pk = 0; py < height; py += 5) {
            for (int px = 0, pi = pk; px < width; px += 2, pi += 2) {
                int value = pixelCoverage[pi];
                if (value < offset || value >= endOffset) continue;
                if (px < minX) minX = px;
                if (px > maxX) maxX = px;
                if (py < minY) minY = py;
                if (py > maxY) maxY = py;
            }
            pk += 5 * width;
        }
        // Pads the sampled box by 5 pixels and clamps it to the bitmap. For example, a sampled
        // minX of 12 becomes 7, and a maxX of width - 3 becomes width - 1. The padding is skipped
        // when no pixel was found, so the empty sentinels stay intact.
        if (minX != Integer.MAX_VALUE) {
            minX = Math.max(minX - 5, 0);
            maxX = Math.min(maxX + 5, width - 1);
            minY = Math.max(minY - 5, 0);
            maxY = Math.min(maxY + 5, height - 1);
        }
        minPixelX = minX;
        maxPixelX = maxX;
        minPixelY = minY;
        maxPixelY = maxY;
    }

    /**
     * Marks only pixels that are still 0: red where both Qu and Qv are defined, white where just
     * one of them is.
     */
    private void debugPaintQValuesForSubgridVelocities(final int[] pixelValues, Buffers buffers) {
        for (int pi = 0; pi < pixelCount; pi++) {
            if (pixelValues[pi] == 0) {
                if (!Float.isNaN(buffers.pixelQuBuffer[pi]) && !Float.isNaN(buffers.pixelQvBuffer[pi])) {
                    pixelValues[pi] = Color.RED.getRGB();
                } else if (!Float.isNaN(buffers.pixelQuBuffer[pi]) || !Float.isNaN(buffers.pixelQvBuffer[pi])) {
                    pixelValues[pi] = Color.WHITE.getRGB();
                }
            }
        }
    }

    private void paintArrows(
            final Graphics2D g2,
            final int[] pixelValues,
            final int pixelX1,
            final int pixelY1,
            final int[] pixelCoverage,
            final Buffers buffers) {
        if (isQuadtreeSubgridVelocitiesLayer) {
            validatePixelZs(buffers);
            validateQuadtreeWaterLevels(buffers);
            // The empty arrays are compared by identity: the shared empty sentinel means the
            // elevation or water level data is absent.
            if (!localDatumVisible || buffers.flowLinkIndices == null || buffers.flowLinkIndices.length <= 0 || buffers.quadtreeCellPixelExtents == null || buffers.quadtreeCellPixelExtents.length <= 0 || buffers.pixelZBuffer == Clasz.floats.emptyArray() || buffers.quadtreeWaterLevelBuffer == Clasz.floats.emptyArray())
                log.warn("Cannot draw quadtreeSubgridVelocitiesLayer if localDatumVisible is false or if elevation data and/or quadtreeWaterLevels data not present.");
            else {
                validatePixelUVBuffer(buffers);
                // Classes are painted from the last class break down to the first. With
                // arrowOverlap off, arrows painted earlier occupy pixels that later arrows are
                // tested against, so the later classes in the list take precedence.
                for (int classIndex = classBreaks.size() - 1; classIndex >= 0; classIndex--) {
                    paintArrowsForSubgridVelocities(g2, pixelValues, pixelX1, pixelY1, classIndex, pixelCoverage, buffers);
                }
            }
            return;
        }
        // One arrow per cell center is used when polygons are missing, when a single arrow per
        // value is wanted, or when decluttering applies. Otherwise polygons are filled with arrows
        // on a 5 pixel grid.
        if (anyPolygonMissing || !multipleArrowsPerValue || arrowMinimumPixelDistanceBetweenTwoCellCenters > 0) {
            for (int classIndex = classBreaks.size() - 1; classIndex >= 0; classIndex--) {
                paintCellCenterArrows(g2, pixelValues, pixelX1, pixelY1, classIndex, pixelCoverage, buffers);
            }
        } else {
            for (int classIndex = classBreaks.size() - 1; classIndex >= 0; classIndex--) {
                fillPolygonsWithArrows(g2, pixelValues, pixelX1, pixelY1, classIndex, pixelCoverage, buffers);
            }
        }
    }

    private void fillPolygonsWithArrows(
            final Graphics2D g2,
            final int[] pixelValues,
            int pixelX1,
            int pixelY1,
            int classIndex,
            int[] pixelCoverage,
            Buffers buffers) {

        // An explicit arrow color wins. Otherwise polygons use the predefined arrow color, and
        // other shapes use the class color.
        int color = arrowColor != null ? arrowColor.getRGB() : geometry.getType().hasPolygons() ? PredefinedColor.DEFAULT_ARROW.getColor().getRGB() : classBreaks.getRgbColor(classIndex);
        float lowerValue = classBreaks.getLowerValue(classIndex);
        float upperValue = classBreaks.getUpperValue(classIndex);
        int curvedTailSize = initCurvedTail(g2, color, classIndex, buffers);

        int previousFid = -1;
        BitmapMask arrowMask = null;

        int colDelta = 5;
        // pixelX1 is the row width of pixelValues and pixelCoverage, so 5 * pixelX1 advances 5
        // rows.
        int rowDelta = 5 * pixelX1;
        int startOffset = pixelToCellIndexMapOffset;
        int endOffset = pixelToCellIndexMapNextLayerOffset;
        for (int py = 0, pk = 0; py < pixelY1; py += colDelta, pk += rowDelta) {
            for (int px = 0, pi = pk; px < pixelX1; px += colDelta, pi += colDelta) {
                int fid = pixelCoverage[pi];
                if (fid < startOffset || fid >= endOffset) continue;
                if (previousFid != fid) {
                    // A coverage value minus the layer offset gives the cell index. The mask is
                    // only looked up again when the sampled cell changes.
                    arrowMask = getArrowMask(fid - startOffset, classIndex, lowerValue, upperValue, buffers);
                    previousFid = fid;
                }
                if (arrowMask == null) continue;
                paintArrow(g2, pixelValues, pixelX1, pixelY1, arrowMask, color, curvedTailSize, px, py, pixelCoverage, buffers);
            }
        }
    }

    private void paintArrowsForSubgridVelocities(
            final Graphics2D g2,
            final int[] pixelValues,
            int pixelX1,
            int pixelY1,
            int classIndex,
            int[] pixelCoverage,
            Buffers buffers) {

        int color = arrowColor != null ? arrowColor.getRGB() : geometry.getType().hasPolygons() ? PredefinedColor.DEFAULT_ARROW.getColor().getRGB() : classBreaks.getRgbColor(classIndex);
        float lowerValue = classBreaks.getLowerValue(classIndex);
        float upperValue = classBreaks.getUpperValue(classIndex);
        int curvedTailSize = initCurvedTail(g2, color, classIndex, buffers);

        BitmapMask arrowMask = null;

        int colDelta = 5;
        int rowDelta = 5 * pixelX1;
        for (int py = 0, pk = 0; py < pixelY1; py += colDelta, pk += rowDelta) {
            for (int px = 0, pi = pk; px < pixelX1; px += colDelta, pi += colDelta) {
                // Masks are looked up per pixel index rather than per cell, so nothing is cached
                // between samples.
                arrowMask = getArrowMaskForSubgridVelocity(pi, classIndex, lowerValue, upperValue, buffers);
                if (arrowMask == null) continue;
                paintArrow(g2, pixelValues, pixelX1, pixelY1, arrowMask, color, curvedTailSize, px, py, pixelCoverage, buffers);
            }
        }
    }

    /**
     * Greedy declutter in cell index order: a lower cell index claims its circle first, and later
     * cells whose centers fall inside a claimed circle get no arrow. pixelValues is used as a
     * scratch occupancy bitmap (cleared, then circles drawn with value 1), so its previous content
     * is lost. The work only runs when the buffers are marked dirty.
     */
    private void validateArrowDeclutterCellCenterPixels(int[] pixelValues, Buffers buffers) {
        if (!buffers.arrowDeclutterCellCenterPixelsDirty) return;

        if (!hasArrows) return;
        if (arrowMinimumPixelDistanceBetweenTwoCellCenters == 0) return;
        BitmapMask circle = arrowDeclutterCircleMask;
        if (circle == null) {
            circle = new CircleBitmapMaskFactory(new int[]{arrowMinimumPixelDistanceBetweenTwoCellCenters}).getMask(0);
            arrowDeclutterCircleMask = circle;
        }

        // Clear pixelValues and arrowVisible declutter buffer
        Arrays.fill(pixelValues, 0);
        boolean[] arrowVisible = this.arrowVisible;
        // Reuses the flag array when the cell count is unchanged; otherwise allocates a new one
        // sized to the geometry.
        if (arrowVisible.length == geometry.size()) Arrays.fill(arrowVisible, false);
        else {
            arrowVisible = new boolean[geometry.size()];
            this.arrowVisible = arrowVisible;
        }

        // Determine for each cell if it is near an already drawn point
        int[] cellCenterPixelX = buffers.cellCenterPixelX;
        int[] cellCenterPixelY = buffers.cellCenterPixelY;
        int w = bitmapWidth;
        int h = bitmapHeight;
        int n = geometry.size();
        for (int cellIndex = 0; cellIndex < n; cellIndex++) {
            int px = cellCenterPixelX[cellIndex];
            // Integer.MIN_VALUE marks a cell center that has no pixel position.
            if (px == Integer.MIN_VALUE) continue;

            int py = cellCenterPixelY[cellIndex];
            if (py == Integer.MIN_VALUE) continue;

            // Only show the arrow when no circle of an earlier visible arrow overlaps this one
            if (!circle.containsColor(pixelValues, w, h, px, py, 1)) {
                // Mark circle around the cell center as occupied
                circle.draw(pixelValues, w, h, px, py, 1);
                // Set flag for current cell only
                arrowVisible[cellIndex] = true;
            }
        }
        buffers.arrowDeclutterCellCenterPixelsDirty = false;
    }

    private void paintGridLines(final Graphics2D g2) {
        if (gridLineColor == null) return;
        if (geometry == null) return;
        if (!geometry.getType().hasPolygons() && !geometry.getType().hasLines()) return;
        // Grid lines are skipped while they still need loading.
        if (isLoadGridLinesRequired()) return;

        if (gridLinesImage == null)
            gridLinesImage = new ImageCache(BufferedImage.TYPE_INT_ARGB);
        int retries = 0;
        // Redraws while the cached image reports lost contents, at most 101 draws in total.
        do {
            // Paint grid lines
            if (!gridLinesImage.validate(bitmapWidth, bitmapHeight, null))
                paintGridLines(gridLinesImage);

            g2.drawImage(gridLinesImage.getImage(), 0, 0, this);
        } while (gridLinesImage.contentsLost() && retries++ < 100);
    }

    private void paintGridLines(final ImageCache gridLinesImage) {
        assert gridLineColor != null;
        assert geometry != null;  // private method
        assert geometry.getType().hasPolygons() || geometry.getType().hasLines(); // private method

        // Get int array that backs the BufferedImage
        BufferedImage image = (BufferedImage) gridLinesImage.getImage();
        // The raster's int array is written directly below, so acceleration is given up for this
        // image.
        image.setAccelerationPriority(0);

        int[] rgbPixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        Graphics2D g2 = gridLinesImage.createGraphics();
        ShapePainter shapePainter = this.shapePainter;
        g2.setBackground(ColorUtils.TRANSPARENT_COLOR);
        g2.clearRect(0, 0, bitmapWidth, bitmapHeight);
        try {
            // Grids and line geometries are stroked as lines; other polygon geometries are painted
            // as polygons.
            ShapeType type = !geometry.getType().isGrid() && !geometry.getType().hasLines() ? ShapeType.POLYGON : ShapeType.LINE;

            GeoMultiPoints gridLines = this.gridLines;
            if (gridLines != null)
                shapePainter.paintShapes(g2, null, gridLines, type, gridLineColor.getRGB(), 0, null, 0, 0);

            // Cell centers are drawn only for non-rectangular grids, matching
            // createGridCellCenters, which returns null for rectangular ones.
            if (!geometry.getType().isRectangularGrid()) {
                GeoMultiPoint gridCellCenters = this.gridCellCenters;
                if (gridCellCenters != null)
                    shapePainter.paintShape(g2, rgbPixels, null, gridCellCenters, ShapeType.POINT,
                            gridLineColor.getRGB(), gridLineColor.getRGB(), null, 4, 0, 0);
            }

            // Paint outline of the area that hides other layers
            if (hideOtherLayersArea != null) {
                g2.setStroke(new BasicStroke(3.0F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
                shapePainter.paintShape(g2, rgbPixels, this, hideOtherLayersArea.convert(GeoDatum.WGS_1984), ShapeType.POLYGON,
                        gridLineColor.getRGB(), 0, null, 10, 0, 0);
            }
        } finally {
            // Disposed in finally so the graphics context is released even when painting throws.
            g2.dispose();
        }
    }

    private GeoMultiPoints createGridLines() {
        Geometry geometry = this.geometry;
        if (geometry == null) return null;
        // Grids yield grid lines, polygon geometries yield polygon outlines, and line geometries
        // yield lines, all in WGS 1984. Any other type yields null, and paintGridLines then draws
        // nothing.
        return geometry.getType().isGrid() ? GeometryUtils.getGridLines(geometry, GeoDatum.WGS_1984) :
                geometry.getType().hasPolygons() ? GeometryUtils.getPolygons(geometry, GeoDatum.WGS_1984) :
                        geometry.getType().hasLines() ? GeometryUtils.getLines(geometry, GeoDatum.WGS_1984) :
                                null;
    }

    private GeoMultiPoint createGridCellCenters() {
        Geometry geometry = this.geometry;
        if (geometry == null) return null;

        boolean isRectangularGrid = geometry.getType().isRectangularGrid();
        // Rectangular grids and geometries without polygons have no cell center points to draw.
        if (isRectangularGrid) return null;

        boolean hasPolygons = geometry.getType().hasPolygons();
        if (!hasPolygons) return null;
        GeoMultiPoint points = GeometryUtils.getCellCenterMultiPoint(geometry);
        return points.convert(GeoDatum.WGS_1984);
    }

    private void paintCellCenterArrows(
            final Graphics2D g2,
            final int[] pixelValues,
            int pixelX1,
            int pixelY1,
            int classIndex,
            int[] pixelCoverage,
            Buffers buffers) {
        assert hasArrows;

        int rgbVectorColor = arrowColor != null ? arrowColor.getRGB() : geometry.getType().hasPolygons() ? PredefinedColor.DEFAULT_ARROW.getColor().getRGB() : classBreaks.getRgbColor(classIndex);
        float lowerValue = classBreaks.getLowerValue(classIndex);
        float upperValue = classBreaks.getUpperValue(classIndex);
        int curvedTailSize = initCurvedTail(g2, rgbVectorColor, classIndex, buffers);

        int[] cellCenterPixelX = buffers.cellCenterPixelX;
        int[] cellCenterPixelY = buffers.cellCenterPixelY;
        int arrowMinimumPixelDistanceBetweenTwoCellCenters = this.arrowMinimumPixelDistanceBetweenTwoCellCenters;
        boolean[] arrowPainted = this.arrowVisible;
        assert arrowMinimumPixelDistanceBetweenTwoCellCenters == 0 || arrowPainted != null;
        int w = geometry.size();
        for (int index = 0; index < w; index++) {
            // Only arrows kept by the declutter pass are painted when a minimum distance is set.
            if (arrowMinimumPixelDistanceBetweenTwoCellCenters > 0 && !arrowPainted[index]) continue;
            int px = cellCenterPixelX[index];
            if (px == Integer.MIN_VALUE) continue;
            int py = cellCenterPixelY[index];
            BitmapMask arrowMask = getArrowMask(index, classIndex, lowerValue, upperValue, buffers);
            if (arrowMask == null) continue;
            paintArrow(g2, pixelValues, pixelX1, pixelY1, arrowMask, rgbVectorColor, curvedTailSize, px, py, pixelCoverage, buffers);
        }
    }

    /**
     * Prepares g2 for curved tails and returns the tail length, or 0 when tails are straight.
     */
    private int initCurvedTail(final Graphics2D g2, final int color, final int classIndex, final Buffers buffers) {
        if (!curvedArrowTail) return 0;

        int tailLength = classBreaks.getSymbolSize(classIndex);
        // The tail buffers hold at least one vertex per pixel of tail length.
        buffers.xsBuffer = Clasz.ints.ensureCapacity(buffers.xsBuffer, tailLength);
        buffers.ysBuffer = Clasz.ints.ensureCapacity(buffers.ysBuffer, tailLength);

        // The stroke width is a tenth of the symbol size, for example 2 pixels for a size of 20.
        g2.setStroke(new BasicStroke(tailLength / 10f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        g2.setColor(new Color(color));
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
        return tailLength;
    }

    private void paintArrow(
            final Graphics2D g2,
            final int[] pixelValues,
            int pixelX1,
            int pixelY1,
            final BitmapMask arrowMask,
            final int rgbVectorColor,
            final int curvedTailSize,
            final int px,
            final int py,
            final int[] pixelCoverage,
            final Buffers buffers) {

        // Without overlap, polygon layers reject an arrow whose bounding box already holds the
        // arrow color. Other layers reject it unless every pixel in the box is still 0.
        if (!arrowOverlap) {
            boolean shapeIsPolygon = geometry.getType().hasPolygons();
            BitmapMask boundingBoxMask = arrowMask.getExtent();
            if (shapeIsPolygon && boundingBoxMask.containsColor(pixelValues, pixelX1, pixelY1, px, py, rgbVectorColor))
                return;
            if (!shapeIsPolygon && !boundingBoxMask.containsOnlyColor(pixelValues, pixelX1, pixelY1, px, py, 0))
                return;
        }

        // A zero curvedTailSize (curvedArrowTail off) selects the plain arrow branch. For curved
        // arrows the tail is computed first, and a tail with no vertices draws nothing. If the tip
        // cannot be drawn, the tail is not drawn either.
        if (curvedTailSize > 0) {
            int vertexCount = calculateCurvedTail(pixelValues, pixelX1, pixelY1, px, py, curvedTailSize, rgbVectorColor, pixelCoverage, buffers);
            if (vertexCount == 0) return;

            // Paint arrow tip mask
            if (arrowMask.draw(pixelValues, pixelX1, pixelY1, px, py, rgbVectorColor)) {
                markPixelsUsed(px, py, arrowMask);
            } else {
                return;
            }
            markPixelsUsed(buffers.xsBuffer, buffers.ysBuffer, vertexCount);

            // Paint curved tail around current point
            CurvedArrowUtils.drawArrowTail(buffers.xsBuffer, buffers.ysBuffer, vertexCount, editableArrowColor, g2);
        } else {
            if (arrowMask.draw(pixelValues, pixelX1, pixelY1, px, py, rgbVectorColor)) {
                markPixelsUsed(px, py, arrowMask);
            } else {
                return;
            }
        }
    }

    private int calculateCurvedTail(
            final int[] pixelValues,
            final int pixelX1,
            final int pixelY1,
            final int px,
            final int py,
            final int curvedTailSize,
            final int curvedTailRgbColor,
            final int[] pixelCoverage,
            final Buffers buffers) {

        // Direction values take precedence over u/v components when a direction coverage is set.
        if (directionCoverage != null)
            return CurvedArrowUtils.calculateCurvedTailFromDirections(pixelValues, pixelX1, pixelY1, px, py,
                    curvedTailSize, curvedTailRgbColor, arrowOverlap, flipArrow, pixelCoverage, pixelToCellIndexMapOffset,
                    pixelToCellIndexMapNextLayerOffset, buffers.directionBuffer, buffers.xsBuffer, buffers.ysBuffer);
        else
            return CurvedArrowUtils.calculateCurvedTailFromUV(pixelValues, pixelX1, pixelY1, px, py, curvedTailSize,
                    curvedTailRgbColor, arrowOverlap, flipArrow, pixelCoverage, pixelToCellIndexMapOffset,
                    pixelToCellIndexMapNextLayerOffset, buffers.uBuffer, buffers.vBuffer, buffers.xsBuffer, buffers.ysBuffer);
    }
}
