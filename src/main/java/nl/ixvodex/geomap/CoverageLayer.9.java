package nl.ixvodex.geomap;
import com.bbn.openmap.Layer;
import java.awt.Color;
import java.awt.Container;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import javax.swing.Icon;

import nl.ixvodex.fews.common.colors.PredefinedColor;
import nl.ixvodex.util.ArrowBitmapMaskFactory;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.Duplicable;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.ImageCache;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Selectable;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.function.Supplier;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;

public class CoverageLayer extends Layer implements LayerPainter, Disposable, ShapePainterConsumer, ClassBreaksLayer, LegendLayer, Selectable, LoadableLayer, TemporaryImageConsumer, LabelPainter, DecluttererConsumer, ElevationLayer, QuadtreeWaterLevelsLayer, Duplicable<CoverageLayer>, MemorySizeProvider {
	public static final Clasz<CoverageLayer> clasz = Clasz.get(CoverageLayer.class);
	private final long identityKey = IdentityKey.next();
	private boolean disposed = false;
	private Supplier<Coverage, Exception> loader = null;
	private volatile Coverage loadedCoverage = null;
	private ImageCache temporaryImage = null;
	private int pixelToCellIndexMapOffset = 1;
	private int pixelToCellIndexMapNextLayerOffset = Integer.MAX_VALUE;
	private ClassBreaks classBreaks = null;
	private Icon icon = null;
	private ArrowBitmapMaskFactory arrowBitmapMaskFactory = null;
	private boolean flipArrow = true;
	private boolean arrowOverlap = false;
	private int arrowMinimumPixelDistanceBetweenTwoCellCenters = 0;
	private boolean[] arrowVisible = Clasz.booleans.emptyArray();
	private boolean multipleArrowsPerValue = true;
	private int circleBorderSize = 0;
	private Color circleBorderColor = PredefinedColor.GRID_DISPLAY_DEFAULT_CIRCLE_BORDER.getColor();
	private byte redGreenBlueAlpha = -1;
	private int redGreenBlueVisibilityThreshold = -1;
	private int pixelMapIndex = 0;
	private Coverage coverage = null;
	private Coverage uCoverage = null;
	private Coverage vCoverage = null;
	private Geometry geometry = null;
	private Key geometryKey = null;
	private String[] labels = null;
	private int[] uniqueCircleSizes = null;
	private int[] circleIndices = null;
	private Color contourColor = null;
	private float[] contourValues = null;
	private String[] contourLabels = null;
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
	private ProjectionKey projectionKey = null;
	private ProjectionAccelerator projectionAccelerator = null;
	private int[] highlightedCellIndices = Clasz.ints.emptyArray();
	private boolean localDatumVisible = false;
	private boolean isQuadtreeWaterLevelsLayer = false;
	private boolean isQuadtreeSubgridVelocitiesLayer = false;
	private float dxPixel = 1.0F;
	private float dyPixel = 1.0F;

	public GeoMultiPoint[] getContours() {
		if (contourColor == null) {
			return GeoMultiPoint.clasz.emptyArray();
		}
		if (contourValues == null) {
			return GeoMultiPoint.clasz.emptyArray();
		}
		// Only the first layer builds contours, and it fills the buffer from every sibling with
		// the same pixelMapIndex. Other layers return empty, so getContours(layers) does not join
		// the same lines twice.
		if (getFirstLayer() != this) {
			return GeoMultiPoint.clasz.emptyArray();
		}
		checkPartlyDirtyCanBeFixed();
		try (Buffers buffers = Buffers.get(identityKey, projectionKey, geometryKey, disposed)) {
			GeoMultiPoint[] contours = buffers.contours;
			// Cached contours are reused until they are cleared in checkPartlyDirtyCanBeFixed or
			// setContourValues.
			if (contours != null) {
				return ObjectUtils.unsafe(contours);
			}
			// contours are computed on a grid with half the bitmap resolution in both directions
			int pixelCountHalf = bitmapWidth * bitmapHeight / 4;
			if (buffers.contoursPixelValueBuffer.length != pixelCountHalf) {
				buffers.contoursPixelValueBuffer = new double[pixelCountHalf];
			}
			updateContourPixelValuesBuffer(buffers.contoursPixelValueBuffer);
			double[] values = new double[contourValues.length];
			boolean hasNaN = DoubleArrayUtils.containsNaN(buffers.contoursPixelValueBuffer);
			for (int i = 0; i < contourValues.length; i++) {
				double value = contourValues[i];
				// A contour level of exactly 0 becomes Double.MIN_NORMAL whenever any sample is
				// NaN. Without NaN samples, a level of 0 is used unchanged.
				if (hasNaN && value == 0) {
					value = Double.MIN_NORMAL;
				}
				values[i] = value;
			}
			contours = BitMapContourLib.createContours(projectionAccelerator, buffers.contoursPixelValueBuffer, values);
			buffers.contours = contours;
			return contours;
		}
	}

