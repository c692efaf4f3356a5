package nl.ixvodex.geomap;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.Layer;
import com.bbn.openmap.proj.Mercator;
import com.bbn.openmap.proj.Projection;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.Icon;

import nl.ixvodex.fews.common.colors.PredefinedColor;
import nl.ixvodex.util.ArrowBitmapMaskFactory;
import nl.ixvodex.util.BitmapMask;
import nl.ixvodex.util.CircleBitmapMaskFactory;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.Duplicable;
import nl.ixvodex.util.EditableColor;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.ImageCache;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Selectable;
import nl.ixvodex.util.ShapeType;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GeometryUtils;
import nl.ixvodex.util.coverage.PolygonsGeometry;
import nl.ixvodex.util.function.Supplier;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoDualPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.GeoPoint;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("unused")
public class CoverageLayer extends Layer implements LayerPainter, Disposable, ShapePainterConsumer, ClassBreaksLayer, LegendLayer,
	Selectable, LoadableLayer, TemporaryImageConsumer, LabelPainter, DecluttererConsumer, ElevationLayer, QuadtreeWaterLevelsLayer,
	Duplicable<CoverageLayer>, MemorySizeProvider {

	public static final Clasz<CoverageLayer> clasz = Clasz.get(CoverageLayer.class);
	private final static Logger log = LogManager.getLogger();
	private final static char[] TEMP_BUFFER = new char[20];

	private final long identityKey = IdentityKey.next();
	private boolean disposed = false;
	private Supplier<Coverage, Exception> loader = null;
	private volatile Coverage loadedCoverage = null;
	private ImageCache temporaryImage = null;
	/**
	 * Map entries store this offset plus the cell index, so 0 means no cell.
	 */
	private int pixelToCellIndexMapOffset = 1;
	private int pixelToCellIndexMapNextLayerOffset = Integer.MAX_VALUE;
	private LayerGroup layerGroup = null;
	private ClassBreaks classBreaks = null;
	// Symbol styling
	private Icon icon = null;
	private ArrowBitmapMaskFactory arrowBitmapMaskFactory = null;
	private boolean curvedArrowTail = false;
	private boolean flipArrow = true;
	private boolean arrowOverlap = false;
	private boolean showArrowsOnLines = false;
	private int arrowMinimumPixelDistanceBetweenTwoCellCenters = 0;
	private boolean[] arrowVisible = Clasz.booleans.emptyArray();
	private BitmapMask arrowDeclutterCircleMask = null;
	private boolean multipleArrowsPerValue = true;
	private boolean allowColorSmoothingForCircles = false;
	private int circleBorderSize = 0;
	private Color circleBorderColor = PredefinedColor.GRID_DISPLAY_DEFAULT_CIRCLE_BORDER.getColor();
	private CircleBitmapMaskFactory circleBitmapMaskFactory = null;
	private CircleBitmapMaskFactory backGroundCircleBitmapMaskFactory = null;
	private byte redGreenBlueAlpha = -1;
	private int redGreenBlueVisibilityThreshold = -1;
	private Color arrowColor = null;
	private final EditableColor editableArrowColor = new EditableColor(0);

	private int pixelMapIndex = 0;

	// Loaded data
	private Coverage coverage = null;
	private Coverage directionCoverage = null;
	private Coverage uCoverage = null;
	private Coverage vCoverage = null;
	private Coverage redCoverage = null;
	private Coverage greenCoverage = null;
	private Coverage blueCoverage = null;
	private Geometry geometry = null;
	private GeoDualPoint geometryExtent = null;
	private Key geometryKey = null;
	private GeoMultiPoint hideOtherLayersArea = null;
	private String[] labels = null;
	private int[] uniqueCircleSizes = null;
	private int[] circleIndices = null;
	// Contour specific
	private Color contourColor = null;
	private float[] contourValues = null;
	private String[] contourLabels = null;
	private boolean circleColumns = false;
	private int rows = 0;
	private int cols = 0;
	private int bitmapHeight = 0;
	private int bitmapWidth = 0;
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
	private boolean geoPointsDirty = true;
	private final LatLonPoint ul = new LatLonPoint();
	private final LatLonPoint ur = new LatLonPoint();
	private final LatLonPoint ll = new LatLonPoint();
	private final LatLonPoint lr = new LatLonPoint();

	// Calculated data
	private boolean hasArrows = false;
	private boolean anyPolygonMissing = false;
	private boolean anyCellInsideMapExtent = false;
	private static final int TRANSPARENT_ARGB = 0;
	private int pixelCount = 0;
	private Projection projection = null;
	private ProjectionKey projectionKey = null;
	private ProjectionAccelerator projectionAccelerator = null;
	private ShapePainter shapePainter = null;
	private int[] highlightedCellIndices = Clasz.ints.emptyArray();
	private boolean highlightedCellDirty = false;
	private boolean visibleInLegend = false;
	private boolean toolTipVisible = false;
	private volatile Color gridLineColor = null;
	private volatile GeoMultiPoints gridLines = null;
	private volatile GeoMultiPoint gridCellCenters = null;
	private volatile ImageCache gridLinesImage = null;
	private Declutterer declutterer = null;
	private boolean localDatumReferenceLayer = false;
	private boolean localDatumVisible = false;
	private float plottedMinValue = Float.POSITIVE_INFINITY;
	private float plottedMaxValue = Float.NEGATIVE_INFINITY;
	private ElevationLayer elevationLayer = null;
	private boolean isQuadtreeWaterLevelsLayer = false;
	private boolean isQuadtreeSubgridVelocitiesLayer = false;
	private float dxPixel = 1;
	private float dyPixel = 1;
	private QuadtreeWaterLevelsLayer quadtreeWaterLevelsLayer = null;
	private PolygonsGeometry quadtreeGeometry = null;

	// Flow direction specific
	private static final int FLOW_LINK_DIRECTION_COUNT = 8;

	// Sketch specific
	private GeoMultiPoints sketchGeoMultiPoints = GeoMultiPoints.NONE;
	private GeoPoint[] sketchGeoPoints = GeoPoint.clasz.emptyArray();
	private ShapeType sketchType = ShapeType.POINT;

	// Labels
	private boolean labelsVisible = true;
	private boolean centerLabels = false;
	private Font labelFont = null;

	/**
	 * Walks the view in 20-pixel tiles; a 45-pixel-wide view gives tile widths 20, 20 and 5, and
	 * tiles after the first in a row reuse the right corners of the previous one.
	 */
	private void updatePixelToRectangleCellIndexMap(int[] pixelToCellIndexMap, Buffers buffers) {
		final int bitMapIncrement = 20;
		int projWidth = projection.getWidth();
		int projHeight = projection.getHeight();
		for (int y = 0; y < projHeight; y += bitMapIncrement) {
			final int blockHeight = (projHeight - y) > bitMapIncrement ? bitMapIncrement : (projHeight - y);
			for (int x = 0; x < projWidth; x += bitMapIncrement) {
				final int blockWidth = (projWidth - x) > bitMapIncrement ? bitMapIncrement : (projWidth - x);
				final boolean continuesPreviousBlock = x > 0;
				updatePixelToRectangleCellIndexMap(x, y, blockWidth, blockHeight, continuesPreviousBlock, pixelToCellIndexMap, buffers);
			}
		}
	}

	/**
	 * Called per tile and recursively per quadrant; a block with zero width or height maps
	 * nothing.
	 */
	private void updatePixelToRectangleCellIndexMap(final int x, final int y, final int blockWidth, final int blockHeight,
		final boolean continuesPreviousBlock, int[] pixelToCellIndexMap, Buffers buffers) {
		if (blockWidth == 0 || blockHeight == 0) {
			return;
		}
		final Geometry geometry = this.geometry;
		assert geometry != null;

		final LatLonPoint ul = this.projectionAccelerator.inverse(x, y, this.ul);
		final LatLonPoint ur = this.projectionAccelerator.inverse(x + blockWidth, y, this.ur);
		final LatLonPoint ll = this.projectionAccelerator.inverse(x, y + blockHeight, this.ll);
		final LatLonPoint lr = this.projectionAccelerator.inverse(x + blockWidth, y + blockHeight, this.lr);
		if (geometryExtent == null) {
			geometryExtent = GeometryUtils.getRectangularGridExtent(geometry, getTempGeoMultiPoint());
		}
		// On Mercator, an upper-left longitude greater than the upper-right one means the block
		// crosses the antimeridian, and interpolating across it would be wrong, so the block is
		// split.
		final boolean mapGoesAroundGlobe = projection.getClass() == Mercator.class && ul != null && ur != null && ul.getLongitude() > ur.getLongitude();
		// Blocks partly off the projection (some corners null) are split into quadrants until
		// blockWidth is 2 or less; blocks with all corners null are skipped.
		if (ul == null || ur == null || ll == null || lr == null || mapGoesAroundGlobe) {
			if (ul != null || ur != null || ll != null || lr != null) {
				// only if completely out of visual extent do not divide further, but then ul==ur==ll==lr==null
				if (blockWidth > 2) {
					updateEveryQuadrantPixelToRectangleCellIndexMap(x, y, blockWidth, blockHeight, pixelToCellIndexMap, buffers);
				}
			}
			return;
		}

		if (!probablyOverlaps(geometryExtent, ul, ur, ll, lr)) {
			// The cached ur/lr points no longer match the next block's left edge, so it must
			// project its own corners.
			geoPointsDirty = true;
			return;
		}

		// The previous block in this row ended at this x, so its right corners are this block's
		// left corners.
		if (continuesPreviousBlock && !geoPointsDirty) {
			// Continuing from right side of previous block, just copy corner values
			this.ulGeoPoint.copyFrom(urGeoPoint);
			this.llGeoPoint.copyFrom(lrGeoPoint);
		} else {
			ulGeoPoint.setLatLongZ(ul.getLatitude(), ul.getLongitude(), 0);
			llGeoPoint.setLatLongZ(ll.getLatitude(), ll.getLongitude(), 0);
		}
		urGeoPoint.setLatLongZ(ur.getLatitude(), ur.getLongitude(), 0);
		lrGeoPoint.setLatLongZ(lr.getLatitude(), lr.getLongitude(), 0);
		geoPointsDirty = false;

		final double left = geometry.getCol(ulGeoPoint.getX());
		final double ly = geometry.getRow(ulGeoPoint.getY());
		final double right = geometry.getCol(urGeoPoint.getX());
		final double ry = geometry.getRow(urGeoPoint.getY());
		final double bottom = geometry.getCol(llGeoPoint.getX());
		final double by = geometry.getRow(llGeoPoint.getY());
		// A NaN column or row (x != x) means the corner cannot be placed in the grid, and the
		// whole block is left unmapped.
		if (left != left) {
			return;
		}
		if (ly != ly) {
			return;
		}
		if (ry != ry) {
			return;
		}
		if (by != by) {
			return;
		}

		final int cols = this.cols;
		final int rows = this.rows;
		final int bitmapWidth = this.bitmapWidth;
		final boolean circleColumns = this.circleColumns;
		if (circleColumns) {

			double rightNotCircle = geometry.getCol(lrGeoPoint.getX());
			double xMin = min(left, right, bottom, rightNotCircle);
			double xMax = max(left, right, bottom, rightNotCircle);
			double gridWidth = xMax - xMin;
			// With cols 360, a block spanning 90 or more columns is split until single pixels, as
			// linear interpolation is too coarse there.
			if (gridWidth * 4 >= cols) {
				// Circular grid with more than 1/4 width and block still more than single pixel, estimation of values not reliable enough
				if (blockWidth > 1 || blockHeight > 1) {
					updateEveryQuadrantPixelToRectangleCellIndexMap(x, y, blockWidth, blockHeight, pixelToCellIndexMap, buffers);
					return;
				}
			}
		}

		updateAreaRectangleCellIndexMap(x, y, blockWidth, blockHeight, left, ly, right, ry, bottom, by, cols, rows, bitmapWidth, pixelToCellIndexMap,
			circleColumns, buffers);
	}

	/**
	 * Bounding-box test that may report overlap when there is none but never rejects a real one;
	 * any span over 180 degrees is treated as overlapping.
	 */
	private static boolean probablyOverlaps(GeoDualPoint geoExtent, LatLonPoint llpUl, LatLonPoint llpUr, LatLonPoint llpLl, LatLonPoint llpLr) {
		final double minX = geoExtent.getMinX();
		final double maxX = geoExtent.getMaxX();
		final double minY = geoExtent.getMinY();
		final double maxY = geoExtent.getMaxY();
		if (maxX - minX > 180) {
			// Grid wraps over antimeridian, cannot reject
			return true;
		}
		final double minLat = MathUtils.min(llpUl.getLatitude(), llpUr.getLatitude(), llpLl.getLatitude(), llpLr.getLatitude());
		final double maxLat = MathUtils.max(llpUl.getLatitude(), llpUr.getLatitude(), llpLl.getLatitude(), llpLr.getLatitude());
		final double minLon = MathUtils.min(llpUl.getLongitude(), llpUr.getLongitude(), llpLl.getLongitude(), llpLr.getLongitude());
		final double maxLon = MathUtils.max(llpUl.getLongitude(), llpUr.getLongitude(), llpLl.getLongitude(), llpLr.getLongitude());
		if (maxLon - minLon > 180) {
			// Image wraps over antimeridian, cannot reject
			return true;
		}
		return minX <= maxLon &&
			minLon <= maxX &&
			minY <= maxLat &&
			minLat <= maxY;
	}

	/**
	 * Cell coordinates are interpolated linearly from the upper-left, upper-right and lower-left
	 * corners only; with left 10, right 30 and blockWidth 20, dXRight is 1 and pixel xb 5 maps to
	 * column 15.0.
	 */
	private void updateAreaRectangleCellIndexMap(int blockX, int blockY, int blockWidth, int blockHeight, double left, double ly, double right, double ry, double bottom, double by, int cols, int rows, int bitmapWidth, int[] pixelToCellIndexMap, boolean circleColumns, Buffers buffers) {
		final double dXRight = (right - left) / blockWidth;
		final double dYRight = (ry - ly) / blockWidth;
		final double dYBottom = (by - ly) / blockHeight;
		final double dXBottom = (bottom - left) / blockHeight;

		int pixelOffset = blockY * bitmapWidth + blockX;
		boolean anyCellInsideMapExtent = false;
		final int pixelToCellIndexMapOffset = this.pixelToCellIndexMapOffset;
		float[] values = this.uCoverage != null ? buffers.uBuffer : buffers.valueBuffer;
		byte[] redValues = this.redCoverage != null ? buffers.redBuffer : null;
		for (int yb = 0; yb < blockHeight; yb++) {

			for (int xb = 0; xb < blockWidth; xb++) {
				final double cellY = ly + dYBottom * yb + dYRight * xb;

				final double cellX = left + dXRight * xb + dXBottom * yb;
				// The cast truncates toward zero, so -0.5 becomes 0; the double values are
				// range-checked before the int indices are used.
				int cellIndexY = (int) cellY;
				int cellIndexX = (int) cellX;
				// For circleColumns the column is clamped to 0..cols-1 instead of the pixel being
				// dropped.
				if (circleColumns) {
					if (cellX < 0) {
						cellIndexX = 0;
					}
					if (cellIndexX >= cols) {
						cellIndexX = cols - 1;
					}
					if (cellY >= 0 && cellIndexY < rows) {
						int cellIndex = cols * cellIndexY + cellIndexX;
						// With an offset of 1 or less every cell is written; above that, cells
						// with a NaN value (or a red byte of 0) are not, and the pixel keeps its
						// earlier entry.
						if (pixelToCellIndexMapOffset <= 1 ||
							(redValues == null ? !Float.isNaN(values[cellIndex]) : redValues[cellIndex] != 0)) {
							pixelToCellIndexMap[pixelOffset] = pixelToCellIndexMapOffset + cellIndex;
							anyCellInsideMapExtent = true;
						}
					}
				} else if (cellX >= 0 && cellY >= 0 && cellIndexX < cols && cellIndexY < rows) {
					int cellIndex = cols * cellIndexY + cellIndexX;
					if (pixelToCellIndexMapOffset <= 1 ||
						(redValues == null ? !Float.isNaN(values[cellIndex]) : redValues[cellIndex] != 0)) {
						pixelToCellIndexMap[pixelOffset] = pixelToCellIndexMapOffset + cellIndex;
						anyCellInsideMapExtent = true;
					}
				}
				pixelOffset++;
			}
			// Skips the rest of the bitmap row so pixelOffset lands on the block's first column in
			// the next row.
			pixelOffset += bitmapWidth - blockWidth;
		}
		this.anyCellInsideMapExtent = anyCellInsideMapExtent;
	}

	private static double min(double value0, double value1, double value2, double value3) {
		double min = value0 < value1 ? value0 : value1;
		double min1 = value2 < value3 ? value2 : value3;
		return min < min1 ? min : min1;
	}

	private static double max(double value0, double value1, double value2, double value3) {
		double max = value0 > value1 ? value0 : value1;
		double max1 = value2 > value3 ? value2 : value3;
		return max > max1 ? max : max1;
	}

	/**
	 * Odd sizes give the extra pixel to the right and bottom quadrants; a width of 5 splits into 2
	 * and 3.
	 */
	private void updateEveryQuadrantPixelToRectangleCellIndexMap(final int blockX, final int blockY, final int blockWidth, final int blockHeight, int[] pixelToCellIndexMap, Buffers buffers) {
		// Just update all four quadrants separately
		final int leftWidth = blockWidth / 2;
		final int rightWidth = blockWidth - leftWidth;
		final int topHeight = blockHeight / 2;
		final int bottomHeight = blockHeight - topHeight;
		// False for the left quadrants, which project their own corners; true for the right ones,
		// which take the left quadrant's right edge.
		final boolean top = false;
		final boolean bottom = true;

		updatePixelToRectangleCellIndexMap(blockX, blockY, leftWidth, topHeight, top, pixelToCellIndexMap, buffers);
		updatePixelToRectangleCellIndexMap(blockX + leftWidth, blockY, rightWidth, topHeight, bottom, pixelToCellIndexMap, buffers);
		updatePixelToRectangleCellIndexMap(blockX, blockY + topHeight, leftWidth, bottomHeight, top, pixelToCellIndexMap, buffers);
		updatePixelToRectangleCellIndexMap(blockX + leftWidth, blockY + topHeight, rightWidth, bottomHeight, bottom, pixelToCellIndexMap, buffers);
		// geo points are not enough for four quadrants
		geoPointsDirty = true;
	}

	/**
	 * Cell lookup for polygon geometries: polygons are painted into an off-screen int image with
	 * the cell index as colour and the pixels are read back.
	 */
	private void updatePixelToPolygonCellIndexMap(int[] pixelToCellIndexMap, Buffers buffers) {
		assert this.geometry.getType().hasPolygons();

		while (true) {
			final ImageCache cache = ObjectUtils.defaultIfNull(
				temporaryImage, ((BufferedMapBeanx) getParent()).getTemporaryImage()
			);
			cache.validate(bitmapWidth, bitmapHeight, null);
			final BufferedImage image = (BufferedImage) cache.getImage();
			// Keeps the image out of accelerated memory, since its int raster is read directly
			// below.
			image.setAccelerationPriority(0);

			final int[] colorBuffer = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
			final Graphics2D graphics = image.createGraphics();
			try {
				paintCellPolygons(graphics, colorBuffer);

				boolean anyCellInsideMapExtent = this.anyCellInsideMapExtent;
				final int pixelToCellIndexMapOffset = this.pixelToCellIndexMapOffset;
				boolean cellsAlign = geometry.getType().isGrid();
				float[] values = this.uCoverage != null ? buffers.uBuffer : buffers.valueBuffer;

				for (int i = 0; i < pixelToCellIndexMap.length; i++) {
					int argb = colorBuffer[i];
					if (argb != TRANSPARENT_ARGB) {
						// A value of -1 is the colour the hide-other-layers area is painted with,
						// and maps the pixel to 0 (no cell); a transparent pixel keeps whatever
						// index the map already holds.
						if (argb == -1) {
							pixelToCellIndexMap[i] = 0;
						} else {
							// Each cell polygon is painted with its index in the low 24 bits, so
							// at most 16,777,216 cells can be told apart here, and index 5 reads
							// back as 5 from 0xFF000005.
							int cellIndex = argb & 0x00_FF_FF_FF;
							if (hideOtherLayersArea != null || !cellsAlign || pixelToCellIndexMapOffset <= 1 ||
								!Float.isNaN(values[cellIndex])) {
								pixelToCellIndexMap[i] = pixelToCellIndexMapOffset + cellIndex;
								anyCellInsideMapExtent = true;
							}
						}
					}
				}
				// If the image contents were lost while being read, the whole paint and read-back
				// is repeated, because the indices just written may come from a damaged buffer.
				if (cache.contentsLostWithoutClear()) {
					continue;
				}
				this.anyCellInsideMapExtent = anyCellInsideMapExtent;
			} finally {
				graphics.dispose();
				// The shared temporary image of the parent is marked lost after use, so the next
				// user does not rely on its contents.
				if (temporaryImage == null) {
					cache.contentsLost();
				}
			}
			return;
		}
	}

	private void paintCellPolygons(final Graphics2D graphics, int[] colorBuffer) {
		// Cleared to 0 first so pixels that no polygon touches read back as TRANSPARENT_ARGB.
		IntArrayUtils.clear(colorBuffer);

		final ShapePainter shapePainter = this.shapePainter;
		shapePainter.resetColor();

		// Painted before the cells with colour -1, so cell polygons drawn later cover it and only
		// the uncovered part reads back as -1.
		if (hideOtherLayersArea != null) {
			shapePainter.paintShape(graphics, colorBuffer, this, hideOtherLayersArea.convert(GeoDatum.WGS_1984),
				ShapeType.POLYGON, 0, -1, null, 10, 0, 0);
		}

		// Single-element array because the lambda cannot assign a captured local; groups of 3 and
		// 5 polygons get cell indices 0-2 and 3-7.
		final int[] polygonOffset = {0};
		geometry.forEachPolygon(points -> {
			int offset = polygonOffset[0];
			paintSomeCellPolygons(graphics, colorBuffer, shapePainter, offset, points);
			polygonOffset[0] = offset + points.length;
		});
	}

	/**
	 * In offset + i | 0xff000000 the addition binds first, so the global cell index gets an opaque
	 * alpha; e.g. offset 3 and i 2 give 0xFF000005.
	 */
	private void paintSomeCellPolygons(final Graphics2D graphics, int[] colorBuffer, final ShapePainter shapePainter, final int offset, final GeoMultiPoint[] points) {
		for (int i = 0; i < points.length; i++) {
			final GeoMultiPoint vertices = points[i];
			if (!vertices.isEmpty()) {
				// The cell index is encoded in the opaque color of the polygon
				shapePainter.paintShape(graphics, colorBuffer, this, vertices.convert(GeoDatum.WGS_1984),
					ShapeType.POLYGON, 0, offset + i | 0xff000000, null, 10, 0, 0
				);
			}
		}
	}

	/**
	 * Only needed when polygons are missing, arrows need pixel spacing between centres, or labels
	 * exist, and only when the centres are marked dirty.
	 */
	private void validateCellCentrePixelCoordinates(Buffers buffers) {
		boolean hasPixelCellCentres = this.hasArrows && (
			this.arrowMinimumPixelDistanceBetweenTwoCellCenters > 0 ||
				!this.multipleArrowsPerValue
		);
		if (!this.anyPolygonMissing && !hasPixelCellCentres && this.labels == null)
			return;

		if (!buffers.cellCenterXYDirty)
			return;

		validateCellCenterLatLong(buffers);

		Point temp = new Point();
		int[] cellCenterPixelXs = buffers.cellCenterPixelX;
		int[] cellCenterPixelYs = buffers.cellCenterPixelY;
		// Reallocated when the cell count changes, so the arrays always hold one entry per cell.
		if (cellCenterPixelXs.length != this.geometry.size()) {
			cellCenterPixelXs = new int[this.geometry.size()];
			cellCenterPixelYs = new int[this.geometry.size()];
			buffers.cellCenterPixelX = cellCenterPixelXs;
			buffers.cellCenterPixelY = cellCenterPixelYs;
		}
		double[] cellCenterLats = buffers.cellCenterLat;
		double[] cellCenterLons = buffers.cellCenterLong;
		int projWidth = projection.getWidth();
		int projHeight = projection.getHeight();
		ProjectionAccelerator projection = this.projectionAccelerator;
		int size = geometry.size();
		for (int i = 0; i < size; i++) {
			double lat = cellCenterLats[i];
			double lon = cellCenterLons[i];
			boolean cellCenterInside = !Double.isNaN(lat) && !Double.isNaN(lon);
			if (!cellCenterInside || !projection.forward(lat, lon, temp)) {
				// Centres that are NaN or cannot be projected get Integer.MIN_VALUE for both axes.
				cellCenterPixelXs[i] = Integer.MIN_VALUE;
				cellCenterPixelYs[i] = Integer.MIN_VALUE;
				continue;
			}
			int x = temp.x;
			int y = temp.y;
			// Each axis is checked on its own, so a centre can keep a valid y while its x is
			// Integer.MIN_VALUE.
			if (x < 0 || x >= projWidth) {
				x = Integer.MIN_VALUE;
			}
			if (y < 0 || y >= projHeight) {
				y = Integer.MIN_VALUE;
			}
			cellCenterPixelXs[i] = x;
			cellCenterPixelYs[i] = y;
		}
		buffers.cellCenterXYDirty = false;
	}
}
