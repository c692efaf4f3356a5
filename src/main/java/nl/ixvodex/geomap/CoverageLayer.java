/*
 * Draws a coverage on the map as one layer: per-cell values, values with directions, u/v
 * components or red/green/blue components become coloured pixels, arrows, circles, lines, labels,
 * contours and grid lines. Layers under one parent with the same pixelMapIndex share one
 * pixel-to-cell index map, owned and rebuilt by the sharing layer with the highest component
 * index; in it each layer holds a consecutive range of entries starting at 1, so 0 means no cell.
 * Per-layer arrays live in a cached Buffers object fetched by identity, guarded by dirty flags
 * that setters and projectionChanged raise, and put back when closed.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.Layer;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.proj.Mercator;
import com.bbn.openmap.proj.Projection;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.function.Function;

import javax.swing.Icon;

import nl.ixvodex.fews.common.colors.PredefinedColor;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.ArrowBitmapMaskFactory;
import nl.ixvodex.util.BitmapMask;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.BufferedImageIcon;
import nl.ixvodex.util.Cache;
import nl.ixvodex.util.CircleBitmapMaskFactory;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.ColorUtils;
import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.Duplicable;
import nl.ixvodex.util.EditableColor;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.FloatRange;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.ImageCache;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.IntSet;
import nl.ixvodex.util.Key;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Selectable;
import nl.ixvodex.util.ShapeType;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.WindowUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GeometryType;
import nl.ixvodex.util.coverage.GeometryUtils;
import nl.ixvodex.util.coverage.GridUtils;
import nl.ixvodex.util.coverage.PointsGeometry;
import nl.ixvodex.util.coverage.PolygonsGeometry;
import nl.ixvodex.util.coverage.QuadrilateralGridGeometry;
import nl.ixvodex.util.function.BiPredicate;
import nl.ixvodex.util.function.Supplier;
import nl.ixvodex.util.geodatum.CompressedGeoMultiPoint;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoDualPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.RotatedPolePointFactory;
import nl.ixvodex.util.io.DBaseColumn;
import nl.ixvodex.util.io.DBaseFileWriter;
import nl.ixvodex.util.io.ShapeFileType;
import nl.ixvodex.util.io.ShapeFileWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Swing paint(Graphics) is empty; the map drives drawing through paint(Graphics2D, boolean,
 * boolean) and paintLabels, so this component never draws itself through the normal Swing paint
 * path.
 */
