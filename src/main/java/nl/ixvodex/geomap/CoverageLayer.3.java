package nl.ixvodex.geomap;
import com.bbn.openmap.Layer;
import java.awt.Font;
import java.util.Arrays;
import java.util.Objects;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.CircleBitmapMaskFactory;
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
import nl.ixvodex.util.coverage.GeometryType;
import nl.ixvodex.util.coverage.PointsGeometry;
import nl.ixvodex.util.coverage.PolygonsGeometry;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoDualPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.RotatedPolePointFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CoverageLayer extends Layer
        implements LayerPainter, Disposable, ShapePainterConsumer, ClassBreaksLayer,
        LegendLayer, Selectable, LoadableLayer, TemporaryImageConsumer, LabelPainter, DecluttererConsumer,
        ElevationLayer, QuadtreeWaterLevelsLayer, Duplicable<CoverageLayer>, MemorySizeProvider {

	private static final Logger log = LogManager.getLogger();

	private final long          identityKey = IdentityKey.next();
	
	/**
	 * Map entries at or above this offset, and below the next-layer offset, belong to this layer's
	 * cells. Entries below it mean no cell of this layer.
	 */
	private int pixelToCellIndexMapOffset = 1;
	private int pixelToCellIndexMapNextLayerOffset = Integer.MAX_VALUE;
	

	private ClassBreaks              classBreaks                 = null;
	private CircleBitmapMaskFactory  circleBitmapMaskFactory     = null;
	private CircleBitmapMaskFactory backGroundCircleBitmapMaskFactory = null;

	private Coverage coverage           = null;
	private Coverage directionCoverage  = null;
	private Coverage uCoverage          = null;
	private Coverage vCoverage          = null;
	private Coverage redCoverage        = null;
	private Coverage greenCoverage      = null;
	private Coverage blueCoverage       = null;
	private Geometry geometry           = null;
	private GeoDualPoint geometryExtent       = null;
	private Key geometryKey = null;
	private GeoMultiPoint hideOtherLayersArea = null;
	private String[] labels = null;
	private int[]    uniqueCircleSizes = null;
	private int[] circleIndices = null;
	private boolean circleColumns = false;

	private int rows = 0;
	private int cols = 0;

	private int bitmapHeight = 0;
	private int bitmapWidth  = 0;

	private boolean pixelExtentDirty = true;
	private int minPixelX = Integer.MAX_VALUE;
	private int maxPixelX = Integer.MIN_VALUE;
	private int minPixelY = Integer.MAX_VALUE;
	private int maxPixelY = Integer.MIN_VALUE;
	private EditableGeoMultiPoint tempGeoMultiPoint = null;
	private EditableGeoPoint tempGeoPoint = null;

	private EditableGeoPoint ulGeoPoint = null;
	private EditableGeoPoint urGeoPoint = null;
	private EditableGeoPoint llGeoPoint = null;
	private EditableGeoPoint lrGeoPoint = null;

	private boolean hasArrows         = false;
	private boolean anyPolygonMissing = false;

	private int[] highlightedCellIndices = Clasz.ints.emptyArray();
	private boolean highlightedCellDirty   = false;

	private volatile GeoMultiPoints gridLines = null;
	private volatile GeoMultiPoint gridCellCenters = null;
	private volatile ImageCache gridLinesImage = null;

	private boolean localDatumVisible = false;
	private float plottedMinValue = Float.POSITIVE_INFINITY;
	private float plottedMaxValue = Float.NEGATIVE_INFINITY;
	private boolean isQuadtreeWaterLevelsLayer        = false;
	private boolean isQuadtreeSubgridVelocitiesLayer  = false;

	private boolean centerLabels = false;

	private Font labelFont = null;
	
	
    /**
     * Sets the red/green/blue encoded coverages. All three must have the same geometry.
     * <p/>
     * The coverage geometry determines the extent and shape of the drawn image.
     */
    public void setRedGreenBlueCoverage(Coverage redCoverage, Coverage greenCoverage, Coverage blueCoverage) {
        Arguments.require.notNull(redCoverage).notNull(greenCoverage).notNull(blueCoverage)
                .equals(redCoverage.getGeometry(), greenCoverage.getGeometry())
                .equals(redCoverage.getGeometry(), blueCoverage.getGeometry());
        // When attached to a window, this must run on the event dispatch thread.
        assert WindowUtils.getContainingWindow(this) == null || ThreadUtils.isEventDispatchThread();
        // First rgb coverage: mark the first layer's pixel maps dirty and drop its contours
        if (this.redCoverage == null) {
            // A null resource is allowed in try-with-resources and is not closed. getFirstLayer is
            // only called when a parent exists.
            try (CoverageLayer.Buffers buffers = getParent() == null ? null : CoverageLayer.Buffers.getExisting(getFirstLayer().identityKey)) {
                if (buffers != null) {
                    buffers.pixelToCellIndexMapDirty = true;
                    buffers.pixelCellCenterDistancesDirty = true;
                    buffers.contours = null;
                }
            }
        }

        // Runs before the coverages are stored. If the geometry is unchanged it returns early and
        // keeps the existing buffers.
        setGeometry(redCoverage.getGeometry());
        this.coverage = null;
        this.directionCoverage = null;
        this.redCoverage = redCoverage;
        this.greenCoverage = greenCoverage;
        this.blueCoverage = blueCoverage;
        this.uCoverage = null;
        this.vCoverage = null;
        this.hasArrows = false;

        // remove contours from first parent layer
        try (CoverageLayer.Buffers buffers = getParent() == null ? null : CoverageLayer.Buffers.getExisting(getFirstLayer().identityKey)) {
            if (buffers != null) {
                buffers.contours = null;
            }
        }

        try (CoverageLayer.Buffers buffers = CoverageLayer.Buffers.getExisting(identityKey)) {
            if (buffers != null) {
                buffers.valueBufferDirty = true;
            }
        }
    }


	public void setHideOtherLayersArea(GeoMultiPoint hideOtherLayersArea) {
		this.hideOtherLayersArea = hideOtherLayersArea;
	}

	public void setCenterLabels(boolean centerLabels) {
		this.centerLabels = centerLabels;
	}
	
	public void setLabelFont(Font labelFont) {
		Arguments.require.notNull(labelFont);
		this.labelFont = labelFont;
	}
	
	
	public void setLabels(String[] labels) {
		// Captured before assignment so the first-time check below still sees the old null.
		boolean wasNull = this.labels == null;
		this.labels = labels;

		// Reset label sizes; when labels are set for the first time also mark cell centers dirty
		try (Buffers buffers = Buffers.getExisting(identityKey)) {
			if (buffers != null) {
				// Sizes go back to -1 for every label after any change.
				Arrays.fill(buffers.labelWidths, -1);
				Arrays.fill(buffers.labelHeights, -1);

				// First time
				if (wasNull) {
					buffers.cellCenterXYDirty = true;
				}
			}
		}
	}

	// These differ from labels (do not require a rebuild of cell pixel center XY's)
	public void setCircleSizes(int[] sizes) {
		// Each size must lie in 0..50.
		Arguments.require.notNull(sizes).inRange(0, 50, sizes);

		// Circle masks must be rebuilt for the new sizes
		this.circleBitmapMaskFactory = null;
		this.backGroundCircleBitmapMaskFactory = null;

		// Set unique and indices
		if (sizes.length == 0) {
			this.uniqueCircleSizes = null;
			this.circleIndices = null;
		}
		else {
			// Sort unique
			this.uniqueCircleSizes = Clasz.ints.copyOfArray(sizes);
			Arrays.sort(this.uniqueCircleSizes);
			this.uniqueCircleSizes = IntArrayUtils.removeDuplicates(this.uniqueCircleSizes);

			// Get indices
			int[] indices = new int[sizes.length];
			for (int i = 0; i < sizes.length; i++) {
				// Every size is in the sorted, deduplicated array, so the search always returns a
				// valid index. Example: sizes {8, 4, 8} give unique {4, 8} and indices {1, 0, 1}.
				indices[i] = Arrays.binarySearch(this.uniqueCircleSizes, sizes[i]);
			}
			this.circleIndices = indices;
		}
	}

	public Coverage getCoverage() {
		return coverage;
	}

	public Coverage getDirectionCoverage() {
		return directionCoverage;
	}

	public Coverage getUCoverage() {
		return uCoverage;
	}

	public Coverage getVCoverage() {
		return vCoverage;
	}

	public void setGeometry(Geometry geometry) {
		// geometry must not be null: it is dereferenced by these checks and by equals below.
		if (isQuadtreeWaterLevelsLayer && !(geometry instanceof PolygonsGeometry))
			throw new UnsupportedOperationException("quadtreeWaterLevelsLayer only supports PolygonsGeometry, not " + geometry.getClass().getName());
		if (isQuadtreeSubgridVelocitiesLayer && !(geometry instanceof PointsGeometry))
			throw new UnsupportedOperationException("quadtreeSubgridVelocitiesLayer only supports PointsGeometry, not " + geometry.getClass().getName());

		// An equal geometry keeps all cached buffers, temp points and highlights.
		if (geometry.equals(this.geometry))
			return;

		this.geometry = geometry;
		this.geometryKey = geometry.toKey();
		geometryExtent = null;
		if (gridLinesImage != null) gridLinesImage.markDirty();
		gridLines = null;
		gridCellCenters = null;


		// Geometry changed: mark the first layer's pixel maps dirty and drop its contours
		try (Buffers buffers = getParent() == null ? null : CoverageLayer.Buffers.getExisting(getFirstLayer().identityKey)) {
			// Only dirties the first layer when its buffers were built for another geometry key.
			if (buffers != null && !Objects.equals(buffers.geometryKey, geometryKey)) {
				buffers.pixelToCellIndexMapDirty = true;
				buffers.pixelCellCenterDistancesDirty = true;
				buffers.contours = null;
			}
		}

		// Clear cell center XY's when geometry changes
		try (Buffers buffers = CoverageLayer.Buffers.getExisting(identityKey)) {
			if (buffers != null && !Objects.equals(buffers.geometryKey, geometryKey)) {
				buffers.cellCenterLatLongDirty = true;
				buffers.quadtreeCellCornerLatLongDirty = true;
				buffers.cellCenterXYDirty = true;
				buffers.quadtreeCellPixelExtentsDirty = true;
				buffers.quadtreeGeometryDirty = true;
				buffers.arrowDeclutterCellCenterPixelsDirty = true;
				buffers.geometryKey = geometryKey;
			}
		}

		GeoDatum geoDatum = geometry.getGeoDatum();
		tempGeoPoint = geoDatum.createEditablePoint();
		ulGeoPoint = geoDatum.createEditablePoint();
		urGeoPoint = geoDatum.createEditablePoint();
		llGeoPoint = geoDatum.createEditablePoint();
		lrGeoPoint = geoDatum.createEditablePoint();

		// Set for WGS 1984 or rotated-pole regular grids whose columns span at least 359 in x,
		// e.g. 360 columns of width 1.0.
		circleColumns = (geoDatum == GeoDatum.WGS_1984 || geoDatum.getGeoPointFactory().getClass() == RotatedPolePointFactory.class)
				&& geometry.getType() == GeometryType.REGULAR_GRID && geometry.getCols() * geometry.getCellWidth() >= 359D;

		highlightedCellDirty = true;
		highlightedCellIndices = Clasz.ints.emptyArray();

		anyPolygonMissing = isAnyPolygonMissing(geometry);

		// Non-key properties
		GeometryType geomType = geometry.getType();
		rows = geomType.isGrid() ? geometry.getRows() : 0;
		cols = geomType.isGrid() ? geometry.getCols() : 0;
	}

	public void markValueBufferDirty() {
		try (Buffers buffers = Buffers.getExisting(identityKey)) {
			if (buffers != null) {
				buffers.valueBufferDirty = true;
			}
		}
		try (Buffers buffers = getParent() == null ? null : CoverageLayer.Buffers.getExisting(getFirstLayer().identityKey)) {
			if (buffers != null) {
				buffers.contours = null;
			}
		}
	}

	private boolean isAnyPolygonMissing(Geometry geometry) {
		// Geometries without polygons always count as missing. Grids never do.
		if (!geometry.getType().hasPolygons()) return true;
		if (geometry.getType().isGrid()) return false;

		// Geometry with polygons, check each polygon
		EditableGeoMultiPoint tempPoints = getTempGeoMultiPoint();
		int size = geometry.size();
		for (int i = 0; i < size; i++) {
			// Skip cells with NaN x,y
			if (Double.isNaN(geometry.getX(i))) continue;
			if (Double.isNaN(geometry.getY(i))) continue;

			if (geometry.getPolygon(i, tempPoints).isEmpty()) return true;
		}

		return false;
	}

	private EditableGeoMultiPoint getTempGeoMultiPoint() {
		if (tempGeoMultiPoint != null) return tempGeoMultiPoint;
		tempGeoMultiPoint = new EditableGeoMultiPoint(4);
		return tempGeoMultiPoint;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	@Override
	public PolygonsGeometry getQuadtreeGeometry() {
		// Only valid for polygon geometries. setGeometry enforces this for quadtree water levels
		// layers.
		return (PolygonsGeometry) geometry;
	}



	private void readCoverages(Buffers buffers) {
		readCoveragesInterruptible(buffers);
	}

	private void readCoveragesInterruptible(Buffers buffers) {
		// A null geometry gives size 0.
		int size = geometry == null ? 0 : geometry.size();

		// Create arrays if needed
		assert coverage == null || coverage.getGeometry().equals(geometry);
		assert directionCoverage == null || directionCoverage.getGeometry().equals(geometry);
		assert uCoverage == null || uCoverage.getGeometry().equals(geometry);
		assert vCoverage == null || vCoverage.getGeometry().equals(geometry);
		// Arrays are replaced only when their length differs from the geometry size, otherwise
		// reused.
		if (coverage != null && buffers.valueBuffer.length != size) buffers.valueBuffer = new float[size];
		if (directionCoverage != null && buffers.directionBuffer.length != size) buffers.directionBuffer = new float[size];
		if (uCoverage != null && buffers.uBuffer.length != size) buffers.uBuffer = new float[size];
		if (vCoverage != null && buffers.vBuffer.length != size) buffers.vBuffer = new float[size];

		if (redCoverage != null && buffers.redBuffer.length != size) buffers.redBuffer = Clasz.bytes.newArray(size);
		if (greenCoverage != null && buffers.greenBuffer.length != size) buffers.greenBuffer = Clasz.bytes.newArray(size);
		if (blueCoverage != null && buffers.blueBuffer.length != size) buffers.blueBuffer = Clasz.bytes.newArray(size);

		boolean isEdt = ThreadUtils.isEventDispatchThread();

		// &= does not short-circuit, so every coverage is still read after one returns false.
		boolean read = true;
		try {
			if (coverage != null) read &= coverage.read(buffers.valueBuffer, isEdt);
			if (directionCoverage != null) read &= directionCoverage.read(buffers.directionBuffer, isEdt);
			if (uCoverage != null) read &= uCoverage.read(buffers.uBuffer, isEdt);
			if (vCoverage != null) read &= vCoverage.read(buffers.vBuffer, isEdt);

			if (redCoverage != null) read &= redCoverage.getValues().readColorComponent(buffers.redBuffer, isEdt);
			if (greenCoverage != null) read &= greenCoverage.getValues().readColorComponent(buffers.greenBuffer, isEdt);
			if (blueCoverage != null) read &= blueCoverage.getValues().readColorComponent(buffers.blueBuffer, isEdt);
		}
		catch (Exception e) {
			log.error("Can not read coverage %s", e);
		}

		// The dirty flag stays set when any read reports an incomplete result, so the values are
		// read again later.
		if (read) {
			// If coverages read completely, then buffers are valid
			buffers.valueBufferDirty = false;
		}
	}

	private void colorBitMapPixels(int[] colors, int[] cellIndices, long[] distances, Buffers buffers) {
		if (pixelExtentDirty) updatePixelExtent(cellIndices);

		if (redCoverage != null) {
			colorBitMapPixelsRedGreenBlue(colors, cellIndices, buffers);
			return;
		}

		// Without class breaks the colors array is left as it is.
		if (classBreaks == null) return;

		if (!classBreaks.hasColors()) {
			// Class breaks without colors make the whole bitmap transparent.
			Arrays.fill(colors, 0);
			return;
		}

		validatePixelZs(buffers);

		if (uCoverage != null) {
			colorBitMapPixelsUV(colors, cellIndices, buffers);
		}
		else if (localDatumVisible && buffers.pixelZBuffer != Clasz.floats.emptyArray()) {
			colorBitMapPixelsLocalDatum(colors, cellIndices, distances, buffers);
		}
		else {
			colorBitMapPixelsFromSingleValues(colors, cellIndices, distances, buffers);
		}
	}

	private void colorBitMapPixelsFromSingleValues(int[] colors, int[] cellIndices, long[] distances, Buffers buffers) {
		int lastIndex = -1;

		int argbValue = 0;

		float[] values = buffers.valueBuffer;
		ClassBreaks classBreaks = this.classBreaks;
	    float plottedMinValue = this.plottedMinValue;
	    float plottedMaxValue = this.plottedMaxValue;
	    
	    final int   pixelToCellIndexMapOffset = this.pixelToCellIndexMapOffset;
	    final int   pixelToCellIndexMapNextLayerOffset = this.pixelToCellIndexMapNextLayerOffset;
	    
		int missingValueRgb = classBreaks.getMissingValueRgb();
		int belowRangeRgb = classBreaks.getBelowRangeRgb();
		int aboveRangeRgb = classBreaks.getAboveRangeRgb();

		float fromValue = Float.POSITIVE_INFINITY;
		float toValue = Float.NEGATIVE_INFINITY;

		int fromRgb = 0;
		int toRgb = 0;
		boolean interpolate = false;

		float lowerLimit = classBreaks.getLowerValue(0);
		float upperLimit = classBreaks.getLowerValue(classBreaks.size() - 1);

	    int imageWidth = this.bitmapWidth;

		int minX = this.minPixelX;
		int maxX = this.maxPixelX;
		int minY = this.minPixelY;
		int maxY = this.maxPixelY;

		// Still at the MAX/MIN start values, meaning no pixel extent, so nothing is drawn.
		if (minX > maxX) return;

		// Failing this assert with assertions enabled stops here. Without them the method returns
		// and leaves the bitmap untouched.
		if (colors.length != imageWidth * this.bitmapHeight || maxX >= imageWidth || maxY >= this.bitmapHeight
				|| minX >= imageWidth || minY >= this.bitmapHeight) {
			assert false;
			return;
		}
		
		for (int y = minY; y <= maxY; y++) {
			int yOffset = y * imageWidth;
			// last is inclusive: the row's pixel at maxX.
			for (int i = yOffset + minX, last = i + maxX - minX; i <= last; i++) {
				
				int edgeOffset = cellIndices[i];

				long delta = distances == null ? 0L : distances[i];

				// A pixel reuses the previous color only when it maps to the same entry and has no
				// distance value. Any nonzero delta needs its own value lookup.
				if (delta == 0 && edgeOffset == lastIndex)
					colors[i] = argbValue;
				else {
					// Color cell
					if (edgeOffset >= pixelToCellIndexMapOffset
					 && edgeOffset <  pixelToCellIndexMapNextLayerOffset) {

						// With the default offset 1, map entry 5 is cell 4.
						int cellIndex = edgeOffset - pixelToCellIndexMapOffset;
						
						float value = delta == 0L ? values[cellIndex]
								:  PixelCellCenterDistancesCalculator.getValue(cellIndices, delta, values, pixelToCellIndexMapOffset, pixelToCellIndexMapNextLayerOffset, imageWidth, i, cellIndex);

						// NaN compares false both ways, so it never changes the plotted range.
						// Below- and above-range values do widen it.
						if (value < plottedMinValue)
							plottedMinValue = value;
						if (value > plottedMaxValue)
							plottedMaxValue = value;

						if (Float.isNaN(value)) {
							colors[i] = missingValueRgb;
						}

						else if (value < lowerLimit) {
							colors[i] = belowRangeRgb;
						}

						else if (aboveRangeRgb != 0 && value > upperLimit) {
							colors[i] = aboveRangeRgb;
						}

						else {
							// The class break range is cached across pixels. Its bounds start at
							// +infinity/-infinity, so the first value always triggers a lookup. A
							// value equal to toValue triggers a new lookup.
							if (value < fromValue || value >= toValue) {
								int classBreakIndex = classBreaks.getClassBreakIndex(value);
								fromValue = classBreaks.getLowerValue(classBreakIndex);
								toValue = classBreaks.getUpperValue(classBreakIndex);
								fromRgb = classBreaks.getRgbColor(classBreakIndex);
								toRgb = classBreaks.getUpperRgbColor(classBreakIndex);
								interpolate = classBreaks.isColorSmoothingEnabled(classBreakIndex);
							}

							argbValue = interpolate ? ColorUtils.interpolateColor(value, fromValue, toValue, fromRgb, toRgb) : fromRgb;
							colors[i] = argbValue;
							// Reset to -1 after a distance-based value so the next pixel is never
							// colored from a cached argb that belongs to another position in the
							// same cell.
							lastIndex = delta == 0 ? edgeOffset : -1;
						}
					}

					// Color outside cell
					else {
						// Outside pixels are transparent. Storing edgeOffset lets following
						// outside pixels with the same entry reuse 0.
						argbValue = 0;
						colors[i] = argbValue;
						lastIndex = edgeOffset;
					}
				}
			}
		}
		// Written back only after a full pass. The early returns above leave the stored range
		// unchanged.
		this.plottedMinValue = plottedMinValue;
		this.plottedMaxValue = plottedMaxValue;
	}
}
