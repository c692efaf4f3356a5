package nl.ixvodex.geomap;
import com.bbn.openmap.Layer;
import com.bbn.openmap.proj.Projection;
import java.awt.Color;
import java.awt.Container;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.Cache;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.Duplicable;
import nl.ixvodex.util.FloatRange;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.ImageCache;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.Selectable;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.WindowUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GeometryType;
import nl.ixvodex.util.coverage.GeometryUtils;
import nl.ixvodex.util.coverage.GridUtils;
import nl.ixvodex.util.function.BiPredicate;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;

public class CoverageLayer extends Layer implements LayerPainter, Disposable, ShapePainterConsumer, ClassBreaksLayer,
        LegendLayer, Selectable, LoadableLayer, TemporaryImageConsumer, LabelPainter, DecluttererConsumer, ElevationLayer,
        QuadtreeWaterLevelsLayer, Duplicable<CoverageLayer>, MemorySizeProvider {

    public static final Clasz<CoverageLayer> clasz = Clasz.get(CoverageLayer.class);
    private final long identityKey = IdentityKey.next();
    private boolean disposed = false;
    private volatile Coverage loadedCoverage = null;
    private ImageCache temporaryImage = null;

    /**
     * Start of this layer's index range in the shared pixel map. Until the first update, the range
     * covers every index from 1 upward.
     */
    private int pixelToCellIndexMapOffset = 1;
    private int pixelToCellIndexMapNextLayerOffset = Integer.MAX_VALUE;
    private ClassBreaks classBreaks = null;
    private int pixelMapIndex = 0;
    private Coverage coverage = null;
    private Coverage uCoverage = null;
    private Coverage redCoverage = null;
    private Geometry geometry = null;
    private Key geometryKey = null;
    private Color contourColor = null;
    private int bitmapHeight = 0;
    private int bitmapWidth = 0;
    private boolean pixelExtentDirty = true;
    private ProjectionKey projectionKey = null;
    /**
     * The infinities mean no value has been plotted yet; getPlottedValueRange relies on this.
     */
    private float plottedMinValue = Float.POSITIVE_INFINITY;
    private float plottedMaxValue = Float.NEGATIVE_INFINITY;

    /**
     * Initial infinities mean "nothing plotted"; NaN limits are skipped. If min stays +infinity
     * (no layers, or none has plotted anything), EMPTY is returned.
     */
    public static FloatRange getPlottedValueRange(CoverageLayer[] coverageLayers) {
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (CoverageLayer coverageLayer : coverageLayers) {
            min = MathUtils.minSkipNaN(min, coverageLayer.plottedMinValue);
            max = MathUtils.maxSkipNaN(max, coverageLayer.plottedMaxValue);
        }
        return min == Float.POSITIVE_INFINITY
                ? FloatRange.EMPTY : new FloatRange(min, max);
    }

    /**
     * Side effect: a coverage loaded into loadedCoverage is applied here before the check, then
     * cleared. A map is needed only for polygon geometry with class breaks, a red coverage or a
     * contour colour.
     */
    public boolean isPixelMapRequired() {
        if (loadedCoverage != null) {
            setCoverage(loadedCoverage);
            loadedCoverage = null;
        }
        if (geometry == null) return false;
        if (!geometry.getType().hasPolygons()) return false;
        return classBreaks != null || redCoverage != null || contourColor != null;
    }

    public int getPixelMapIndex() {
        return pixelMapIndex;
    }

    public void setPixelMapIndex(int pixelMapIndex) {
        this.pixelMapIndex = pixelMapIndex;
    }

    public int[] getPixelToCellIndexMap() {
        final BufferedMapBeanx parent = (BufferedMapBeanx) getParent();
        final Projection projection = parent.getProjection();
        final CoverageLayer firstLayer = getFirstLayer();

        checkPartlyDirtyCanBeFixed();
        // Buffers are keyed by the first layer, so every layer with the same pixelMapIndex writes
        // into one shared map. The try block returns the buffers to the cache on exit.
        try (Buffers buffers = Buffers.get(firstLayer.identityKey, firstLayer.projectionKey,
                firstLayer.geometryKey, firstLayer.disposed)) {

            // The map must hold exactly one entry per projection pixel. On a size change it is
            // reallocated, and everything derived from it (centre distances, contours) is marked
            // stale.
            if (buffers.pixelToCellIndexMap.length != projection.getWidth() * projection.getHeight()) {
                buffers.pixelToCellIndexMap = new int[projection.getWidth() * projection.getHeight()];
                buffers.pixelToCellIndexMapDirty = true;
                buffers.pixelCellCenterDistancesDirty = true;
                buffers.contours = null;
            }

            if (!buffers.pixelToCellIndexMapDirty) return buffers.pixelToCellIndexMap;
            buffers.pixelToCellIndexMapDirty = false;

            // Zero means "no cell", so pixels that no layer covers must read 0 after the rebuild.
            // Real cell indices therefore start at offset 1.
            IntArrayUtils.clear(buffers.pixelToCellIndexMap);
            // Each layer claims the range [offset, offset + geometry.size()) and returns the start
            // of the next range. For example, with sizes 100 and 50 the ranges are 1..100 and
            // 101..150.
            int nextLayerOffset = 1;
            boolean bridgeSinglePixelGaps = false;
            for (int i = 0, n = parent.getComponentCount(); i < n; ++i) {
                Layer child = (Layer) parent.getComponent(i);
                if (!(child instanceof CoverageLayer)) continue;
                CoverageLayer coverageLayer = (CoverageLayer) child;
                // Only layers sharing this pixel map are drawn into it; the isPixelMapRequired
                // call also applies their pending coverages.
                if (coverageLayer.pixelMapIndex != pixelMapIndex) continue;
                if (!coverageLayer.isPixelMapRequired()) continue;

                bridgeSinglePixelGaps |= coverageLayer.isBridgeSinglePixelGapsRequired();

                // A layer with no temporary image of its own borrows this layer's image while it
                // updates. The finally block hands the image back, even when the update throws.
                if (coverageLayer.temporaryImage != null) {
                    nextLayerOffset = coverageLayer.updatePixelMap(buffers.pixelToCellIndexMap, nextLayerOffset);
                } else {
                    coverageLayer.temporaryImage = temporaryImage;
                    try {
                        nextLayerOffset = coverageLayer.updatePixelMap(buffers.pixelToCellIndexMap, nextLayerOffset);
                    } finally {
                        coverageLayer.temporaryImage = null;
                    }
                }
            }
            if (bridgeSinglePixelGaps)
                GridUtils.bridgeSmallGaps(projection.getWidth(), projection.getHeight(), buffers.pixelToCellIndexMap);

            return buffers.pixelToCellIndexMap;
        }
    }

    /**
     * Counts pixels whose index falls in this layer's range from the last map update. Zero and
     * other layers' indices are excluded.
     */
    public int getDisplayedCellCount() {
        final int[] pixelToCellIndexMap = getPixelToCellIndexMap();
        int count = 0;
        for (int ci : pixelToCellIndexMap) {
            if (ci == 0) continue;
            if (ci < pixelToCellIndexMapOffset) continue;
            if (ci >= pixelToCellIndexMapNextLayerOffset) continue;
            ++count;
        }
        return count;
    }

    /**
     * The distances are derived from the pixel map, so they are rebuilt when they are stale or
     * when the map size changes.
     */
    private long[] getPixelCellCenterDistances() {
        final BufferedMapBeanx parent = (BufferedMapBeanx) getParent();
        final Projection projection = parent.getProjection();
        final CoverageLayer firstLayer = getFirstLayer();

        checkPartlyDirtyCanBeFixed();
        try (Buffers buffers = Buffers.get(firstLayer.identityKey, firstLayer.projectionKey,
                firstLayer.geometryKey, firstLayer.disposed)) {

            if (buffers.pixelCellCenterDistances.length != projection.getWidth() * projection.getHeight()) {
                buffers.pixelCellCenterDistances = new long[projection.getWidth() * projection.getHeight()];
                buffers.pixelCellCenterDistancesDirty = true;
            }

            // The flag is cleared only after the calculation succeeds, so an exception leaves the
            // distances marked stale.
            if (!buffers.pixelCellCenterDistancesDirty) return buffers.pixelCellCenterDistances;

            PixelCellCenterDistancesCalculator.calculate(getPixelToCellIndexMap(), buffers.pixelCellCenterDistances,
                    projection.getWidth(), projection.getHeight());

            buffers.pixelCellCenterDistancesDirty = false;
            return buffers.pixelCellCenterDistances;
        }
    }

    /**
     * Must run on the event dispatch thread when the layer is shown in a window. Returns the first
     * index free for the next layer.
     */
    private int updatePixelMap(int[] pixelToCellIndexMap, int pixelMapOffset) {
        assert WindowUtils.getContainingWindow(this) == null || ThreadUtils.isEventDispatchThread();

        pixelExtentDirty = true;
        pixelToCellIndexMapOffset = pixelMapOffset;
        // The range is reserved even when nothing is drawn below, so later layers keep stable
        // offsets. A layer without geometry still takes one slot.
        pixelToCellIndexMapNextLayerOffset = pixelMapOffset + (geometry == null ? 1 : geometry.size());

        if (geometry == null) return pixelToCellIndexMapNextLayerOffset;
        if (coverage == null && uCoverage == null && redCoverage == null) return pixelToCellIndexMapNextLayerOffset;

        if (!geometry.getType().hasPolygons()) return pixelToCellIndexMapNextLayerOffset;

        try (Buffers buffers = Buffers.get(identityKey, projectionKey, geometryKey, disposed)) {
            // If the values could not be read, no pixels are written, and the map is flagged as
            // only partly valid.
            if (buffers.valueBufferDirty) readCoveragesInterruptible(buffers);
            // valueBufferDirty means the valueBuffer was not filled, so we are partly dirty
            buffers.pixelToCellIndexMapPartlyDirty = buffers.valueBufferDirty;
            if (buffers.valueBufferDirty) return pixelToCellIndexMapNextLayerOffset;

            // Holds only if the bitmap size was set from the same projection the map was sized
            // for.
            assert bitmapHeight * bitmapWidth == pixelToCellIndexMap.length;

            if (geometry.getType().isRectangularGrid()) updatePixelToRectangleCellIndexMap(pixelToCellIndexMap, buffers);
            else {
                assert geometry.getType().hasPolygons();
                updatePixelToPolygonCellIndexMap(pixelToCellIndexMap, buffers);
            }

            return pixelToCellIndexMapNextLayerOffset;
        }
    }

    /**
     * Scans from the highest component index down, and returns the first CoverageLayer with the
     * same pixelMapIndex. This layer is itself a candidate, so the throw is reached only if it is
     * not among its parent's components.
     */
    private CoverageLayer getFirstLayer() {
        final Container parent = getParent();
        for (int i = parent.getComponentCount() - 1; i >= 0; --i) {
            Layer layer = (Layer) parent.getComponent(i);
            if (!(layer instanceof CoverageLayer)) continue;
            CoverageLayer coverageLayer = (CoverageLayer) layer;
            if (coverageLayer.pixelMapIndex == pixelMapIndex) return coverageLayer;
        }
        throw new RuntimeException("impossible");
    }

    /**
     * A WGS 1984 grid wider than 359 degrees wraps around the globe. For example, 360 columns of 1
     * degree give 360 > 359. Polygon geometries always get gap bridging.
     */
    public boolean isBridgeSinglePixelGapsRequired() {
        final Geometry geometry = this.geometry;
        if (geometry == null) return false;
        final GeometryType type = geometry.getType();
        if (type.isRectangularGrid())
            return geometry.getGeoDatum() == GeoDatum.WGS_1984
                    && geometry.getCols() * geometry.getColumnWidth(0) > 359;
        return type.hasPolygons();
    }


    /**
     * Returns null when there is no geometry or it is not a grid.
     */
    private static GeoMultiPoint[] gridCellPolygons(CoverageLayer layer) throws RuntimeException {
        final Geometry geometry = layer.geometry;
        if (geometry == null) return null;
        if (!geometry.getType().isGrid()) return null;
        return GeometryUtils.getPolygons(geometry, GeoDatum.WGS_1984).toArray();
    }

    /**
     * Returns null when there is no geometry or it is not a grid.
     */
    private static GeoMultiPoint[] gridLines(CoverageLayer layer) throws RuntimeException {
        final Geometry geometry = layer.geometry;
        if (geometry == null) return null;
        if (!geometry.getType().isGrid()) return null;
        return GeometryUtils.getGridLines(geometry, GeoDatum.WGS_1984).toArray();
    }

    private static final class Buffers implements MemorySizeProvider, AutoCloseable {
        private static final Clasz<Buffers> clasz = Clasz.get(Buffers.class);

        private static final Cache<Long, Buffers> CACHE = new Cache<>();
        /**
         * Disposed layer identities, each with the projection and geometry keys their buffers were
         * built for. get uses these to choose which set to recycle. A concurrent map is used so
         * that iteration and removal can overlap.
         */
        private static final ConcurrentSkipListMap<Long, Box<ProjectionKey, Key>> DISPOSED_IDENTITIES = new ConcurrentSkipListMap<>();
        private long ownerIdentity;
        private Key geometryKey = null;
        private ProjectionKey projectionKey = null;
        private float[] valueBuffer = Clasz.floats.emptyArray();
        private float[] directionBuffer = Clasz.floats.emptyArray();
        private float[] uBuffer = Clasz.floats.emptyArray();
        private float[] vBuffer = Clasz.floats.emptyArray();
        private byte[] redBuffer = Clasz.bytes.emptyArray();
        private byte[] greenBuffer = Clasz.bytes.emptyArray();
        private byte[] blueBuffer = Clasz.bytes.emptyArray();
        private float[] pixelZBuffer = Clasz.floats.emptyArray();
        private float[] quadtreeWaterLevelBuffer = Clasz.floats.emptyArray();
        private int[] pixelToCellIndexMap = Clasz.ints.emptyArray();
        private long[] pixelCellCenterDistances = Clasz.longs.emptyArray();
        private double[] contoursPixelValueBuffer = Clasz.doubles.emptyArray();
        private GeoMultiPoint[] contours = null;

        //----- temps
        private float[] pixelWaterLevelBuffer = Clasz.floats.emptyArray();
        private boolean[] pixelIsWetBuffer = Clasz.booleans.emptyArray();
        private float[] pixelUBuffer = Clasz.floats.emptyArray();
        private float[] pixelVBuffer = Clasz.floats.emptyArray();
        private float[] pixelQuBuffer = Clasz.floats.emptyArray();
        private float[] pixelQvBuffer = Clasz.floats.emptyArray();
        private float[] pixelAuBuffer = Clasz.floats.emptyArray();
        private float[] pixelAvBuffer = Clasz.floats.emptyArray();
        private double[] cellCenterLat = null;
        private double[] cellCenterLong = null;
        private double[] cellLowerLeftLat = null;
        private double[] cellLowerLeftLong = null;
        private double[] cellUpperRightLat = null;
        private double[] cellUpperRightLong = null;
        private int[] labelWidths = Clasz.ints.emptyArray();
        private int[] labelHeights = Clasz.ints.emptyArray();
        private int[] xsBuffer = Clasz.ints.emptyArray();
        private int[] ysBuffer = Clasz.ints.emptyArray();
        private int[] cellCenterPixelX = Clasz.ints.emptyArray();
        private int[] cellCenterPixelY = Clasz.ints.emptyArray();
        private boolean[] labelPainted = Clasz.booleans.emptyArray();
        private int[][] flowLinkIndices = null;
        private QuadtreeCellPixelExtent[] quadtreeCellPixelExtents = QuadtreeCellPixelExtent.clasz.emptyArray();
        private boolean pixelToCellIndexMapDirty = false;
        private boolean pixelToCellIndexMapPartlyDirty = false;
        private boolean contoursPartlyDirty = false;
        private boolean pixelCellCenterDistancesDirty = false;
        private boolean cellCenterLatLongDirty = true;
        private boolean quadtreeCellCornerLatLongDirty = true;
        private boolean cellCenterXYDirty = true;
        private boolean quadtreeCellPixelExtentsDirty = true;
        private boolean pixelZsDirty = true;
        private boolean quadtreeWaterLevelsDirty = true;
        private boolean pixelUVBufferDirty = true;
        private boolean quadtreeGeometryDirty = true;
        private boolean arrowDeclutterCellCenterPixelsDirty = true;
        private boolean valueBufferDirty = true;

        public static Buffers getExisting(long layerIdentity) {
            return CACHE.get(layerIdentity);
        }

        /**
         * Lookup order is: own cached buffers, then a disposed layer's buffers with the same
         * projection and geometry, then the same bitmap size and geometry, then any disposed set.
         * A new set is created only if all of these fail. Throws if the calling layer is disposed.
         */
        public static Buffers get(long layerIdentity, ProjectionKey projectionKey, Key geometryKey, boolean disposed) {
            if (disposed) throw new IllegalStateException("disposed");

            // First check if our own buffers are present in the cache
            Buffers buffers = CACHE.get(layerIdentity);

            // Second check if buffers are present that match our target
            if (buffers == null) {
                buffers = Buffers.getRecycled((pkey, gkey) ->
                        Objects.equals(pkey, projectionKey)
                                && Objects.equals(geometryKey, gkey), true);
            }

            // Third check if buffers are present with matching image size and the same geometry
            if (buffers == null) {
                // Matching bitmap dimensions keep the pixel-sized arrays at the right length, so
                // they are reused rather than reallocated. Their contents are still marked dirty.
                buffers = Buffers.getRecycled((pkey, gkey) ->
                        pkey != null && pkey.bitmapDimensionEquals(projectionKey)
                                && Objects.equals(geometryKey, gkey), true);
            }

            // Fourth check if any buffer is present
            if (buffers == null) {
                buffers = Buffers.getRecycled(BiPredicate.all(), true);
            }

            // Fifth create yet another set
            if (buffers == null) buffers = new Buffers(layerIdentity);

            // Recycled buffers are retagged to the caller. close() then caches them under the new
            // owner's identity and keys.
            buffers.ownerIdentity = layerIdentity;
            buffers.geometryKey = geometryKey;
            buffers.projectionKey = projectionKey;
            return buffers;
        }

        /**
         * Takes the first disposed identity the selector accepts and whose buffers are still
         * cached. The caller becomes their owner.
         */
        private static Buffers getRecycled(BiPredicate<ProjectionKey, Key, Error> disposedIdentitySelector, boolean resetPixelDimensionDependentBuffers) {
            for (Map.Entry<Long, Box<ProjectionKey, Key>> entry : DISPOSED_IDENTITIES.entrySet()) {
                Box<ProjectionKey, Key> objects = entry.getValue();
                if (!disposedIdentitySelector.test(objects.getObject0(), objects.getObject1())) continue;
                Long key = entry.getKey();
                // A null result means another thread claimed this identity first, so the entry is
                // skipped. The cache may also have evicted the buffers already, which is checked
                // next.
                if (DISPOSED_IDENTITIES.remove(key) == null) continue;
                Buffers buffers = CACHE.remove(key);
                if (buffers == null) continue;

                // Reset all the dirty flags
                buffers.cellCenterLatLongDirty = true;
                buffers.quadtreeCellCornerLatLongDirty = true;
                buffers.cellCenterXYDirty = true;
                buffers.quadtreeCellPixelExtentsDirty = true;
                buffers.pixelZsDirty = true;
                buffers.quadtreeWaterLevelsDirty = true;
                buffers.pixelUVBufferDirty = true;
                buffers.quadtreeGeometryDirty = true;
                buffers.arrowDeclutterCellCenterPixelsDirty = true;
                buffers.valueBufferDirty = true;
                buffers.contours = null;
                // Pixel-sized results are reset only on request, because they depend on the image
                // size rather than the data.
                if (resetPixelDimensionDependentBuffers) {
                    // Reset the dirty flags that are image pixel size dependent
                    buffers.pixelToCellIndexMapDirty = true;
                    buffers.pixelCellCenterDistancesDirty = true;
                }

                return buffers;
            }
            return null;
        }

        private Buffers(long ownerIdentity) {
            this.ownerIdentity = ownerIdentity;
        }

        @Override
        public long getMemorySize() {
            return clasz.getShallowMemorySize()

                    + MemorySizeUtils.sizeOf(valueBuffer)
                    + MemorySizeUtils.sizeOf(directionBuffer)
                    + MemorySizeUtils.sizeOf(uBuffer)
                    + MemorySizeUtils.sizeOf(vBuffer)
                    + MemorySizeUtils.sizeOf(redBuffer)
                    + MemorySizeUtils.sizeOf(greenBuffer)
                    + MemorySizeUtils.sizeOf(blueBuffer)
                    + MemorySizeUtils.sizeOf(pixelZBuffer)
                    + MemorySizeUtils.sizeOf(quadtreeWaterLevelBuffer)

                    + MemorySizeUtils.sizeOf(pixelWaterLevelBuffer)
                    + MemorySizeUtils.sizeOf(pixelUBuffer)
                    + MemorySizeUtils.sizeOf(pixelVBuffer)
                    + MemorySizeUtils.sizeOf(pixelQuBuffer)
                    + MemorySizeUtils.sizeOf(pixelQvBuffer)
                    + MemorySizeUtils.sizeOf(pixelAuBuffer)
                    + MemorySizeUtils.sizeOf(pixelAvBuffer)
                    + MemorySizeUtils.sizeOf(pixelIsWetBuffer)
                    + MemorySizeUtils.sizeOf(contoursPixelValueBuffer)
                    + MemorySizeUtils.sizeOf(pixelToCellIndexMap)
                    + MemorySizeUtils.sizeOf(pixelCellCenterDistances)
                    + MemorySizeUtils.sizeOf(contours)
                    + MemorySizeUtils.sizeOf(cellCenterLat)
                    + MemorySizeUtils.sizeOf(cellCenterLong)
                    + MemorySizeUtils.sizeOf(cellLowerLeftLat)
                    + MemorySizeUtils.sizeOf(cellLowerLeftLong)
                    + MemorySizeUtils.sizeOf(cellUpperRightLat)
                    + MemorySizeUtils.sizeOf(cellUpperRightLong)
                    + MemorySizeUtils.sizeOf(cellCenterPixelX)
                    + MemorySizeUtils.sizeOf(cellCenterPixelY)
                    + MemorySizeUtils.sizeOf(labelWidths)
                    + MemorySizeUtils.sizeOf(labelHeights)
                    + MemorySizeUtils.sizeOf(labelPainted)
                    ;
        }

        @Override
        public void close() {
            // Returning the buffers to the cache with their size lets the cache weigh them for
            // eviction. Every caller of get must close, or the buffers are never cached again.
            CACHE.cache(ownerIdentity, this, getMemorySize());
        }
    }
}