	/**
	 * Pixels covered by no layer stay NaN. Siblings are visited from the last component to the
	 * first, and each writes only the cells inside its own index range.
	 */
	private void updateContourPixelValuesBuffer(double[] pixelValueHalfWidthBuffer) {
		Arrays.fill(pixelValueHalfWidthBuffer, Double.NaN);
		Container parent = getParent();
		int[] pixelToCellIndexMap = getPixelToCellIndexMap();
		long[] pixelCellCenterDistances = getPixelCellCenterDistances();
		for (int i = parent.getComponentCount() - 1; i >= 0; i--) {
			Layer component = (Layer) parent.getComponent(i);
			if (component instanceof CoverageLayer) {
				CoverageLayer layer = (CoverageLayer) component;
				if (layer.pixelMapIndex == pixelMapIndex) {
					if (layer.isPixelMapRequired()) {
						layer.updateContourPixelValuesBuffer(pixelValueHalfWidthBuffer, pixelToCellIndexMap, pixelCellCenterDistances);
					}
				}
			}
		}
	}

	/**
	 * A layer whose values could not be read while the pixel map or contours were built is flagged
	 * as partly dirty. This retries the read for every sibling with the same pixelMapIndex. Flags
	 * are cleared only for layers that now read successfully; the others stay flagged for a later
	 * call.
	 */
	private void checkPartlyDirtyCanBeFixed() {
		Container parent = getParent();
		boolean pixelToCellIndexMapDirty = false;
		boolean contoursDirty = false;
		for (int i = parent.getComponentCount() - 1; i >= 0; i--) {
			Layer component = (Layer) parent.getComponent(i);
			if (component instanceof CoverageLayer) {
				CoverageLayer layer = (CoverageLayer) component;
				if (layer.pixelMapIndex == pixelMapIndex) {
					try (Buffers existing = Buffers.getExisting(layer.identityKey)) {
						if (existing == null) {
							continue;
						}
						if (!existing.contoursPartlyDirty) {
							if (!existing.pixelToCellIndexMapPartlyDirty) {
								continue;
							}
						}
						// The read can be interrupted and leave the buffer dirty, so the flag is
						// tested again below.
						if (existing.valueBufferDirty) {
							layer.readCoveragesInterruptible(existing);
						}
						if (existing.valueBufferDirty) {
							continue;
						}
						pixelToCellIndexMapDirty |= existing.pixelToCellIndexMapPartlyDirty;
						contoursDirty |= existing.contoursPartlyDirty;
						existing.pixelToCellIndexMapPartlyDirty = false;
						existing.contoursPartlyDirty = false;
					}
				}
			}
		}
		if (!pixelToCellIndexMapDirty) {
			if (!contoursDirty) {
				return;
			}
		}
		// The pixel map, distances and contours are held in the first layer's buffers, so they are
		// invalidated there.
		try (Buffers existing = Buffers.getExisting(getFirstLayer().identityKey)) {
			if (existing == null) {
				return;
			}

			if (pixelToCellIndexMapDirty) {
				existing.pixelToCellIndexMapDirty = true;
				existing.contours = null;
				existing.pixelCellCenterDistancesDirty = true;
			}
			existing.contours = null;
		}
	}