@SuppressWarnings("unused")
public class CoverageLayer extends Layer implements LayerPainter, Disposable, ShapePainterConsumer, ClassBreaksLayer, LegendLayer,
	Selectable, LoadableLayer, TemporaryImageConsumer, LabelPainter, DecluttererConsumer, ElevationLayer, QuadtreeWaterLevelsLayer,
	Duplicable<CoverageLayer>, MemorySizeProvider {

	/**
	 * Used by getMemorySize for the shallow size of one instance.
	 */
	public static final Clasz<CoverageLayer> clasz = Clasz.get(CoverageLayer.class);
	private final static Logger log = LogManager.getLogger();
	/**
	 * Scratch characters for TextUtils.format in getValueText; the array is static, so every
	 * instance formats into the same buffer.
	 */
	private final static char[] TEMP_BUFFER = new char[20];

	/**
	 * Unique per instance; it is the key under which this layer's Buffers are fetched, so a
	 * duplicate layer never shares them.
	 * Combined with the projection and geometry keys to look up this layer's buffers.
	 * Keys this layer's entry in the Buffers cache and in the disposed identity queue.
	 */
	private final long identityKey = IdentityKey.next(); // Key for looking up this layer's buffers
	// fundamental
	private boolean disposed = false;
	/**
	 * One-shot supplier: load() calls it once, stores the result in loadedCoverage and sets this
	 * field to null, so later loads go through the coverages' own load() instead.
	 */
	private Supplier<Coverage, Exception> loader = null;
	/**
	 * Written by load() and taken with LOADED_COVERAGE.getAndSet(null) by paint, readPixelZValues,
	 * readQuadtreeWaterLevelValues and isPixelMapRequired; only the first of those callers gets
	 * the coverage and applies it with setCoverage.
	 */
	private volatile Coverage loadedCoverage = null;
	/**
	 * Gives an atomic getAndSet on the volatile field, so the hand-over of a loaded coverage needs
	 * no lock and cannot be applied twice.
	 */
	private static final AtomicReferenceFieldUpdater<CoverageLayer, Coverage> LOADED_COVERAGE = AtomicReferenceFieldUpdater.newUpdater(CoverageLayer.class, Coverage.class, "loadedCoverage");
	/**
	 * Image whose int raster serves as scratch for the polygon index image, the cell colours,
	 * contours and z reading. Set from outside through setTemporaryImage; getPixelToCellIndexMap
	 * lends its own to a sharing layer that has none for the duration of one update.
	 */
	private ImageCache temporaryImage = null;
	/**
	 * Map entries store this offset plus the cell index, so 0 means no cell.
	 */
	// To be able to manage multiple vectorLayers with one declutterer
	/**
	 * Map entries at or above this offset, and below the next-layer offset, belong to this layer's
	 * cells. Entries below it mean no cell of this layer.
	 * Cell indices in the pixel map are shifted by this offset.
	 * Start of this layer's index range in the shared pixel map. Until the first update, the range
	 * covers every index from 1 upward.
	 */
	private int pixelToCellIndexMapOffset = 1;
	/**
	 * Exclusive end of this layer's range in the shared map. updatePixelMap sets it to the offset
	 * plus the cell count, or the offset plus 1 without a geometry; e.g. offset 1 with 100 cells
	 * gives 101.
	 */
	private int pixelToCellIndexMapNextLayerOffset = Integer.MAX_VALUE;
	private LayerGroup layerGroup = null;
	// properties
	private ClassBreaks classBreaks = null;
	// Symbol styling
	private Icon icon = null;
	/**
	 * Produces arrow masks per class index and rounded angle; while it is null getArrowMask
	 * returns null and no arrow is drawn.
	 */
	private ArrowBitmapMaskFactory arrowBitmapMaskFactory = null;
	/**
	 * When true, initCurvedTail returns the class symbol size as tail length, and paintArrow draws
	 * a bent tail computed by CurvedArrowUtils before the arrow tip.
	 */
	private boolean curvedArrowTail = false;
	/**
	 * Adds 180 degrees to arrow angles in getArrowMask, getArrowMaskForSubgridVelocity and the
	 * subgrid branch of getAngle.
	 */
	private boolean flipArrow = true;
	/**
	 * When false, paintArrow drops an arrow whose bounding box already holds arrow pixels
	 * (polygons) or any non-zero pixel (other geometries).
	 */
	private boolean arrowOverlap = false;
	/**
	 * Only used for line geometries: a line whose value lies in a class is then drawn by
	 * paintFlowLine, with the flag value < 0 passed along.
	 */
	private boolean showArrowsOnLines = false;
	/**
	 * Above zero, a greedy pass gives every cell centre a circle mask of this size and hides
	 * arrows whose centre falls inside an earlier circle; it also switches arrows to one per cell
	 * centre.
	 */
	private int arrowMinimumPixelDistanceBetweenTwoCellCenters = 0;
	/**
	 * Per-cell result of validateArrowDeclutterCellCenterPixels; paintCellCenterArrows reads it
	 * only while the minimum distance is above zero.
	 */
	private boolean[] arrowVisible = Clasz.booleans.emptyArray();
	/**
	 * Cached circle for the declutter pass, built on first use and cleared by the distance setter
	 * so the next pass uses the new size.
	 */
	private BitmapMask arrowDeclutterCircleMask = null;
	/**
	 * When false, paintArrows draws one arrow at each cell centre instead of repeating arrows over
	 * each polygon on a 5-pixel raster.
	 */
	private boolean multipleArrowsPerValue = true;
	/**
	 * Smoothing of circle colours also needs smoothing enabled on the circle's class; see
	 * paintCircles.
	 */
	private boolean allowColorSmoothingForCircles = false;
	/**
	 * Border width in pixels on each side; when above zero a background circle of size plus twice
	 * this width is drawn first in circleBorderColor.
	 */
	private int circleBorderSize = 0;
	/**
	 * A null colour makes the border pixels transparent, since paintCircles then uses 0.
	 */
	private Color circleBorderColor = PredefinedColor.GRID_DISPLAY_DEFAULT_CIRCLE_BORDER.getColor();
	/**
	 * Built lazily by initCircleBitmapMaskFactory and set to null by every setter that changes
	 * circle sizes, border size or class breaks.
	 */
	private CircleBitmapMaskFactory circleBitmapMaskFactory = null;
	private CircleBitmapMaskFactory backGroundCircleBitmapMaskFactory = null;
	private byte redGreenBlueAlpha = -1; // Alpha channel specified for red/green/blue coloring
	/**
	 * With -1 nothing is hidden, because the largest unsigned colour component is never below 0.
	 */
	private int redGreenBlueVisibilityThreshold = -1; // Points with maximum red/green/blue color below this threshold are not rendered
	/**
	 * When set, all arrows use this colour; otherwise polygon layers use the default arrow colour
	 * and other layers the class colour.
	 */
	private Color arrowColor = null;
	/**
	 * Holds arrowColor's RGB for the curved tail painter; setting arrowColor to null leaves the
	 * previous RGB here.
	 */
	private final EditableColor editableArrowColor = new EditableColor(0);

	/**
	 * Layers with the same value share one pixel map; 0 is the default group, and
	 * markAsLocalDatumReferenceLayer moves an elevation layer to -1.
	 */
	private int pixelMapIndex = 0;

	// Loaded data
	// There are different sorts of coverages.
	// coverage contains normal value coverages
	// direction coverage is combined with coverage in case of arrows
	// uCoverage, vCoverage: when having u and v component currents
	// redCoverage, greenCoverage, blueCoverage: colour components
	// cached properties
	private Coverage coverage = null;
	/**
	 * Direction in degrees per cell, used together with coverage; getArrowMask turns it into an
	 * arrow angle of 90 minus the direction.
	 */
	private Coverage directionCoverage = null;
	private Coverage uCoverage = null;
	private Coverage vCoverage = null;
	private Coverage redCoverage = null;
	private Coverage greenCoverage = null;
	private Coverage blueCoverage = null;
	/**
	 * Shared by every coverage currently set, all of which must have this geometry; replaced only
	 * through setGeometry.
	 */
	private Geometry geometry = null;
	/**
	 * Lat/long extent of a rectangular grid, computed on first use by the rectangle map and reset
	 * when the geometry changes or the layer is cleared.
	 */
	private GeoDualPoint geometryExtent = null;
	/**
	 * Compared with Buffers.geometryKey to decide whether geometry-dependent buffers belong to the
	 * current geometry.
	 */
	private Key geometryKey = null;
	/**
	 * Painted with the value -1 into the polygon index image, which clears earlier layers' entries
	 * under it, and outlined in the grid line colour by paintGridLines.
	 */
	private GeoMultiPoint hideOtherLayersArea = null;
	/**
	 * One label per cell; paintLabels draws nothing when the array length differs from the cell
	 * count.
	 */
	private String[] labels = null;
	private int[] uniqueCircleSizes = null; // each unique circle size in geometry
	private int[] circleIndices = null; // index of symbol-size for each cell in geometry
	// Contour specific
	private Color contourColor = null;
	/**
	 * Contour levels; together with contourColor they make getContours compute contour lines, on
	 * the first layer of the group only.
	 */
	private float[] contourValues = null;
	/**
	 * Indexed like the contour lines returned by getContours; null entries get no label.
	 */
	private String[] contourLabels = null;
	/**
	 * True for a regular grid at least 359 degrees wide in WGS 84 or rotated-pole coordinates.
	 * Columns then clamp to the edge instead of rejecting pixels, and wide blocks are split to
	 * single pixels.
	 */
	private boolean circleColumns = false;
	/**
	 * Grid rows and columns from setGeometry; both 0 for non-grid geometries.
	 */
	private int rows = 0;
	private int cols = 0;
	// Dimensions of the temporary buffer.
	private int bitmapHeight = 0;
	/**
	 * Copied from the projection in projectionChanged; pixelCount is their product and every
	 * per-pixel buffer has that length.
	 */
	private int bitmapWidth = 0;
	// Cached geometry of the map pixels that the coverage occupies.
	private boolean pixelExtentDirty = true;
	/**
	 * MAX_VALUE/MIN_VALUE mean no pixel of the coverage is on the map; paintCells skips drawing
	 * the bitmap while minPixelX is still MAX_VALUE.
	 * The bounds start inverted, so the first symbol marked sets them. After that they only grow,
	 * clamped to the bitmap.
	 */
	private int minPixelX = Integer.MAX_VALUE;
	private int maxPixelX = Integer.MIN_VALUE;
	private int minPixelY = Integer.MAX_VALUE;
	private int maxPixelY = Integer.MIN_VALUE;
	/**
	 * Scratch multipoint of capacity 4, created on first use and reused for one polygon at a time,
	 * so a polygon returned through it is overwritten by the next getPolygon call.
	 */
	private EditableGeoMultiPoint tempGeoMultiPoint = null;
	// Reuseable temporary geographical point.
	private EditableGeoPoint tempGeoPoint = null;
	/**
	 * Corners of the current block in the geometry's datum; recreated for each new geometry
	 * because setXYZ and getLatitude convert through the datum.
	 */
	private EditableGeoPoint ulGeoPoint = null;
	private EditableGeoPoint urGeoPoint = null;
	private EditableGeoPoint llGeoPoint = null;
	private EditableGeoPoint lrGeoPoint = null;
	/**
	 * True when the next block cannot copy its left corners from the right corners of the previous
	 * one.
	 */
	private boolean geoPointsDirty = true;
	/**
	 * Reused results of projectionAccelerator.inverse; each block reads them before the next call
	 * overwrites them.
	 */
	private final LatLonPoint ul = new LatLonPoint();
	private final LatLonPoint ur = new LatLonPoint();
	private final LatLonPoint ll = new LatLonPoint();
	private final LatLonPoint lr = new LatLonPoint();

	// Calculated data
	private boolean hasArrows = false;
	/**
	 * True when some cell has no polygon, and also for every geometry without polygons; such
	 * layers draw circles at cell centres and need centre pixel positions.
	 */
	private boolean anyPolygonMissing = false;
	/**
	 * Reset by updatePixelMap and set once any pixel of the map receives one of this layer's
	 * cells.
	 */
	private boolean anyCellInsideMapExtent = false;
	/**
	 * Fully transparent black, the value IntArrayUtils.clear leaves in the polygon index image for
	 * pixels no polygon covers.
	 */
	private static final int TRANSPARENT_ARGB = 0;
	/**
	 * Width times height of the bitmap; per-pixel buffers are reallocated when their length
	 * differs from it.
	 */
	private int pixelCount = 0;
	private Projection projection = null;
	/**
	 * Compared with Buffers.projectionKey to detect buffers computed for another view.
	 */
	private ProjectionKey projectionKey = null;
	/**
	 * Taken from the shape painter in setShapePainter and used for every forward and inverse pixel
	 * conversion, so setShapePainter must run before painting.
	 */
	private ProjectionAccelerator projectionAccelerator = null;
	private ShapePainter shapePainter = null;
	/**
	 * Result of calculateHighlightedGridCells; recomputed lazily by paintHighlightedCells whenever
	 * highlightedCellDirty is set.
	 */
	private int[] highlightedCellIndices = Clasz.ints.emptyArray();
	private boolean highlightedCellDirty = false;
	private boolean visibleInLegend = false;
	private boolean toolTipVisible = false;
	/**
	 * Null turns grid lines off; setGridLineColor drops the cached lines, centres and image
	 * whenever the colour object changes.
	 */
	private volatile Color gridLineColor = null;
	/**
	 * Built in load() when isLoadGridLinesRequired and read while painting; volatile so the
	 * assignment made by load() is seen by the painting thread.
	 */
	private volatile GeoMultiPoints gridLines = null;
	private volatile GeoMultiPoint gridCellCenters = null;
	private volatile ImageCache gridLinesImage = null;
	private Declutterer declutterer = null; // only used when labels are painted
	/**
	 * Set by markAsLocalDatumReferenceLayer; isElevationLayer returns it, which is how sibling
	 * layers find their elevation source.
	 */
	private boolean localDatumReferenceLayer = false;
	/**
	 * When true, values are shown relative to the elevation that a sibling elevation layer
	 * provides per pixel.
	 */
	private boolean localDatumVisible = false;
	/**
	 * The infinities mean nothing has been plotted yet; paintCells turns them into NaN after an
	 * overlay pass that plotted no value.
	 * The range starts inverted and widens with every non-NaN value met while painting, in any
	 * class. A NaN never changes it, because comparisons with NaN are false.
	 * Infinite bounds mark an empty plotted range, so the first real value replaces both. clear()
	 * restores them.
	 * The infinities mean no value has been plotted yet; getPlottedValueRange relies on this.
	 */
	private float plottedMinValue = Float.POSITIVE_INFINITY;
	private float plottedMaxValue = Float.NEGATIVE_INFINITY;
	/**
	 * Found among siblings by validatePixelZs; isLoadRequired and load also load it first when it
	 * is a LoadableLayer.
	 */
	private ElevationLayer elevationLayer = null;
	/**
	 * Forces PolygonsGeometry in setGeometry; enables readQuadtreeWaterLevelValues.
	 */
	private boolean isQuadtreeWaterLevelsLayer = false;
	/**
	 * Forces PointsGeometry in setGeometry and draws per-pixel velocity arrows computed from water
	 * levels, elevations and flow links.
	 */
	private boolean isQuadtreeSubgridVelocitiesLayer = false;
	/**
	 * Screen pixel size from LayerUtils.determineScreenPixelSize, refreshed in projectionChanged
	 * for subgrid layers and passed to the velocity computation.
	 */
	private float dxPixel = 1;
	private float dyPixel = 1;
	/**
	 * Sibling layer found by validateQuadtreeGeometry; its polygon geometry is copied into
	 * quadtreeGeometry.
	 */
	private QuadtreeWaterLevelsLayer quadtreeWaterLevelsLayer = null;
	private PolygonsGeometry quadtreeGeometry = null;

	// Flow direction specific
	private static final int FLOW_LINK_DIRECTION_COUNT = 8;

	// Sketch specific
	// Sketch
	private GeoMultiPoints sketchGeoMultiPoints = GeoMultiPoints.NONE;
	/**
	 * Points of the sketch, each mapped to the cell under it; sketchGeoMultiPoints may add the
	 * cells along a line.
	 */
	private GeoPoint[] sketchGeoPoints = GeoPoint.clasz.emptyArray();
	private ShapeType sketchType = ShapeType.POINT;

	// Labels
	private boolean labelsVisible = true;
	/**
	 * When true, paintLabel shifts each label left by half its measured width.
	 */
	private boolean centerLabels = false;
	/**
	 * Set on the graphics by paintLabels before any label is measured or drawn.
	 */
	private Font labelFont = null;

	/**
	 * Tiles the view in 20 by 20 pixel blocks, row by row and left to right; every block after the
	 * first of a row is flagged as continuing so it can copy its left corners. Edge blocks are cut
	 * to what remains, e.g. an 810-pixel wide view gives 40 full blocks and one of 10.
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
	 * Maps one block: projects its four corners back to lat/long, converts them to fractional grid
	 * column and row, and fills the pixels by interpolating from the upper-left corner along the
	 * top and left edges. Unprojectable corners or a wrapped Mercator view split the block into
	 * quadrants instead.
	 */
	private void updatePixelToRectangleCellIndexMap(final int x, final int y, final int blockWidth, final int blockHeight,
		final boolean continuesPreviousBlock, int[] pixelToCellIndexMap, Buffers buffers) {
		// Quadrant splits of a 1-pixel block give zero-size halves, which end here.
		if (blockWidth == 0 || blockHeight == 0) {
			return;
		}
		final Geometry geometry = this.geometry;
		assert geometry != null;

		// A null corner lies off the globe; the four results live in reused fields and must be
		// read before the next block projects.
		final LatLonPoint ul = this.projectionAccelerator.inverse(x, y, this.ul);
		final LatLonPoint ur = this.projectionAccelerator.inverse(x + blockWidth, y, this.ur);
		final LatLonPoint ll = this.projectionAccelerator.inverse(x, y + blockHeight, this.ll);
		final LatLonPoint lr = this.projectionAccelerator.inverse(x + blockWidth, y + blockHeight, this.lr);
		// Computed once per geometry and reused for every block until setGeometry or clear resets
		// it.
		if (geometryExtent == null) {
			geometryExtent = GeometryUtils.getRectangularGridExtent(geometry, getTempGeoMultiPoint());
		}
		// On a Mercator view that goes around the globe the upper-left longitude exceeds the
		// upper-right one, so linear interpolation across the block would run the wrong way; such
		// a block is handled like one with an unprojectable corner.
		final boolean mapGoesAroundGlobe = projection.getClass() == Mercator.class && ul != null && ur != null && ul.getLongitude() > ur.getLongitude();
		if (ul == null || ur == null || ll == null || lr == null || mapGoesAroundGlobe) {
			// A partly visible block is halved until it is at most 2 pixels wide; a block with all
			// four corners off the globe is dropped.
			if (ul != null || ur != null || ll != null || lr != null) {
				// only if completely out of visual extent do not divide further, but then ul==ur==ll==lr==null
				if (blockWidth > 2) {
					updateEveryQuadrantPixelToRectangleCellIndexMap(x, y, blockWidth, blockHeight, pixelToCellIndexMap, buffers);
				}
			}
			return;
		}

		// The block's lat/long box cannot meet the grid, so it is skipped; its right corners were
		// not stored, which is why the next block may not copy them.
		if (!probablyOverlaps(geometryExtent, ul, ur, ll, lr)) {
			geoPointsDirty = true;
			return;
		}

		// The previous block's right edge is this block's left edge, so its converted right
		// corners serve as this block's left corners and two datum conversions are saved.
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

		// Fractional grid column and row of the upper-left, upper-right and lower-left corners;
		// the lower-right corner is only needed for circular grids.
		final double left = geometry.getCol(ulGeoPoint.getX());
		final double ly = geometry.getRow(ulGeoPoint.getY());
		final double right = geometry.getCol(urGeoPoint.getX());
		final double ry = geometry.getRow(urGeoPoint.getY());
		final double bottom = geometry.getCol(llGeoPoint.getX());
		final double by = geometry.getRow(llGeoPoint.getY());
		// x != x holds only for NaN: a corner outside the geometry's coordinate domain leaves the
		// whole block unmapped.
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

			double bottomRight = geometry.getCol(lrGeoPoint.getX());
			// Column span of all four corners, used to detect blocks that may straddle the wrap of
			// a global grid.
			double xMin = min(left, right, bottom, bottomRight);
			double xMax = max(left, right, bottom, bottomRight);
			double gridWidth = xMax - xMin;
			// When the block spans at least a quarter of the columns, e.g. 90 of 360, its corners
			// may lie on both sides of the wrap, so it is split down to single pixels rather than
			// interpolated.
			if (gridWidth * 4 >= cols) {
				// Circular grid with more than 1/4 width and block still more than single pixel, estimation of values not reliable enough
				if (blockWidth > 1 || blockHeight > 1) {
					updateEveryQuadrantPixelToRectangleCellIndexMap(x, y, blockWidth, blockHeight, pixelToCellIndexMap, buffers);
					return;
				}
			}
		}

		// Normal case: linear fill of the block from its corner grid coordinates.
		updateAreaRectangleCellIndexMap(x, y, blockWidth, blockHeight, left, ly, right, ry, bottom, by, cols, rows, bitmapWidth, pixelToCellIndexMap,
			circleColumns, buffers);
	}

	/**
	 * Bounding-box test in degrees between the grid extent and the block's four corners. It
	 * answers true whenever either box spans more than 180 degrees of longitude, because such a
	 * box may cross the antimeridian and its min/max would not bound it.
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
		// Interval overlap on both axes; boxes that only touch count as overlapping.
		return minX <= maxLon &&
			minLon <= maxX &&
			minY <= maxLat &&
			minLat <= maxY;
	}

	/**
	 * Affine fill: one pixel right adds (dXRight, dYRight) to the grid position and one pixel down
	 * adds (dXBottom, dYBottom). Example: left column 10.0 and right column 12.0 over a 20-pixel
	 * block give 0.1 per pixel, so pixel 5 lies at column 10.5 and maps to column 10.
	 */
	private void updateAreaRectangleCellIndexMap(int blockX, int blockY, int blockWidth, int blockHeight, double left, double ly, double right, double ry, double bottom, double by, int cols, int rows, int bitmapWidth, int[] pixelToCellIndexMap, boolean circleColumns, Buffers buffers) {
		final double dXRight = (right - left) / blockWidth;
		final double dYRight = (ry - ly) / blockWidth;
		final double dYBottom = (by - ly) / blockHeight;
		final double dXBottom = (bottom - left) / blockHeight;

		// Index of the block's top-left pixel in the full bitmap; after each block row it skips to
		// the same x one bitmap row down.
		int pixelOffset = blockY * bitmapWidth + blockX;
		boolean anyCellInsideMapExtent = this.anyCellInsideMapExtent;
		final int pixelToCellIndexMapOffset = this.pixelToCellIndexMapOffset;
		// Decides whether a cell counts as present: u values for u/v coverages, non-zero red bytes
		// for colour coverages, otherwise the value buffer.
		float[] values = this.uCoverage != null ? buffers.uBuffer : buffers.valueBuffer;
		byte[] redValues = this.redCoverage != null ? buffers.redBuffer : null;
		for (int yb = 0; yb < blockHeight; yb++) {

			for (int xb = 0; xb < blockWidth; xb++) {
				final double cellY = ly + dYBottom * yb + dYRight * xb;

				final double cellX = left + dXRight * xb + dXBottom * yb;
				// The int cast truncates toward zero, so -0.5 becomes 0; the separate cellX >= 0
				// and cellY >= 0 tests keep such pixels from mapping to the first row or column.
				int cellIndexY = (int) cellY;
				int cellIndexX = (int) cellX;
				// For a global grid the column is clamped to 0..cols-1 instead of rejected, so
				// pixels just past either edge take the edge column.
				if (circleColumns) {
					if (cellX < 0) {
						cellIndexX = 0;
					}
					if (cellIndexX >= cols) {
						cellIndexX = cols - 1;
					}
					if (cellY >= 0 && cellIndexY < rows) {
						int cellIndex = cols * cellIndexY + cellIndexX;
						// The layer at offset 1, the first in the shared map, records every cell;
						// later layers record only cells with a value, so their missing cells keep
						// the entry an earlier layer wrote.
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
			// Moves from the end of this block row to the start of the next one within the bitmap.
			pixelOffset += bitmapWidth - blockWidth;
		}
		// Written back once, after the loop, from the local copy.
		this.anyCellInsideMapExtent = anyCellInsideMapExtent;
	}

	/**
	 * Smallest of four values, used for the column span of a circular-grid block.
	 */
	private static double min(double value0, double value1, double value2, double value3) {
		double min = value0 < value1 ? value0 : value1;
		double min1 = value2 < value3 ? value2 : value3;
		return min < min1 ? min : min1;
	}

	/**
	 * Largest of four values, the counterpart of min for the column span.
	 */
	private static double max(double value0, double value1, double value2, double value3) {
		double max = value0 > value1 ? value0 : value1;
		double max1 = value2 > value3 ? value2 : value3;
		return max > max1 ? max : max1;
	}

	/**
	 * Splits a block into four, the left and top halves taking the floor, e.g. width 5 gives 2 and
	 * 3. Left quadrants start fresh and right quadrants continue, since each right quadrant begins
	 * where its left neighbour ended.
	 */
	private void updateEveryQuadrantPixelToRectangleCellIndexMap(final int blockX, final int blockY, final int blockWidth, final int blockHeight, int[] pixelToCellIndexMap, Buffers buffers) {
		// Just update all four quadrants separately
		final int leftWidth = blockWidth / 2;
		final int rightWidth = blockWidth - leftWidth;
		final int topHeight = blockHeight / 2;
		final int bottomHeight = blockHeight - topHeight;
		final boolean leftContinues = false;
		final boolean rightContinues = true;

		updatePixelToRectangleCellIndexMap(blockX, blockY, leftWidth, topHeight, leftContinues, pixelToCellIndexMap, buffers);
		updatePixelToRectangleCellIndexMap(blockX + leftWidth, blockY, rightWidth, topHeight, rightContinues, pixelToCellIndexMap, buffers);
		updatePixelToRectangleCellIndexMap(blockX, blockY + topHeight, leftWidth, bottomHeight, leftContinues, pixelToCellIndexMap, buffers);
		updatePixelToRectangleCellIndexMap(blockX + leftWidth, blockY + topHeight, rightWidth, bottomHeight, rightContinues, pixelToCellIndexMap, buffers);
		// geo points are not enough for four quadrants
		geoPointsDirty = true;
	}

	/**
	 * Maps polygon geometries: paints every cell polygon into a scratch image with an opaque
	 * colour that carries its index, then copies the indices into the map shifted by this layer's
	 * offset. Uses this layer's temporary image, or the parent map's when none is set.
	 */
	private void updatePixelToPolygonCellIndexMap(int[] pixelToCellIndexMap, Buffers buffers) {
		assert this.geometry.getType().hasPolygons();

		while (true) {
			final ImageCache cache = ObjectUtils.defaultIfNull(
				temporaryImage, ((BufferedMapBeanx) getParent()).getTemporaryImage()
			);
			// The scratch image must match the bitmap size, since its pixel array is read index
			// for index against the map.
			cache.validate(bitmapWidth, bitmapHeight, null);
			final BufferedImage image = (BufferedImage) cache.getImage();
			image.setAccelerationPriority(0);

			// The int array backs the image directly, so what paintCellPolygons draws is read here
			// without copying.
			final int[] colorBuffer = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
			final Graphics2D graphics = image.createGraphics();
			try {
				paintCellPolygons(graphics, colorBuffer);

				boolean anyCellInsideMapExtent = this.anyCellInsideMapExtent;
				final int pixelToCellIndexMapOffset = this.pixelToCellIndexMapOffset;
				boolean cellsAlign = geometry.getType().isGrid();
				float[] values = this.uCoverage != null ? buffers.uBuffer : buffers.valueBuffer;
				byte[] redValues = this.redCoverage != null ? buffers.redBuffer : null;

				// The loop covers the whole map because polygons can cover any pixel.
				for (int i = 0; i < pixelToCellIndexMap.length; i++) {
					int argb = colorBuffer[i];
					// A transparent pixel lies under no polygon of this layer and keeps what
					// earlier layers wrote.
					if (argb != TRANSPARENT_ARGB) {
						// -1 is the fill of the hide-others area: it clears whatever an earlier
						// layer put there, except where this layer's own polygons were drawn over
						// it.
						if (argb == -1) {
							pixelToCellIndexMap[i] = 0;
						} else {
							// The low 24 bits hold the cell index written by
							// paintSomeCellPolygons, leaving room for indices up to 16,777,215.
							int cellIndex = argb & 0x00_FF_FF_FF;
							// Missing values are skipped as in the rectangle map, but only for
							// grid geometries, and never when a hide-others area is set, so such
							// an area still shows this layer's cells.
							if (hideOtherLayersArea != null || !cellsAlign || pixelToCellIndexMapOffset <= 1 ||
								(redValues == null ? !Float.isNaN(values[cellIndex]) : redValues[cellIndex] != 0)) {
								pixelToCellIndexMap[i] = pixelToCellIndexMapOffset + cellIndex;
								anyCellInsideMapExtent = true;
							}
						}
					}
				}
				// When the image lost its contents during the pass, the pass is repeated; continue
				// still runs the finally block, which disposes this pass's graphics.
				if (cache.contentsLostWithoutClear()) {
					continue;
				}
				this.anyCellInsideMapExtent = anyCellInsideMapExtent;
			} finally {
				graphics.dispose();
				if (temporaryImage == null) {
					cache.contentsLost();
				}
			}
			return;
		}
	}

	/**
	 * Clears the index image, paints the hide-others area first, then every cell polygon batch by
	 * batch. forEachPolygon hands over arrays starting at 0, so polygonOffset carries the running
	 * cell index; e.g. batches of 100 and 50 give the second batch indices 100 to 149.
	 */
	private void paintCellPolygons(final Graphics2D graphics, int[] colorBuffer) {
		IntArrayUtils.clear(colorBuffer);

		final ShapePainter shapePainter = this.shapePainter;
		shapePainter.resetColor();

		if (hideOtherLayersArea != null) {
			shapePainter.paintShape(graphics, colorBuffer, this, hideOtherLayersArea.convert(GeoDatum.WGS_1984),
				ShapeType.POLYGON, 0, -1, null, 10, 0, 0);
		}

		// One-element array so the lambda can update the running offset.
		final int[] polygonOffset = {0};
		geometry.forEachPolygon(points -> {
			int offset = polygonOffset[0];
			paintSomeCellPolygons(graphics, colorBuffer, shapePainter, offset, points);
			polygonOffset[0] = offset + points.length;
		});
	}

	/**
	 * Each polygon's fill value is its cell index OR'ed with alpha 0xff000000, e.g. cell 300 gives
	 * 0xFF00012C; empty polygons are skipped and leave no pixel, so their cells never appear in
	 * the map.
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
	 * Computes the integer screen position of each cell centre. Only needed for circles (missing
	 * polygons), arrows placed at cell centres, and labels; otherwise the method returns without
	 * work. Off-screen or unprojectable centres get Integer.MIN_VALUE, which every caller tests.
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
		// The arrays are reallocated only when the cell count changed.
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
			// NaN latitude or longitude means the centre has no position.
			boolean cellCenterInside = !Double.isNaN(lat) && !Double.isNaN(lon);
			if (!cellCenterInside || !projection.forward(lat, lon, temp)) {
				cellCenterPixelXs[i] = Integer.MIN_VALUE;
				cellCenterPixelYs[i] = Integer.MIN_VALUE;
				continue;
			}
			int x = temp.x;
			int y = temp.y;
			// Each axis is checked on its own, so a centre left of the view gets x = MIN_VALUE but
			// may keep a valid y; callers test x first.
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

    /**
     * Pixel extents of quadtree cells, derived from their corner lat/longs, which in turn need the
     * quadtree geometry. Without a water levels layer the result is an empty array and counts as
     * valid.
     */
    private void validateQuadtreeCellPixelExtents(Buffers buffers) {
        // Precondition.
        if (!isQuadtreeSubgridVelocitiesLayer) {
            throw new IllegalStateException("CoverageLayer.validateQuadtreeCellPixelExtents should only be called for QuadtreeSubgridVelocitiesLayers.");
        }
        if (!buffers.quadtreeCellPixelExtentsDirty) return;
        validateQuadtreeCellCornerLatLongCoordinates(buffers);
        if (quadtreeGeometry == null) {
            buffers.quadtreeCellPixelExtents = QuadtreeCellPixelExtent.clasz.emptyArray();
            buffers.quadtreeCellPixelExtentsDirty = false;
            return;
        }
        final int size = quadtreeGeometry.size();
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

    /**
     * Read by the legend; set by setVisibleInLegend.
     */
    @Override
    public boolean isVisibleInLegend() {
        return visibleInLegend;
    }

    public void setVisibleInLegend(boolean visibleInLegend) {
        this.visibleInLegend = visibleInLegend;
    }

    /**
     * Selection in the layer list is the component's visibility.
     */
    @Override
    public boolean isSelected() {
        return super.isVisible();
    }

    @Override
    public void setSelected(boolean visible) {
        super.setVisible(visible);
    }

    public void setMarkerName(String markerName) {
        this.markerName = markerName;
    }

    /**
     * Returns the icon set on the layer, else a 20 by 15 swatch filled with the first class
     * colour, else null. The swatch is not stored in the field, so each call without an icon draws
     * a new image.
     */
    @Override
    public Icon getIcon() {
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

    /**
     * Takes the new projection and bitmap size. When the buffers were computed for another
     * projection, every projection-dependent result is marked dirty; the value buffers stay valid
     * because they depend only on the coverages.
     */
    public void projectionChanged(ProjectionEvent event) {
        this.projection = event.getProjection();
        this.projectionKey = new ProjectionKey(projection);
        bitmapWidth = projection.getWidth();
        bitmapHeight = projection.getHeight();
        pixelCount = bitmapWidth * bitmapHeight;
        highlightedCellDirty = true;
        pixelExtentDirty = true;
        try (Buffers buffers = Buffers.getExisting(identityKey)) {
            // An equal key, e.g. a repeated event for the same view, keeps existing results.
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
        // The cached grid line image depends on the projection and must be repainted.
        if (gridLinesImage != null)
            gridLinesImage.markDirty();

        // Subgrid velocities need the size of one screen pixel for their per-pixel computation.
        if (isQuadtreeSubgridVelocitiesLayer) {
            double[] pixelSize = LayerUtils.determineScreenPixelSize(projection);
            dxPixel = (float) pixelSize[0];
            dyPixel = (float) pixelSize[1];
        }
    }

    /**
     * Paint order: apply a coverage handed over by load(), build the shared pixel map (which may
     * rebuild it for every layer in the group), compute centre distances when contour labels or
     * the local datum need values between cells, then paint cells and overlays with this layer's
     * buffers.
     */
    @Override
    public void paint(Graphics2D graphics, boolean recalculateValues, boolean includeOverlays) {
        assert WindowUtils.getContainingWindow(this) == null || ThreadUtils.isEventDispatchThread();
        // getAndSet(null) lets only this caller apply a coverage produced by load().
        Coverage tmpLoadedCoverage = LOADED_COVERAGE.getAndSet(this, null);
        if (tmpLoadedCoverage != null) {
            setCoverage(tmpLoadedCoverage);
        }
        int[] pixelToCellIndexMap = getPixelToCellIndexMap();  // grid mapping
        boolean paintContourLabels = this.contourColor != null && this.contourValues != null;
        boolean paintLocalDatumValues = localDatumVisible && elevationLayer != null;
        long[] pixelCellCenterDistances = paintContourLabels || paintLocalDatumValues ? getPixelCellCenterDistances() : null;

        // Buffers.get throws after dispose; closing returns the buffers to the cache with their
        // current size.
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

    /**
     * Fills the temporary image with cell colours, arrows and circles, copies the used part to the
     * graphics, and draws line overlays. Resets the plotted range when values are recalculated.
     */
    private void paintCells(Graphics2D graphics, boolean recalculateValues, boolean includeOverlays, int[] pixelToCellIndexMap, long[] pixelCellCenterDistances, Buffers buffers) {
        // Check requirements for painting.
        if (classBreaks == null && redCoverage == null)
            return;

        if (coverage == null && uCoverage == null && redCoverage == null)
            return;

        // Mismatched geometries leave an error text at (50, 50) on the map instead of cells.
        if (uCoverage != null && uCoverage.getGeometry().size() != vCoverage.getGeometry().size()) {
            graphics.setColor(PredefinedColor.ERROR_MESSAGE_FOREGROUND.getColor());
            graphics.drawString("When combining u and v coverage both geometries should be the same", 50, 50);
            return;
        }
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

        // A recalculation starts a fresh plotted range; without it the range keeps widening over
        // repeated paints.
        if (recalculateValues) {
            plottedMinValue = Float.POSITIVE_INFINITY;
            plottedMaxValue = Float.NEGATIVE_INFINITY;
        }

        // Validate bitmap.
        int bitmapWidth = this.bitmapWidth;
        int bitmapHeight = this.bitmapHeight;
        temporaryImage.validate(bitmapWidth, bitmapHeight, null);
        BufferedImage image = (BufferedImage) temporaryImage.getImage();
        image.setAccelerationPriority(0.0f);
        int[] data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        assert data.length == bitmapWidth * bitmapHeight;
        // A raster whose size differs from the bitmap would break the pixel indexing, so nothing
        // is drawn then.
        if (data.length != bitmapWidth * bitmapHeight)
            return;
        IntArrayUtils.clear(data);

        // fill the model if needed
        assert geometry != null;
        // Order matters: cell centres must be valid before the declutter pass, and the declutter
        // pass uses the just cleared image data as scratch before prepareImage paints into it.
        validateCellCentrePixelCoordinates(buffers);
        if (isQuadtreeSubgridVelocitiesLayer)
            validateQuadtreeCellPixelExtents(buffers);
        validateArrowDeclutterCellCenterPixels(data, buffers);
        prepareImage(image, data, bitmapWidth, bitmapHeight, recalculateValues, includeOverlays, pixelToCellIndexMap, pixelCellCenterDistances, buffers);

        // Paint pixel bitmap.
        if (minPixelX != Integer.MAX_VALUE)
            graphics.drawImage(image, minPixelX, minPixelY, maxPixelX + 1, maxPixelY + 1, minPixelX, minPixelY, maxPixelX + 1, maxPixelY + 1, this);
        if (includeOverlays) {
            // Paint vector overlay.
            if (geometry.getType().hasLines())
                paintLines(graphics, buffers);
            // After a full pass a range that stayed infinite becomes NaN, which
            // getPlottedValueRange skips.
            if (plottedMinValue == Float.POSITIVE_INFINITY) plottedMinValue = Float.NaN;
            if (plottedMaxValue == Float.NEGATIVE_INFINITY) plottedMaxValue = Float.NaN;
        }
    }

    /**
     * Reads values if needed, colours the pixels of polygon geometries, and draws arrows and
     * circles into the image data when overlays are included.
     */
    private void prepareImage(BufferedImage image, int[] data, int width, int height, boolean recalculateValues, boolean includeOverlays,
                              int[] pixelToCellIndexMap, long[] pixelCellCenterDistances, Buffers buffers) {
        // If a read stays incomplete the flag stays dirty and the buffer content of the last
        // complete read is painted.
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

        if (!includeOverlays) return;

        // Paint vector overlay.
        Graphics2D imageGraphics = image.createGraphics();
        try {
            // Arrows and circles go into the image data after any polygon colours, so they lie on
            // top of them.
            if (hasArrows)
                paintArrows(imageGraphics, data, width, height, pixelToCellIndexMap, buffers);
            if (hasCircles())
                paintCircles(data, buffers);
        } finally {
            imageGraphics.dispose();
        }
    }

    /**
     * Converts every cell centre from geometry coordinates to lat/long once per geometry; the flag
     * is cleared first.
     */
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
        if (cellCenterLon == null || geometry.size() != cellCenterLon.length) {
            cellCenterLon = new double[geometry.size()];
            cellCenterLat = new double[geometry.size()];
            buffers.cellCenterLong = cellCenterLon;
            buffers.cellCenterLat = cellCenterLat;
        }
        // Fill buffers.
        EditableGeoPoint tempGeoPoint = this.tempGeoPoint;
        // tempGeoPoint is in the geometry's datum, so setting x and y and reading latitude and
        // longitude converts each centre.
        for (int i = 0, size = geometry.size(); i < size; i++) {
            tempGeoPoint.setXYZ(geometry.getX(i), geometry.getY(i), 0);
            cellCenterLat[i] = tempGeoPoint.getLatitude();
            cellCenterLon[i] = tempGeoPoint.getLongitude();
        }
    }

    /**
     * Fills the lower-left and upper-right corner lat/longs of each quadtree cell; with no water
     * levels layer the arrays are empty and count as valid.
     */
    private void validateQuadtreeCellCornerLatLongCoordinates(Buffers buffers) {
        // Precondition.
        if (!isQuadtreeSubgridVelocitiesLayer) {
            throw new IllegalStateException("CoverageLayer.validateQuadtreeCellCornerLatLongCoordinates should only be called for QuadtreeSubgridVelocitiesLayers.");
        }
        if (!buffers.quadtreeCellCornerLatLongDirty) return;
        // The quadtree geometry comes from the sibling water levels layer and must be resolved
        // first.
        validateQuadtreeGeometry(buffers);
        // Validate corner latlong coordinates.
        final PolygonsGeometry quadtreeGeometry = this.quadtreeGeometry;
        if (quadtreeGeometry == null) {
            buffers.cellLowerLeftLat = Clasz.doubles.emptyArray();
            buffers.cellLowerLeftLong = Clasz.doubles.emptyArray();
            buffers.cellUpperRightLat = Clasz.doubles.emptyArray();
            buffers.cellUpperRightLong = Clasz.doubles.emptyArray();
            buffers.quadtreeCellCornerLatLongDirty = false;
            return;
        }
        final int size = quadtreeGeometry.size();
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


    /**
     * Draws a 6-pixel dot at the centre of each highlighted cell in the selection colour; the
     * index list is recomputed first when the sketch, geometry, class breaks or view changed.
     */
    private void paintHighlightedCells(Graphics g) {
        if (highlightedCellDirty)
            calculateHighlightedGridCells();
        if (highlightedCellIndices.length == 0) return;
        Graphics2D graphics2D = (Graphics2D) g;
        Point point = new Point();
        Geometry geometry = this.geometry;
        if (geometry == null) return;
        ProjectionAccelerator projectionAccelerator = this.projectionAccelerator;
        int[] highlightedCellIndices = this.highlightedCellIndices;
        EditableGeoPoint geoPoint = geometry.getGeoDatum().createEditablePoint();
        for (int i : highlightedCellIndices) {
            geoPoint.setXYZ(geometry.getX(i), geometry.getY(i), 0.0);
            projectionAccelerator.forward(geoPoint.getLatitude(), geoPoint.getLongitude(), point);
            graphics2D.setColor(PredefinedColor.GRID_DISPLAY_SELECTION_FOREGROUND.getColor());
            g.fillOval(point.x - 3, point.y - 3, 6, 6);
        }
    }

    /**
     * Identity test; any change drops lines, centres and the cached image, so
     * isLoadGridLinesRequired reports a load and paintGridLines waits until load() has rebuilt
     * them.
     */
    public void setGridLineColor(Color gridLineColor) {
        if (this.gridLineColor == gridLineColor) return;
        this.gridLineColor = gridLineColor;
        this.gridLines = null;
        this.gridCellCenters = null;
        this.gridLinesImage = null;
    }

    public void setLocalDatumVisible(boolean localDatumVisible) {
        this.localDatumVisible = localDatumVisible;
    }

    /**
     * Removes all coverages. When one was set, the shared map loses this layer's cells, so the
     * first layer's map, distances and contours are invalidated. Geometry and value buffers are
     * kept.
     */
    public void clearCoverage() {
        if (this.coverage != null || this.uCoverage != null || this.redCoverage != null) {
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

    /**
     * Switches to a single value coverage and drops every other kind. The shared map is
     * invalidated only when this layer had no value coverage yet; a geometry change on replacement
     * is detected by setGeometry. Value, z, water level and pixel u/v buffers are marked dirty.
     */
    public void setCoverage(Coverage coverage) {
        Arguments.require.notNull(coverage);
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
        this.directionCoverage = null;
        this.uCoverage = null;
        this.vCoverage = null;
        this.redCoverage = null;
        this.greenCoverage = null;
        this.blueCoverage = null;
        // Single values become arrows only on a subgrid velocities layer, where they feed the
        // per-pixel velocity computation.
        hasArrows = isQuadtreeSubgridVelocitiesLayer;
        try (Buffers buffers = getParent() == null ? null : Buffers.getExisting(getFirstLayer().identityKey)) {
            if (buffers != null) {
                buffers.contours = null;
            }
        }
        // This layer's own buffers; no buffers yet means nothing is cached to invalidate.
        try (Buffers buffers = Buffers.getExisting(identityKey)) {
            if (buffers == null) return;
            buffers.valueBufferDirty = true;
            buffers.pixelZsDirty = true;
            buffers.quadtreeWaterLevelsDirty = true;
            buffers.pixelUVBufferDirty = true;
            buffers.contours = null;
        }
    }

    /**
     * Switches to values with a direction in degrees per cell; both coverages must share the
     * geometry. Arrows are always drawn for this kind.
     */
    public void setCoverageWithDirection(Coverage coverage, Coverage directionCoverage) {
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
            buffers.valueBufferDirty = true;
        }
    }

    /**
     * Switches to u/v components with one geometry. Colours and classes use the magnitude sqrt(u*u
     * + v*v), arrows the direction from v and u.
     */
    public void setUVCoverage(Coverage uCoverage, Coverage vCoverage) {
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

    /**
     * Sets the red/green/blue encoded coverages. All three must have the same geometry.
     * <p/>
     * The coverage geometry determines the extent and shape of the drawn image.
     */
    public void setRedGreenBlueCoverage(Coverage redCoverage, Coverage greenCoverage, Coverage blueCoverage) {
        // Fails unless all three coverages are non-null and share one geometry.
        Arguments.require.notNull(redCoverage).notNull(greenCoverage).notNull(blueCoverage)
                .equals(redCoverage.getGeometry(), greenCoverage.getGeometry())
                .equals(redCoverage.getGeometry(), blueCoverage.getGeometry());
        assert WindowUtils.getContainingWindow(this) == null || ThreadUtils.isEventDispatchThread();
        // First rgb coverage: mark the first layer's pixel maps dirty and drop its contours
        if (this.redCoverage == null) {
            try (CoverageLayer.Buffers buffers = getParent() == null ? null : CoverageLayer.Buffers.getExisting(getFirstLayer().identityKey)) {
                if (buffers != null) {
                    buffers.pixelToCellIndexMapDirty = true;
                    buffers.pixelCellCenterDistancesDirty = true;
                    buffers.contours = null;
                }
            }
        }

        // The shared map is invalidated by setGeometry when the geometry differs from before.
        setGeometry(redCoverage.getGeometry());
        this.coverage = null;
        this.directionCoverage = null;
        this.redCoverage = redCoverage;
        this.greenCoverage = greenCoverage;
        this.blueCoverage = blueCoverage;
        this.uCoverage = null;
        this.vCoverage = null;
        // Colour coverages are never drawn with arrows.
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


	/**
	 * The area is used by the next polygon map build and grid line paint.
	 */
	public void setHideOtherLayersArea(GeoMultiPoint hideOtherLayersArea) {
		this.hideOtherLayersArea = hideOtherLayersArea;
	}

	public void setCenterLabels(boolean centerLabels) {
		this.centerLabels = centerLabels;
	}
	
	/**
	 * paintLabels sets this font before measuring, so it must not be null.
	 */
	public void setLabelFont(Font labelFont) {
		Arguments.require.notNull(labelFont);
		this.labelFont = labelFont;
	}
	
	
	/**
	 * Replaces the labels. Measured label sizes are reset; setting labels for the first time also
	 * marks the cell centre positions dirty, since they were skipped while labels were null.
	 */
	public void setLabels(String[] labels) {
		boolean wasNull = this.labels == null;
		this.labels = labels;

		// Reset label sizes; when labels are set for the first time also mark cell centers dirty
		try (Buffers buffers = Buffers.getExisting(identityKey)) {
			if (buffers != null) {
				// -1 is the "not measured" marker that paintLabel checks before measuring a label.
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
		// Every size must lie in the range 0 to 50; an empty array removes per-cell sizes.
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
			// Example: sizes {8, 4, 8} give unique sizes {4, 8} and per-cell indices {1, 0, 1}; an
			// index selects a mask from the factory built from the unique sizes.
			Arrays.sort(this.uniqueCircleSizes);
			this.uniqueCircleSizes = IntArrayUtils.removeDuplicates(this.uniqueCircleSizes);

			// Get indices
			int[] indices = new int[sizes.length];
			for (int i = 0; i < sizes.length; i++) {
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

	/**
	 * Quadtree layer kinds restrict the geometry class. An equal geometry changes nothing. A new
	 * one resets extent, grid lines, scratch points, the circular-column flag, highlighted cells
	 * and the polygon-missing flag, and marks geometry-dependent buffers dirty for this layer and
	 * the first layer's shared map.
	 */
	public void setGeometry(Geometry geometry) {
		if (isQuadtreeWaterLevelsLayer && !(geometry instanceof PolygonsGeometry))
			throw new UnsupportedOperationException("quadtreeWaterLevelsLayer only supports PolygonsGeometry, not " + geometry.getClass().getName());
		if (isQuadtreeSubgridVelocitiesLayer && !(geometry instanceof PointsGeometry))
			throw new UnsupportedOperationException("quadtreeSubgridVelocitiesLayer only supports PointsGeometry, not " + geometry.getClass().getName());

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
			// The key test skips invalidation when the buffers already belong to this geometry,
			// e.g. buffers recycled from a disposed layer with the same geometry.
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
		// Scratch points must be in the geometry's datum so that setXYZ and getLatitude convert
		// correctly.
		tempGeoPoint = geoDatum.createEditablePoint();
		ulGeoPoint = geoDatum.createEditablePoint();
		urGeoPoint = geoDatum.createEditablePoint();
		llGeoPoint = geoDatum.createEditablePoint();
		lrGeoPoint = geoDatum.createEditablePoint();

		// Example: 360 columns of 1 degree give 360 ≥ 359, a global grid whose columns wrap.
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

	/**
	 * Use after the coverage's values changed in place: values are re-read on the next access and
	 * the first layer's contours are dropped.
	 */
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

	/**
	 * Geometries without polygons always count as missing, grids never; otherwise any cell with
	 * coordinates but an empty polygon makes it true.
	 */
	private boolean isAnyPolygonMissing(Geometry geometry) {
		if (!geometry.getType().hasPolygons()) return true;
		if (geometry.getType().isGrid()) return false;

		// Geometry with polygons, check each polygon
		EditableGeoMultiPoint tempPoints = getTempGeoMultiPoint();
		int size = geometry.size();
		for (int i = 0; i < size; i++) {
			// Skip cells with NaN x,y
			if (Double.isNaN(geometry.getX(i))) continue;
			// Cells without coordinates cannot be drawn as circles and do not count.
			if (Double.isNaN(geometry.getY(i))) continue;

			if (geometry.getPolygon(i, tempPoints).isEmpty()) return true;
		}

		return false;
	}

	/**
	 * Created on first use; the same instance is reused everywhere, so callers must finish with
	 * one polygon before fetching the next.
	 */
	private EditableGeoMultiPoint getTempGeoMultiPoint() {
		if (tempGeoMultiPoint != null) return tempGeoMultiPoint;
		tempGeoMultiPoint = new EditableGeoMultiPoint(4);
		return tempGeoMultiPoint;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	/**
	 * Cast without check; setGeometry enforces PolygonsGeometry only for water level layers.
	 */
	@Override
	public PolygonsGeometry getQuadtreeGeometry() {
		return (PolygonsGeometry) geometry;
	}



	/**
	 * Same as readCoveragesInterruptible.
	 */
	private void readCoverages(Buffers buffers) {
		readCoveragesInterruptible(buffers);
	}

	/**
	 * Sizes each buffer to the cell count and reads every present coverage into it, telling the
	 * read whether it runs on the event thread. The dirty flag is cleared only when every read
	 * returned true without exception; otherwise callers retry at their next access.
	 */
	private void readCoveragesInterruptible(Buffers buffers) {
		int size = geometry == null ? 0 : geometry.size();

		// Create arrays if needed
		assert coverage == null || coverage.getGeometry().equals(geometry);
		assert directionCoverage == null || directionCoverage.getGeometry().equals(geometry);
		assert uCoverage == null || uCoverage.getGeometry().equals(geometry);
		assert vCoverage == null || vCoverage.getGeometry().equals(geometry);
		if (coverage != null && buffers.valueBuffer.length != size) buffers.valueBuffer = new float[size];
		if (directionCoverage != null && buffers.directionBuffer.length != size) buffers.directionBuffer = new float[size];
		if (uCoverage != null && buffers.uBuffer.length != size) buffers.uBuffer = new float[size];
		if (vCoverage != null && buffers.vBuffer.length != size) buffers.vBuffer = new float[size];

		if (redCoverage != null && buffers.redBuffer.length != size) buffers.redBuffer = Clasz.bytes.newArray(size);
		if (greenCoverage != null && buffers.greenBuffer.length != size) buffers.greenBuffer = Clasz.bytes.newArray(size);
		if (blueCoverage != null && buffers.blueBuffer.length != size) buffers.blueBuffer = Clasz.bytes.newArray(size);

		boolean isEdt = ThreadUtils.isEventDispatchThread();

		// &= evaluates its right side every time, so later coverages are still read after an
		// earlier one returned false.
		boolean read = true;
		try {
			if (coverage != null) read &= coverage.read(buffers.valueBuffer, isEdt);
			if (directionCoverage != null) read &= directionCoverage.read(buffers.directionBuffer, isEdt);
			if (uCoverage != null) read &= uCoverage.read(buffers.uBuffer, isEdt);
			if (vCoverage != null) read &= vCoverage.read(buffers.vBuffer, isEdt);

			// Colour components are read as bytes through readColorComponent.
			if (redCoverage != null) read &= redCoverage.getValues().readColorComponent(buffers.redBuffer, isEdt);
			if (greenCoverage != null) read &= greenCoverage.getValues().readColorComponent(buffers.greenBuffer, isEdt);
			if (blueCoverage != null) read &= blueCoverage.getValues().readColorComponent(buffers.blueBuffer, isEdt);
		}
		catch (Exception e) {
			log.error("Can not read coverage %s", e);
			read = false;
		}

		if (read) {
			// If coverages read completely, then buffers are valid
			buffers.valueBufferDirty = false;
		}
	}

	/**
	 * Chooses the colouring: red/green/blue, nothing without class breaks, transparent when the
	 * breaks have no colours, magnitude for u/v, elevation-relative values when an elevation
	 * buffer exists, otherwise single values.
	 */
	private void colorBitMapPixels(int[] colors, int[] cellIndices, long[] distances, Buffers buffers) {
		// The pixel box is recomputed only after the map was rebuilt.
		if (pixelExtentDirty) updatePixelExtent(cellIndices);

		if (redCoverage != null) {
			colorBitMapPixelsRedGreenBlue(colors, cellIndices, buffers);
			return;
		}

		if (classBreaks == null) return;

		if (!classBreaks.hasColors()) {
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

	/**
	 * Colours each pixel in the used box from its cell value and the class breaks, and widens the
	 * plotted range. Consecutive pixels with the same map entry and no distance correction reuse
	 * the last colour, and the class lookup is cached while values stay in one class.
	 */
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
		// upperLimit is the lower bound of the last class; with a non-zero above-range colour any
		// value greater than it takes that colour.
		float upperLimit = classBreaks.getLowerValue(classBreaks.size() - 1);

	    int imageWidth = this.bitmapWidth;

		int minX = this.minPixelX;
		int maxX = this.maxPixelX;
		int minY = this.minPixelY;
		int maxY = this.maxPixelY;

		// An empty box (min above max) means this layer has no pixel in the view.
		if (minX > maxX) return;

		if (colors.length != imageWidth * this.bitmapHeight || maxX >= imageWidth || maxY >= this.bitmapHeight
				|| minX >= imageWidth || minY >= this.bitmapHeight) {
			assert false;
			return;
		}
		
		for (int y = minY; y <= maxY; y++) {
			int yOffset = y * imageWidth;
			for (int i = yOffset + minX, last = i + maxX - minX; i <= last; i++) {
				
				int index = cellIndices[i];

				// A distance of 0 uses the cell's own value; a non-zero distance asks
				// PixelCellCenterDistancesCalculator for a value from the pixel's neighbourhood.
				long delta = distances == null ? 0L : distances[i];

				// Same cell as the previous pixel with no correction: same colour.
				if (delta == 0 && index == lastIndex)
					colors[i] = argbValue;
				else {
					// Color cell
					if (index >= pixelToCellIndexMapOffset
					 && index <  pixelToCellIndexMapNextLayerOffset) {

						// Map entries hold offset plus cell index, so subtracting the offset gives
						// the buffer index.
						int cellIndex = index - pixelToCellIndexMapOffset;
						
						float value = delta == 0L ? values[cellIndex]
								:  PixelCellCenterDistancesCalculator.getValue(cellIndices, delta, values, pixelToCellIndexMapOffset, pixelToCellIndexMapNextLayerOffset, imageWidth, i, cellIndex);

						// A NaN fails both comparisons and leaves the range unchanged.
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
							// The class is cached as [fromValue, toValue), starting empty through
							// the infinities. Example with classes [0,10) and [10,20): value 3
							// looks up class 0, value 7 reuses it, value 12 looks up class 1.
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
							// With a distance correction the value may differ per pixel, so -1
							// prevents reuse for the next pixel.
							lastIndex = delta == 0 ? index : -1;
						}
					}

					// Color outside cell
					else {
						// Outside pixels are transparent. Storing index lets following
						// outside pixels with the same entry reuse 0.
						argbValue = 0;
						colors[i] = argbValue;
						lastIndex = index;
					}
				}
			}
		}
		this.plottedMinValue = plottedMinValue;
		this.plottedMaxValue = plottedMaxValue;
	}

  // Colours pixels by their value relative to the pixel elevation and sets plottedMinValue & plottedMaxValue
  private void colorBitMapPixelsLocalDatum(int[] bitMapPixelRgbs, int[] pixelToCellIndexMap, long[] pixelToCellCenterDistanceMap, Buffers buffers) {
    // Colours each pixel by its value minus the pixel's elevation, e.g. a level of 3.0 over ground
    // at 1.0 shows 2.0. Reuse is keyed on equal resulting values rather than cell index, because
    // elevation differs per pixel.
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

    if (minPixelX > maxPixelX) return;
    assert bitMapPixelRgbs.length == bitmapWidth * bitmapHeight && maxPixelX < bitmapWidth && maxPixelY < bitmapHeight && minPixelX < bitmapWidth && minPixelY < bitmapHeight;
    if (bitMapPixelRgbs.length != bitmapWidth * bitmapHeight || maxPixelX >= bitmapWidth || maxPixelY >= bitmapHeight || minPixelX >= bitmapWidth || minPixelY >= bitmapHeight) return;

    for (int v = minPixelY; v <= maxPixelY; v++) {
      int i = v * bitmapWidth + minPixelX;
      int e = v * bitmapWidth + maxPixelX;
      for (; i <= e; i++) {

        // Get color
        int currentCellIndex = pixelToCellIndexMap[i];
        if (currentCellIndex < pixelToCellIndexMapOffset || currentCellIndex >= pixelToCellIndexMapNextLayerOffset) // If out of range
          bitMapPixelRgbs[i] = 0;
        else {
          // Without a distance map the distance is 0 and the cell's own value is used.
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
              lastDepth = value;
            }
          }
        }
      }
    }

    // Update plotted range
    this.plottedMinValue = plottedMinValue;
    this.plottedMaxValue = plottedMaxValue;
  }

  /**
   * Fetches per-pixel elevations from the sibling elevation layer. With the local datum off, or
   * with no elevation layer, it counts as valid (with an empty buffer in the latter case).
   */
  private void validatePixelZs(Buffers buffers) {
    if (!buffers.pixelZsDirty) return;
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
      // One elevation per bitmap pixel.
      if (pixelZBuffer.length != pixelCount) buffers.pixelZBuffer = pixelZBuffer = new float[pixelCount];
      // The elevation layer draws with this layer's shape painter and temporary image; the image
      // is taken back right after the read.
      if (elevationLayer instanceof ShapePainterConsumer) ((ShapePainterConsumer)elevationLayer).setShapePainter(shapePainter);
      if (elevationLayer instanceof TemporaryImageConsumer) ((TemporaryImageConsumer)elevationLayer).setTemporaryImage(temporaryImage);
      // Stays dirty when the elevation layer could not yet read all values, so the next access
      // tries again.
      buffers.pixelZsDirty = !elevationLayer.readPixelZValues(pixelZBuffer);
      if (elevationLayer instanceof TemporaryImageConsumer) ((TemporaryImageConsumer)elevationLayer).setTemporaryImage(null);
    }
  }

  // Reads the quadtree water levels into the buffer when they are dirty.
  private void validateQuadtreeWaterLevels(Buffers buffers) {
    if(!isQuadtreeSubgridVelocitiesLayer) throw new IllegalStateException("CoverageLayer.validatePixelWaterLevels should only be called for QuadtreeSubgridVelocitiesLayers.");
    if (!localDatumVisible) return;
    if (!buffers.quadtreeWaterLevelsDirty) return;

    // The buffer is sized to the quadtree cell count, so the quadtree geometry must be resolved
    // first.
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

  /**
   * Finds the sibling water levels layer and fills eight arrays, one per flow direction, each with
   * one entry per coarse quadtree cell, through readQuadTreeFlowCellLinks against this layer's
   * points. Without a water levels layer the table is dropped and counts as valid.
   */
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
      // The table is reallocated only when the coarse cell count changes.
      if (flowLinkIndices == null || flowLinkIndices[0].length != quadtreeCoarseCellsCount) {
        flowLinkIndices = new int[FLOW_LINK_DIRECTION_COUNT][quadtreeCoarseCellsCount];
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
      if (log.isDebugEnabled()) QuadtreeGeometryUtils.logDebugMessageWithQuadtreeFlowlinkIndices(flowLinkIndices);
      buffers.quadtreeGeometryDirty = false;
    }
  }


  /**
   * Returns the first sibling in component order that implements ElevationLayer and reports
   * isElevationLayer; null when the local datum is off or none exists. Needs a parent.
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


  /**
   * Returns the first sibling in component order that is a water levels layer; null when the local
   * datum is off or none exists.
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
    // Colours each pixel by the magnitude of its cell's u/v vector, e.g. u 3 and v 4 give 5, and
    // widens the plotted range. Reuse is keyed on cell index, so runs of one cell cost one
    // computation.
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
          // Pixels outside this layer also remember their entry, so following pixels with the same
          // entry take 0 directly.
          rgbs[i] = lastRgb = 0;
          lastCellIndex = currentCellIndex;
        }
        else
        {
          int bufferIndex = currentCellIndex - pixelToCellIndexMapOffset;
          float u = uBuffer[bufferIndex];
          float v1 = vBuffer[bufferIndex];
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
            lastCellIndex = currentCellIndex;
          }
        }
      }
    }

    // Update plotted range
    this.plottedMinValue = plottedMinValue;
    this.plottedMaxValue = plottedMaxValue;
  }

  /**
   * Writes a u/v colour for each pixel of this layer inside the current pixel box; other pixels
   * keep what the caller put there. The box is not recomputed here.
   */
  public void readScaledUVPixelRgbs(int[] rgbs, double vOffset, double vScale, double uOffset, double uScale) {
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
      if (minPixelX > maxPixelX) return;

      assert rgbs.length == bitmapWidth * bitmapHeight && maxPixelX < bitmapWidth && maxPixelY < bitmapHeight && minPixelX < bitmapWidth && minPixelY < bitmapHeight;
      if (rgbs.length != bitmapWidth * bitmapHeight || maxPixelX >= bitmapWidth || maxPixelY >= bitmapHeight || minPixelX >= bitmapWidth || minPixelY >= bitmapHeight) return;

      for (int v = minPixelY; v <= maxPixelY; v++) {
        int i = v * bitmapWidth + minPixelX;
        int e = v * bitmapWidth + maxPixelX;
        for (; i <= e; i++) {
          int currentCellIndex = pixelToCellIndexMap[i];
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
    // Opaque colour with u in the red channel, v in the blue channel and green 0; either component
    // NaN gives opaque white. Example offset 10 and scale 2 for both: u 34 gives red 12, v 410
    // gives blue 200, result 0xFF0C00C8.
    return Float.isNaN(u) || Float.isNaN(v) ? 0xFFFFFFFF
        : 0xFF000000 + ((getColorChannel(uOffset, uScale, u) & 0x000000FF) << 16) + (getColorChannel(vOffset, vScale, v) & 0x000000FF) ;
  }

  /**
   * Floor of (value - offset) / scale clamped to 0..254, e.g. a quotient of 300 gives 254 and -3
   * gives 0.
   */
  private static int getColorChannel(double offset, double scale, float value) {
    return Math.max( Math.min(((int)Math.floor((value - offset) / scale)), 254), 0);
  }

  /**
   * For every bitmap pixel, assigns the color composed of the cell's red, green and blue values
   * and resets the plotted range.
   */
  private void colorBitMapPixelsRedGreenBlue(int[] rgbs, int[] pixelToCellIndexMap, Buffers buffers) {
    // Colours each pixel from its cell's red, green and blue bytes with the configured alpha;
    // reuse is keyed on cell index.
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
          // Bytes are masked to 0..255 before comparing, e.g. components 10, 20 and 5 with
          // threshold 30 give a maximum of 20 and a transparent pixel.
          lastCellIndex = currentCellIndex;
        }
      }
    }

    // Reset plotted range
    plottedMinValue = Float.NaN;
    plottedMaxValue = Float.NaN;
  }

    /**
     * Computes the bounding box of this layer's pixels in the shared map. For line geometries, an
     * empty map or a map of the wrong size the box is made empty.
     */
    private void updatePixelExtent(int[] pixelCoverage) {
        pixelExtentDirty = false;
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
        // Both corner pixels belonging to this layer is taken to mean the layer covers the whole
        // view.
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
        // Samples every second column of every fifth row, e.g. on 800 by 600 pixels 400 times 120
        // = 48,000 samples instead of 480,000.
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
        // The 5-pixel margin is at least the sampling step in both directions and is clamped to
        // the bitmap, e.g. a hit at (10, 20) gives a box starting at (5, 15).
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
     * Marks otherwise empty pixels red where both q components exist and white where only one
     * does.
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

    /**
     * Subgrid layers need the local datum, flow links, cell extents, elevations and water levels
     * and then draw per-pixel arrows; other layers draw arrows at cell centres or repeat them over
     * polygons. Classes go from last to first, so with overlap off the highest class claims space
     * first.
     */
    private void paintArrows(
            final Graphics2D g2,
            final int[] pixelValues,
            final int width,
            final int height,
            final int[] pixelCoverage,
            final Buffers buffers) {
        if (isQuadtreeSubgridVelocitiesLayer) {
            validatePixelZs(buffers);
            validateQuadtreeWaterLevels(buffers);
            if (!localDatumVisible || buffers.flowLinkIndices == null || buffers.flowLinkIndices.length <= 0 || buffers.quadtreeCellPixelExtents == null || buffers.quadtreeCellPixelExtents.length <= 0 || buffers.pixelZBuffer == Clasz.floats.emptyArray() || buffers.quadtreeWaterLevelBuffer == Clasz.floats.emptyArray())
                log.warn("Cannot draw quadtreeSubgridVelocitiesLayer if localDatumVisible is false or if elevation data and/or quadtreeWaterLevels data not present.");
            else {
                validatePixelUVBuffer(buffers);
                for (int classIndex = classBreaks.size() - 1; classIndex >= 0; classIndex--) {
                    paintArrowsForSubgridVelocities(g2, pixelValues, width, height, classIndex, pixelCoverage, buffers);
                }
            }
            return;
        }
        // Cell centre arrows whenever some polygon is missing, one arrow per value is requested,
        // or a declutter distance is set.
        if (anyPolygonMissing || !multipleArrowsPerValue || arrowMinimumPixelDistanceBetweenTwoCellCenters > 0) {
            for (int classIndex = classBreaks.size() - 1; classIndex >= 0; classIndex--) {
                paintCellCenterArrows(g2, pixelValues, width, height, classIndex, pixelCoverage, buffers);
            }
        } else {
            for (int classIndex = classBreaks.size() - 1; classIndex >= 0; classIndex--) {
                fillPolygonsWithArrows(g2, pixelValues, width, height, classIndex, pixelCoverage, buffers);
            }
        }
    }

    /**
     * Samples the map on a 5-pixel raster and puts an arrow at each sample inside this layer whose
     * cell value falls in the class. The mask is fetched again only when the sampled cell changes.
     */
    private void fillPolygonsWithArrows(
            final Graphics2D g2,
            final int[] pixelValues,
            int width,
            int height,
            int classIndex,
            int[] pixelCoverage,
            Buffers buffers) {

        // An explicit arrow colour wins; otherwise polygon layers use the default arrow colour so
        // arrows stand out from the coloured cells, and other layers use the class colour.
        int color = arrowColor != null ? arrowColor.getRGB() : geometry.getType().hasPolygons() ? PredefinedColor.DEFAULT_ARROW.getColor().getRGB() : classBreaks.getRgbColor(classIndex);
        float lowerValue = classBreaks.getLowerValue(classIndex);
        float upperValue = classBreaks.getUpperValue(classIndex);
        // Also sets stroke and colour on g2 when tails are curved.
        int curvedTailSize = initCurvedTail(g2, color, classIndex, buffers);

        int previousFid = -1;
        BitmapMask arrowMask = null;

        int colDelta = 5;
        // width is the row width of pixelValues and pixelCoverage, so 5 * width advances 5
        // rows.
        int rowDelta = 5 * width;
        // Only entries inside this layer's range are arrow candidates.
        int startOffset = pixelToCellIndexMapOffset;
        int endOffset = pixelToCellIndexMapNextLayerOffset;
        for (int py = 0, pk = 0; py < height; py += colDelta, pk += rowDelta) {
            for (int px = 0, pi = pk; px < width; px += colDelta, pi += colDelta) {
                int fid = pixelCoverage[pi];
                if (fid < startOffset || fid >= endOffset) continue;
                if (previousFid != fid) {
                    arrowMask = getArrowMask(fid - startOffset, classIndex, lowerValue, upperValue, buffers);
                    previousFid = fid;
                }
                if (arrowMask == null) continue;
                paintArrow(g2, pixelValues, width, height, arrowMask, color, curvedTailSize, px, py, pixelCoverage, buffers);
            }
        }
    }

    /**
     * Same 5-pixel raster as fillPolygonsWithArrows, but each sample uses the per-pixel u/v of the
     * subgrid computation regardless of the map.
     */
    private void paintArrowsForSubgridVelocities(
            final Graphics2D g2,
            final int[] pixelValues,
            int width,
            int height,
            int classIndex,
            int[] pixelCoverage,
            Buffers buffers) {

        int color = arrowColor != null ? arrowColor.getRGB() : geometry.getType().hasPolygons() ? PredefinedColor.DEFAULT_ARROW.getColor().getRGB() : classBreaks.getRgbColor(classIndex);
        float lowerValue = classBreaks.getLowerValue(classIndex);
        float upperValue = classBreaks.getUpperValue(classIndex);
        int curvedTailSize = initCurvedTail(g2, color, classIndex, buffers);

        BitmapMask arrowMask = null;

        int colDelta = 5;
        int rowDelta = 5 * width;
        for (int py = 0, pk = 0; py < height; py += colDelta, pk += rowDelta) {
            for (int px = 0, pi = pk; px < width; px += colDelta, pi += colDelta) {
                arrowMask = getArrowMaskForSubgridVelocity(pi, classIndex, lowerValue, upperValue, buffers);
                if (arrowMask == null) continue;
                paintArrow(g2, pixelValues, width, height, arrowMask, color, curvedTailSize, px, py, pixelCoverage, buffers);
            }
        }
    }

    /**
     * Greedy declutter in cell index order: a cell's arrow is visible only when no earlier visible
     * cell's circle covers its centre, and each visible cell then marks its own circle with the
     * value 1. The image data serves as scratch, so this runs before anything is painted into it.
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
        // Reused when the cell count is unchanged, reallocated otherwise.
        boolean[] arrowVisible = this.arrowVisible;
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
        // Stays valid until the view, geometry or distance changes.
        buffers.arrowDeclutterCellCenterPixelsDirty = false;
    }

    /**
     * Draws grid lines, polygon outlines or line outlines, plus cell centres and the hide-others
     * outline, from a cached image. Nothing is drawn while the lines still need loading, since
     * load() builds them.
     */
    private void paintGridLines(final Graphics2D g2) {
        if (gridLineColor == null) return;
        if (geometry == null) return;
        if (!geometry.getType().hasPolygons() && !geometry.getType().hasLines()) return;
        if (isLoadGridLinesRequired()) return;

        if (gridLinesImage == null)
            gridLinesImage = new ImageCache(BufferedImage.TYPE_INT_ARGB);
        int retries = 0;
        do {
            // Paint grid lines
            if (!gridLinesImage.validate(bitmapWidth, bitmapHeight, null))
                paintGridLines(gridLinesImage);

            // Repainted when validate reports the cache invalid; the loop redraws while contents
            // are lost, up to 101 draws in total.
            g2.drawImage(gridLinesImage.getImage(), 0, 0, this);
        } while (gridLinesImage.contentsLost() && retries++ < 100);
    }

    /**
     * Paints the outlines into the cached image on a transparent background.
     */
    private void paintGridLines(final ImageCache gridLinesImage) {
        assert gridLineColor != null;
        assert geometry != null;  // private method
        assert geometry.getType().hasPolygons() || geometry.getType().hasLines(); // private method

        // Get int array that backs the BufferedImage
        BufferedImage image = (BufferedImage) gridLinesImage.getImage();
        image.setAccelerationPriority(0);

        int[] rgbPixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        Graphics2D g2 = gridLinesImage.createGraphics();
        ShapePainter shapePainter = this.shapePainter;
        g2.setBackground(ColorUtils.TRANSPARENT_COLOR);
        g2.clearRect(0, 0, bitmapWidth, bitmapHeight);
        try {
            // Outlines as polygons for non-grid polygon geometries, as lines for grids and line
            // geometries.
            ShapeType type = !geometry.getType().isGrid() && !geometry.getType().hasLines() ? ShapeType.POLYGON : ShapeType.LINE;

            GeoMultiPoints gridLines = this.gridLines;
            if (gridLines != null)
                shapePainter.paintShapes(g2, null, gridLines, type, gridLineColor.getRGB(), 0, null, 0, 0);

            // Cell centres are drawn as 4-pixel points only for non-rectangular geometries.
            if (!geometry.getType().isRectangularGrid()) {
                GeoMultiPoint gridCellCenters = this.gridCellCenters;
                if (gridCellCenters != null)
                    shapePainter.paintShape(g2, rgbPixels, null, gridCellCenters, ShapeType.POINT,
                            gridLineColor.getRGB(), gridLineColor.getRGB(), null, 4, 0, 0);
            }

            // Paint outline of the area that hides other layers
            if (hideOtherLayersArea != null) {
                // The hide-others outline is 3 pixels wide.
                g2.setStroke(new BasicStroke(3.0F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
                shapePainter.paintShape(g2, rgbPixels, this, hideOtherLayersArea.convert(GeoDatum.WGS_1984), ShapeType.POLYGON,
                        gridLineColor.getRGB(), 0, null, 10, 0, 0);
            }
        } finally {
            g2.dispose();
        }
    }

    /**
     * Grid lines for grids, polygon outlines for other polygon geometries, lines for line
     * geometries, otherwise null; all in WGS 84.
     */
    private GeoMultiPoints createGridLines() {
        Geometry geometry = this.geometry;
        if (geometry == null) return null;
        return geometry.getType().isGrid() ? GeometryUtils.getGridLines(geometry, GeoDatum.WGS_1984) :
                geometry.getType().hasPolygons() ? GeometryUtils.getPolygons(geometry, GeoDatum.WGS_1984) :
                        geometry.getType().hasLines() ? GeometryUtils.getLines(geometry, GeoDatum.WGS_1984) :
                                null;
    }

    /**
     * Cell centres only for non-rectangular polygon geometries, matching what
     * isLoadGridLinesRequired waits for.
     */
    private GeoMultiPoint createGridCellCenters() {
        Geometry geometry = this.geometry;
        if (geometry == null) return null;

        boolean isRectangularGrid = geometry.getType().isRectangularGrid();
        if (isRectangularGrid) return null;

        boolean hasPolygons = geometry.getType().hasPolygons();
        if (!hasPolygons) return null;
        return GeometryUtils.getCellCenterMultiPoint(geometry).convert(GeoDatum.WGS_1984);
    }

    /**
     * One arrow per cell centre for cells whose value is in the class; cells with an off-screen x
     * are skipped, and with declutter on only cells marked visible are drawn.
     */
    private void paintCellCenterArrows(
            final Graphics2D g2,
            final int[] pixelValues,
            int width,
            int height,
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
        int cellCount = geometry.size();
        for (int index = 0; index < cellCount; index++) {
            // Declutter result, filled by validateArrowDeclutterCellCenterPixels during the same
            // paint.
            if (arrowMinimumPixelDistanceBetweenTwoCellCenters > 0 && !arrowPainted[index]) continue;
            int px = cellCenterPixelX[index];
            if (px == Integer.MIN_VALUE) continue;
            int py = cellCenterPixelY[index];
            BitmapMask arrowMask = getArrowMask(index, classIndex, lowerValue, upperValue, buffers);
            if (arrowMask == null) continue;
            paintArrow(g2, pixelValues, width, height, arrowMask, rgbVectorColor, curvedTailSize, px, py, pixelCoverage, buffers);
        }
    }

    /**
     * Without curved tails returns 0. Otherwise the tail length is the class symbol size with a
     * stroke one tenth of it, e.g. size 20 gives 2 pixels, and the scratch vertex arrays grow to
     * at least that length.
     */
    private int initCurvedTail(final Graphics2D g2, final int color, final int classIndex, final Buffers buffers) {
        if (!curvedArrowTail) return 0;

        int tailLength = classBreaks.getSymbolSize(classIndex);
        buffers.xsBuffer = Clasz.ints.ensureCapacity(buffers.xsBuffer, tailLength);
        buffers.ysBuffer = Clasz.ints.ensureCapacity(buffers.ysBuffer, tailLength);

        g2.setStroke(new BasicStroke(tailLength / 10f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        g2.setColor(new Color(color));
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
        return tailLength;
    }

    /**
     * Draws one arrow mask at (px, py) into the image data, optionally with a curved tail, and
     * marks the used pixels.
     */
    private void paintArrow(
            final Graphics2D g2,
            final int[] pixelValues,
            int width,
            int height,
            final BitmapMask arrowMask,
            final int rgbVectorColor,
            final int curvedTailSize,
            final int px,
            final int py,
            final int[] pixelCoverage,
            final Buffers buffers) {

        if (!arrowOverlap) {
            boolean shapeIsPolygon = geometry.getType().hasPolygons();
            BitmapMask boundingBoxMask = arrowMask.getExtent();
            // Polygon layers have coloured cells under the arrows, so only a pixel already in the
            // arrow colour counts as taken; other layers require the box to be completely empty.
            if (shapeIsPolygon && boundingBoxMask.containsColor(pixelValues, width, height, px, py, rgbVectorColor))
                return;
            if (!shapeIsPolygon && !boundingBoxMask.containsOnlyColor(pixelValues, width, height, px, py, 0))
                return;
        }

        if (curvedTailSize > 0) {
            // No tail vertices means no arrow at this point.
            int vertexCount = calculateCurvedTail(pixelValues, width, height, px, py, curvedTailSize, rgbVectorColor, pixelCoverage, buffers);
            if (vertexCount == 0) return;

            // Paint arrow tip mask
            if (arrowMask.draw(pixelValues, width, height, px, py, rgbVectorColor)) {
                // Marks the tip area so the pixel box grows and the declutterer reserves the
                // space.
                markPixelsUsed(px, py, arrowMask);
            } else {
                return;
            }
            // The tail vertices extend the pixel box as well.
            markPixelsUsed(buffers.xsBuffer, buffers.ysBuffer, vertexCount);

            // Paint curved tail around current point
            CurvedArrowUtils.drawArrowTail(buffers.xsBuffer, buffers.ysBuffer, vertexCount, editableArrowColor, g2);
        } else {
            // A mask that was not drawn is not marked.
            if (arrowMask.draw(pixelValues, width, height, px, py, rgbVectorColor)) {
                markPixelsUsed(px, py, arrowMask);
            } else {
                return;
            }
        }
    }

    /**
     * Bends the tail along directions from the direction buffer when present, otherwise along u/v.
     */
    private int calculateCurvedTail(
            final int[] pixelValues,
            final int width,
            final int height,
            final int px,
            final int py,
            final int curvedTailSize,
            final int curvedTailRgbColor,
            final int[] pixelCoverage,
            final Buffers buffers) {

        if (directionCoverage != null)
            return CurvedArrowUtils.calculateCurvedTailFromDirections(pixelValues, width, height, px, py,
                    curvedTailSize, curvedTailRgbColor, arrowOverlap, flipArrow, pixelCoverage, pixelToCellIndexMapOffset,
                    pixelToCellIndexMapNextLayerOffset, buffers.directionBuffer, buffers.xsBuffer, buffers.ysBuffer);
        else
            return CurvedArrowUtils.calculateCurvedTailFromUV(pixelValues, width, height, px, py, curvedTailSize,
                    curvedTailRgbColor, arrowOverlap, flipArrow, pixelCoverage, pixelToCellIndexMapOffset,
                    pixelToCellIndexMapNextLayerOffset, buffers.uBuffer, buffers.vBuffer, buffers.xsBuffer, buffers.ysBuffer);
    }

    /*
     * Gets an arrow bitmap for the cell from the ArrowBitmapMaskFactory, either from the value and
     * direction buffers or from the U/V buffers. Returns null when the value is missing or outside the class break.
     */
    private BitmapMask getArrowMask(int cellIndex, int classIndex, float classBreakLowerValue, float classBreakUpperValue, Buffers buffers) {
    	// Direction coverages use the value and direction buffers, others the u/v buffers; null
    	// when no factory exists or the value is missing or outside the class.
    	ArrowBitmapMaskFactory arrowBitmapMaskFactory = this.arrowBitmapMaskFactory;
    	if (arrowBitmapMaskFactory == null) {
    		return null;
        } else if (directionCoverage != null) {
			float value = buffers.valueBuffer[cellIndex];
			// The plotted range is widened before the class test, so every visited cell counts,
			// not only those drawn in this class.
			if (value < plottedMinValue)  plottedMinValue = value;
			if (value > plottedMaxValue)  plottedMaxValue = value;
			// A NaN fails both comparisons and reaches the NaN test on the next line.
			if (value < classBreakLowerValue || value >= classBreakUpperValue)  return null;
			else if (Float.isNaN(value))  return null;
			else {
				// Example: direction 0 gives angle 90, and 270 with flipArrow; the mask is looked
				// up by the rounded angle.
				float angle = (90 - buffers.directionBuffer[cellIndex]);
				if (flipArrow)
					angle += 180.0F;
				return arrowBitmapMaskFactory.getMask(classIndex, MathUtils.round(angle));
			}
		} else { // calc angle # from U/V, calc value from U/V
			// Magnitude from u and v, angle from MathUtils.atan2(v, u) in degrees.
			float u = buffers.uBuffer[cellIndex];
			float v = buffers.vBuffer[cellIndex];
			float value = (float)Math.sqrt(u*u + v*v);
			if (Float.isNaN(value))  return null;
			if (value < plottedMinValue)  plottedMinValue = value;
			if (value > plottedMaxValue)  plottedMaxValue = value;
			if (value < classBreakLowerValue || value >= classBreakUpperValue) {
				return null;
			} else {
				float angle = (float)Math.toDegrees(MathUtils.atan2(v, u));
				if (flipArrow)
					angle += 180.0F;
				return arrowBitmapMaskFactory.getMask(classIndex, MathUtils.round(angle));
			}
    	}
    }


    /**
     * Same as the U/V branch of getArrowMask, but reads the per-pixel U/V buffers indexed by
     * pixelIndex.
     */
    private BitmapMask getArrowMaskForSubgridVelocity(int pixelIndex, int classIndex, float classBreakLowerValue, float classBreakUpperValue, Buffers buffers) {
        // Indexed by pixel, not by cell, because subgrid velocities differ within a cell.
        ArrowBitmapMaskFactory arrowBitmapMaskFactory = this.arrowBitmapMaskFactory;
        if (arrowBitmapMaskFactory == null) {
            return null;
        } else { // calc angle # from U/V, calc value from U/V
            float u = buffers.pixelUBuffer[pixelIndex];
            float v = buffers.pixelVBuffer[pixelIndex];
            float value = (float)Math.sqrt(u*u + v*v);
            if (Float.isNaN(value))  return null;
            if (value < plottedMinValue)  plottedMinValue = value;
            if (value > plottedMaxValue)  plottedMaxValue = value;
            if (value < classBreakLowerValue || value >= classBreakUpperValue) {
                return null;
            } else {
                float angle = (float)Math.toDegrees(MathUtils.atan2(v, u));
                if (flipArrow)
                    angle += 180.0F;
                return arrowBitmapMaskFactory.getMask(classIndex, MathUtils.round(angle));
            }
        }
    }

    /**
     * Draws circles for missing values first, then for each class from first to last, so later
     * classes lie over earlier ones where circles overlap.
     */
    private void paintCircles(int[] pixels, Buffers buffers) { assert !hasArrows;
        assert anyPolygonMissing;

        if(circleBitmapMaskFactory == null) {
            initCircleBitmapMaskFactory();
        }

        paintMissingValueCircles(pixels, buffers);

        int classSize = classBreaks.size();

        for(int b = 0; b < classSize; b++) {
            paintCircles(pixels, b, buffers);
        }
    }

    /**
     * Draws missing value lines first, then each class from first to last.
     */
    private void paintLines(Graphics2D windowGraphics, Buffers buffers) {

        paintMissingValueLines(windowGraphics, buffers);

        int classSize = classBreaks.size();
        for(int b = 0; b < classSize; b++) {
            paintLines(b, windowGraphics, buffers);
        }
    }

    // arrow layer => never paint any missing arrows
    // -> use classBreak: missing value color
    private void paintMissingValueCircles(int[] pixels, Buffers buffers) { assert !hasArrows;
        // Draws a circle in the missing value colour for each cell whose value is NaN, unless that
        // colour has alpha 0. Cells with a polygon or line of more than one point are left to the
        // pixel or line painting.
        assert anyPolygonMissing;

        int missingValueColor = classBreaks.getMissingValueRgb();

        if((missingValueColor & 0xff000000) == 0)
            return;

        BitmapMask previousCircle = null;
        BitmapMask previousBackground = null;
        EditableGeoMultiPoint tempPoints = getTempGeoMultiPoint();

        int cellSymbolSize = 0;

        Geometry geometry = this.geometry;

        int[] cellCenterPixelX = buffers.cellCenterPixelX;
        int[] cellCenterPixelY = buffers.cellCenterPixelY;

        int[] cellCircleIndices = circleIndices;
        CircleBitmapMaskFactory circleBitmapMaskFactory = this.circleBitmapMaskFactory;
        CircleBitmapMaskFactory backGroundCircleBitmapMaskFactory = this.backGroundCircleBitmapMaskFactory;

        int bitmapWidth = this.bitmapWidth;
        int bitmapHeight = this.bitmapHeight;

        int circleBorderColor = this.circleBorderColor == null ? 0x0 : this.circleBorderColor.getRGB();

        int cellCount = geometry.size();

        for(int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
            if (geometry.getType().hasPolygons() && geometry.getPolygon(cellIndex, tempPoints).size() > 1)
                continue;
            if (geometry.getType().hasLines() && geometry.getLine(cellIndex).size() > 1)
            	continue;

            float value = getValue(cellIndex, 0f, buffers);

            if(!Float.isNaN(value))
                continue;

            int pixel_x = cellCenterPixelX[cellIndex];
            if(pixel_x == Integer.MIN_VALUE)
                continue;

            int pixel_y = cellCenterPixelY[cellIndex];

            // Per-cell sizes apply only when the index array matches the cell count; otherwise
            // size index 0 stays.
            if(cellCircleIndices != null && cellCircleIndices.length == cellCount) {
                cellSymbolSize = cellCircleIndices[cellIndex];
            }

            BitmapMask currentCircle = previousCircle;
            BitmapMask currentBackground = previousBackground;

            // With per-cell sizes the mask is fetched for every cell; otherwise the first mask is
            // reused.
            if(previousCircle == null || cellCircleIndices != null) {
                currentCircle = circleBitmapMaskFactory.getMask(cellSymbolSize);
                currentBackground = backGroundCircleBitmapMaskFactory == null ? null : backGroundCircleBitmapMaskFactory.getMask(cellSymbolSize);
            }

            previousCircle = currentCircle;
            previousBackground = currentBackground;

            if(currentBackground != null) // draw background circle border
                currentBackground.draw(pixels, bitmapWidth, bitmapHeight, pixel_x, pixel_y, circleBorderColor);

            currentCircle.draw(pixels, bitmapWidth, bitmapHeight, pixel_x, pixel_y, missingValueColor);

            // The background mask is larger, so it defines the marked area when present.
            markPixelsUsed(pixel_x, pixel_y, currentBackground != null ? currentBackground : currentCircle);
        }
    }

    /**
     * Draws a line in the missing value colour for every cell whose value is NaN; nothing when
     * that colour has alpha 0.
     */
    private void paintMissingValueLines(Graphics2D windowGraphics, Buffers buffers) {

        Geometry geometry = this.geometry;
        ShapePainter shapePainter = this.shapePainter;

    	assert geometry.getType().hasLines();

        shapePainter.resetColor();

        int missingValueRGB = classBreaks.getMissingValueRgb();

        if((missingValueRGB & 0xff000000) == 0)
            return;

        int missingLineRGB = classBreaks.getMissingValueRgb();
        // Stroke width is the symbol size of the first class.
        windowGraphics.setStroke(new BasicStroke(classBreaks.getSymbolSize(0)));

            float[] valueBuffer = buffers.valueBuffer;
            int cellCount = geometry.size();
            for(int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                if (!Float.isNaN(valueBuffer[cellIndex]))
                    continue;

                shapePainter.paintShape(windowGraphics,
                        null,
                        this,
                        geometry.getLine(cellIndex),
                        ShapeType.LINE,
                        missingLineRGB,
                        0,
                        null,
                        10,
                        0,
                        0);
            }

    }

    /**
     * Draws circles for the cells whose value lies in one class, skipping a class whose colour has
     * alpha 0. The plotted range covers every visible non-NaN value, in or out of the class.
     */
    private void paintCircles(int[] pixels, int classIndex, Buffers buffers) {

        assert !hasArrows;
        assert anyPolygonMissing;

        final float lowerValue = classBreaks.getLowerValue(classIndex);
        final float upperValue = classBreaks.getUpperValue(classIndex);
        final int lowerRGB = classBreaks.getRgbColor(classIndex);
        if ((lowerRGB & 0xff000000) == 0)
            return;

        // Without class symbol sizes every class uses mask 0.
        int paintCircleSize = classBreaks.isSymbolSizeDefined() ? classIndex : 0;

        BitmapMask previousMask = null;
        BitmapMask previousBackground = null;
        EditableGeoMultiPoint tempPoints = getTempGeoMultiPoint();

        Geometry geometry = this.geometry;

        int[] cellCenterPixelX = buffers.cellCenterPixelX;
        int[] cellCenterPixelY = buffers.cellCenterPixelY;

        int[] cellCircleIndices = circleIndices;
        CircleBitmapMaskFactory circleBitmapMaskFactory = this.circleBitmapMaskFactory;
        CircleBitmapMaskFactory backGroundCircleBitmapMaskFactory = this.backGroundCircleBitmapMaskFactory;

        int bitmapWidth = this.bitmapWidth;
        int bitmapHeight = this.bitmapHeight;

        int circleBorderRgb = circleBorderColor == null ? 0x0 : circleBorderColor.getRGB();

        float plotMinValue = plottedMinValue;
        float plotMaxValue = plottedMaxValue;
        // Smoothing needs both the layer flag and the class flag; then each circle takes the
        // colour for its value, otherwise the class's lower colour.
        boolean colorSmoothing = allowColorSmoothingForCircles && classBreaks.isColorSmoothingEnabled(classIndex);

        int cellCount = geometry.size();

        for(int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
			if (	  geometry.getType().hasPolygons() && geometry.getPolygon(cellIndex, tempPoints).size() > 1
				||    geometry.getType().hasLines() && geometry.getLine(cellIndex).size() > 1)
                continue;

            float value = getValue(cellIndex, 0f, buffers);

            if(Float.isNaN(value))
                continue;

            int pixel_x = cellCenterPixelX[cellIndex];
            if(pixel_x == Integer.MIN_VALUE)
                continue;

            int pixel_y = cellCenterPixelY[cellIndex];
            if(pixel_y == Integer.MIN_VALUE)
                continue;

            if(value < plotMinValue)
                plotMinValue = value;

            if(value > plotMaxValue)
                plotMaxValue = value;

            if(value < lowerValue || value >= upperValue)
                continue;

            if (cellCircleIndices != null && cellCircleIndices.length == cellCount) {
                paintCircleSize = cellCircleIndices[cellIndex];
            }

            BitmapMask currentMask = previousMask;
            BitmapMask currentBackground = previousBackground;

            if(previousMask == null || cellCircleIndices != null) {
                currentMask = circleBitmapMaskFactory.getMask(paintCircleSize);
                currentBackground = backGroundCircleBitmapMaskFactory == null ? null : backGroundCircleBitmapMaskFactory.getMask(paintCircleSize);
            }

            previousMask = currentMask;
            previousBackground = currentBackground;

            if(currentBackground != null) // draw background circle border
                currentBackground.draw(pixels, bitmapWidth, bitmapHeight, pixel_x, pixel_y, circleBorderRgb);

            int color = colorSmoothing ? classBreaks.getRgbColor(value) : lowerRGB;
            currentMask.draw(pixels, bitmapWidth, bitmapHeight, pixel_x, pixel_y, color);

            markPixelsUsed(pixel_x, pixel_y, currentBackground != null ? currentBackground : currentMask);
        }

        this.plottedMinValue = plotMinValue;
        this.plottedMaxValue = plotMaxValue;
    }

    /**
     * Example: a 12-pixel mask with origin 6 at x 100 spans 94 to 106; the bounds grow to include
     * it, clamped to the bitmap, and the declutterer reserves the area when labels are shown.
     */
    private void markPixelsUsed(int pixel_x, int pixel_y, BitmapMask bitmapMask) {
        // reserve the symbol area for the declutterer and grow the used pixel bounds
        int left = pixel_x - bitmapMask.getOriginX();
        int top = pixel_y - bitmapMask.getOriginY();
        int symbolWidth = bitmapMask.getWidth();
        int symbolHeight = bitmapMask.getHeight();

        if(declutterer != null && labels != null) {
            declutterer.markPixelsUsed(left, top, symbolWidth, symbolHeight);
        }

        int temp = left;
        if(temp < minPixelX)
            minPixelX = Math.max(temp, 0);

        temp = left + symbolWidth;
        if(temp > maxPixelX)
            maxPixelX = Math.min(temp, bitmapWidth - 1);

        temp = top;
        if(temp < minPixelY)
            minPixelY = Math.max(temp, 0);

        temp = top + symbolHeight;
        if(temp > maxPixelY)
            maxPixelY = Math.min(temp, bitmapHeight - 1);
    }

    /**
     * Array form for curved tails: grows the pixel box by the range of the first size vertices.
     */
    private void markPixelsUsed(int[] pixels_x, int[] pixels_y, int size) {

        int temp = IntArrayUtils.min(pixels_x, 0, size, -1);
        if(temp < minPixelX)
            minPixelX = Math.max(temp, 0);

        temp = IntArrayUtils.max(pixels_x, 0, size);
        if(temp > maxPixelX)
            maxPixelX = Math.min(temp, bitmapWidth - 1);

        temp = IntArrayUtils.min(pixels_y, 0, size, -1);
        if(temp < minPixelY)
            minPixelY = Math.max(temp, 0);

        temp = IntArrayUtils.max(pixels_y, 0, size);
        if(temp > maxPixelY)
            maxPixelY = Math.min(temp, bitmapHeight - 1);
    }

    /**
     * Draws the lines whose value lies in one class, with the class colour and symbol size as
     * stroke width.
     */
    private void paintLines(int classIndex, Graphics2D windowGraphics, Buffers buffers) {
        assert geometry.getType().hasLines();
        final float lowerValue = classBreaks.getLowerValue(classIndex);
        final float upperValue = classBreaks.getUpperValue(classIndex);
        if ((classBreaks.getRgbColor(classIndex) & 0xff000000) == 0)
            return;

        ShapePainter shapePainter = this.shapePainter;
        shapePainter.resetColor();

        int lineRGB = classBreaks.getRgbColor(classIndex);
        int symbolWidth = classBreaks.getSymbolSize(classIndex);
        windowGraphics.setStroke(new BasicStroke(symbolWidth));

        float plotMinValue = plottedMinValue;
        float plotMaxValue = plottedMaxValue;

        int cellCount = geometry.size();
            for(int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                float value = buffers.valueBuffer[cellIndex];
                if(Float.isNaN(value))
                    continue;

				GeoMultiPoint line = geometry.getLine(cellIndex);

				// Lines probably off screen are skipped and do not count in the plotted range.
				if (!shapePainter.getProjectionAccelerator().isShapeProbablyVisible(line))
                    continue;

                if(value < plotMinValue)
                    plotMinValue = value;

                if(value > plotMaxValue)
                    plotMaxValue = value;

                if(value < lowerValue || value >= upperValue)
                    continue;

				// The sign of the value is passed to paintFlowLine.
				if (showArrowsOnLines) {
					shapePainter.paintFlowLine(windowGraphics,
							null,
							this,
							line,
							lineRGB,
							lineRGB,
							symbolWidth + 5,
							value < 0);
				} else
					shapePainter.paintShape(windowGraphics,
							null,
							this,
							line,
							ShapeType.LINE,
							lineRGB,
							0,
							null,
							10,
							0,
							0);
            }

        this.plottedMinValue = plotMinValue;
        this.plottedMaxValue = plotMaxValue;

    }

    public void setToolTipVisible(boolean visible) {
        toolTipVisible = visible;
    }

    /**
     * Side effect: the existing Buffers get their pixel to cell index map and cell center distances
	 * marked dirty and their contours cleared, forcing a rebuild of them.
     * The icon is invalidated.
     */
    public void setClassBreaks(ClassBreaks classBreaks) {
        // Identity test; another object with equal content still resets. The icon and circle masks
        // depend on the breaks, so they are rebuilt.
        assert WindowUtils.getContainingWindow(this) == null || ThreadUtils.isEventDispatchThread();

        if (this.classBreaks == classBreaks)
            return;

        icon = null;
        this.classBreaks = classBreaks;

        circleBitmapMaskFactory = null;
        backGroundCircleBitmapMaskFactory = null;

        // The map skips missing cells depending on values and classes, so the shared map,
        // distances and contours of the first layer are rebuilt.
        try (Buffers buffers = this.getParent() == null ? null : Buffers.getExisting(getFirstLayer().identityKey)) {
            if (buffers != null) {
                buffers.pixelToCellIndexMapDirty = true;
                buffers.pixelCellCenterDistancesDirty = true;
				buffers.contours = null;
			}
        }

        highlightedCellDirty = true;
    }

    public void setAllowColorSmoothingForCircles(boolean allowColorSmoothingForCircles) {
        this.allowColorSmoothingForCircles = allowColorSmoothingForCircles;
    }

    public void setRedGreenBlueAlpha(byte redGreenBlueAlpha) {
        this.redGreenBlueAlpha = redGreenBlueAlpha;
    }

    public void setRedGreenBlueVisibilityThreshold(int redGreenBlueVisibilityThreshold) {
        this.redGreenBlueVisibilityThreshold = redGreenBlueVisibilityThreshold;
    }

    @Override
    public ClassBreaks getClassBreaks() {
        return classBreaks;
    }

    /**
     * Without per-cell sizes and without class symbol sizes, one 12-pixel circle is used;
     * otherwise per-cell sizes win over class sizes. With a border the background masks are the
     * sizes plus twice the border, e.g. 12 with border 2 gives 16.
     */
    private void initCircleBitmapMaskFactory() {

        if(uniqueCircleSizes == null && (classBreaks == null || !classBreaks.isSymbolSizeDefined())) {
            circleBitmapMaskFactory = new CircleBitmapMaskFactory(new int[] { 12 });
            backGroundCircleBitmapMaskFactory = circleBorderSize == 0 ? null : new CircleBitmapMaskFactory(new int[] { 12 + circleBorderSize * 2 });
        } else {
            int[] cellCircleSizes = uniqueCircleSizes == null ? classBreaks.getSymbolSizes() : uniqueCircleSizes;
            circleBitmapMaskFactory = new CircleBitmapMaskFactory(cellCircleSizes);
            if(circleBorderSize == 0) {
                backGroundCircleBitmapMaskFactory = null;
            } else {
                assert cellCircleSizes != null;
                int[] backGroundCircleSizes = Clasz.ints.copyOfArray(cellCircleSizes);
                // Each unique size grows by twice the border, e.g. {4, 8} with border 1 give {6,
                // 10}.
                IntArrayUtils.increment(backGroundCircleSizes, circleBorderSize * 2);
                backGroundCircleBitmapMaskFactory = new CircleBitmapMaskFactory(backGroundCircleSizes);
            }
        }
    }

    public void setArrowBitmapMaskFactory(ArrowBitmapMaskFactory arrowBitmapMaskFactory) {
        this.arrowBitmapMaskFactory = arrowBitmapMaskFactory;
    }

    public void setCurvedArrowTail(boolean curvedArrowTail) {
        this.curvedArrowTail = curvedArrowTail;
    }

    public void setFlipArrow(boolean flipArrow) {
        this.flipArrow = flipArrow;
    }

    public void setMultipleArrowsPerValue(boolean multipleArrowsPerValue) {
        this.multipleArrowsPerValue = multipleArrowsPerValue;
    }

    public void setArrowOverlap(boolean arrowOverlap) {
        this.arrowOverlap = arrowOverlap;
    }

    public void setShowArrowsOnLines(boolean showArrowsOnLines) {
        this.showArrowsOnLines = showArrowsOnLines;
    }

    /**
     * Also drops the cached declutter circle and marks the declutter pass dirty so it runs with
     * the new size.
     */
    public void setArrowMinimumPixelDistanceBetweenTwoCellCenters(int arrowMinimumPixelDistanceBetweenTwoCellCenters) {
        this.arrowMinimumPixelDistanceBetweenTwoCellCenters = arrowMinimumPixelDistanceBetweenTwoCellCenters;

        this.arrowDeclutterCircleMask = null;

        try (Buffers buffers = Buffers.getExisting(identityKey)) {
            if (buffers != null)
                buffers.arrowDeclutterCellCenterPixelsDirty = true;
        }
    }

    /**
     * The RGB is mirrored for the tail painter only when a colour is given.
     */
    public void setArrowColor(Color arrowColor) {
        this.arrowColor = arrowColor;
        if (arrowColor != null) {
            editableArrowColor.setRGB(arrowColor.getRGB());
        }
    }

    /**
     * Circle masks depend on the border, so both factories are rebuilt on next use.
     */
    public void setCircleBorderSize(int circleBorderSize) {
        this.circleBorderSize = circleBorderSize;
        this.circleBitmapMaskFactory = null;
        this.backGroundCircleBitmapMaskFactory = null;
    }

    public void setCircleBorderColor(Color circleBorderColor) {
        this.circleBorderColor = circleBorderColor;
    }

	/**
	 * Projects the given coordinates with projection.forward and looks the resulting pixel up.
	 */
	public int getCellIndexAtXY(double x, double y) {
		Point point = projection.forward(x, y);
		return getCellIndexAtXY(point.x, point.y);
	}

    /**
     * Returns the cell under a pixel, or -1. Polygon layers read the shared map; layers without
     * polygons, or with missing polygons, fall back to the nearest cell centre. Subgrid layers
     * answer with the water levels layer's cell.
     */
    public int getCellIndexAtXY(int x, int y) {
        assert WindowUtils.getContainingWindow(this) == null || ThreadUtils.isEventDispatchThread();

        if (coverage == null && uCoverage == null && vCoverage == null && redCoverage == null)
            return -1;
        if (shapePainter == null)
            return -1;
        // Subgrid cells are those of the water levels layer, which must be a CoverageLayer.
        if (isQuadtreeSubgridVelocitiesLayer) {
            if (quadtreeWaterLevelsLayer == null)
                return -1;
            return ((CoverageLayer) quadtreeWaterLevelsLayer).getCellIndexAtXY(x, y);
        }

        if (geometry.getType().hasPolygons()) {
            int[] pixelToCellIndexMap = getPixelToCellIndexMap();
            if (x < 0 || x >= bitmapWidth)
                return -1;
            if (y < 0 || y >= bitmapHeight)
                return -1;
            int pixelIndex = y * bitmapWidth + x;
            if (pixelIndex >= pixelToCellIndexMap.length)
                return -1;
            int index = pixelToCellIndexMap[pixelIndex];
            // Only entries in this layer's range are its own cells.
            if (pixelToCellIndexMapOffset <= index && index < pixelToCellIndexMapNextLayerOffset)
                return index - pixelToCellIndexMapOffset;
            // no polygon hit; only fall back to the nearest cell centre when polygons are missing
            if (!anyPolygonMissing)
                return -1;
        }

        // search the nearest cell centre within a radius of 10 pixels
        int nearestCellIndex = -1;
        // The nearest centre within 10 pixels wins: squared distance at most 100, e.g. dx 6 and dy
        // 8 give 100 and count, dx 7 and dy 8 give 113 and do not. On equal distance the later
        // cell wins.
        int nearestDistanceSquared = Integer.MAX_VALUE;
        try (Buffers buffers = Buffers.get(identityKey, projectionKey, geometryKey, disposed)) {
            if (buffers.cellCenterXYDirty)
                validateCellCentrePixelCoordinates(buffers);
            int[] cellCenterPixelX = buffers.cellCenterPixelX;
            int[] cellCenterPixelY = buffers.cellCenterPixelY;
            for (int cellIndex = 0; cellIndex < cellCenterPixelX.length; cellIndex++) {
                int centerX = cellCenterPixelX[cellIndex];
                if (centerX == Integer.MIN_VALUE)
                    continue;
                int centerY = cellCenterPixelY[cellIndex];
                if (centerY == Integer.MIN_VALUE)
                    continue;
                int dx = centerX - x;
                int dy = centerY - y;
                int distanceSquared = dx * dx + dy * dy;
                if (distanceSquared > 100 || distanceSquared > nearestDistanceSquared)
                    continue;
                nearestCellIndex = cellIndex;
                nearestDistanceSquared = distanceSquared;
            }
            return nearestCellIndex;
        }
    }

    /**
     * Public form that reads the coverages first when needed; must run on the event thread once
     * displayed.
     */
    public float getValue(int cellIndex, float z) {
        assert WindowUtils.getContainingWindow(this) == null || ThreadUtils.isEventDispatchThread();

        try (Buffers buffers = Buffers.get(identityKey, projectionKey, geometryKey, disposed)) {
            if (buffers.valueBufferDirty)
                readCoverages(buffers);
            return getValue(cellIndex, z, buffers);
        }
    }

    /**
     * Value of one cell: minus z when the local datum is shown, the u/v magnitude for u/v
     * coverages, NaN otherwise (colour coverages or none).
     */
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
            return (float) Math.sqrt(u * u + v * v);
        }
        return Float.NaN;
    }

    /**
     * Subgrid layers return the per-pixel angle with the flip applied; other layers return the raw
     * direction value of the cell, or NaN without a direction coverage.
     */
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

    /**
     * Value under a pixel: NaN when no cell is there or values cannot be read yet. Subgrid layers
     * return the per-pixel velocity magnitude; others subtract the pixel elevation when the local
     * datum is shown.
     */
    public float getValue(int x, int y) {
        assert WindowUtils.getContainingWindow(this) == null || ThreadUtils.isEventDispatchThread();

        int cellIndex = getCellIndexAtXY(x, y);
        if (cellIndex == -1)
            return Float.NaN;
        try (Buffers buffers = Buffers.get(identityKey, projectionKey, geometryKey, disposed)) {
            if (buffers.valueBufferDirty)
                readCoveragesInterruptible(buffers);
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
            // getPixelZ returns 0 without local datum, so getValue then returns the plain value.
            return getValue(cellIndex, getPixelZ(x, y), buffers);
        }
    }

    /**
     * Elevation at a pixel from the sibling elevation layer, stored row by row at y * width + x; 0
     * when the local datum is off or no elevation exists.
     */
    public float getPixelZ(int x, int y) {
        if (!localDatumVisible)
            return 0.0F;
        try (Buffers buffers = Buffers.get(identityKey, projectionKey, geometryKey, disposed)) {
            validatePixelZs(buffers);
            float[] pixelZBuffer = buffers.pixelZBuffer;
            if (pixelZBuffer == Clasz.floats.emptyArray())
                return 0.0F;
            return pixelZBuffer[y * bitmapWidth + x];
        }
    }

    /**
     * Drops coverages, geometry and geometry-derived data and resets the plotted range; class
     * breaks, styling and buffers stay.
     */
    public void clear() {
        assert WindowUtils.getContainingWindow(this) == null || ThreadUtils.isEventDispatchThread();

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

    /**
     * Hides the layer and records its identity with the keys of its buffers, so Buffers.get of
     * another layer can recycle them. From 20 recorded identities on, the one with the lowest key
     * is dropped and its buffers leave the cache.
     */
    @Override
    public void dispose() {
        if (disposed)
            return;
        disposed = true;
        setVisible(false);
        Buffers buffers = ObjectUtils.ignoreCloseable(Buffers.CACHE.get(identityKey));
        if (buffers == null)
            return;
        // remember the disposed identity so its buffers can be released later
        CollectionUtils.extend(Buffers.DISPOSED_IDENTITIES, identityKey,
                new Box<>(buffers.projectionKey, buffers.geometryKey));
        // Below 20 recorded identities the buffers stay cached for recycling.
        if (Buffers.DISPOSED_IDENTITIES.size() < 20)
            return;
        Map.Entry<Long, ?> entry = Buffers.DISPOSED_IDENTITIES.pollFirstEntry();
        if (entry == null)
            return;
        ObjectUtils.ignoreCloseable(Buffers.CACHE.remove(entry.getKey()));
    }

    /**
     * Logs a warning when a layer is finalized without dispose().
     */
    @Override
    protected void finalize() {
        if (disposed)
            return;
        log.warn("Program error. Call coverageLayer.dispose() before releasing it-s reference");
    }

    /**
     * Deliberately empty; drawing goes through paint(Graphics2D, boolean, boolean).
     */
    @Override
    public void paint(Graphics graphics) {
    }

    public void paintImmediately(int x, int y, int width, int height) {
    }

    /**
     * The projection accelerator must come from the same painter that draws the shapes.
     */
    @Override
    public void setShapePainter(ShapePainter shapePainter) {
        this.shapePainter = shapePainter;
        this.projectionAccelerator = shapePainter.getProjectionAccelerator();

    }

    /**
     * Stores the sketch whose cells are highlighted; recomputed lazily at the next paint.
     */
    public void setHighlightedGridCells(GeoMultiPoints sketchGeoMultiPoints,
                                        GeoPoint[] sketchGeoPoints,
                                        ShapeType shapeType) {
        Arguments.require.notNull(sketchGeoMultiPoints).notNull(sketchGeoPoints);
        this.sketchGeoMultiPoints = sketchGeoMultiPoints;
        this.sketchGeoPoints = sketchGeoPoints;
        this.sketchType = shapeType;
        this.highlightedCellDirty = true;
    }

    /**
     * Collects the cells under the sketch: cells along or inside a line sketch, then one cell per
     * sketch point. Points over no cell are skipped and the array is trimmed to what was found.
     */
    private void calculateHighlightedGridCells() {
        assert !isDisplayable() || ThreadUtils.isEventDispatchThread();

        if (coverage == null && uCoverage == null) {
            highlightedCellIndices = Clasz.ints.emptyArray();
            return;
        }
        // calculated highlighted cells
        int[] lineCellIndices;
        if (sketchType == ShapeType.LINE && !sketchGeoMultiPoints.isEmpty()) {
            assert sketchGeoMultiPoints.size() == 1;
            GeoMultiPoint sketchGeoMultiPoint = sketchGeoMultiPoints.get(0);
            // A compressed multipoint is treated as a polygon and the cells inside it are taken;
            // other lines use the cells they cross in the pixel map.
            if (sketchGeoMultiPoint instanceof CompressedGeoMultiPoint) {
                // compute the covered cells from the geometry
                lineCellIndices = GridUtils.getIndicesInsidePolygon(sketchGeoMultiPoints, geometry);
            } else
                lineCellIndices = getCellsWithChainageAtLine(sketchGeoMultiPoint).getObject0();
        } else
            lineCellIndices = Clasz.ints.emptyArray();

        int index = lineCellIndices.length;
        // Room for the line cells plus one per point.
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
     * Lists the cells a line crosses on screen with the chainage where it enters each, using the
     * shared pixel map. Only consecutive repeats are merged, so cells 3, 3, 5, 3 give 3, 5, 3.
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

    /**
     * Tooltip text: the value under the mouse with its unit, then the cell centre coordinates;
     * null when tooltips are off or no cell is there.
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        assert WindowUtils.getContainingWindow(this) == null || ThreadUtils.isEventDispatchThread();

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
        // coverage (or uCoverage) and classBreaks are dereferenced, so a tooltip needs both set.
        // The decimal count follows the coverage value resolution.
        int decimals = MathUtils.getNumberOfDecimals((coverage != null ? coverage : uCoverage).getValueResolution());
        String valueText = TextUtils.format(v, TextUtils.getDecimalSeparator(), decimals, decimals, TEMP_BUFFER);
        if (classBreaks.getUnit() != null)
            valueText += " " + classBreaks.getUnit();
        return valueText;
    }

    /**
     * Cell centre in the map's datum: latitude and longitude for WGS 84, x and y otherwise;
     * subgrid layers use the quadtree cell.
     */
    private String getCenterText(int cellIndex) {
        BufferedMapBeanx map = (BufferedMapBeanx) getParent();
        GeoDatum geoDatum = map.getGeoDatum();

        Geometry geo = this.geometry;
        if (isQuadtreeSubgridVelocitiesLayer)
            geo = this.quadtreeGeometry;
        if (geo == null)
            return "";
        GeoPoint cellCentre = geoDatum.create(GeometryUtils.getPoint(geo, cellIndex));
        boolean isGeoLayer = geoDatum == GeoDatum.WGS_1984;
        // No decimals for datums in meters, two otherwise, e.g. 52.1234 shows as 52.12.
        String pattern = geoDatum.isUsingMeters() ? "0" : "0.00";
        DecimalFormat df = new DecimalFormat(pattern);
        if (isGeoLayer)
            return "lat, long=" + df.format(cellCentre.getLatitude()) + ", " + df.format(cellCentre.getLongitude());
        return "x, y=" + df.format(cellCentre.getX()) + ", " + df.format(cellCentre.getY());
    }


    /**
     * Writes the cells that have a value and a polygon as a polygon shapefile with a dBASE table
     * beside it. Existing .shp, .dbf and .shx files are deleted first, and a failed delete throws.
     */
    public void writeShapeFile(File outputShapeFile, GeoDatum geoDatum, Function<String, String> namesMap) throws IOException {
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
            IntSet polygonIndices = getVisibleShapes(buffers);
            GeoMultiPoints polygons = getPolygons(geoDatum, polygonIndices);
            ShapeFileWriter.write(outputShapeFile, ShapeFileType.POLYGON, polygons);
            writeDbFile(outputDbfFile, polygonIndices, namesMap, buffers);
        }
    }

    /**
     * Collects the polygons of the chosen cells in the target datum, in cell order.
     */
    private GeoMultiPoints getPolygons(GeoDatum geoDatum, IntSet polygonIndices) {
        GeoMultiPoint[] exportPolygons = new GeoMultiPoint[polygonIndices.size()];
        EditableGeoMultiPoint geoPoints = getTempGeoMultiPoint();
        int index = 0;
        int cellIndexCount = geometry.size();
        for (int cellIndex = 0; cellIndex < cellIndexCount; cellIndex++) {
            if (!polygonIndices.contains(cellIndex))
                continue;
            GeoMultiPoint polygon = geometry.getPolygon(cellIndex, geoPoints);
            // A polygon returned in the scratch multipoint is closed and copied, since the scratch
            // is reused for the next cell.
            if (polygon == geoPoints) {
                geoPoints.closePolygon();
                polygon = geoPoints.toImmutable();
            }
            polygon = polygon.convert(geoDatum);
            exportPolygons[index++] = polygon;
        }
        assert index == exportPolygons.length;
        return new GeoMultiPoints(geoDatum, exportPolygons);
    }

    /**
     * One row per exported cell, in cell order: VALUE always, SHAPE_ID when a mapper is given,
     * DIRECTION, U and V only for coverages that exist. Text is ISO-8859-1 and dates use GMT.
     */
    private void writeDbFile(File file, IntSet cellNumbers, Function<String, String> shapeIdMapper,
                             Buffers buffers) throws IOException {
        try (DBaseFileWriter writer = new DBaseFileWriter(file, StandardCharsets.ISO_8859_1, TimeZoneUtils.GMT)) {
            writer.setRows(cellNumbers.size());

            // The column is at least 1 character wide, even when every mapped id is empty or null.
            DBaseColumn shapeIdColumn = shapeIdMapper == null ? null :
                writer.addCharacterColumn("SHAPE_ID", Math.max(getMaxShapeIdLength(cellNumbers, shapeIdMapper), 1));

            DBaseColumn valueColumn = writer.addNumericColumn("VALUE", 18, 4);
            DBaseColumn directionColumn = directionCoverage == null ? null : writer.addNumericColumn("DIRECTION", 18, 4);
            DBaseColumn uColumn = uCoverage == null ? null : writer.addNumericColumn("U", 18, 4);
            DBaseColumn vColumn = vCoverage == null ? null : writer.addNumericColumn("V", 18, 4);
            writer.writeHeader();

            int cellCount = geometry.size();
            for (int i = 0; i < cellCount; i++) {
                if(!cellNumbers.contains(i))
                    continue;

                writer.setDouble(valueColumn, getValue(i, 0, buffers));

                if (shapeIdColumn != null)
                    writer.setString(shapeIdColumn, shapeIdMapper.apply(geometry.getLabel(i)));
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

    /**
     * Longest mapped id over the exported cells; null ids count as zero length.
     */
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

    /**
     * A cell is exported when its value is not NaN and its polygon is not empty.
     */
    private IntSet getVisibleShapes(Buffers buffers) {
        EditableGeoMultiPoint tmpGeoPolygon = getTempGeoMultiPoint();
        IntSet numbers = new IntSet(geometry.size() / 64);
        int cellCount = geometry.size();
        for (int i = 0; i < cellCount; i++) {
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

    /**
     * Also moves the layer to pixel map group -1, out of the group that other layers share by
     * default.
     */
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

    /**
     * True when a visible layer still needs work in load(): its elevation layer loads, the loader
     * has not run, a coverage needs loading, or grid lines are missing.
     */
    public boolean isLoadRequired() throws Exception {
        if (!isVisible())
            return false;

        ElevationLayer tmpLocalDatumReferenceLayer = elevationLayer;
        if (tmpLocalDatumReferenceLayer instanceof LoadableLayer)
            if (((LoadableLayer)tmpLocalDatumReferenceLayer).isLoadRequired())
                return true;

        Coverage tmpCoverage = coverage;
        Coverage tmpDirectionCoverage = directionCoverage;
        Coverage tmpUCoverage = uCoverage;
        Coverage tmpVCoverage = vCoverage;

        // A loader whose result has not been applied yet still counts as pending until load()
        // stored it.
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
        // Polygon and line geometries need grid lines. Polygon geometries other than rectangular
        // grids also need cell centres, as createGridCellCenters builds them only for those.
        if ((geometryType.hasPolygons() || geometryType.hasLines()) && gridLines == null)
            return true;
        return !geometryType.isRectangularGrid() && geometryType.hasPolygons() && gridCellCenters == null;
    }

    /**
     * Loads in order: elevation layer, then either the one-shot loader or the current coverages,
     * then grid lines when they are needed.
     */
    public void load() throws Exception {
        ElevationLayer tmpLocalDatumReferenceLayer = elevationLayer;
        if (tmpLocalDatumReferenceLayer instanceof LoadableLayer)
            ((LoadableLayer)tmpLocalDatumReferenceLayer).load();

        Supplier<Coverage, Exception> tmpLoader = loader;
        if (tmpLoader != null) {
            // The result is handed to the event thread through loadedCoverage, and the loader is
            // dropped so it runs once.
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

        if (gridLineColor == null)
            return;
        if (!isLoadGridLinesRequired())
            return;

        // Built into locals and published by single volatile writes, so a painter never sees
        // half-built lines.
        GeoMultiPoints tmpGridLines = createGridLines();
        GeoMultiPoint tmpGridCellCenters = createGridCellCenters();

        gridLines = tmpGridLines;
        gridCellCenters = tmpGridCellCenters;

        ImageCache tmpGridLinesImage = gridLinesImage;
        if (tmpGridLinesImage != null)
            tmpGridLinesImage.markDirty();
    }

    /**
     * Draws the labels of cells with a label, a value and an on-screen centre, at priorities 0 to
     * 14 in positive and negative form; paintLabel skips labels already painted, so priority 0
     * running twice does not draw twice.
     */
    public void paintLabels(Graphics2D g) {
        if (labels == null)
            return;
        Geometry tmpGeometry = geometry;
        if (tmpGeometry == null)
            return;
        // Labels must match the cells one to one.
        if (tmpGeometry.size() != labels.length)
            return;

        try (Buffers buffers = Buffers.get(identityKey, projectionKey, geometryKey, disposed)) {
            if (buffers.valueBufferDirty)
                readCoverages(buffers);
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

            Arrays.fill(buffers.labelPainted, false);
            validateCellCentrePixelCoordinates(buffers);

            // paint per priority level, each level once positive and once negative
            for (int priority = 0; priority < 15; priority++) {
                // Each priority runs positive first, then negative.
                paintLabels(g, priority, buffers);
                paintLabels(g, -priority, buffers);
            }
        }
    }

    public boolean isLabelsVisible() {
        return labelsVisible;
    }

    /**
     * Repaints the map so the change shows at once; without a parent only the flag changes.
     */
    public void setLabelsVisible(boolean labelsVisible) {
        this.labelsVisible = labelsVisible;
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
        // Classes go from last to first.
        for (int c = tmpClassBreaks.size() - 1; c >= 0; c--)
            paintLabels(g, priority, c, buffers);
    }

    /**
     * Labels of cells with a NaN value, skipped when the missing value colour has alpha 0.
     */
    private void paintMissingValueLabels(Graphics g, int priority, Buffers buffers) {
        FontMetrics fontMetrics = getFontMetrics(g.getFont());
        ClassBreaks tmpClassBreaks = classBreaks;
        if ((tmpClassBreaks.getMissingValueRgb() & 0xff000000) == 0)
            return;

        int symbolSizeIndex = 0;
        int[] tmpCircleIndices = circleIndices;
        CircleBitmapMaskFactory tmpCircleBitmapMaskFactory = circleBitmapMaskFactory;
        CircleBitmapMaskFactory tmpBackGroundCircleBitmapMaskFactory = backGroundCircleBitmapMaskFactory;
        ArrowBitmapMaskFactory tmpArrowBitmapMaskFactory = arrowBitmapMaskFactory;

        int cellCount = geometry.size();
        for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
            if (labels[cellIndex] == null)
                continue;
            float value = getValue(cellIndex, 0, buffers);
            if (!Float.isNaN(value))
                continue;

            // Per-cell symbol sizes replace the class size when the index array matches the cell
            // count.
            if (tmpCircleIndices != null && tmpCircleIndices.length == cellCount)
                symbolSizeIndex = tmpCircleIndices[cellIndex];
            int symbolSize = getSymbolSize(tmpCircleBitmapMaskFactory, tmpBackGroundCircleBitmapMaskFactory,
                                           tmpArrowBitmapMaskFactory, symbolSizeIndex);
            paintLabel(g, priority, fontMetrics, symbolSize, cellIndex, buffers);
        }
    }

    /**
     * Labels of cells whose value lies in one class, skipped when the class colour has alpha 0;
     * the symbol size lets the label avoid the symbol.
     */
    private void paintLabels(Graphics g, int priority, int classIndex, Buffers buffers) {
        FontMetrics fontMetrics = getFontMetrics(g.getFont());
        ClassBreaks tmpClassBreaks = classBreaks;
        float tmpLowerValue = tmpClassBreaks.getLowerValue(classIndex);
        float tmpUpperValue = tmpClassBreaks.getUpperValue(classIndex);
        if ((tmpClassBreaks.getRgbColor(classIndex) & 0xff000000) == 0)
            return;

        String[] tmpLabels = labels;
        int[] tmpCircleIndices = circleIndices;
        CircleBitmapMaskFactory tmpCircleBitmapMaskFactory = circleBitmapMaskFactory;
        CircleBitmapMaskFactory tmpBackGroundCircleBitmapMaskFactory = backGroundCircleBitmapMaskFactory;
        ArrowBitmapMaskFactory tmpArrowBitmapMaskFactory = arrowBitmapMaskFactory;

        int symbolSizeIndex = tmpClassBreaks.isSymbolSizeDefined() ? classIndex : 0;
        int cellCount = geometry.size();
        for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
            if (tmpLabels[cellIndex] == null)
                continue;

            float value = getValue(cellIndex, 0, buffers);
            if (Float.isNaN(value))
                continue;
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

    /**
     * Width of the symbol a label must avoid: background circle, else circle, else arrow at angle
     * 0, else 0.
     */
    private static int getSymbolSize(CircleBitmapMaskFactory circleBitmapMaskFactory,
                                     CircleBitmapMaskFactory backGroundCircleBitmapMaskFactory,
                                     ArrowBitmapMaskFactory arrowBitmapMaskFactory, int symbolSizeIndex) {
        if (backGroundCircleBitmapMaskFactory != null)
            return backGroundCircleBitmapMaskFactory.getMask(symbolSizeIndex).getWidth();
        if (circleBitmapMaskFactory != null)
            return circleBitmapMaskFactory.getMask(symbolSizeIndex).getWidth();
        if (arrowBitmapMaskFactory != null)
            return arrowBitmapMaskFactory.getMask(symbolSizeIndex, 0).getWidth();
        return 0;
    }

    /**
     * Paints one label next to its cell centre unless it was already painted in this pass or the
     * centre is off screen. Sizes are measured once and cached until labels change.
     */
    private void paintLabel(Graphics g, int priority, FontMetrics fontMetrics, int symbolSize, int cellIndex,
                            Buffers buffers) {
        if (buffers.labelPainted[cellIndex])
            return;

        int pixelX = buffers.cellCenterPixelX[cellIndex];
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
        if (centerLabels)
            pixelX -= buffers.labelWidths[cellIndex] / 2;

        boolean labelPainted = LabelPaintUtils.paint(
            g, pixelX, pixelY, priority, symbolSize, declutterer, fontMetrics,
            label, buffers.labelWidths[cellIndex], buffers.labelHeights[cellIndex], 0,
            PredefinedColor.TEXT.getColor(), PredefinedColor.MAP_LABEL_BACKGROUND.getColor(), null);
        // A label the declutterer rejects may still be painted at a later priority.
        buffers.labelPainted[cellIndex] = labelPainted;
    }

    /**
     * Draws contour lines and their labels into the temporary image and copies it to the graphics;
     * nothing happens without contours.
     */
    private void paintContourLinesWithLabels(Graphics2D g) {
        GeoMultiPoint[] contourLines = getContours();
        if (contourLines.length == 0)
            return;

        ImageCache tmpTemporaryImage = temporaryImage;
        tmpTemporaryImage.validate(bitmapWidth, bitmapHeight, null);

        BufferedImage tmpBufferedImage = (BufferedImage)tmpTemporaryImage.getImage();
        tmpBufferedImage.setAccelerationPriority(0);
        int[] pixelData = ((DataBufferInt)tmpBufferedImage.getRaster().getDataBuffer()).getData();

        Graphics2D gr = tmpBufferedImage.createGraphics();
        try {
            gr.setBackground(ColorUtils.TRANSPARENT_COLOR);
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

    /**
     * Ensures the painter's buffers can hold every line before drawing any of them.
     */
    private void paintContourLines(Graphics2D gr, GeoMultiPoint[] contourLines) {
        ShapePainter tmpShapePainter = shapePainter;
        for (GeoMultiPoint contourLine : contourLines)
            tmpShapePainter.ensureBufferCapacity(contourLine);
        tmpShapePainter.resetColor();

        int rgb = contourColor.getRGB();
        for (GeoMultiPoint contourLine : contourLines)
            tmpShapePainter.paintShape(gr, null, this, contourLine, ShapeType.LINE, rgb, 0, null, 10, 0, 1);
    }

    /**
     * Labels are painted from last to first with the text background colour behind them;
     * afterwards every pixel of exactly that colour becomes transparent.
     */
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
            // Any pixel in the text background colour turns transparent, whether a label or a line
            // put it there.
            if (pixelData[offset] == textBackgroundRgb)
                pixelData[offset] = 0;
        }
    }

    public void setDeclutterer(Declutterer declutterer) {
        this.declutterer = declutterer;
    }

    /**
     * True when any layer has a rectangular grid geometry.
     */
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

    /**
     * Line geometries count as points when their first vertex has an x coordinate.
     */
    public static boolean containsPoints(CoverageLayer[] layers) {
        for (CoverageLayer layer : layers) {
            if (layer.geometry != null) {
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

    /**
     * Geographic point under the mouse from the layers, searched from last to first, taking the
     * first that finds a cell. The z adds the pixel elevation to the cell's z; null when no layer
     * has a cell there.
     */
    public static GeoPoint getGeoPoint(CoverageLayer[] layers, int mouseX, int mouseY) {
        for (int i = layers.length - 1; i >= 0; i--) {
            CoverageLayer layer = layers[i];
            int cell = layer.getCellIndexAtXY(mouseX, mouseY);
            if (cell == -1)
                continue;

            Geometry geometry = layer.geometry;
            if (layer.isQuadtreeSubgridVelocitiesLayer)
                geometry = layer.quadtreeGeometry;

            // provide hint with last found cell
            if (geometry instanceof QuadrilateralGridGeometry)
                ((QuadrilateralGridGeometry)geometry).setLastFoundCell(cell);

            if (geometry != null) {
                double x = geometry.getX(cell);
                double y = geometry.getY(cell);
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

	/**
	 * Contour lines for the group. Only the first layer computes them, from a half-resolution
	 * value image of all sharing layers, and caches them in its buffers; others return an empty
	 * array.
	 */
	public GeoMultiPoint[] getContours() {
		if (contourColor == null) {
			return GeoMultiPoint.clasz.emptyArray();
		}
		if (contourValues == null) {
			return GeoMultiPoint.clasz.emptyArray();
		}
		if (getFirstLayer() != this) {
			return GeoMultiPoint.clasz.emptyArray();
		}
		checkPartlyDirtyCanBeFixed();
		try (Buffers buffers = Buffers.get(identityKey, projectionKey, geometryKey, disposed)) {
			GeoMultiPoint[] contours = buffers.contours;
			if (contours != null) {
				return ObjectUtils.unsafe(contours);
			}
			// contours are computed on a grid with half the bitmap resolution in both directions
			int pixelCountHalf = bitmapWidth * bitmapHeight / 4;
			// A quarter of the pixels, e.g. 800 by 600 gives 120,000 values.
			if (buffers.contoursPixelValueBuffer.length != pixelCountHalf) {
				buffers.contoursPixelValueBuffer = new double[pixelCountHalf];
			}
			updateContourPixelValuesBuffer(buffers.contoursPixelValueBuffer);
			double[] values = new double[contourValues.length];
			boolean hasNaN = DoubleArrayUtils.containsNaN(buffers.contoursPixelValueBuffer);
			for (int i = 0; i < contourValues.length; i++) {
				double value = contourValues[i];
				// When the value image holds NaN, a contour level of exactly 0 is replaced by
				// Double.MIN_NORMAL before contouring.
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
	 * Fills the half-resolution image with NaN and lets each sharing layer that needs a pixel map
	 * write its values, from the last component to the first, so earlier components write last.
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
	 * Finds sharing layers whose last map or contour update ran before their values were readable.
	 * When their values are now readable, the first layer's map, distances and contours are
	 * invalidated so the next call rebuilds them.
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
						// Layers whose values are still unreadable keep their partly dirty flags
						// for a later try.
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

	/**
	 * Writes this layer's values into the half-resolution image; when values are not yet readable,
	 * the buffers are flagged partly dirty so checkPartlyDirtyCanBeFixed can trigger a rebuild
	 * later.
	 */
	private void updateContourPixelValuesBuffer(double[] pixelValueHalfWidthBuffer, int[] pixelToCellIndexMap, long[] pixelCellCenterDistances) {
		if (pixelExtentDirty) {
			updatePixelExtent(pixelToCellIndexMap);
		}
		if (minPixelX > maxPixelX) {
			return;
		}
		try (Buffers buffers = Buffers.get(identityKey, projectionKey, geometryKey, disposed)) {
			if (buffers.valueBufferDirty) {
				readCoveragesInterruptible(buffers);
			}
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
	 * Takes every even row and even pixel index of this layer's box and stores the u/v magnitude
	 * at (x/2, y/2). Example with width 800: pixel (10, 4) lands at 2 * 400 + 5 = 805.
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
		int lastIndex = -1;
		for (int y = minPixelY; y <= maxPixelY; y++) {
			if (y % 2 == 0) {
				int startIndex = y * bitmapWidth;
				int endIndex = startIndex + maxPixelX;
				for (int pixelIndex = startIndex + minPixelX; pixelIndex <= endIndex; pixelIndex++) {
					if (pixelIndex % 2 == 0) {
						int index = pixelToCellIndexMap[pixelIndex];
						if (pixelToCellIndexMapOffset <= index) {
							if (index < pixelToCellIndexMapNextLayerOffset) {
								if (index != lastIndex) {
									int uvIndex = index - pixelToCellIndexMapOffset;
									float u = uValues[uvIndex];
									float v = vValues[uvIndex];
									value = Math.sqrt(u * u + v * v);
								}
								int imageY = pixelIndex / bitmapWidth;
								int imageX = pixelIndex % bitmapWidth;
								int pixelValueIndex = imageY / 2 * (bitmapWidth / 2) + imageX / 2;
								if (pixelValueIndex < pixelValueHalfWidthBuffer.length) {
									pixelValueHalfWidthBuffer[pixelValueIndex] = value;
									lastIndex = index;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Same sampling as the u/v variant with single values, using distance-corrected values when a
	 * distance map exists; NaN values are not written, so those entries stay NaN.
	 */
	private void updateContourPixelSingleValues(double[] pixelValueHalfWidthBuffer, int[] pixelToCellIndexMap, long[] pixelCellCenterDistances, Buffers buffers) {
		float[] values = buffers.valueBuffer;
		int pixelToCellIndexMapOffset = this.pixelToCellIndexMapOffset;
		int pixelToCellIndexMapNextLayerOffset = this.pixelToCellIndexMapNextLayerOffset;
		int bitmapWidth = this.bitmapWidth;
		int minPixelX = this.minPixelX;
		int maxPixelX = this.maxPixelX;
		int minPixelY = this.minPixelY;
		int maxPixelY = this.maxPixelY;
		for (int y = minPixelY; y <= maxPixelY; y++) {
			if (y % 2 == 0) {
				int startIndex = y * bitmapWidth;
				int endIndex = startIndex + maxPixelX;
				for (int pixelIndex = startIndex + minPixelX; pixelIndex <= endIndex; pixelIndex++) {
					if (pixelIndex % 2 == 0) {
						int index = pixelToCellIndexMap[pixelIndex];
						if (pixelToCellIndexMapOffset <= index) {
							if (index < pixelToCellIndexMapNextLayerOffset) {
								long distance = pixelCellCenterDistances == null ? 0 : pixelCellCenterDistances[pixelIndex];
								float value = PixelCellCenterDistancesCalculator.getValue(pixelToCellIndexMap, distance, values, pixelToCellIndexMapOffset, pixelToCellIndexMapNextLayerOffset, bitmapWidth, pixelIndex, index - pixelToCellIndexMapOffset);
								if (value == value) {
									int imageY = pixelIndex / bitmapWidth;
									int imageX = pixelIndex % bitmapWidth;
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

	/**
	 * This layer always needs a temporary image.
	 */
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
	 * -1, and a visibility threshold other than -1 all give TRANSLUCENT. Only when none applies is
	 * the result BITMASK.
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
		if (redGreenBlueVisibilityThreshold != -1) {
			return Transparency.TRANSLUCENT;
		}
		return Transparency.BITMASK;
	}

	/**
	 * Circles are drawn for layers without arrows that have missing polygons, which includes every
	 * geometry without polygons.
	 */
	private boolean hasCircles() {
		return !hasArrows & anyPolygonMissing;
	}

	public void setContourColor(Color contourColor) {
		this.contourColor = contourColor;
	}

	public void setContourLabels(String[] contourLabels) {
		this.contourLabels = contourLabels;
	}

	/**
	 * Contours for the new levels are recomputed by the first layer on next use.
	 */
	public void setContourValues(float[] contourValues) {
		this.contourValues = contourValues;
		try (Buffers buffers = getParent() == null ? null : Buffers.getExisting(getFirstLayer().identityKey)) {
			if (buffers != null) {
				buffers.contours = null;
			}
		}
	}

	/**
	 * Contours of all layers joined; only first layers of their groups contribute.
	 */
	public static GeoMultiPoint[] getContours(CoverageLayer[] layers) {
		GeoMultiPoint[][] contours = new GeoMultiPoint[layers.length][];
		for (int i = 0; i < layers.length; i++) {
			contours[i] = layers[i].getContours();
		}
		return GeoMultiPoint.clasz.join(contours);
	}

	/**
	 * Contour values of every layer that produced contours, joined in layer order; other layers
	 * contribute none.
	 */
	public static float[] getContourValues(CoverageLayer[] layers) {
		float[][] values = new float[layers.length][];
		for (int i = 0; i < layers.length; i++) {
			values[i] = layers[i].getContours().length == 0 ? Clasz.floats.emptyArray() : layers[i].contourValues;
		}
		return FloatArrayUtils.join(values);
	}

	/**
	 * True when any layer has contour levels set, whether or not contours were produced.
	 */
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

	/**
	 * Grid lines of every layer with a grid geometry, joined in WGS 84.
	 */
	public static GeoMultiPoints getGridLines(CoverageLayer[] layers) {
		GeoMultiPoint[][] gridLines = Clasz.get(GeoMultiPoint[].class).newArrayFromMapped(layers, layer -> gridLines(layer));
		return new GeoMultiPoints(GeoDatum.WGS_1984, GeoMultiPoint.clasz.join(gridLines));
	}

	public static GeoMultiPoints getGridCellPolygons(CoverageLayer[] layers) {
		GeoMultiPoint[][] polygons = Clasz.get(GeoMultiPoint[].class).newArrayFromMapped(layers, layer -> gridCellPolygons(layer));
		return new GeoMultiPoints(GeoDatum.WGS_1984, GeoMultiPoint.clasz.join(polygons));
	}

	/**
	 * New layer with this one's class breaks, styling, loader and pending loaded coverage, plus
	 * the coverage when set; it gets its own identity and therefore its own buffers.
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
	 * Approximate size of this layer's own arrays and coverages; buffers are sized separately.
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
	 * Fills one elevation per bitmap pixel from this layer's values through the shared map, NaN
	 * where no cell of this layer lies. Returns false when there is no geometry, no value
	 * coverage, or the values are not yet readable.
	 */
	@Override
	public boolean readPixelZValues(float[] zValues) {
		Coverage tmpLoadedCoverage = LOADED_COVERAGE.getAndSet(this, null);
		if (tmpLoadedCoverage != null) {
			setCoverage(tmpLoadedCoverage);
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

	/**
	 * Copies the cell values as water levels; false when there is no geometry or value coverage,
	 * or the values are not yet readable.
	 */
	@Override
	public boolean readQuadtreeWaterLevelValues(float[] waterLevels) {
		if (!isQuadtreeWaterLevelsLayer) {
			throw new IllegalStateException("CoverageLayer.readQuadtreeWaterLevelValues should only be called for QuadtreeWaterLevelsLayers.");
		}
		Coverage tmpLoadedCoverage = LOADED_COVERAGE.getAndSet(this, null);
		if (tmpLoadedCoverage != null) {
			setCoverage(tmpLoadedCoverage);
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
	 * Computes per-pixel velocities from elevations, water levels, flow links and cell extents.
	 * All per-pixel arrays are reallocated together when the bitmap size changes.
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
		buffers.pixelUVBufferDirty = false;
	}

    /**
     * Range over all layers, skipping NaN bounds; EMPTY when no layer plotted a value.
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
     * Side effect: a coverage loaded into loadedCoverage is cleared, then applied here before the
     * check. A map is needed only for polygon geometry with class breaks, a red coverage or a
     * contour colour.
     */
    public boolean isPixelMapRequired() {
        Coverage tmpLoadedCoverage = LOADED_COVERAGE.getAndSet(this, null);
        if (tmpLoadedCoverage != null) {
            setCoverage(tmpLoadedCoverage);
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

    /**
     * Returns the shared map of this layer's group, rebuilding it when dirty. Sharing layers are
     * visited in component order and each gets the next range, starting at 1: e.g. 100 cells take
     * 1 to 100 and the next layer starts at 101. Later layers overwrite earlier entries where they
     * cover the same pixels.
     */
    public int[] getPixelToCellIndexMap() {
        final BufferedMapBeanx parent = (BufferedMapBeanx) getParent();
        final Projection projection = parent.getProjection();
        final CoverageLayer firstLayer = getFirstLayer();

        checkPartlyDirtyCanBeFixed();
        try (Buffers buffers = Buffers.get(firstLayer.identityKey, firstLayer.projectionKey,
                firstLayer.geometryKey, firstLayer.disposed)) {

            // A view of another size needs a new map and new distances.
            if (buffers.pixelToCellIndexMap.length != projection.getWidth() * projection.getHeight()) {
                buffers.pixelToCellIndexMap = new int[projection.getWidth() * projection.getHeight()];
                buffers.pixelToCellIndexMapDirty = true;
                buffers.pixelCellCenterDistancesDirty = true;
                buffers.contours = null;
            }

            if (!buffers.pixelToCellIndexMapDirty) return buffers.pixelToCellIndexMap;
            buffers.pixelToCellIndexMapDirty = false;

            IntArrayUtils.clear(buffers.pixelToCellIndexMap);
            int nextLayerOffset = 1;
            boolean bridgeSinglePixelGaps = false;
            for (int i = 0, n = parent.getComponentCount(); i < n; ++i) {
                Layer child = (Layer) parent.getComponent(i);
                if (!(child instanceof CoverageLayer)) continue;
                CoverageLayer coverageLayer = (CoverageLayer) child;
                if (coverageLayer.pixelMapIndex != pixelMapIndex) continue;
                if (!coverageLayer.isPixelMapRequired()) continue;

                bridgeSinglePixelGaps |= coverageLayer.isBridgeSinglePixelGapsRequired();

                // A layer without its own temporary image borrows this one's for the update and
                // gives it back in the finally block.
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
            // Gaps are bridged once, after all layers wrote their ranges.
            if (bridgeSinglePixelGaps)
                GridUtils.bridgeSmallGaps(projection.getWidth(), projection.getHeight(), buffers.pixelToCellIndexMap);

            return buffers.pixelToCellIndexMap;
        }
    }

    /**
     * Counts the pixels of the shared map that lie in this layer's range; it counts pixels, not
     * distinct cells.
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
     * Per-pixel distances to cell centres, computed from the shared map when it or the view
     * changed.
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

            if (!buffers.pixelCellCenterDistancesDirty) return buffers.pixelCellCenterDistances;

            PixelCellCenterDistancesCalculator.calculate(getPixelToCellIndexMap(), buffers.pixelCellCenterDistances,
                    projection.getWidth(), projection.getHeight());

            buffers.pixelCellCenterDistancesDirty = false;
            return buffers.pixelCellCenterDistances;
        }
    }

    /**
     * Claims this layer's range from the given offset and returns the next one; without a geometry
     * one entry is still reserved. Only polygon geometries with a coverage write pixels,
     * rectangular grids by interpolation, others by painting polygons.
     */
    private int updatePixelMap(int[] pixelToCellIndexMap, int pixelMapOffset) {
        assert WindowUtils.getContainingWindow(this) == null || ThreadUtils.isEventDispatchThread();

        pixelExtentDirty = true;
        anyCellInsideMapExtent = false;
        pixelToCellIndexMapOffset = pixelMapOffset;
        pixelToCellIndexMapNextLayerOffset = pixelMapOffset + (geometry == null ? 1 : geometry.size());

        if (geometry == null) return pixelToCellIndexMapNextLayerOffset;
        if (coverage == null && uCoverage == null && redCoverage == null) return pixelToCellIndexMapNextLayerOffset;

        if (!geometry.getType().hasPolygons()) return pixelToCellIndexMapNextLayerOffset;

        try (Buffers buffers = Buffers.get(identityKey, projectionKey, geometryKey, disposed)) {
            if (buffers.valueBufferDirty) readCoveragesInterruptible(buffers);
            // valueBufferDirty means the valueBuffer was not filled, so we are partly dirty
            buffers.pixelToCellIndexMapPartlyDirty = buffers.valueBufferDirty;
            // With unreadable values nothing is written and the buffers stay partly dirty, so a
            // later check triggers a rebuild.
            if (buffers.valueBufferDirty) return pixelToCellIndexMapNextLayerOffset;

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
     * The sharing layer with the highest component index; it owns the group's map, distances and
     * contours. Throws when none is found.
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
     * Global WGS 84 rectangular grids wider than 359 degrees and all other polygon geometries get
     * single-pixel gaps bridged in the map.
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


    private static GeoMultiPoint[] gridCellPolygons(CoverageLayer layer) throws RuntimeException {
        final Geometry geometry = layer.geometry;
        if (geometry == null) return null;
        if (!geometry.getType().isGrid()) return null;
        return GeometryUtils.getPolygons(geometry, GeoDatum.WGS_1984).toArray();
    }

    private static GeoMultiPoint[] gridLines(CoverageLayer layer) throws RuntimeException {
        final Geometry geometry = layer.geometry;
        if (geometry == null) return null;
        if (!geometry.getType().isGrid()) return null;
        return GeometryUtils.getGridLines(geometry, GeoDatum.WGS_1984).toArray();
    }

    /**
     * Per-layer arrays and dirty flags, kept in a static cache by owner identity and put back with
     * their size on close; use them in try-with-resources.
     */
    private static final class Buffers implements MemorySizeProvider, AutoCloseable {
        private static final Clasz<Buffers> clasz = Clasz.get(Buffers.class);

        /**
         * Buffers by owner identity.
         */
        private static final Cache<Long, Buffers> CACHE = new Cache<>();
        /**
         * Disposed identities with the projection and geometry keys their buffers were computed
         * for; ordered by identity, so dispose drops the lowest key first.
         */
        private static final ConcurrentSkipListMap<Long, Box<ProjectionKey, Key>> DISPOSED_IDENTITIES = new ConcurrentSkipListMap<>();
        /**
         * Changed when buffers are recycled for another layer; close() stores them under the new
         * owner.
         */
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
        /**
         * Half-resolution value image of the group, used only by the first layer.
         */
        private double[] contoursPixelValueBuffer = Clasz.doubles.emptyArray();
        /**
         * Cached contours; null means they must be recomputed.
         */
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
        /**
         * Starts false; getPixelToCellIndexMap sets it when the empty map is first resized to the
         * view.
         */
        private boolean pixelToCellIndexMapDirty = false;
        /**
         * Set when the map was built while values were unreadable, so some cells are missing.
         */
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
        /**
         * Cleared only after a complete read of every coverage.
         */
        private boolean valueBufferDirty = true;

        /**
         * Cached buffers of one identity, or null; in try-with-resources a null resource is not
         * closed.
         */
        public static Buffers getExisting(long layerIdentity) {
            return CACHE.get(layerIdentity);
        }

        /**
         * Finds buffers for a layer: its own, then a disposed layer's with the same projection and
         * geometry, then one with the same bitmap size and geometry, then any disposed one, else
         * new. The result is assigned to the caller with the given keys.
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

            buffers.ownerIdentity = layerIdentity;
            buffers.geometryKey = geometryKey;
            buffers.projectionKey = projectionKey;
            return buffers;
        }

        /**
         * Takes the first disposed identity the selector accepts. Removing it from
         * DISPOSED_IDENTITIES first means two callers cannot both take the same buffers. Recycled
         * buffers keep their arrays but every derived result is marked dirty.
         */
        private static Buffers getRecycled(BiPredicate<ProjectionKey, Key, Error> disposedIdentitySelector, boolean resetPixelDimensionDependentBuffers) {
            for (Map.Entry<Long, Box<ProjectionKey, Key>> entry : DISPOSED_IDENTITIES.entrySet()) {
                Box<ProjectionKey, Key> objects = entry.getValue();
                if (!disposedIdentitySelector.test(objects.getObject0(), objects.getObject1())) continue;
                Long key = entry.getKey();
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
                // All callers pass true, so recycled buffers always rebuild the pixel map and
                // distances.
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

        /**
         * Puts the buffers back under their owner with their current memory size.
         */
        @Override
        public void close() {
            CACHE.cache(ownerIdentity, this, getMemorySize());
        }
    }
}
