package nl.ixvodex.geomap;
import com.bbn.openmap.Layer;
import java.awt.Container;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ColorUtils;
import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.Duplicable;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.ImageCache;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.Selectable;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.PointsGeometry;
import nl.ixvodex.util.coverage.PolygonsGeometry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CoverageLayer extends Layer implements LayerPainter, Disposable, ShapePainterConsumer, ClassBreaksLayer, LegendLayer, Selectable, LoadableLayer,
                                                    TemporaryImageConsumer, LabelPainter, DecluttererConsumer, ElevationLayer, QuadtreeWaterLevelsLayer, Duplicable<CoverageLayer>,
                                                    MemorySizeProvider {

  private static final Logger log = LogManager.getLogger();

  /**
   * Combined with the projection and geometry keys to look up this layer's buffers.
   */
  private final long identityKey = IdentityKey.next(); // Key for looking up this layer's buffers

  private Geometry geometry = null;
  private Key geometryKey = null;
  private boolean disposed = false;
  private ProjectionKey projectionKey = null;
  private ShapePainter shapePainter = null;
  private ImageCache temporaryImage = null;
  /**
   * Cell indices in the pixel map are shifted by this offset. Indices from this offset up to the
   * next layer's offset belong to this layer.
   */
  private int pixelToCellIndexMapOffset = 1;
  /**
   * MAX_VALUE leaves the upper end of this layer's index window open.
   */
  private int pixelToCellIndexMapNextLayerOffset = Integer.MAX_VALUE;
  private ClassBreaks classBreaks = null;
  /**
   * The byte -1 has all eight bits set.
   */
  private byte redGreenBlueAlpha = -1; // Alpha channel specified for red/green/blue coloring
  /**
   * -1 hides nothing, since the brightest channel is always 0 or more.
   */
  private int redGreenBlueVisibilityThreshold = -1; // Points with maximum red/green/blue color below this threshold are not rendered
  private int bitmapHeight = 0;
  private int bitmapWidth = 0;
  /**
   * Inverted bounds mean no pixel has been covered yet.
   */
  private int minPixelX = Integer.MAX_VALUE;
  private int maxPixelX = Integer.MIN_VALUE;
  private int minPixelY = Integer.MAX_VALUE;
  private int maxPixelY = Integer.MIN_VALUE;
  private int pixelCount = 0;
  private boolean localDatumVisible = false;
  /**
   * Infinities let the first plotted value replace both ends of the range.
   */
  private float plottedMinValue = Float.POSITIVE_INFINITY;
  private float plottedMaxValue = Float.NEGATIVE_INFINITY;
  private boolean isQuadtreeSubgridVelocitiesLayer = false;

  private PolygonsGeometry quadtreeGeometry = null;

  // Colours pixels by their value relative to the pixel elevation and sets plottedMinValue & plottedMaxValue
  private void colorBitMapPixelsLocalDatum(int[] bitMapPixelRgbs, int[] pixelToCellIndexMap, long[] pixelToCellCenterDistanceMap, Buffers buffers) {
    float[] pixelZBuffer = buffers.pixelZBuffer;
    int lastRgb = 0;
    float lastDepth = Float.NaN;
    float[] values = buffers.valueBuffer;
    ClassBreaks classBreaks = this.classBreaks;
    float plottedMinValue = this.plottedMinValue;
    float plottedMaxValue = this.plottedMaxValue;
    int pixelToCellIndexMapOffset = this.pixelToCellIndexMapOffset;
    int pixelToCellIndexMapNextLayerOffset = this.pixelToCellIndexMapNextLayerOffset;
    int missingValueRgb = classBreaks.getMissingValueRgb();
    int belowRangeRgb = classBreaks.getBelowRangeRgb();
    int aboveRangeRgb = classBreaks.getAboveRangeRgb();
    float currentLowerValue = Float.POSITIVE_INFINITY;
    float currentUpperValue = Float.NEGATIVE_INFINITY;
    int currentRgb1 = 0;
    int currentRgb2 = 0;
    boolean currentSmooth = false;
    float lowestLowerValue = classBreaks.getLowerValue(0);
    float highestLowerValue = classBreaks.getLowerValue(classBreaks.size() - 1);
    int bitmapWidth = this.bitmapWidth;
    int bitmapHeight = this.bitmapHeight;
    int minPixelX = this.minPixelX;
    int maxPixelX = this.maxPixelX;
    int maxPixelY = this.maxPixelY;
    int minPixelY = this.minPixelY;

    // Bounds are still at their initial inverted values when nothing was projected. Nothing is
    // painted, and the plotted range is left as is.
    if (minPixelX > maxPixelX) return;
    assert bitMapPixelRgbs.length == bitmapWidth * bitmapHeight && maxPixelX < bitmapWidth && maxPixelY < bitmapHeight && minPixelX < bitmapWidth && minPixelY < bitmapHeight;
    // Repeats the assertion for runs without -ea. A size mismatch paints nothing instead of
    // indexing out of bounds.
    if (bitMapPixelRgbs.length != bitmapWidth * bitmapHeight || maxPixelX >= bitmapWidth || maxPixelY >= bitmapHeight || minPixelX >= bitmapWidth || minPixelY >= bitmapHeight) return;

    for (int v = minPixelY; v <= maxPixelY; v++) {
      // Row-major index, e.g. width 100, row 2 and minPixelX 5 give 205.
      int i = v * bitmapWidth + minPixelX;
      int e = v * bitmapWidth + maxPixelX;
      for (; i <= e; i++) {

        // Get color
        int currentCellIndex = pixelToCellIndexMap[i];
        // Map entries outside this layer's offset window belong to another layer or to no cell and
        // become transparent. With the default offset of 1, an entry of 0 is out of range.
        if (currentCellIndex < pixelToCellIndexMapOffset || currentCellIndex >= pixelToCellIndexMapNextLayerOffset) // If out of range
          bitMapPixelRgbs[i] = 0;
        else {
          // Value is taken relative to the pixel's elevation, e.g. a level of 3.5 over an
          // elevation of 1.2 gives 2.3. A NaN elevation makes the result NaN, so the pixel gets
          // the missing-value color. pixelZBuffer must therefore hold one entry per bitmap pixel.
          float value = PixelCellCenterDistancesCalculator.getValue(pixelToCellIndexMap, pixelToCellCenterDistanceMap == null ? 0 : pixelToCellCenterDistanceMap[i],
              values, pixelToCellIndexMapOffset, pixelToCellIndexMapNextLayerOffset, bitmapWidth, i, currentCellIndex - pixelToCellIndexMapOffset);

          // Value relative to the elevation of the pixel
          value -= pixelZBuffer[i];

          //noinspection FloatingPointEquality
          if ( value == lastDepth ) // Same value as previous colored pixel, reuse its color
            bitMapPixelRgbs[i] = lastRgb;
          else {

            // Update range of plotted points
            if (value < plottedMinValue) plottedMinValue = value;
            // Only values differing from the previous pixel reach this point, which is enough for
            // min/max. NaN fails both comparisons and never widens the range.
            if (value > plottedMaxValue) plottedMaxValue = value;

            // Write RGB color
            if (Float.isNaN(value)) // If value is NaN, it falls outside and below other class breaks, but it is assigned a separate color
              bitMapPixelRgbs[i] = missingValueRgb;
            else if (value < lowestLowerValue) // If value is below first class break
              bitMapPixelRgbs[i] = belowRangeRgb;
            else if (aboveRangeRgb != 0 && (value > highestLowerValue)) // If a color is assigned for values above range
              bitMapPixelRgbs[i] = aboveRangeRgb;
            else { // value falls within class breaks

              // Select rgb color core check change of class break range
              if (value < currentLowerValue || value >= currentUpperValue) {
                // The cached interval starts empty (+inf lower, -inf upper), so the first in-range
                // value always triggers a lookup. After that, a lookup happens only when a value
                // leaves [lower, upper).
                int classBreakIndex = classBreaks.getClassBreakIndex(value);
                currentLowerValue = classBreaks.getLowerValue(classBreakIndex);
                currentUpperValue = classBreaks.getUpperValue(classBreakIndex);
                currentRgb1 = classBreaks.getRgbColor(classBreakIndex);
                currentRgb2 = classBreaks.getUpperRgbColor(classBreakIndex);
                currentSmooth = classBreaks.isColorSmoothingEnabled(classBreakIndex);
              }

              // write interpolated color
              lastRgb = currentSmooth
                  ? ColorUtils.interpolateColor(value, currentLowerValue, currentUpperValue, currentRgb1, currentRgb2)
                  : currentRgb1;
              bitMapPixelRgbs[i] = lastRgb;
              // lastDepth is only recorded for values inside the class breaks, so the reuse check
              // never hands out a missing, below-range or above-range color. NaN never equals
              // itself, so missing values are never reused and always fall through to the missing
              // color.
              lastDepth = value;
            }
          }
        }
      }
    }

    // Update plotted range
    this.plottedMinValue = plottedMinValue;
    // Written back only after a full pass; early returns leave the previous range.
    this.plottedMaxValue = plottedMaxValue;
  }

  private void validatePixelZs(Buffers buffers) {
    if (!buffers.pixelZsDirty) return;
    // With the local datum hidden, the dirty flag is cleared without reading any elevations.
    if (!localDatumVisible) {
      buffers.pixelZsDirty = false;
      return;
    }
    elevationLayer = getElevationLayer();
    if (elevationLayer == null) {
      buffers.pixelZBuffer = Clasz.floats.emptyArray();
      buffers.pixelZsDirty = false;
    } else {
      float[] pixelZBuffer = buffers.pixelZBuffer;
      // Reallocated only when the pixel count changes.
      if (pixelZBuffer.length != pixelCount) buffers.pixelZBuffer = pixelZBuffer = new float[pixelCount];
      // The elevation layer borrows this layer's painter and temporary image for the read. The
      // image is detached again right after.
      if (elevationLayer instanceof ShapePainterConsumer) ((ShapePainterConsumer)elevationLayer).setShapePainter(shapePainter);
      if (elevationLayer instanceof TemporaryImageConsumer) ((TemporaryImageConsumer)elevationLayer).setTemporaryImage(temporaryImage);
      // If the read fails, the buffer stays dirty and is read again on the next validation.
      buffers.pixelZsDirty = !elevationLayer.readPixelZValues(pixelZBuffer);
      if (elevationLayer instanceof TemporaryImageConsumer) ((TemporaryImageConsumer)elevationLayer).setTemporaryImage(null);
    }
  }

  // Reads the quadtree water levels into the buffer when they are dirty.
  private void validateQuadtreeWaterLevels(Buffers buffers) {
    if(!isQuadtreeSubgridVelocitiesLayer) throw new IllegalStateException("CoverageLayer.validatePixelWaterLevels should only be called for QuadtreeSubgridVelocitiesLayers.");
    if (!localDatumVisible) return;
    if (!buffers.quadtreeWaterLevelsDirty) return;

    // The geometry has to be validated first: it assigns quadtreeWaterLevelsLayer and
    // quadtreeGeometry, and the buffer below is sized by the geometry.
    validateQuadtreeGeometry(buffers);

    if (quadtreeWaterLevelsLayer == null) {
      buffers.quadtreeWaterLevelBuffer = Clasz.floats.emptyArray();
      buffers.quadtreeWaterLevelsDirty = false;
    } else {
      float[] quadtreeWaterLevelBuffer = buffers.quadtreeWaterLevelBuffer;
      if (quadtreeWaterLevelBuffer.length != quadtreeGeometry.size())
        buffers.quadtreeWaterLevelBuffer = quadtreeWaterLevelBuffer = new float[quadtreeGeometry.size()];
      buffers.quadtreeWaterLevelsDirty = !quadtreeWaterLevelsLayer.readQuadtreeWaterLevelValues(quadtreeWaterLevelBuffer);
    }
  }

  private void validateQuadtreeGeometry(Buffers buffers) {
    if(!isQuadtreeSubgridVelocitiesLayer) throw new IllegalStateException("CoverageLayer.validateQuadtreeGeometry should only be called for QuadtreeSubgridVelocitiesLayers.");
    if (!localDatumVisible) return;
    if (!buffers.quadtreeGeometryDirty) return;
    quadtreeWaterLevelsLayer = getQuadtreeWaterLevelsLayer();
    if (quadtreeWaterLevelsLayer == null) {
      quadtreeGeometry = null;
      buffers.flowLinkIndices = null;
      buffers.quadtreeGeometryDirty = false;
    } else {
      quadtreeGeometry = quadtreeWaterLevelsLayer.getQuadtreeGeometry();
      assert quadtreeGeometry != null;
      int quadtreeCoarseCellsCount = quadtreeGeometry.size();
      int[][] flowLinkIndices = buffers.flowLinkIndices;
      // Eight link arrays, each with one slot per coarse cell. They are reallocated only when the
      // cell count changes, otherwise reused and overwritten.
      if (flowLinkIndices == null || flowLinkIndices[0].length != quadtreeCoarseCellsCount) {
        flowLinkIndices = new int[8][quadtreeCoarseCellsCount];
        buffers.flowLinkIndices = flowLinkIndices;
      }
      QuadtreeGeometryUtils.readQuadTreeFlowCellLinks(
          quadtreeGeometry,
          (PointsGeometry)geometry,
          flowLinkIndices[0],
          flowLinkIndices[1],
          flowLinkIndices[2],
          flowLinkIndices[3],
          flowLinkIndices[4],
          flowLinkIndices[5],
          flowLinkIndices[6],
          flowLinkIndices[7]
      );
      // The guard skips building the debug message when debug logging is off.
      if (log.isDebugEnabled()) QuadtreeGeometryUtils.logDebugMessageWithQuadtreeFlowlinkIndices(flowLinkIndices);
      buffers.quadtreeGeometryDirty = false;
    }
  }

  private ElevationLayer elevationLayer = null;

  /**
   * Returns the first sibling that reports itself as an elevation layer. Every sibling must be a
   * Layer, and this layer must have a parent.
   */
  private ElevationLayer getElevationLayer() {
    if (!localDatumVisible) return null;
    Container parent = getParent();
    int n = parent.getComponentCount();
    for (int i = 0; i < n; i++) {
      Layer layer = ((Layer)parent.getComponent(i));
      if (layer instanceof ElevationLayer) {
        ElevationLayer elevationLayer = (ElevationLayer)layer;
        if (elevationLayer.isElevationLayer()) return elevationLayer;
      }
    }
    return null;
  }

  private QuadtreeWaterLevelsLayer quadtreeWaterLevelsLayer = null;

  /**
   * Same search as getElevationLayer, for the first sibling reporting quadtree water levels.
   */
  public QuadtreeWaterLevelsLayer getQuadtreeWaterLevelsLayer() {
    if (!localDatumVisible) return null;
    Container parent = getParent();
    int n = parent.getComponentCount();
    for (int i = 0; i < n; i++) {
      Layer layer = (Layer)parent.getComponent(i);
      if (layer instanceof QuadtreeWaterLevelsLayer) {
        QuadtreeWaterLevelsLayer quadtreeWaterLevelsLayer = (QuadtreeWaterLevelsLayer)layer;
        if (quadtreeWaterLevelsLayer.isQuadtreeWaterLevelsLayer()) return quadtreeWaterLevelsLayer;
      }
    }
    return null;
  }

  /**
   * For every bitmap pixel, assigns the color corresponding to the magnitude of the cell's u/v value
   * and updates the plotted range.
   */
  private void colorBitMapPixelsUV(int[] rgbs, int[] pixelToCellIndexMap, Buffers buffers) {
    // The color depends only on the cell, so it is cached per cell index. -1 guarantees the first
    // pixel is looked up.
    int lastRgb = 0;
    int lastCellIndex = -1;
    float[] uBuffer = buffers.uBuffer;
    float[] vBuffer = buffers.vBuffer;
    ClassBreaks classBreaks = this.classBreaks;
    float plottedMinValue = this.plottedMinValue;
    float plottedMaxValue = this.plottedMaxValue;
    int pixelToCellIndexMapOffset = this.pixelToCellIndexMapOffset;
    int pixelToCellIndexMapNextLayerOffset = this.pixelToCellIndexMapNextLayerOffset;
    int missingValueRgb = classBreaks.getMissingValueRgb();
    int belowRangeRgb = classBreaks.getBelowRangeRgb();
    int aboveRangeRgb = classBreaks.getAboveRangeRgb();
    float currentLowerValue = Float.POSITIVE_INFINITY;
    float currentUpperValue = Float.NEGATIVE_INFINITY;
    int currentRgb1 = 0, currentRgb2 = 0;
    boolean currentSmooth = false;
    float lowestLowerValue = classBreaks.getLowerValue(0);
    float highestLowerValue = classBreaks.getLowerValue(classBreaks.size() - 1);
    int bitmapWidth = this.bitmapWidth;
    int bitmapHeight = this.bitmapHeight;
    int minPixelX = this.minPixelX;
    int maxPixelX = this.maxPixelX;
    int maxPixelY = this.maxPixelY;
    int minPixelY = this.minPixelY;
    if (minPixelX > maxPixelX) return;
    assert rgbs.length == bitmapWidth * bitmapHeight && maxPixelX < bitmapWidth && maxPixelY < bitmapHeight && minPixelX < bitmapWidth && minPixelY < bitmapHeight;
    if (rgbs.length != bitmapWidth * bitmapHeight || maxPixelX >= bitmapWidth || maxPixelY >= bitmapHeight || minPixelX >= bitmapWidth || minPixelY >= bitmapHeight) return;

    for (int v = minPixelY; v <= maxPixelY; v++) {
      int i = v * bitmapWidth + minPixelX;
      int e = v * bitmapWidth + maxPixelX;
      for (; i <= e; i++) {

        // Get cellIndex
        int currentCellIndex = pixelToCellIndexMap[i];

        // Assign color for current pixel
        if (currentCellIndex == lastCellIndex)
          rgbs[i] = lastRgb;
        else if (currentCellIndex < pixelToCellIndexMapOffset || currentCellIndex >= pixelToCellIndexMapNextLayerOffset) {
          rgbs[i] = lastRgb = 0;
          lastCellIndex = currentCellIndex;
        }
        else
        {
          int bufferIndex = currentCellIndex - pixelToCellIndexMapOffset;
          float u = uBuffer[bufferIndex];
          float v1 = vBuffer[bufferIndex];
          // Magnitude of the (u, v) vector, e.g. u = 3 and v = 4 give 5. A NaN component yields
          // NaN and the missing-value color.
          float value = (float)Math.sqrt(u * u + v1 * v1);

          // Update plotted range
          if (value < plottedMinValue) plottedMinValue = value;
          if (value > plottedMaxValue) plottedMaxValue = value;

          // Write RGB color
          if (Float.isNaN(value)) // If value is NaN, it falls outside and below other class breaks, but it is assigned a separate color
            rgbs[i] = missingValueRgb;
          else if (value < lowestLowerValue) // If value is below first class break
            rgbs[i] = belowRangeRgb;
          else if (aboveRangeRgb != 0 && (value > highestLowerValue)) // If a color is assigned for values above range
            rgbs[i] = aboveRangeRgb;
          else { // value falls within class breaks

            // Select rgb color core check change of class break range
            if (value < currentLowerValue || value >= currentUpperValue) {
              int classBreakIndex = classBreaks.getClassBreakIndex(value);
              currentLowerValue = classBreaks.getLowerValue(classBreakIndex);
              currentUpperValue = classBreaks.getUpperValue(classBreakIndex);
              currentRgb1 = classBreaks.getRgbColor(classBreakIndex);
              currentRgb2 = classBreaks.getUpperRgbColor(classBreakIndex);
              currentSmooth = classBreaks.isColorSmoothingEnabled(classBreakIndex);
            }

            // write interpolated color
            rgbs[i] = lastRgb = currentSmooth
                ? ColorUtils.interpolateColor(value, currentLowerValue, currentUpperValue, currentRgb1, currentRgb2)
                : currentRgb1;
            // Only in-range colors cache their cell index. Missing, below- and above-range cells
            // are recomputed on every pixel, leaving lastRgb and lastCellIndex on the last
            // in-range cell.
            lastCellIndex = currentCellIndex;
          }
        }
      }
    }

    // Update plotted range
    this.plottedMinValue = plottedMinValue;
    this.plottedMaxValue = plottedMaxValue;
  }

  public void readScaledUVPixelRgbs(int[] rgbs, double vOffset, double vScale, double uOffset, double uScale) {
    // Buffers are shared per layer, projection and geometry key. They are released when the block
    // exits.
    try (Buffers buffers = Buffers.get(identityKey, projectionKey, geometryKey, disposed)) {
      if (buffers.valueBufferDirty) readCoverages(buffers);

      int[] pixelToCellIndexMap = getPixelToCellIndexMap();
      float[] uBuffer = buffers.uBuffer;
      float[] vBuffer = buffers.vBuffer;
      int pixelToCellIndexMapOffset = this.pixelToCellIndexMapOffset;
      int pixelToCellIndexMapNextLayerOffset = this.pixelToCellIndexMapNextLayerOffset;
      int bitmapWidth = this.bitmapWidth;
      int bitmapHeight = this.bitmapHeight;
      int minPixelX = this.minPixelX;
      int maxPixelX = this.maxPixelX;
      int maxPixelY = this.maxPixelY;
      int minPixelY = this.minPixelY;

      assert rgbs.length == bitmapWidth * bitmapHeight && maxPixelX < bitmapWidth && maxPixelY < bitmapHeight && minPixelX < bitmapWidth && minPixelY < bitmapHeight;
      if (rgbs.length != bitmapWidth * bitmapHeight || maxPixelX >= bitmapWidth || maxPixelY >= bitmapHeight || minPixelX >= bitmapWidth || minPixelY >= bitmapHeight) return;

      for (int v = minPixelY; v <= maxPixelY; v++) {
        int i = v * bitmapWidth + minPixelX;
        int e = v * bitmapWidth + maxPixelX;
        for (; i <= e; i++) {
          int currentCellIndex = pixelToCellIndexMap[i];
          // Pixels of other layers or without a cell are left untouched here, unlike the coloring
          // methods, which write 0.
          if (currentCellIndex >= pixelToCellIndexMapOffset && currentCellIndex < pixelToCellIndexMapNextLayerOffset) {
            int bufferIndex = currentCellIndex - pixelToCellIndexMapOffset;
            rgbs[i] = toRgb(vOffset, vScale, uOffset, uScale, uBuffer[bufferIndex], vBuffer[bufferIndex]);
          }
        }
      }
    }
  }

  // u goes to the red channel, v to the blue channel; white when either is missing
  private static int toRgb(double vOffset, double vScale, double uOffset, double uScale, float u, float v) {
    // Opaque color with u in red and v in blue; green is always 0. A NaN component gives opaque
    // white.
    return Float.isNaN(u) || Float.isNaN(v) ? 0xFFFFFFFF
        : 0xFF000000 + ((getColorChannel(uOffset, uScale, u) & 0x000000FF) << 16) + (getColorChannel(vOffset, vScale, v) & 0x000000FF) ;
  }

  private static int getColorChannel(double offset, double scale, float value) {
    // Clamped to 0..254. For example, offset 0 and scale 0.1 map 1.0 to 10, 30.0 to 254 and -2.0
    // to 0. With scale 0, positive values land on 254, and negatives or a zero numerator land on
    // 0.
    return Math.max( Math.min(((int)Math.floor((value - offset) / scale)), 254), 0);
  }

  /**
   * For every bitmap pixel, assigns the color composed of the cell's red, green and blue values
   * and resets the plotted range.
   */
  private void colorBitMapPixelsRedGreenBlue(int[] rgbs, int[] pixelToCellIndexMap, Buffers buffers) {
    byte[] redBuffer = buffers.redBuffer, blueBuffer = buffers.blueBuffer, greenBuffer = buffers.greenBuffer;
    int pixelToCellIndexMapOffset = this.pixelToCellIndexMapOffset;
    int pixelToCellIndexMapNextLayerOffset = this.pixelToCellIndexMapNextLayerOffset;
    int bitmapWidth = this.bitmapWidth;
    int bitmapHeight = this.bitmapHeight;
    int minPixelX = this.minPixelX;
    int maxPixelX = this.maxPixelX;
    int maxPixelY = this.maxPixelY;
    int minPixelY = this.minPixelY;
    if (minPixelX > maxPixelX) return;
    byte redGreenBlueAlpha = this.redGreenBlueAlpha;
    int redGreenBlueVisibilityThreshold = this.redGreenBlueVisibilityThreshold;
    int lastRgb = 0;
    int lastCellIndex = -1;

    assert rgbs.length == bitmapWidth * bitmapHeight && maxPixelX < bitmapWidth && maxPixelY < bitmapHeight && minPixelX < bitmapWidth && minPixelY < bitmapHeight;
    if (rgbs.length != bitmapWidth * bitmapHeight || maxPixelX >= bitmapWidth || maxPixelY >= bitmapHeight || minPixelX >= bitmapWidth || minPixelY >= bitmapHeight) return;

    for (int v = minPixelY; v <= maxPixelY; v++) {
      int i = v * bitmapWidth + minPixelX;
      int e = v * bitmapWidth + maxPixelX;
      for (; i <= e; i++) {

        int currentCellIndex = pixelToCellIndexMap[i];
        if (currentCellIndex == lastCellIndex)
          rgbs[i] = lastRgb;
        else if (currentCellIndex < pixelToCellIndexMapOffset || currentCellIndex >= pixelToCellIndexMapNextLayerOffset) {
          rgbs[i] = lastRgb = 0;
          lastCellIndex = currentCellIndex;
        }
        else {
          int bufferIndex = currentCellIndex - pixelToCellIndexMapOffset;
          byte r = redBuffer[bufferIndex];
          byte g = greenBuffer[bufferIndex];
          byte b = blueBuffer[bufferIndex];

          // Concatenate bits and write rgb
          if (MathUtils.max(r&0xFF, g&0xFF, b&0xFF) < redGreenBlueVisibilityThreshold)
            rgbs[i] = lastRgb = 0;
          else
            rgbs[i] = lastRgb = ColorUtils.toARgb(redGreenBlueAlpha, r, g, b);
          lastCellIndex = currentCellIndex;
        }
      }
    }

    // Reset plotted range
    plottedMinValue = Float.NaN;
    plottedMaxValue = Float.NaN;
  }
}