	private void updateContourPixelValuesBuffer(double[] pixelValueHalfWidthBuffer, int[] pixelToCellIndexMap, long[] pixelCellCenterDistances) {
		if (pixelExtentDirty) {
			updatePixelExtent(pixelToCellIndexMap);
		}
		// minPixelX keeps its initial Integer.MAX_VALUE when the layer covers no pixel, so there
		// is nothing to write.
		if (minPixelX > maxPixelX) {
			return;
		}
		try (Buffers buffers = Buffers.get(identityKey, projectionKey, geometryKey, disposed)) {
			if (buffers.valueBufferDirty) {
				readCoveragesInterruptible(buffers);
			}
			// Records a failed read so that checkPartlyDirtyCanBeFixed rebuilds the contours once
			// the values are available.
			buffers.contoursPartlyDirty = buffers.valueBufferDirty;
			if (buffers.valueBufferDirty) {
				return;
			}
			if (uCoverage != null) {
				updateContourPixelUVValues(pixelValueHalfWidthBuffer, pixelToCellIndexMap, buffers);
			} else {
				updateContourPixelSingleValues(pixelValueHalfWidthBuffer, pixelToCellIndexMap, pixelCellCenterDistances, buffers);
			}
		}
	}

	/**
	 * Contours follow the vector magnitude, for example u = 3 and v = 4 give 5. Only even rows and
	 * even flat indices are sampled. Consecutive pixels in the same cell reuse the last magnitude
	 * instead of recomputing it.
	 */
	private void updateContourPixelUVValues(double[] pixelValueHalfWidthBuffer, int[] pixelToCellIndexMap, Buffers buffers) {
		float[] uValues = buffers.uBuffer;
		float[] vValues = buffers.vBuffer;
		int pixelToCellIndexMapOffset = this.pixelToCellIndexMapOffset;
		int pixelToCellIndexMapNextLayerOffset = this.pixelToCellIndexMapNextLayerOffset;
		int bitmapWidth = this.bitmapWidth;
		int minPixelX = this.minPixelX;
		int maxPixelX = this.maxPixelX;
		int minPixelY = this.minPixelY;
		int maxPixelY = this.maxPixelY;
		double value = Double.NaN;
		int lastIndex1 = -1;
		for (int y = minPixelY; y <= maxPixelY; y++) {
			if (y % 2 == 0) {
				int startIndex1 = y * bitmapWidth;
				int endIndex1 = startIndex1 + maxPixelX;
				for (int index1 = startIndex1 + minPixelX; index1 <= endIndex1; index1++) {
					if (index1 % 2 == 0) {
						int index2 = pixelToCellIndexMap[index1];
						// Map entries in [pixelToCellIndexMapOffset,
						// pixelToCellIndexMapNextLayerOffset) belong to this layer. Subtracting
						// the offset gives the index into its value buffers.
						if (pixelToCellIndexMapOffset <= index2) {
							if (index2 < pixelToCellIndexMapNextLayerOffset) {
								if (index2 != lastIndex1) {
									int uvIndex = index2 - pixelToCellIndexMapOffset;
									float u = uValues[uvIndex];
									float v = vValues[uvIndex];
									value = Math.sqrt(u * u + v * v);
								}
								int imageY = index1 / bitmapWidth;
								int imageX = index1 % bitmapWidth;
								// For example, with bitmapWidth 800, pixel x = 10, y = 4 maps to 2
								// * 400 + 5 = 805.
								int pixelValueIndex = imageY / 2 * (bitmapWidth / 2) + imageX / 2;
								if (pixelValueIndex < pixelValueHalfWidthBuffer.length) {
									pixelValueHalfWidthBuffer[pixelValueIndex] = value;
									lastIndex1 = index2;
								}
							}
						}
					}
				}
			}
		}
	}

	private void updateContourPixelSingleValues(double[] pixelValueHalfWidthBuffer, int[] pixelToCellIndexMap, long[] pixelCellCenterDistances, Buffers buffers) {
		float[] values = buffers.valueBuffer;
		int pixelToCellIndexMapOffset = this.pixelToCellIndexMapOffset;
		int pixelToCellIndexMapNextLayerOffset = this.pixelToCellIndexMapNextLayerOffset;
		int bitmapWidth = this.bitmapWidth;
		int minPixelX = this.minPixelX;
		int maxPixelX = this.maxPixelX;
		int minPixelY = this.minPixelY;
		int maxPixelY = this.maxPixelY;
		Arrays.fill(pixelValueHalfWidthBuffer, Double.NaN);
		for (int y = minPixelY; y <= maxPixelY; y++) {
			if (y % 2 == 0) {
				int startIndex1 = y * bitmapWidth;
				int endIndex1 = startIndex1 + maxPixelX;
				for (int index1 = startIndex1 + minPixelX; index1 <= endIndex1; index1++) {
					if (index1 % 2 == 0) {
						int index2 = pixelToCellIndexMap[index1];
						if (pixelToCellIndexMapOffset <= index2) {
							if (index2 < pixelToCellIndexMapNextLayerOffset) {
								// Without distances, 0 is passed for every pixel.
								long distance = pixelCellCenterDistances == null ? 0 : pixelCellCenterDistances[index1];
								float value = PixelCellCenterDistancesCalculator.getValue(pixelToCellIndexMap, distance, values, pixelToCellIndexMapOffset, pixelToCellIndexMapNextLayerOffset, bitmapWidth, index1, index2 - pixelToCellIndexMapOffset);
								// False only for NaN, so a missing value never overwrites the
								// buffer.
								if (value == value) {
									int imageY = index1 / bitmapWidth;
									int imageX = index1 % bitmapWidth;
									int halfWidthIndex = imageY / 2 * (bitmapWidth / 2) + imageX / 2;
									if (halfWidthIndex < pixelValueHalfWidthBuffer.length) {
										pixelValueHalfWidthBuffer[halfWidthIndex] = value;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public boolean isTemporaryImageRequired() {
		return true;
	}

	@Override
	public void setTemporaryImage(ImageCache temporaryImage) {
		this.temporaryImage = temporaryImage;
	}

	/**
	 * The checks run in this order: circles, non-opaque class breaks, an alpha that differs from
	 * -1, and a visibility threshold other than 0 all give TRANSLUCENT. Only when none applies is
	 * the result BITMASK. The threshold starts at -1, so a new layer is translucent.
	 */
	@Override
	public int getTransparency() {
		if (hasCircles()) {
			return Transparency.TRANSLUCENT;
		}
		if (classBreaks != null) {
			if (classBreaks.getTransparency() != Transparency.OPAQUE) {
				return classBreaks.getTransparency();
			}
		}
		if (redGreenBlueAlpha != -1) {
			return Transparency.TRANSLUCENT;
		}
		if (redGreenBlueVisibilityThreshold != 0) {
			return Transparency.TRANSLUCENT;
		}
		return Transparency.BITMASK;
	}

	private boolean hasCircles() {
		return !hasArrows & anyPolygonMissing;
	}

	public void setContourColor(Color contourColor) {
		this.contourColor = contourColor;
	}

	public void setContourLabels(String[] contourLabels) {
		this.contourLabels = contourLabels;
	}

	public void setContourValues(float[] contourValues) {
		this.contourValues = contourValues;
		// The cached contours live on the first layer, which can only be found once a parent is
		// set. A null resource is allowed here, and try-with-resources skips its close.
		try (Buffers buffers = getParent() == null ? null : Buffers.getExisting(getFirstLayer().identityKey)) {
			if (buffers != null) {
				buffers.contours = null;
			}
		}
	}

	public static GeoMultiPoint[] getContours(CoverageLayer[] layers) {
		GeoMultiPoint[][] contours = new GeoMultiPoint[layers.length][];
		for (int i = 0; i < layers.length; i++) {
			contours[i] = layers[i].getContours();
		}
		return GeoMultiPoint.clasz.join(contours);
	}

	public static float[] getContourValues(CoverageLayer[] layers) {
		float[][] values = new float[layers.length][];
		for (int i = 0; i < layers.length; i++) {
			// A layer that produced no contours, such as any layer that is not first, contributes
			// no values.
			values[i] = layers[i].getContours().length == 0 ? Clasz.floats.emptyArray() : layers[i].contourValues;
		}
		return FloatArrayUtils.join(values);
	}

	public static boolean isContourAvailable(CoverageLayer[] layers) {
		for (CoverageLayer layer : layers) {
			if (layer.contourValues != null) {
				return true;
			}
		}
		return false;
	}

	public static boolean isGridGeometryAvailable(CoverageLayer[] layers) {
		for (CoverageLayer layer : layers) {
			Geometry geometry = layer.geometry;
			if (geometry != null) {
				if (geometry.getType().isGrid()) {
					return true;
				}
			}
		}
		return false;
	}

	public static GeoMultiPoints getGridLines(CoverageLayer[] layers) {
		GeoMultiPoint[][] gridLines = Clasz.get(GeoMultiPoint[].class).newArrayFromMapped(layers, layer -> _lambda$getGridLines$1(layer));
		return new GeoMultiPoints(GeoDatum.WGS_1984, GeoMultiPoint.clasz.join(gridLines));
	}

	public static GeoMultiPoints getGridCellPolygons(CoverageLayer[] layers) {
		GeoMultiPoint[][] polygons = Clasz.get(GeoMultiPoint[].class).newArrayFromMapped(layers, layer -> _lambda$getGridCellPolygons$2(layer));
		return new GeoMultiPoints(GeoDatum.WGS_1984, GeoMultiPoint.clasz.join(polygons));
	}

	/**
	 * Copies the display settings, the loader, any pending loaded coverage and the coverage.
	 * Contour settings, labels, highlighted cells and the alpha settings are not copied. The new
	 * layer gets its own identityKey and so its own buffers.
	 */
	@Override
	public CoverageLayer duplicate() {
		CoverageLayer layer = new CoverageLayer();
		layer.classBreaks = classBreaks;
		layer.icon = icon;
		layer.markerName = markerName;
		layer.arrowBitmapMaskFactory = arrowBitmapMaskFactory;
		layer.circleBorderSize = circleBorderSize;
		layer.circleBorderColor = circleBorderColor;
		layer.flipArrow = flipArrow;
		layer.arrowOverlap = arrowOverlap;
		layer.multipleArrowsPerValue = multipleArrowsPerValue;
		layer.arrowMinimumPixelDistanceBetweenTwoCellCenters = arrowMinimumPixelDistanceBetweenTwoCellCenters;
		layer.loader = loader;
		layer.loadedCoverage = loadedCoverage;
		if (coverage != null) {
			layer.setCoverage(coverage);
		}
		layer.isQuadtreeWaterLevelsLayer = isQuadtreeWaterLevelsLayer;
		layer.isQuadtreeSubgridVelocitiesLayer = isQuadtreeSubgridVelocitiesLayer;
		layer.setVisible(isVisible());
		return layer;
	}

	/**
	 * Counts only fields of this instance; buffers kept in Buffers are not included.
	 */
	@Override
	public long getMemorySize() {
		return clasz.getShallowMemorySize()
			+ MemorySizeUtils.sizeOf(coverage)
			+ MemorySizeUtils.sizeOf(uCoverage)
			+ MemorySizeUtils.sizeOf(vCoverage)
			+ MemorySizeUtils.sizeOf(arrowVisible)
			+ MemorySizeUtils.sizeOf(labels)
			+ MemorySizeUtils.sizeOf(uniqueCircleSizes)
			+ MemorySizeUtils.sizeOf(circleIndices)
			+ MemorySizeUtils.sizeOf(contourValues)
			+ MemorySizeUtils.sizeOf(contourLabels)
			+ MemorySizeUtils.sizeOf(highlightedCellIndices);
	}

	/**
	 * A pending loaded coverage is applied first. zValues is filled with NaN and false is returned
	 * when there is no geometry, the values cannot be read, or there is no coverage. zValues must
	 * hold at least bitmapWidth * bitmapHeight entries; pixels outside this layer's range get NaN.
	 */
	@Override
	public boolean readPixelZValues(float[] zValues) {
		if (loadedCoverage != null) {
			setCoverage(loadedCoverage);
			loadedCoverage = null;
		}
		if (geometry == null) {
			Arrays.fill(zValues, Float.NaN);
			return false;
		}
		try (Buffers buffers = Buffers.get(identityKey, projectionKey, geometryKey, disposed)) {
			if (buffers.valueBufferDirty) {
				readCoveragesInterruptible(buffers);
			}
			if  (buffers.valueBufferDirty) {
				Arrays.fill(zValues, Float.NaN);
				return false;
			}
			if (coverage == null) {
				Arrays.fill(zValues, Float.NaN);
				return false;
			}
			// Sizes the temporary image to the current bitmap; its buffer length bounds the loop
			// below.
			temporaryImage.validate(bitmapWidth, bitmapHeight, null);
			BufferedImage image = (BufferedImage) temporaryImage.getImage();
			image.setAccelerationPriority(0);
			int[] imageBuffer = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
			assert geometry != null;
			float[] values = buffers.valueBuffer;
			int[] pixelToCellIndexMap = getPixelToCellIndexMap();
			int pixelToCellIndexMapOffset = this.pixelToCellIndexMapOffset;
			int pixelToCellIndexMapNextLayerOffset = this.pixelToCellIndexMapNextLayerOffset;
			for (int i = 0; i < imageBuffer.length; i++) {
				int index = pixelToCellIndexMap[i];
				zValues[i] = pixelToCellIndexMapOffset <= index & index < pixelToCellIndexMapNextLayerOffset ? values[index - pixelToCellIndexMapOffset] : Float.NaN;
			}
			return true;
		}
	}

	@Override
	public boolean readQuadtreeWaterLevelValues(float[] waterLevels) {
		if (!isQuadtreeWaterLevelsLayer) {
			throw new IllegalStateException("CoverageLayer.readQuadtreeWaterLevelValues should only be called for QuadtreeWaterLevelsLayers.");
		}
		if (loadedCoverage != null) {
			setCoverage(loadedCoverage);
			loadedCoverage = null;
		}
		if (geometry == null) {
			Arrays.fill(waterLevels, Float.NaN);
			return false;
		}
		try (Buffers buffers = Buffers.get(identityKey, projectionKey, geometryKey, disposed)) {
			if (buffers.valueBufferDirty) {
				readCoveragesInterruptible(buffers);
			}
			if  (buffers.valueBufferDirty) {
				Arrays.fill(waterLevels, Float.NaN);
				return false;
			}
			if (coverage == null) {
				Arrays.fill(waterLevels, Float.NaN);
				return false;
			}
			FloatArrayUtils.copy(buffers.valueBuffer, waterLevels);
			return true;
		}
	}

	/**
	 * Throws unless the layer is a quadtree subgrid velocities layer. The work is done only while
	 * the local datum is visible and the buffers are dirty.
	 */
	private void validatePixelUVBuffer(Buffers buffers) {
		if (!isQuadtreeSubgridVelocitiesLayer) {
			throw new IllegalStateException("CoverageLayer.validatePixelUVBuffer should only be called for QuadtreeSubgridVelocitiesLayers.");
		}
		if (!localDatumVisible) {
			return;
		}
		if (!buffers.pixelUVBufferDirty) {
			return;
		}
		// All eight per-pixel arrays are reallocated together, keyed on the U buffer length, so
		// they always share one length.
		if (buffers.pixelUBuffer.length != pixelCount) {
			buffers.pixelUBuffer = new float[pixelCount];
			buffers.pixelVBuffer = new float[pixelCount];
			buffers.pixelQuBuffer = new float[pixelCount];
			buffers.pixelQvBuffer = new float[pixelCount];
			buffers.pixelAuBuffer = new float[pixelCount];
			buffers.pixelAvBuffer = new float[pixelCount];
			buffers.pixelWaterLevelBuffer = new float[pixelCount];
			buffers.pixelIsWetBuffer = new boolean[pixelCount];
		}
		QuadtreeSubgridUtils.determineSubgridVelocities(
			buffers.pixelZBuffer,
			buffers.quadtreeWaterLevelBuffer,
			dxPixel,
			dyPixel,
			buffers.flowLinkIndices,
			buffers.valueBuffer,
			buffers.quadtreeCellPixelExtents,
			bitmapWidth,
			bitmapHeight,
			buffers.pixelWaterLevelBuffer,
			buffers.pixelIsWetBuffer,
			buffers.pixelQuBuffer,
			buffers.pixelQvBuffer,
			buffers.pixelAuBuffer,
			buffers.pixelAvBuffer,
			buffers.pixelUBuffer,
			buffers.pixelVBuffer
		);
		// Cleared only after a full computation; the early returns above leave the flag set.
		buffers.pixelUVBufferDirty = false;
	}

}
