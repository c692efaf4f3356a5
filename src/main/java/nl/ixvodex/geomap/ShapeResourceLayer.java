/*
 * Draws the shapes of a tiled AttributedShapesResource as an OpenMap layer configured from
 * properties under one prefix, and also supplies their labels, tool tips, legend icon and
 * per-shape index colors. setProperties parses styling and registers with the resource every
 * attribute the layer will read. Each paint then records the visible lat/lon window through
 * updateShapes, while isLoadRequired, load, isUpdateCacheRequired and updateCache pull tiles for
 * that window into parallel per-tile arrays and derive per-shape colors from class breaks and
 * time-visibility periods. Shapes are addressed either by tile slot or by a flat index that runs
 * through the non-null tile slots in order. setShapePainter must be called before painting, and
 * the class-break and date setters must be called before setProperties so that their attributes
 * are requested.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.Layer;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.layer.util.LayerUtils;
import com.bbn.openmap.proj.Projection;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.Icon;

import nl.ixvodex.fews.common.colors.PredefinedColor;
import nl.ixvodex.util.ArrayConversionUtils;
import nl.ixvodex.util.AttributedShapes;
import nl.ixvodex.util.AttributedShapesResource;
import nl.ixvodex.util.BufferedImageIcon;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.ColorUtils;
import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.Duplicable;
import nl.ixvodex.util.EditableColor;
import nl.ixvodex.util.ElapsedTime;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.IconUtils;
import nl.ixvodex.util.ImageCache;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Selectable;
import nl.ixvodex.util.ShapeType;
import nl.ixvodex.util.SortUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.TimeConsumer;
import nl.ixvodex.util.TimeSet;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.VersionProvider;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;
import nl.ixvodex.util.swing.BallIcons;
import nl.ixvodex.util.swing.BlankIcon;
import nl.ixvodex.util.swing.LinePattern;
import nl.ixvodex.util.swing.SwingUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The arrays sized in the constructor are parallel by tile slot: entry i of each describes the
 * AttributedShapes held in shapes[i], and the per-shape arrays inside them follow that tile's
 * shape order. shapeModificationTime[i] records the tile version the derived arrays were built
 * from, so load rebuilds them only when the resource hands out a changed tile.
 */
public class ShapeResourceLayer extends Layer implements LayerPainter, LabelPainter, StaticLayer, Disposable,
		Selectable, Duplicable<ShapeResourceLayer>, ShapePainterConsumer, DecluttererConsumer, ClassBreaksLayer,
		IndexColorPainter, IndexShapePainter, IndexToolTipGenerator, OptionalToolTips, LegendLayer, LoadableLayer,
		CachedLayer, TimeConsumer, VersionProvider, TemporaryImageConsumer {
	public static final Clasz<ShapeResourceLayer> clasz = Clasz.get(ShapeResourceLayer.class);
	private static final Logger log = LogManager.getLogger();

	/**
	 * Both maps are keyed by property prefix, so every layer created with the same prefix,
	 * duplicates included, receives the same EditableColor, and a color edited on one of them
	 * shows on all. parseLineColor and parseFillColor decide when an existing entry is reused.
	 */
	private static final Map<String, EditableColor> sharedLineColors = new ConcurrentHashMap<String, EditableColor>();
	private static final Map<String, EditableColor> sharedFillColors = new ConcurrentHashMap<String, EditableColor>();

	private final AttributedShapesResource resource;
	private final String fileName;
	/**
	 * Set from the .pointImageFile property; when present, initPointImage draws this file instead
	 * of an oval of pointSize pixels.
	 */
	private File pointImageFile = null;
	private ShapeType shapeType = null;
	/**
	 * Configured scale denominators are stored as reciprocals so they compare directly with scale.
	 * setProperties requires them to be ascending after inversion, so the configured denominators
	 * must be listed from large to small; for example, "100000 50000" becomes 0.00001, 0.00002.
	 */
	private double[] scales = null;
	/**
	 * Line widths paired one to one with scales; projectionChanged interpolates between them to
	 * set lineWidth for the current scale.
	 */
	private double[] scalesLineWidths = null;
	/**
	 * scale is the reciprocal of the projection scale held in invertedScale, so a larger scale
	 * means zoomed further in; both start at 1 until the first projectionChanged.
	 */
	private double scale = 1;
	private double invertedScale = 1;
	private float lineWidth = 1;
	private LinePattern linePattern = LinePattern.NONE;
	private float lineDashLength = 20;
	private float lineDotLength = 3;
	private float lineGapLength = 10;
	/**
	 * Rebuilt by updateStroke whenever lineWidth or the dash settings change; paint installs it on
	 * the graphics before drawing.
	 */
	private Stroke stroke = new BasicStroke(1);
	/**
	 * A null color means that part is not drawn. updateShapes sets fillColor to null for lines and
	 * drops lineColor when it equals the fill color.
	 */
	private EditableColor lineColor = null;
	private EditableColor fillColor = null;
	/**
	 * Created only by initPointImage for point layers without a point image file; its setRGB
	 * redraws the point image.
	 */
	private EditableColor pointColor = null;
	/**
	 * Colors used when the legend icon was last drawn, compared by iconDirty to detect that the
	 * line or fill color has been edited since.
	 */
	private final EditableColor iconFillColor = new EditableColor(PredefinedColor.SHAPE_ICON_FILL.getColor());
	private final EditableColor iconLineColor = new EditableColor(PredefinedColor.SHAPE_ICON_LINE.getColor());
	/**
	 * A fully transparent 15 by 15 image that getImage hands out for point shapes outside their
	 * visibility period, so hidden points still have an image entry.
	 */
	private final BufferedImage transparentImage =
			IconUtils.toBufferedImage(IconUtils.createRectangleIcon(ColorUtils.TRANSPARENT_COLOR, ColorUtils.TRANSPARENT_COLOR, 15, 15));
	private int pointSize = 3;
	/**
	 * One slot per tile of the resource, maxTileCount slots in all. A null slot means no shapes
	 * are held for that tile: not loaded yet, cleared when hidden or out of scale, or known to
	 * have no data in the window.
	 */
	private final AttributedShapes[] shapes;
	/**
	 * Per-tile, per-shape RGB values taken from the class breaks, or null when no colored class
	 * breaks or no attribute apply.
	 */
	private final int[][] classBreakColors;
	private final BufferedImage[][] classBreakImages;
	/**
	 * Colors actually handed to the painter for the current time. Without visibility periods these
	 * are the classBreakColors arrays themselves; with periods they are separate arrays in which a
	 * shape outside its period holds 0.
	 */
	private final int[][] currentTimeLineColors;
	private final int[][] currentTimeFillColors;
	/**
	 * Per-shape point images for the current time, built the same way as the current-time colors,
	 * with transparentImage for hidden points.
	 */
	private final BufferedImage[][] currentTimePointImages;
	/**
	 * Per-shape visibility period for each tile, or null when the tile has no time filter. An end
	 * time is stored as the exclusive end minus one millisecond.
	 */
	private final Period[][] shapeVisibilityPeriods;
	/**
	 * Modification time of the tile from which the derived arrays were last built. It starts at 0,
	 * so the first loaded tile with a different time triggers the build.
	 */
	private final long[] shapeModificationTime;
	/**
	 * Geographic label anchor per shape, filled when a new tile enters its slot and labels are not
	 * placed along lines; NaN entries are skipped when painting.
	 */
	private final double[][] labelLocationLats;
	private final double[][] labelLocationLongs;
	private BufferedImage pointImage = null;
	/**
	 * Reciprocal scale bounds: the layer is drawn while minScale <= scale <= maxScale, and the
	 * infinite defaults make every scale visible.
	 */
	private double minScale = Double.NEGATIVE_INFINITY;
	private double maxScale = Double.POSITIVE_INFINITY;
	private ShapeLabelGenerator labelGenerator = null;
	/**
	 * Reused between label passes and grown to the largest tile size, so a pass does not allocate
	 * a new array each time.
	 */
	private boolean[] labelPaintedBuffer = null;
	private ShapeLabelGenerator toolTipGenerator = null;
	private ShapeLabelGenerator selectByMapItemLocationIdGenerator = null;
	private ShapeLabelGenerator selectByMapItemAttributeEqualsTextGenerator = null;
	private String prefix = null;
	private Properties properties = null;
	private ClassBreaks classBreaks = null;
	private String classBreakAttributeName = null;
	private String startDateTimeAttributeName = null;
	private String endDateTimeAttributeName = null;
	private FastDateFormat dateFormat = null;
	private LayerGroup layerGroup = null;
	private ShapePainter shapePainter = null;
	private Declutterer declutterer = null;
	private FontMetrics fontMetrics = null;
	/**
	 * Maps label text to its string bounds under labelFont; getLabelBounds empties it once it
	 * holds more than 10000 entries.
	 */
	private final Map<String, Rectangle2D> fontMetricsCache = new HashMap<String, Rectangle2D>();
	/**
	 * Visible geographic window set by updateShapes. NaN means the window is unknown; the load and
	 * cache methods then do nothing unless a shape type or tool tip load was requested. volatile
	 * makes a newly set window visible to other threads reading these fields.
	 */
	private volatile double minLat = Double.NaN;
	private volatile double maxLat = Double.NaN;
	private volatile double minLon = Double.NaN;
	private volatile double maxLon = Double.NaN;
	/**
	 * Bumped when label visibility or the current-time colors change, and reported by getVersion.
	 */
	private volatile int version = 0;
	/**
	 * Reused as the output of ProjectionAccelerator.forward for every label, so label painting
	 * allocates no points.
	 */
	private final Point tempPoint = new Point();
	private Font labelFont = SwingUtils.getScaledDefaultFont();
	private Color labelFontColor = PredefinedColor.TEXT.getColor();
	private Color labelBackgroundColor = PredefinedColor.MAP_LABEL_BACKGROUND.getColor();
	private Color labelBorderColor = null;
	/**
	 * Explicit .labelAtLine setting, or null to let updateShapes choose; labelsAtLine holds the
	 * resulting choice, which by default is true for line layers.
	 */
	private Boolean labelAtLineConfig = null;
	private boolean labelsAtLine = true;
	private String labelXAttribute = null;
	private String labelYAttribute = null;
	private boolean useForPolygonSelection = false;
	private String selectByMapItemLocationRelationId = null;
	private String selectByMapItemLocationId = null;
	private Object[] selectByMapItemAttributeDef = null;
	private String selectByMapItemAttributeEqualsText = null;
	private Icon icon = null;
	/**
	 * Set by getIcon while the shape type is only guessed from configuration, and by
	 * startLoadingToolTipsWhenNeeded. Either flag makes isLoadRequired report true and lets the
	 * cache methods run with an unknown window.
	 */
	private boolean loadShapeTypeRequested = false;
	private boolean loadToolTipsRequested = false;
	/**
	 * Current map time in milliseconds, read by the visibility checks; it stays Long.MAX_VALUE
	 * until setTime is called.
	 */
	private final AtomicLong currentTime = new AtomicLong(Long.MAX_VALUE);
	/**
	 * Copies of the caller's index colors with time-hidden shapes zeroed; these buffers only grow.
	 */
	private int[] indexBorderColorsBuffer = Clasz.ints.emptyArray();
	private int[] indexFillColorsBuffer = Clasz.ints.emptyArray();
	/**
	 * Incremented whenever a tile's derived arrays are rebuilt or the current-time colors change,
	 * so holders of index colors can tell their copy is stale.
	 */
	private volatile int indexColorsVersion = 0;
	private boolean labelsVisible = true;
	/**
	 * Projection size in pixels, taken in projectionChanged and used to size the temporary label
	 * image.
	 */
	private int bitmapHeight = 0;
	private int bitmapWidth = 0;
	/**
	 * Image supplied by setTemporaryImage; labels that follow lines are drawn into it and then
	 * composited over the lines.
	 */
	private ImageCache temporaryImage = null;

	/**
	 * Sizes every per-tile array to resource.getMaxTileCount(), so tile slot i means the same tile
	 * in all of them. A null resource is rejected; fileName is kept as given.
	 */
	public ShapeResourceLayer(final AttributedShapesResource shapesResource, final String fileName) {
		if (shapesResource == null)
			throw new IllegalArgumentException("resource == null");
		this.resource = shapesResource;
		shapes = new AttributedShapes[shapesResource.getMaxTileCount()];
		classBreakColors = new int[shapesResource.getMaxTileCount()][];
		classBreakImages = new BufferedImage[shapesResource.getMaxTileCount()][];
		currentTimeFillColors = new int[shapesResource.getMaxTileCount()][];
		currentTimeLineColors = new int[shapesResource.getMaxTileCount()][];
		currentTimePointImages = new BufferedImage[shapesResource.getMaxTileCount()][];
		shapeVisibilityPeriods = new Period[shapesResource.getMaxTileCount()][];
		shapeModificationTime = new long[shapesResource.getMaxTileCount()];
		labelLocationLats = new double[shapesResource.getMaxTileCount()][];
		labelLocationLongs = new double[shapesResource.getMaxTileCount()][];
		this.fileName = fileName;
	}

	/**
	 * Reads all styling and labeling settings stored under propertyPrefix and registers with the
	 * resource every attribute the layer will read. The class-break name, the start and end date
	 * attribute names and the select-by templates come from setters that therefore have to run
	 * first. Fails with RuntimeException for a missing point image file, an unknown line pattern
	 * or inconsistent scale lists, and with NumberFormatException for malformed numbers. The props
	 * object is kept for duplicate and getIcon.
	 */
	@SuppressWarnings({"MethodWithMultipleReturnPoints"})
	@Override
	public void setProperties(final String propertyPrefix, final Properties props) {
		if (propertyPrefix == null)
			throw new IllegalArgumentException("prefix == null");
		if (props == null)
			throw new IllegalArgumentException("props == null");
		prefix = propertyPrefix;
		properties = ObjectUtils.unsafe(props);

		// A configured point image that does not exist stops configuration here rather than at
		// first paint.
		final String pointImageFilePath = props.getProperty(prefix + ".pointImageFile");
		pointImageFile = pointImageFilePath == null ? null : new File(pointImageFilePath);
		if (pointImageFile != null && !pointImageFile.exists())
			throw new RuntimeException("Can not find " + pointImageFile);

		// A fully transparent line color comes back as null, meaning no line is drawn.
		lineColor = parseLineColor(props, propertyPrefix);

		String linePatternString = props.getProperty(prefix + ".linePattern");
		linePattern = linePatternString == null ? LinePattern.NONE : LinePattern.get(linePatternString);
		if (linePattern == null)
			throw new RuntimeException("Unknown line pattern " + linePatternString);
		// Pattern lengths are parsed as integers, so a value such as "2.5" throws
		// NumberFormatException even though the fields are floats.
		lineDashLength = Integer.parseInt(props.getProperty(prefix + ".lineDashLength", "20"));
		lineDotLength = Integer.parseInt(props.getProperty(prefix + ".lineDotLength", "3"));
		lineGapLength = Integer.parseInt(props.getProperty(prefix + ".lineGapLength", "10"));
		fillColor = parseFillColor(props, propertyPrefix);

		pointSize = Integer.parseInt(props.getProperty(prefix + ".pointSize", "3"));

		final String scalesLine = props.getProperty(prefix + ".scales", null);
		if (scalesLine != null) {
			// Inverting each configured denominator lets scales be compared with scale, which is
			// itself the reciprocal of the projection scale.
			scales = ArrayConversionUtils.toDoubleArray(TextUtils.split(scalesLine, ' '));
			for (int i = 0; i < scales.length; i++) {
				scales[i] = 1 / scales[i];
			}
			// A NaN entry is rejected here, before the ascending check.
			if (DoubleArrayUtils.containsNaN(scales))
				throw new RuntimeException("only specify numbers for scales " + scalesLine);
			if (!DoubleArrayUtils.isAscending(scales))
				throw new RuntimeException("specified scales should be ascending " + scalesLine);
			super.setProperties(propertyPrefix, props);
		}

		final String scalesLineWidthsLine = props.getProperty(prefix + ".scalesLineWidths", null);
		// scalesLineWidths is only read together with scales and needs the same number of entries,
		// one width per scale.
		if (scalesLineWidthsLine != null) {
			if (scales == null)
				throw new RuntimeException("Also specify " + prefix + ".scales when you specify " +
						"when you specify " + prefix + ".scalesLineWidths");
			final String[] lineWidthStrings = TextUtils.split(scalesLineWidthsLine, ' ');
			if (lineWidthStrings.length != scales.length)
				throw new RuntimeException
						("Number of scales should be the same as the number of scalesLineWidths");
			final double[] lineWidths = ArrayConversionUtils.toDoubleArray(lineWidthStrings);
			if (DoubleArrayUtils.containsNaN(lineWidths))
				throw new RuntimeException("only specify numbers for scales " + scalesLineWidthsLine);
			//Reorder scalesLineWidths because scales are now reordered
			final int[] order = IntArrayUtils.create(0, scales.length - 1);
			// order starts as 0..n-1 and the sort permutes it together with scales; select then
			// picks the widths in that order, so each width stays paired with its scale. For
			// example, scales "1000 500" with widths "1 3" give width 1 at 0.001 and width 3 at
			// 0.002.
			SortUtils.sort(scales, order, 0, scales.length);
			scalesLineWidths = DoubleArrayUtils.select(lineWidths, order);
		}

		final String minScaleLine = props.getProperty(prefix + ".minScale", null);
		// Scale bounds are inverted like scales: with .minScale 100000 and .maxScale 1000, the
		// layer is visible while the projection scale lies between 1000 and 100000.
		if (minScaleLine != null)
			minScale = 1 / Double.parseDouble(minScaleLine);
		final String maxScaleLine = props.getProperty(prefix + ".maxScale", null);
		if (maxScaleLine != null)
			maxScale = 1 / Double.parseDouble(maxScaleLine);

		// Builds the initial stroke from lineWidth and the pattern lengths parsed above; for
		// layers with scalesLineWidths the width is replaced at the next scale change.
		updateStroke();

		// Label positions taken from attributes need numeric values, so these attributes are
		// requested as number attributes rather than text.
		if (props.getProperty(prefix + ".labelXAttribute") != null) {
			resource.addWantedNumberAttribute(props.getProperty(prefix + ".labelXAttribute"));
			resource.addWantedNumberAttribute(props.getProperty(prefix + ".labelYAttribute"));
		}

		// These names come from setters and are requested only when they were set before this
		// call.
		if (classBreakAttributeName != null)
			resource.addWantedTextAttribute(classBreakAttributeName);
		if (startDateTimeAttributeName != null)
			resource.addWantedTextAttribute(startDateTimeAttributeName);
		if (endDateTimeAttributeName != null)
			resource.addWantedTextAttribute(endDateTimeAttributeName);

		parseLabelProperties(propertyPrefix, props);

		// A null .toolTip leaves toolTipGenerator null, which disables tool tips and lets
		// setVisible(false) drop the loaded tiles.
		toolTipGenerator = getLabelGenerator(props.getProperty(prefix + ".toolTip", null));

		// The select-by templates are compiled here, so their setters must run before
		// setProperties to have any effect.
		if (selectByMapItemLocationId != null)
			selectByMapItemLocationIdGenerator = getLabelGenerator(selectByMapItemLocationId);
		if (selectByMapItemAttributeEqualsText != null)
			selectByMapItemAttributeEqualsTextGenerator = getLabelGenerator(selectByMapItemAttributeEqualsText);

		super.setProperties(propertyPrefix, props);
	}

	/**
	 * Applies the label template, font, colors and placement settings; any color that is not
	 * configured keeps its predefined default.
	 */
	private void parseLabelProperties(final String propertyPrefix, final Properties props) {
		labelGenerator = getLabelGenerator(props.getProperty(propertyPrefix + ".label", null));
		final String labelFontSizeString = props.getProperty(propertyPrefix + ".labelFontSize", null);
		if (labelFontSizeString != null)
			labelFont = SwingUtils.getScaledFont(SwingUtils.getFont(Float.parseFloat(labelFontSizeString)));
		if (props.getProperty(propertyPrefix + ".labelFontColor") != null) {
			labelFontColor = LayerUtils.parseColorFromProperties(props,
					propertyPrefix + ".labelFontColor", null);
		}
		if (props.getProperty(propertyPrefix + ".labelBackgroundColor") != null) {
			labelBackgroundColor = LayerUtils.parseColorFromProperties(props,
					propertyPrefix + ".labelBackgroundColor", null);
		}
		// labelOpaqueness is a percentage converted to an alpha value and applied to the
		// background color set just before; for example, 50 gives (int)(0.5 * 255) = 127. Because
		// it comes after .labelBackgroundColor, it changes the configured background rather than
		// the default.
		if (props.getProperty(propertyPrefix + ".labelOpaqueness") != null) {
			int value = (int) ((Integer.parseInt(props.getProperty(propertyPrefix + ".labelOpaqueness")) / 100.0) * 255);
			labelBackgroundColor = ColorUtils.createAlphaColor(labelBackgroundColor, value);
		}
		if (props.getProperty(propertyPrefix + ".labelBorderColor") != null) {
			labelBorderColor = LayerUtils.parseColorFromProperties(props,
					propertyPrefix + ".labelBorderColor", null);
		}
		if (props.getProperty(propertyPrefix + ".labelAtLine") != null) {
			labelAtLineConfig = Boolean.parseBoolean(props.getProperty(propertyPrefix + ".labelAtLine"));
		}
		labelXAttribute = props.getProperty(propertyPrefix + ".labelXAttribute");
		labelYAttribute = props.getProperty(propertyPrefix + ".labelYAttribute");
	}

	/**
	 * Reports whether any shape becomes visible or hidden at a moment inside period. Shapes with
	 * Period.ANY_TIME never change, and tiles without periods are skipped. The end is tested at
	 * endTime + 1 because periods store the exclusive end minus one millisecond; for example, an
	 * end attribute of 12:00 is stored as 11:59:59.999 and tested at 12:00.
	 */
	public boolean isTimeDependent(final Period period) {
		for (final Period[] periods : shapeVisibilityPeriods) {
			if (periods != null)
				for (final Period p : periods)
					if (p != Period.ANY_TIME) {
						if (period.contains(p.getStartTime()))
							return true;
						final long endTime = p.getEndTime();
						// Long.MAX_VALUE marks an open end, and adding 1 to it would overflow, so
						// it is excluded.
						if (endTime != Long.MAX_VALUE && period.contains(endTime + 1))
							return true;
					}
		}
		return false;
	}

	/**
	 * Adds to times each moment inside period at which a shape appears (its start) or disappears
	 * (its stored end plus one). The open bounds Long.MIN_VALUE and Long.MAX_VALUE are skipped,
	 * which also keeps endTime + 1 from overflowing. Only tiles for which load has parsed periods
	 * contribute.
	 */
	public void findVisibilityChangeTimes(final Period period, final TimeSet times) {
		for (final Period[] periods : shapeVisibilityPeriods) {
			if (periods != null)
				for (final Period p : periods)
					if (p != null) {
						final long startTime = p.getStartTime();
						if (startTime != Long.MIN_VALUE && startTime != Long.MAX_VALUE && period.contains(startTime))
							times.add(startTime);
						final long endTime = p.getEndTime();
						if (endTime != Long.MIN_VALUE && endTime != Long.MAX_VALUE && period.contains(endTime + 1))
							times.add(endTime + 1);
					}
		}
	}

	/**
	 * Compiles a label template, turning each literal backslash-n pair into a newline so
	 * multi-line labels fit on one property line, and asks the resource to load every attribute
	 * the template uses. Returns null for a null template.
	 */
	private ShapeLabelGenerator getLabelGenerator(final String text) {
		if (text == null)
			return null;
		final String replaced = TextUtils.replaceAll(text, "\\n", "\n");
		final ShapeLabelGenerator shapeLabelGenerator = new ShapeLabelGenerator(replaced);
		for (final String neededAttribute : shapeLabelGenerator.getNeededAttributes())
			resource.addWantedTextAttribute(neededAttribute);
		return shapeLabelGenerator;
	}

	/**
	 * Reads .fillColor with a default of "-1" and returns null for a color with alpha 0, meaning
	 * no fill. An existing shared color for the prefix is reused when it was created from the same
	 * configured RGB, or when it has been edited since (its current RGB differs from its initial
	 * RGB). Only a changed configuration combined with an unedited shared color replaces the map
	 * entry.
	 */
	private static EditableColor parseFillColor(final Properties props, final String propertyPrefix) {
		final Color propsColor = LayerUtils.parseColorFromProperties(props,
				propertyPrefix + ".fillColor", "-1");
		if (propsColor.getAlpha() == 0)
			return null;
		final EditableColor sharedColor = sharedFillColors.get(propertyPrefix);
		//Reuse the shared color when it was created from the same color or has been changed by the user
		if (sharedColor != null && (sharedColor.getInitialRGB() == propsColor.getRGB() ||
				sharedColor.getInitialRGB() != sharedColor.getRGB()))
			return sharedColor;
		final EditableColor editableColor = new EditableColor(propsColor);
		sharedFillColors.put(propertyPrefix, editableColor);
		return editableColor;
	}

	/**
	 * Same rules as parseFillColor, applied to .lineColor with default "0": an alpha of 0 gives
	 * null and no line, and the shared color is kept when its initial RGB matches or it has been
	 * edited.
	 */
	private static EditableColor parseLineColor(final Properties props, final String propertyPrefix) {
		final Color propsColor = LayerUtils.parseColorFromProperties(props,
				propertyPrefix + ".lineColor", "0");
		if (propsColor.getAlpha() == 0)
			return null;
		final EditableColor sharedColor = sharedLineColors.get(propertyPrefix);
		//Reuse the shared color when it was created from the same color or has been changed by the user
		if (sharedColor != null && (sharedColor.getInitialRGB() == propsColor.getRGB() ||
				sharedColor.getInitialRGB() != sharedColor.getRGB()))
			return sharedColor;
		final EditableColor editableColor = new EditableColor(propsColor);
		CollectionUtils.replace(sharedLineColors, propertyPrefix, editableColor);
		return editableColor;
	}

	/**
	 * Entry point for drawing: updateShapes records the visible window and shape type, then
	 * paintShapes draws each loaded tile. Outside the scale range every tile slot is cleared, so
	 * no stale shapes remain. Any exception while drawing clears the tiles and hides the layer, so
	 * the layer is no longer painted until it is made visible again.
	 */
	@Override
	public void paint(final Graphics2D g, final boolean paintFill, final boolean paintLine) {
		if (!isVisibleScale()) {
			Arrays.fill(shapes, null);
			return;
		}
		// Runs before the checks below so the visible window stays current even in passes that
		// draw nothing.
		updateShapes(g.getDeviceConfiguration());

		if (shapes.length == 0)
			return;
		if (!paintFill && !paintLine)
			return;

		try {
			g.setStroke(stroke);
			paintShapes(g, paintFill, paintLine);
		} catch (final Exception e) {
			log.warn("Can not paint shape layer %s %s", resource, e);
			Arrays.fill(shapes, null);
			setVisible(false);
		}
	}

	@Override
	public boolean useForPolygonSelection() {
		return useForPolygonSelection;
	}

	public void setUseForPolygonSelection(final boolean useForPolygonSelection) {
		this.useForPolygonSelection = useForPolygonSelection;
	}

	/**
	 * Both select-by lookups resolve a flat shape index through getLabel and return null when the
	 * matching template was not configured.
	 */
	public String getSelectByMapItemLocationId(final int index) {
		return getLabel(selectByMapItemLocationIdGenerator, index);
	}

	public String getSelectByMapItemAttributeEqualsText(final int index) {
		return getLabel(selectByMapItemAttributeEqualsTextGenerator, index);
	}

	/**
	 * Walks the non-null tile slots in order, subtracting each tile's size from index until the
	 * index falls inside one. For example, tiles of 3 and 5 shapes with index 4 give shape 1 of
	 * the second tile. An index past the last shape leaves the last tile with a leftover index
	 * that the size check turns into null, and an empty layer also gives null.
	 */
	private String getLabel(final ShapeLabelGenerator generator, int index) {
		if (generator == null)
			return null;

		AttributedShapes attributedShapes = null;
		for (final AttributedShapes a : shapes) {
			if (a != null) {
				attributedShapes = a;
				if (index < a.size())
					break;
				index -= a.size();
			}
		}
		if (attributedShapes == null)
			return null;

		if (index >= attributedShapes.size())
			return null; //may happen due to race-condition
		if (index < 0)
			return null;

		if (index >= attributedShapes.size())
			return null; //may happen due to race-condition
		// The generator works on whichever shapes were set last, so it must be pointed at this
		// tile before text is requested.
		generator.setShapes(attributedShapes);
		return generator.getText(index);
	}

	public void setSelectByMapItemLocationId(final String selectByMapItemLocationId) {
		this.selectByMapItemLocationId = selectByMapItemLocationId;
	}

	public String getSelectByMapItemLocationRelationId() {
		return selectByMapItemLocationRelationId;
	}

	public void setSelectByMapItemAttributeEqualsText(final String selectByMapItemAttributeEqualsText) {
		this.selectByMapItemAttributeEqualsText = selectByMapItemAttributeEqualsText;
	}

	public Object[] getSelectByMapItemAttributeDef() {
		return selectByMapItemAttributeDef;
	}

	/**
	 * A non-null definition turns on polygon selection; passing null does not turn it off.
	 * setSelectByMapItemLocationRelationId below follows the same rule.
	 */
	public void setSelectByMapItemAttributeDef(final Object[] selectByMapItemAttributeDef) {
		this.selectByMapItemAttributeDef = selectByMapItemAttributeDef;
		if (selectByMapItemAttributeDef != null)
			useForPolygonSelection = true;
	}

	public void setSelectByMapItemLocationRelationId(final String selectByMapItemLocationRelationId) {
		this.selectByMapItemLocationRelationId = selectByMapItemLocationRelationId;
		if (selectByMapItemLocationRelationId != null)
			useForPolygonSelection = true;
	}

	/**
	 * Draws each loaded shape in the color found at its flat index in the given arrays, which run
	 * through the non-null tiles in the same order getIndexColorCount counts them. Nothing is
	 * drawn until the shape type is known, the scale is visible and no load or cache update is
	 * pending. When time attributes are configured, shapes outside the current time are first
	 * zeroed in buffered copies. If borderColors is shorter than the shapes counted so far plus
	 * this tile, painting stops at that tile.
	 */
	@Override
	public synchronized void paintIndexColors(final Graphics2D g2d,
											  final int[] borderIndexColors,
											  final int[] fillIndexColors) throws Exception {
		if (this.shapes.length == 0)
			return;
		if (shapeType == null)
			return;
		if (!isVisibleScale())
			return;
		if (isLoadRequired() || isUpdateCacheRequired())
			return;

		int[] borderColors = borderIndexColors;
		int[] fillColors = fillIndexColors;
		if (startDateTimeAttributeName != null ||
				endDateTimeAttributeName != null) {

			updateIndexColorsBuffers(borderIndexColors, fillIndexColors);
			borderColors = indexBorderColorsBuffer;
			fillColors = indexFillColorsBuffer;
		}

		shapePainter.resetColor();
		int index = 0;
		for (int i = 0; i < this.shapes.length; i++) {
			final AttributedShapes shapes = this.shapes[i];
			if (shapes == null)
				continue;
			final GeoMultiPoints geoMultiPoints = shapes.getShapes();
			if (borderColors != null && borderColors.length < index + geoMultiPoints.size())
				return;
			// Polygons get a fill pass followed by a border pass; lines and points use
			// borderColors as both the line and the fill color array.
			if (shapeType == ShapeType.POLYGON) {
				if (fillColors != null)
					shapePainter.paintShapes(g2d, this, geoMultiPoints, shapeType, 0, null, 0,
							fillColors, index, null, null, null,
							10, 0, 8);
				if (borderColors != null)
					shapePainter.paintShapes(g2d, this, geoMultiPoints, shapeType, 0,
							borderColors, 0, null, index, null, null, null,
							10, 0, 8);
			} else if (borderColors != null)
				shapePainter.paintShapes(g2d, this, geoMultiPoints, shapeType, 0, borderColors, 0,
						borderColors, index, null, null, null,
						10, 0, 8);
			// Advances the flat index by this tile's size so the next tile reads its colors after
			// this one's.
			index += geoMultiPoints.size();
		}
	}

	/**
	 * Copies the caller's arrays into buffers that only grow, then zeroes the entries of shapes
	 * whose period does not contain the current time. It walks the flat index tile by tile, as
	 * paintIndexColors does, passing over tiles without periods by their size so their colors stay
	 * unchanged.
	 */
	private void updateIndexColorsBuffers(final int[] borderIndexColors, final int[] fillIndexColors) {
		if (indexBorderColorsBuffer.length < borderIndexColors.length)
			indexBorderColorsBuffer = new int[borderIndexColors.length];
		if (indexFillColorsBuffer.length < fillIndexColors.length)
			indexFillColorsBuffer = new int[fillIndexColors.length];

		IntArrayUtils.arraycopy(borderIndexColors, 0, indexBorderColorsBuffer, 0, borderIndexColors.length);
		IntArrayUtils.arraycopy(fillIndexColors, 0, indexFillColorsBuffer, 0, fillIndexColors.length);

		final long time = currentTime.get();
		for (int i = 0, index = 0; i < this.shapes.length; i++) {
			final AttributedShapes shapes = this.shapes[i];
			if (shapes == null)
				continue;
			final Period[] periods = shapeVisibilityPeriods[i];
			if (periods == null)
				index += shapes.size();
			else
				for (int j = 0; j < periods.length; j++, index++)
					if (!periods[j].contains(time)) {
						indexBorderColorsBuffer[index] = 0;
						indexFillColorsBuffer[index] = 0;
					}
		}
	}

	/**
	 * Counts the shapes in all loaded tiles, which gives the length of the flat index range;
	 * returns 0 while a load is still required.
	 */
	@Override
	public int getIndexColorCount() throws Exception {
		if (this.shapes.length == 0)
			return 0;
		if (isLoadRequired())
			return 0;

		int size = 0;
		for (final AttributedShapes shapes : this.shapes)
			if (shapes != null)
				size += shapes.getShapes().size();
		return size;
	}

	@Override
	public int getIndexColorsVersion() {
		return indexColorsVersion;
	}

	/**
	 * Both bounds are inclusive and, like scale, in reciprocal form.
	 */
	private boolean isVisibleScale() {
		return minScale <= scale && scale <= maxScale;
	}

	/**
	 * Besides answering, this places tiles the resource already holds for the window into their
	 * slots and computes label anchors for tiles new to their slot. Reports true while a shape
	 * type or tool tip load is requested, when a tile's modification time differs from the one its
	 * derived arrays were built for, or when the resource says a tile still needs loading. A
	 * hidden layer, an invisible scale or an unknown window gives false.
	 */
	@Override
	public boolean isLoadRequired() throws Exception {
		if (loadShapeTypeRequested)
			return true;
		if (loadToolTipsRequested)
			return true;
		if (!isVisible())
			return false;
		if (!isVisibleScale())
			return false;
		double visibleMinLat;
		double visibleMaxLat;
		double visibleMinLon;
		double visibleMaxLon;
		// The volatile bounds are copied once, so every tile in this pass is checked against the
		// same window even if updateShapes changes the fields meanwhile.
		visibleMinLat = minLat;
		visibleMaxLat = maxLat;
		visibleMinLon = minLon;
		visibleMaxLon = maxLon;
		// x != x is true only for NaN, so this detects a window that updateShapes has not set yet.
		if (visibleMinLat != visibleMinLat ||
				visibleMaxLat != visibleMaxLat ||
				visibleMinLon != visibleMinLon ||
				visibleMaxLon != visibleMaxLon)
			return false;
		final int tileCount = resource.getCachedTileCount();
		for (int i = 0; i < tileCount; i++) {
			final AttributedShapes attributedShapes =
					resource.getLoadedShapes(i, visibleMinLat, visibleMaxLat, visibleMinLon, visibleMaxLon);
			// Returning before the tile is stored keeps a changed tile out of its slot until load
			// has rebuilt its colors and periods.
			if (attributedShapes != null)
				if (shapeModificationTime[i] != attributedShapes.getModifiedTime())
					return true;

			if (attributedShapes != shapes[i] && labelGenerator != null && !labelsAtLine) {
				final double[] lats = new double[attributedShapes.size()];
				final double[] longs = new double[attributedShapes.size()];
				calculateLabelLocations(attributedShapes, lats, longs);
				labelLocationLats[i] = lats;
				labelLocationLongs[i] = longs;
			}
			shapes[i] = attributedShapes;

			if (resource.isLoadRequired(i, visibleMinLat, visibleMaxLat, visibleMinLon, visibleMaxLon))
				return true;
		}
		return false;
	}

	/**
	 * Loads tiles for the current window and rebuilds the derived per-shape arrays of every tile
	 * whose modification time changed. A requested shape type load runs first; on failure it falls
	 * back to POINT with a blank icon so it is not retried, and the exception is still thrown.
	 * Tool tip loads run even without a known window. The loop stops once more than one second has
	 * passed after a tile, leaving the remaining tiles for a later call.
	 */
	@Override
	public void load() throws Exception {
		if (loadShapeTypeRequested) {
			loadShapeTypeRequested = false; //only retry at next change
			try {
				shapeType = resource.getShapeType();
			} catch (final Exception e) {
				shapeType = ShapeType.POINT;//set default shape to avoid re-trying
				icon = new BlankIcon(ColorUtils.TRANSPARENT_COLOR, 16);
				throw e;//throw exception even when set shape type to point
			}
			icon = null;
			if (!isLoadRequired())
				return;
		}

		final double visibleMinLat = minLat;
		final double visibleMaxLat = maxLat;
		final double visibleMinLon = minLon;
		final double visibleMaxLon = maxLon;
		// Without a tool tip request there is nothing to load until updateShapes has set the
		// window.
		if (!loadToolTipsRequested)
			if (Double.isNaN(visibleMinLat) ||
					Double.isNaN(visibleMaxLat) ||
					Double.isNaN(visibleMinLon) ||
					Double.isNaN(visibleMaxLon))
				return;
		loadToolTipsRequested = false; //only retry at new request

		final int tileCount = resource.getCachedTileCount();
		final AttributedShapes[] shapes = this.shapes;

		final ElapsedTime elapsedTime = ElapsedTime.start();
		// These flags decide whether time-filtered color arrays are allocated. A line or fill
		// array is needed when that color is set and non-zero, or when class breaks color the
		// matching shape type; point images are needed only for point layers with class breaks.
		final boolean hasLineColor = lineColor != null && lineColor.getRGB() != 0 || shapeType == ShapeType.LINE &&
				classBreaks != null;
		final boolean hasFillColor = fillColor != null && fillColor.getRGB() != 0 || shapeType == ShapeType.POLYGON &&
				classBreaks != null;
		final boolean hasPointImages = shapeType == ShapeType.POINT && classBreaks != null;

		for (int i = 0; i < tileCount; i++) {
			final AttributedShapes attributedShapes = resource.load(i, visibleMinLat, visibleMaxLat, visibleMinLon, visibleMaxLon);
			if (attributedShapes == null) {
				//if it is not load required anymore then there is no data available
				if (!resource.isLoadRequired(i, visibleMinLat, visibleMaxLat, visibleMinLon, visibleMaxLon))
					shapes[i] = null;
				// A tile still pending at the resource keeps whatever its slot held before.
				continue;
			}

			// The resource may know the shape type only once a tile is loaded; a change drops the
			// cached legend icon so that getIcon redraws it.
			if (shapeType != resource.getShapeType()) {
				shapeType = resource.getShapeType();
				assert shapeType != null;
				icon = null;
			}

			attributedShapes.getShapes().calculateQuarterSizeResolutions();

			// Derived arrays are rebuilt only when the tile's modification time changed, so
			// reloading an unchanged tile causes no reparsing.
			if (shapeModificationTime[i] != attributedShapes.getModifiedTime()) {
				final BufferedImage[] classBreakImages = shapeType == ShapeType.POINT ? parseClassBreakAttributeValuesImages(attributedShapes) : null;
				final int[] classBreakColors = parseClassBreakAttributeValuesColors(attributedShapes);
				this.classBreakColors[i] = classBreakColors;
				this.classBreakImages[i] = classBreakImages;
				final Period[] periods = parseVisibilityPeriods(attributedShapes);
				shapeVisibilityPeriods[i] = periods;
				shapeModificationTime[i] = attributedShapes.getModifiedTime();
				indexColorsVersion++;

				// Without periods no shape is ever hidden, so the class-break arrays serve
				// directly for the matching shape type. Otherwise new arrays are filled for the
				// current time.
				if (periods == null) {
					currentTimeLineColors[i] = shapeType == ShapeType.LINE ? classBreakColors : null;
					currentTimeFillColors[i] = shapeType == ShapeType.POLYGON ? classBreakColors : null;
					currentTimePointImages[i] = shapeType == ShapeType.POINT ? classBreakImages : null;
				} else {
					final int[] lineColors = hasLineColor ? new int[attributedShapes.size()] : null;
					final int[] fillColors = hasFillColor ? new int[attributedShapes.size()] : null;
					final BufferedImage[] currentTimeImages = hasPointImages ? new BufferedImage[attributedShapes.size()] : null;
					updateShapeVisibility(lineColors, fillColors, classBreakColors, currentTimeImages, classBreakImages, periods);
					currentTimeLineColors[i] = lineColors;
					currentTimeFillColors[i] = fillColors;
					currentTimePointImages[i] = currentTimeImages;
				}
			}
			// A tile stored here is no longer new to isLoadRequired, so its label positions are
			// computed here.
			if (attributedShapes != shapes[i] && labelGenerator != null && !labelsAtLine) {
				final double[] lats = new double[attributedShapes.size()];
				final double[] longs = new double[attributedShapes.size()];
				calculateLabelLocations(attributedShapes, lats, longs);
				labelLocationLats[i] = lats;
				labelLocationLongs[i] = longs;
			}
			shapes[i] = attributedShapes;

			if (elapsedTime.toMillis() > 1000)
				return; //leave rest to next cycle
		}
	}

	/**
	 * Called at the start of each paint. Takes the visible window from the painter's projection
	 * accelerator, adopts the resource's shape type and derives settings from it: lines lose their
	 * fill color, and other types lose a line color equal to the fill color. labelAtLine is
	 * honored only for lines; otherwise it is warned about once and cleared. Label anchors are
	 * refreshed unless labels follow lines. Any failure clears the tiles and hides the layer.
	 */
	private synchronized void updateShapes(final GraphicsConfiguration graphicsConfiguration) {
		try {
			final ProjectionAccelerator projectionAccelerator = shapePainter.getProjectionAccelerator();
			// While the bounds are being replaced, a reader that finds any of them NaN treats the
			// window as unknown and skips its work.
			minLat = Double.NaN;
			maxLat = Double.NaN;
			minLon = Double.NaN;
			maxLon = Double.NaN;

			minLat = projectionAccelerator.getVisibleMinLat();
			maxLat = projectionAccelerator.getVisibleMaxLat();
			minLon = projectionAccelerator.getVisibleMinLon();
			maxLon = projectionAccelerator.getVisibleMaxLon();

			// A null type means the resource does not know it yet; the label settings below then
			// wait for a later paint.
			final ShapeType shapeType = resource.getShapeType();
			if (shapeType == null)
				return;

			if (this.shapeType != shapeType)
				icon = null;
			this.shapeType = shapeType;
			// The point image is created on the first paint of a point layer, using the device
			// configuration of the target graphics.
			if (this.shapeType == ShapeType.POINT && pointImage == null)
				initPointImage(graphicsConfiguration);
			if (this.shapeType == ShapeType.LINE)
				fillColor = null;

			if (this.shapeType != ShapeType.LINE && fillColor != null && lineColor != null &&
					fillColor.getRGB() == lineColor.getRGB())
				lineColor = null;
			if (this.shapeType != ShapeType.LINE && labelAtLineConfig != null && labelAtLineConfig) {
				log.warn("labelAtLine config element for " + prefix + " layer ignored: " +
						"Labels can only be displayed at line for line shape layers.");
				labelAtLineConfig = null;
			}

			// Without an explicit setting, labels follow lines exactly when this is a line layer.
			labelsAtLine = labelAtLineConfig == null ? this.shapeType == ShapeType.LINE : labelAtLineConfig;

			if (!labelsAtLine) {
				calculateLabelLocations();
			}
		} catch (final Exception e) {
			Arrays.fill(shapes, null);
			setVisible(false);
			log.warn("Can not load shape layer %s %s", resource, e);
		}
	}

	/**
	 * Places the tiles the resource holds for the current window into their slots and computes
	 * label anchors for each tile that differs from what its slot held.
	 */
	private void calculateLabelLocations() throws Exception {
		final int tileCount = resource.getCachedTileCount();
		for (int i = 0; i < tileCount; i++) {
			final AttributedShapes attributedShapes =
					resource.getLoadedShapes(i, minLat, maxLat, minLon, maxLon);
			if (attributedShapes != shapes[i] && labelGenerator != null) {
				final double[] lats = new double[attributedShapes.size()];
				final double[] longs = new double[attributedShapes.size()];
				calculateLabelLocations(attributedShapes, lats, longs);
				labelLocationLats[i] = lats;
				labelLocationLongs[i] = longs;
			}
			shapes[i] = attributedShapes;
		}
	}

	/**
	 * Fills the anchors from the label X/Y attributes when both are configured and present;
	 * otherwise computes them from the shapes' geometry.
	 */
	private void calculateLabelLocations(final AttributedShapes attributedShapes,
										 final double[] labelLocationLats,
										 final double[] labelLocationLongs) {
		if (getLabelLocationsFromAttributes(attributedShapes, labelLocationLats, labelLocationLongs))
			return;

		calculateCentroids(attributedShapes.getShapes(), labelLocationLats, labelLocationLongs);

	}

	/**
	 * The X attribute supplies longitudes and the Y attribute latitudes. If either attribute is
	 * not configured, returns false without a warning. If a configured attribute is absent from
	 * the tile, warns for each absent one and returns false, so geometry is used instead.
	 */
	private boolean getLabelLocationsFromAttributes(final AttributedShapes attributedShapes,
													final double[] labelLocationLats,
													final double[] labelLocationLongs) {
		if (labelXAttribute == null || labelYAttribute == null)
			return false;

		final double[] xAttribute = attributedShapes.getAttributeNumberValues(labelXAttribute);
		final double[] yAttribute = attributedShapes.getAttributeNumberValues(labelYAttribute);

		if (xAttribute == null || yAttribute == null) {
			if (xAttribute == null)
				log.warn(
						"Can not find " + labelXAttribute + " attribute for label placement (labelXAttribute)\n" + resource);
			if (yAttribute == null)
				log.warn(
						"Can not find " + labelYAttribute + " attribute for label placement (labelYAttribute)\n" + resource);
			return false;
		} else {
			DoubleArrayUtils.copy(xAttribute, labelLocationLongs);
			DoubleArrayUtils.copy(yAttribute, labelLocationLats);
			return true;
		}
	}

	/**
	 * Computes one anchor per shape: the bounding box center for points, the first vertex of the
	 * largest part for lines, and the centroid of the largest part for polygons. The coordinate,
	 * byte and part-offset buffers are shared across shapes and reallocated only when a larger
	 * shape needs more room.
	 */
	private void calculateCentroids(final GeoMultiPoints points, final double[] latitudes, final double[] longitudes) {
		// buffers grow when a larger shape is encountered
		double[] geoPointXs = Clasz.doubles.emptyArray();
		double[] geoPointYs = Clasz.doubles.emptyArray();
		byte[] buffer = Clasz.bytes.emptyArray();
		int[] partOffsets = Clasz.ints.emptyArray();
		final int size = points.size();
		for (int i = 0; i < size; i++) {
			final GeoMultiPoint geoMultiPoint = points.get(i);
			if (shapeType == ShapeType.POINT) {
				longitudes[i] = (geoMultiPoint.getMinX() + geoMultiPoint.getMaxX()) / 2;
				latitudes[i] = (geoMultiPoint.getMinY() + geoMultiPoint.getMaxY()) / 2;
			} else {
				assert geoMultiPoint.getGeoDatum() == GeoDatum.WGS_1984;
				if (geoPointXs.length < geoMultiPoint.size()) {
					geoPointXs = new double[geoMultiPoint.size()];
					geoPointYs = new double[geoMultiPoint.size()];
				}
				if (buffer.length < geoMultiPoint.getMinByteBufferSize())
					buffer = new byte[geoMultiPoint.getMinByteBufferSize()];
				if (partOffsets.length < geoMultiPoint.getPartCount())
					partOffsets = new int[geoMultiPoint.getPartCount()];
				geoMultiPoint.readXYs(geoPointXs, geoPointYs, buffer);
				geoMultiPoint.readPartOffSets(partOffsets, buffer);
				final int partIndex = GeoPointUtils.getLargestPart(partOffsets, geoMultiPoint.getPartCount(),
						geoPointXs, geoPointYs, geoMultiPoint.size());
				assert partIndex != -1;
				final int partStart = partOffsets[partIndex];
				// A part ends where the next one begins, and the last part ends at the shape's
				// point count; for example, offsets {0, 10} with 25 points give the second part
				// indices 10 to 24, 15 points in all.
				final int partEnd = partIndex == geoMultiPoint.getPartCount() - 1 ? geoMultiPoint.size() : partOffsets[partIndex + 1];
				if (shapeType == ShapeType.LINE) {
					longitudes[i] = geoPointXs[partStart];
					latitudes[i] = geoPointYs[partStart];
				} else {
					final GeoPoint point = GeoPointUtils.getCentroid(geoPointXs, geoPointYs, partStart, partEnd - partStart, 0.0, GeoDatum.WGS_1984);
					longitudes[i] = point.getX();
					latitudes[i] = point.getY();
				}
			}
		}
	}

	/**
	 * Draws every loaded tile through the shape painter, using the layer's line and fill colors
	 * plus the current-time per-shape colors and images. When labels follow lines, they are drawn
	 * into a temporary image that is cleared, filled tile by tile and drawn over the map after all
	 * tiles, so the labels lie on top of every line.
	 */
	private void paintShapes(final Graphics2D g2, boolean paintFill, boolean paintLine) {
		if (!paintLine && shapeType == ShapeType.POINT)
			return; //points are only painted in the line pass
		if (shapeType == ShapeType.POINT) {
			//points are always painted with both fill and line
			paintFill = true;
			paintLine = true;
		}

		// A pass that does not paint fill or line passes null arrays and a 0 color for that part;
		// if nothing at all remains to draw, it returns before touching the label image.
		final int[][] currentTimeFillColors = paintFill ? this.currentTimeFillColors : null;
		final int[][] currentTimeLineColors = paintLine ? this.currentTimeLineColors : null;

		final int fillColor = paintFill && this.fillColor != null ? this.fillColor.getRGB() : 0;
		final int lineColor = paintLine && this.lineColor != null ? this.lineColor.getRGB() : 0;
		if (currentTimeFillColors == null &&
				currentTimeLineColors == null &&
				lineColor == 0 &&
				fillColor == 0)
			return;

		Graphics2D labelGraphics = null;
		int[] rgbBuffer = null;
		BufferedImage labelImage = null;
		// The label image is prepared only when labels follow lines, this pass draws lines, a
		// temporary image was supplied, labels are visible and a label template exists.
		if (labelsAtLine && paintLine && temporaryImage != null && labelsVisible && labelGenerator != null) {
			temporaryImage.validate(bitmapWidth, bitmapHeight, null);
			labelImage = (BufferedImage) temporaryImage.getImage();
			labelImage.setAccelerationPriority(0F);
			// The cast requires an integer-packed raster; the pixel array is handed to
			// paintContourLabels together with the label graphics.
			rgbBuffer = ((DataBufferInt) labelImage.getRaster().getDataBuffer()).getData();
			labelGraphics = labelImage.createGraphics();
			labelGraphics.setBackground(ColorUtils.TRANSPARENT_COLOR);
			labelGraphics.clearRect(0, 0, bitmapWidth, bitmapHeight);
		}

		shapePainter.resetColor();
		final int deltaPixel = 4;
		// Per-shape point images apply only when both fill and line are painted, which for points
		// is always the case after the adjustment above.
		final BufferedImage[][] currentTimePointImages = paintFill && paintLine ? this.currentTimePointImages : null;
		for (int shapeIndex = 0, shapesLength = this.shapes.length;
			 shapeIndex < shapesLength;
			 shapeIndex++) {
			final AttributedShapes attributedShapes = this.shapes[shapeIndex];
			if (attributedShapes != null) {
				final int[] lineColors = currentTimeLineColors == null ? null : currentTimeLineColors[shapeIndex];
				final int[] fillColors = currentTimeFillColors == null ? null : currentTimeFillColors[shapeIndex];
				final BufferedImage[] pointImages = currentTimePointImages == null ? null : currentTimePointImages[shapeIndex];
				shapePainter.paintShapes(g2, this, attributedShapes.getShapes(), shapeType, lineColor, lineColors,
						fillColor, fillColors, 0, null, pointImage, pointImages,
						10, deltaPixel, 0);
				if (rgbBuffer != null && labelGraphics != null) {
					paintContourLabels(labelGraphics, attributedShapes, rgbBuffer);
				}
				ThreadUtils.checkInterrupted();
			}
		}
		if (labelGraphics != null) {
			labelGraphics.dispose();
			g2.drawImage(labelImage, 0, 0, this);
		}
	}

	/**
	 * Draws the single shape at a flat index with caller-given colors, a null color being passed
	 * as 0; an index that resolves to no shape draws nothing.
	 */
	@Override
	public void paintShape(final Graphics2D g2, final int shapeIndex, final Color lineColorParameter,
						   final Color fillColorParameter, final BufferedImage pointImageParameter) {
		final GeoMultiPoint shape = getShape(shapeIndex);
		if (shape == null)
			return;

		final int lineColor = lineColorParameter == null ? 0 : lineColorParameter.getRGB();
		final int fillColor = fillColorParameter == null ? 0 : fillColorParameter.getRGB();
		final int defaultColor = 0;

		shapePainter.resetColor();
		shapePainter.paintShape(g2, null, this, shape, shapeType, lineColor, fillColor, pointImageParameter,
				10, 4, defaultColor);
	}

	/**
	 * Resolves a flat index the same way getLabel does and returns null when it falls outside the
	 * loaded shapes.
	 */
	public GeoMultiPoint getShape(int index) {
		AttributedShapes attributedShapes = null;
		for (final AttributedShapes a : shapes) {
			if (a != null) {
				attributedShapes = a;
				if (index < a.size())
					break;
				index -= a.size();
			}
		}
		if (attributedShapes == null)
			return null;

		if (index >= attributedShapes.size())
			return null; //may happen due to race-condition
		if (index < 0)
			return null;

		if (index >= attributedShapes.size())
			return null; //may happen due to race-condition
		return attributedShapes.getShapes().get(index);
	}

	/**
	 * Keeps the projection size for the label image. Only when the projection scale changes does
	 * it recompute scale and, for layers with scalesLineWidths, the interpolated line width and
	 * the stroke.
	 */
	public synchronized void projectionChanged(final ProjectionEvent e) {
		final Projection proj = e.getProjection();
		bitmapWidth = proj.getWidth();
		bitmapHeight = proj.getHeight();

		if (invertedScale != proj.getScale()) {
			invertedScale = proj.getScale();
			scale = 1 / invertedScale;
			if (scalesLineWidths != null) {
				lineWidth = (float)DoubleArrayUtils.getInterpolatedValueY(scales, scalesLineWidths, scale);
				updateStroke();
			}

		}
	}

	/**
	 * Uses butt caps and miter joins; patterned lines take their dash array from the line pattern,
	 * with miter limit 10 and dash phase 0.
	 */
	private void updateStroke() {
		if (linePattern == LinePattern.NONE) {
			stroke = new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
		} else {
			final float[] pattern = linePattern.getDashPattern(lineDashLength, lineDotLength, lineGapLength);
			stroke = new BasicStroke(lineWidth,
					BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, pattern, 0);
		}
	}

	@Override
	public void dispose() {
	}

	/**
	 * Builds the image drawn for each point: the configured image file at its own size, or
	 * otherwise a translucent oval of pointSize pixels in the fill color. Without a configured
	 * fill color, the predefined shape fill color is assigned to fillColor here, which also
	 * changes the layer's fill color from then on.
	 */
	private void initPointImage(final GraphicsConfiguration graphicsConfiguration) {
		assert shapeType == ShapeType.POINT;
		assert pointImage == null;
		if (pointImageFile != null) {
			final Icon ballIcon = new BufferedImageIcon(pointImageFile);
			pointImage = graphicsConfiguration.createCompatibleImage(ballIcon.getIconWidth(),
					ballIcon.getIconHeight());
			final Graphics2D g = pointImage.createGraphics();
			try {
				g.setBackground(PredefinedColor.SHAPE_DEFAULT_BACKGROUND.getColor());
				ballIcon.paintIcon(this, g, 0, 0);
			} finally {
				g.dispose();
			}
		} else {
			pointImage = graphicsConfiguration.createCompatibleImage(
					pointSize, pointSize, Transparency.TRANSLUCENT);
			final Graphics2D g2d = pointImage.createGraphics();
			try {
				g2d.setBackground(PredefinedColor.SHAPE_DEFAULT_BACKGROUND.getColor());
				if (fillColor == null)
					fillColor = new EditableColor(PredefinedColor.SHAPE_FILL_COLOR.getColor());
				// pointColor overrides setRGB to repaint the oval inside the existing pointImage
				// before updating fillColor, so editing the point color changes drawn points
				// without rebuilding the image.
				pointColor = new EditableColor(fillColor) {
					@Override
					public void setRGB(final int color) {
						final Graphics2D gp = pointImage.createGraphics();
						try {
							gp.setColor(new Color(color));
							gp.fillOval(0, 0, pointSize, pointSize);
						} finally {
							gp.dispose();
						}
						fillColor.setRGB(color);
					}
				};
				g2d.setColor(pointColor);
				g2d.fillOval(0, 0, pointSize, pointSize);
			} finally {
				g2d.dispose();
			}
		}
	}

	/**
	 * Maps each shape's class-break attribute value to an RGB color. A null value gets the
	 * missing-value color. A value not ending in F or D is first tried as a number and colored by
	 * value. A value that fails to parse, or ends in F or D, is looked up as a class break label;
	 * an unknown label is warned about and gets 0. Returns null when class breaks, the attribute
	 * name or colors are absent, or the tile lacks the attribute.
	 */
	private int[] parseClassBreakAttributeValuesColors(final AttributedShapes shapes) {
		if (classBreaks == null)
			return null;
		if (classBreakAttributeName == null)
			return null;
		if (!classBreaks.hasColors())
			return null;
		final int[] colors = new int[shapes.getShapes().size()];
		final String[] values = shapes.getAttributeTextValues(classBreakAttributeName);
		if (values == null) {
			log.warn("Can not find " + classBreakAttributeName + " attribute\n" + resource);
			return null;
		}
		for (int i = 0; i < values.length; i++) {
			final String value = values[i];
			if (value == null)
				colors[i] = classBreaks.getMissingValueColor().getRGB();
			else {
				// Values ending in F or D skip numeric parsing and go straight to the label
				// lookup, so "5D" is matched as text. An empty value has no last character and is
				// tried as a number.
				final char lastChar = value.isEmpty() ? '\0' : TextUtils.toUpperCase(value.charAt(value.length() - 1));
				if (!(lastChar == 'F' || lastChar == 'D')) {
					try {
						final float v = TextUtils.parseFloat(value);
						final Color valueColor = classBreaks.getValueColor(v);
						colors[i] = valueColor == null ? 0 : valueColor.getRGB();
						continue;
					} catch (final NumberFormatException ignoreIt) {
						// we may have got a text or datetime, use class break values instead
					}
				}
				final int classBreakIndex = classBreaks.getClassBreakIndex(value);
				if (classBreakIndex == -1) {
					log.warn("Can not find class break for " + value + " in attribute " + classBreakAttributeName + "\n" + resource);
					colors[i] = 0;
				} else
					colors[i] = classBreaks.getRgbColor(classBreakIndex);
			}
		}
		return colors;
	}

	/**
	 * Follows the same value rules as the color variant but produces point images. A null value or
	 * an unknown label gets pointImage, which is null until initPointImage has run. Each distinct
	 * icon is converted to a BufferedImage only once per call through the local cache.
	 */
	private BufferedImage[] parseClassBreakAttributeValuesImages(final AttributedShapes shapes) {
		if (classBreaks == null)
			return null;
		if (classBreakAttributeName == null)
			return null;
		if (!classBreaks.hasIcons())
			return null;
		final BufferedImage[] images = new BufferedImage[shapes.getShapes().size()];
		final String[] values = shapes.getAttributeTextValues(classBreakAttributeName);
		final Map<Icon, BufferedImage> cache = new HashMap<Icon, BufferedImage>();
		if (values == null) {
			log.warn("Can not find " + classBreakAttributeName + " attribute\n" + resource);
			return null;
		}
		for (int i = 0, size = values.length; i < size; i++) {
			final String value = values[i];
			if (value == null)
				images[i] = pointImage;
			else {
				final char lastChar = value.isEmpty() ? '\0' : TextUtils.toUpperCase(value.charAt(value.length() - 1));
				if (!(lastChar == 'F' || lastChar == 'D')) {
					try {
						final float v = TextUtils.parseFloat(value);
						images[i] = getClassBreakImage(classBreaks.getValueIcon(v), cache);
						continue;
					} catch (final NumberFormatException ignoreIt) {
						// we may have got a text or datetime, use class break values instead
					}
				}
				final int classBreakIndex = classBreaks.getClassBreakIndex(value);
				if (classBreakIndex == -1) {
					log.warn("Can not find class break for " + value + " in attribute " + classBreakAttributeName + "\n" + resource);
					images[i] = pointImage;
				} else
					images[i] = getClassBreakImage(classBreaks.getIcon(classBreakIndex), cache);
			}
		}
		return images;
	}

	/**
	 * Converts an icon only the first time it is seen in this cache; later lookups of the same
	 * icon return the stored image.
	 */
	private BufferedImage getClassBreakImage(final Icon icon, final Map<Icon, BufferedImage> cache) {
		if (cache.get(icon) == null) {
			final BufferedImage bufferedImage = IconUtils.toBufferedImage(icon);
			cache.put(icon, bufferedImage);
			return bufferedImage;
		} else
			return cache.get(icon);
	}

	/**
	 * Builds one visibility period per shape from the start and end attributes. A missing start
	 * means open from Long.MIN_VALUE and a missing end means open to Long.MAX_VALUE; a given end
	 * has 1 subtracted so the end moment itself lies outside the period. Equal periods are
	 * interned to one shared object, and a value that does not parse gives Period.ANY_TIME for
	 * that shape. Returns null, meaning no time filter for the tile, when there is no date format
	 * or attribute name, or when a named attribute is absent.
	 */
	private Period[] parseVisibilityPeriods(final AttributedShapes shapes) {
		if (dateFormat == null)
			return null;
		if (startDateTimeAttributeName == null && endDateTimeAttributeName == null)
			return null;

		final Period[] periods = new Period[shapes.getShapes().size()];
		final String[] startDateTimes = startDateTimeAttributeName == null ? null :
				shapes.getAttributeTextValues(startDateTimeAttributeName);
		if (startDateTimes == null && startDateTimeAttributeName != null) {
			log.warn("Can not find " + startDateTimeAttributeName + " attribute\n" + resource);
			return null;
		}
		final String[] endDateTimes = endDateTimeAttributeName == null ? null :
				shapes.getAttributeTextValues(endDateTimeAttributeName);
		if (endDateTimes == null && endDateTimeAttributeName != null) {
			log.warn("Can not find " + endDateTimeAttributeName + " attribute\n" + resource);
			return null;
		}
		final UniqueList<Period> uniqueList = Period.clasz.newUniqueList();
		for (int i = 0, periodsLength = periods.length; i < periodsLength; i++) {
			final String startDateTime = startDateTimes == null ? null : startDateTimes[i];
			final String endDateTime = endDateTimes == null ? null : endDateTimes[i];

			try {
				periods[i] = uniqueList.intern(Period.create(
						startDateTime == null ? Long.MIN_VALUE : dateFormat.parseToMillis(startDateTime),
						endDateTime == null ? Long.MAX_VALUE : dateFormat.parseToMillis(endDateTime) - 1));
			} catch (final ParseException e) {
				log.error("Can not parse start and end time " + startDateTime + " " + endDateTime + " " +
						startDateTimeAttributeName + " " + endDateTimeAttributeName + "\n" + resource);
				periods[i] = Period.ANY_TIME;
			}
		}
		return periods;
	}

	/**
	 * Requests a tool tip load only when tool tips are configured and no shapes are loaded yet;
	 * the flag then lets isLoadRequired, load and the cache methods run without a visible window.
	 * Returns whether a load was requested.
	 */
	boolean startLoadingToolTipsWhenNeeded() throws Exception {
		if (toolTipGenerator == null)
			return false;
		if (getIndexColorCount() > 0)
			return false;
		loadToolTipsRequested = true;
		return true;
	}

	/**
	 * Resolves a flat index as getLabel does and returns the generated text, falling back to
	 * getMarker() when the text is null or blank. Returns null when tool tips are not configured
	 * or the index lies outside the loaded shapes.
	 */
	@Override
	public String getToolTip(int index) {
		if (toolTipGenerator == null)
			return null;
		AttributedShapes attributedShapes = null;
		for (final AttributedShapes a : shapes) {
			if (a != null) {
				attributedShapes = a;
				if (index < a.size())
					break;
				index -= a.size();
			}
		}
		if (attributedShapes == null)
			return null;

		if (index >= attributedShapes.size())
			return null; //may happen due to race-condition
		if (index < 0)
			return null;
		toolTipGenerator.setShapes(attributedShapes);
		final String result = toolTipGenerator.getText(index);
		if (result == null || result.trim().isEmpty())
			return getMarker();
		return result;
	}

	@Override
	public boolean isToolTipAvailable() {
		return toolTipGenerator != null;
	}

	/**
	 * Builds a new layer on the same resource and reapplies the stored properties under the same
	 * prefix, so it shares the static line and fill colors. The class-break and date settings are
	 * copied before setProperties so their attributes get requested; visibility is copied last.
	 */
	@Override
	public ShapeResourceLayer duplicate() {
		final ShapeResourceLayer result = new ShapeResourceLayer(resource, fileName);
		result.classBreakAttributeName = classBreakAttributeName;
		result.classBreaks = classBreaks;
		result.startDateTimeAttributeName = startDateTimeAttributeName;
		result.endDateTimeAttributeName = endDateTimeAttributeName;
		result.dateFormat = dateFormat;
		result.setProperties(prefix, properties);
		result.setVisible(isVisible());
		return result;
	}

	public void setClassBreakAttributeName(final String classBreakAttributeName) {
		this.classBreakAttributeName = classBreakAttributeName;
	}

	public void setStartDateTimeAttributeName(final String startDateTimeAttributeName) {
		this.startDateTimeAttributeName = startDateTimeAttributeName;
	}

	public void setEndDateTimeAttributeName(final String endDateTimeAttributeName) {
		this.endDateTimeAttributeName = endDateTimeAttributeName;
	}

	public void setDateFormat(final FastDateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	@Override
	public ClassBreaks getClassBreaks() {
		return classBreaks;
	}

	public void setClassBreaks(final ClassBreaks classBreaks) {
		this.classBreaks = classBreaks;
	}

	/**
	 * Drawing happens through paint(Graphics2D, boolean, boolean), so the standard component paint
	 * path draws nothing.
	 */
	@Override
	public void paint(final Graphics g) {
	}

	public void paintImmediately(final int x, final int y, final int w, final int h) {
	}

	/**
	 * Selection mirrors visibility: selecting the layer shows it and deselecting hides it.
	 */
	@Override
	public boolean isSelected() {
		return isVisible();
	}

	@Override
	public void setSelected(final boolean selected) {
		setVisible(selected);
	}

	/**
	 * Returns the cached legend icon unless it is dirty; otherwise draws a 20 by 15 icon showing
	 * the point image centered, a filled and outlined rectangle for polygons, or a horizontal line
	 * for lines. Before the shape type is known, it is guessed from the configuration and a real
	 * shape type load is requested. Without a graphics configuration a red ball is returned and
	 * nothing is cached, so the next call tries again.
	 */
	@Override
	public Icon getIcon() {
		if (!iconDirty())
			return icon;

		if (shapeType == null) {
			//guess the shape type from the configuration until the real shape type is loaded
			loadShapeTypeRequested = true;
			if (pointImage != null ||
					pointImageFile != null ||
					properties.getProperty(prefix + ".pointSize") != null)
				shapeType = ShapeType.POINT;
			else if (fillColor != null)
				shapeType = ShapeType.POLYGON;
			else
				shapeType = ShapeType.LINE;
		}
		final int width = 20;
		final int height = 15;
		final GraphicsConfiguration deviceConfiguration = getGraphicsConfiguration();
		if (deviceConfiguration == null)
			return BallIcons.RED;
		final BufferedImage bufferedImage = deviceConfiguration.createCompatibleImage(
				width, height, Transparency.TRANSLUCENT);
		try {
			final Graphics2D g2 = bufferedImage.createGraphics();
			try {
				g2.setBackground(ColorUtils.TRANSPARENT_COLOR);
				g2.clearRect(0, 0, width, height);

				final int inset = 0;
				if (shapeType == ShapeType.POINT) {
					if (pointImage == null)
						initPointImage(g2.getDeviceConfiguration());
					final int pointImageWidth = pointImage.getWidth();
					final int pointImageHeight = pointImage.getHeight();
					g2.drawImage(pointImage, (width - pointImageWidth) / 2, (height - pointImageHeight) / 2, this);
				} else if (shapeType == ShapeType.POLYGON) {
					g2.setColor(fillColor);
					g2.fillRect(0, 0, width - inset, height - inset);

					g2.setColor(lineColor);
					g2.setStroke(stroke);
					// The outline is pulled in by half the line width rounded up to keep the
					// stroke inside the image; for example, lineWidth 3 gives an inset of 2 and a
					// rectangle drawn with width 18 and height 13.
					final int lineInset = (int)Math.ceil(lineWidth / 2) + inset;
					g2.drawRect(0, 0, width - lineInset, height - lineInset);
				} else if (shapeType == ShapeType.LINE) {
					g2.setColor(lineColor);
					g2.setStroke(stroke);
					g2.drawLine(0, height / 2, width - inset, height / 2);
				}
			} finally {
				g2.dispose();
			}
			// The colors used here are recorded so that iconDirty can detect later edits.
			icon = new BufferedImageIcon(bufferedImage, getMarker());
			if (fillColor != null)
				iconFillColor.setRGB(fillColor.getRGB());
			if (lineColor != null)
				iconLineColor.setRGB(lineColor.getRGB());
			return icon;
		} finally {
			bufferedImage.flush();
		}
	}

	/**
	 * The icon is stale when none exists, or when the current fill or line color differs from the
	 * one it was drawn with.
	 */
	private boolean iconDirty() {
		if (icon == null)
			return true;
		if (fillColor != null && fillColor.getRGB() != iconFillColor.getRGB())
			return true;
		if (lineColor != null && lineColor.getRGB() != iconLineColor.getRGB())
			return true;
		return false;
	}

	@Override
	public LayerGroup getGroup() {
		return layerGroup;
	}

	@Override
	public void setGroup(final LayerGroup layerGroup) {
		this.layerGroup = layerGroup;
	}

	@Override
	public boolean isVisibleInLegend() {
		return true;
	}

	@Override
	public String toString() {
		return getMarker();
	}

	@Override
	public void setShapePainter(final ShapePainter shapePainter) {
		this.shapePainter = shapePainter;
	}

	@Override
	public void setDeclutterer(final Declutterer declutterer) {
		this.declutterer = declutterer;
	}

	public void setPointImage(final BufferedImage pointImage) {
		this.pointImage = pointImage;
	}

	@Override
	public boolean isStatic() {
		return true;
	}

	/**
	 * Asks the resource whether any tile needs its cache updated for the current window. A pending
	 * shape type or tool tip load bypasses the visibility, scale, painter and window checks, so
	 * the cache can be prepared before anything is painted. This loop runs over getTileCount,
	 * whereas the load methods use getCachedTileCount.
	 */
	@Override
	public boolean isUpdateCacheRequired() throws Exception {
		final double visibleMinLat;
		final double visibleMaxLat;
		final double visibleMinLon;
		final double visibleMaxLon;
		visibleMinLat = minLat;
		visibleMaxLat = maxLat;
		visibleMinLon = minLon;
		visibleMaxLon = maxLon;
		if (!loadShapeTypeRequested && !loadToolTipsRequested) {
			if (!isVisible())
				return false;
			if (!isVisibleScale())
				return false;
			if (shapePainter == null)
				return false;
			if (Double.isNaN(visibleMinLat) ||
					Double.isNaN(visibleMaxLat) ||
					Double.isNaN(visibleMinLon) ||
					Double.isNaN(visibleMaxLon))
				return false;
		}
		final int tileCount = resource.getTileCount();
		for (int i = 0; i < tileCount; i++)
			if (resource.isUpdateCacheRequired(i, visibleMinLat, visibleMaxLat, visibleMinLon, visibleMaxLon))
				return true;
		return false;
	}

	/**
	 * Updates the cache of each tile that needs it. On the first failure it logs, clears both load
	 * requests and hides the layer, so isUpdateCacheRequired then reports false and the update is
	 * not attempted again on every cycle.
	 */
	@Override
	public void updateCache() throws Exception {
		final double visibleMinLat;
		final double visibleMaxLat;
		final double visibleMinLon;
		final double visibleMaxLon;
		visibleMinLat = minLat;
		visibleMaxLat = maxLat;
		visibleMinLon = minLon;
		visibleMaxLon = maxLon;
		if (!loadShapeTypeRequested && !loadToolTipsRequested) {
			if (Double.isNaN(visibleMinLat) ||
					Double.isNaN(visibleMaxLat) ||
					Double.isNaN(visibleMinLon) ||
					Double.isNaN(visibleMaxLon))
				return;
			if (!isVisible())
				return;
		}
		final int tileCount = resource.getTileCount();
		for (int i = 0; i < tileCount; i++) {
			if (resource.isUpdateCacheRequired(i, visibleMinLat, visibleMaxLat, visibleMinLon, visibleMaxLon)) {
				try {
					resource.updateCache(i, visibleMinLat, visibleMaxLat, visibleMinLon, visibleMaxLon);
				} catch (final Exception e) {
					log.error("Can not create cache for %s\n%s", getName(), e);
					loadShapeTypeRequested = false;
					loadToolTipsRequested = false;
					setVisible(false);
					return;
				}
			}
		}
	}

	/**
	 * Hiding a layer without tool tips drops its loaded tiles; a layer with tool tips keeps them,
	 * leaving getToolTip able to resolve indices. Every call clears the resource's recorded errors
	 * before the inherited setVisible runs.
	 */
	@Override
	public void setVisible(final boolean visibleRequested) {
		if (!visibleRequested && toolTipGenerator == null)
			Arrays.fill(shapes, null);
		resource.clearErrors();
		super.setVisible(visibleRequested);
	}

	public EditableColor getLineColor() {
		return lineColor;
	}

	public EditableColor getFillColor() {
		return fillColor;
	}

	public EditableColor getPointColor() {
		return pointColor;
	}

	/**
	 * Draws labels at anchor points for layers whose labels do not follow lines. It runs one pass
	 * at offset 0, then pairs of passes at offsets i and -i for i up to step - 1, where step is
	 * half the font height rounded up and at most 15. For example, a font height of 16 gives step
	 * 8 and 15 passes.
	 */
	@Override
	public void paintLabels(final Graphics2D g) {
		if (labelGenerator == null)
			return;
		if (labelsAtLine)
			return;
		g.setFont(labelFont);
		fontMetrics = g.getFontMetrics();
		SwingUtils.setDefaultTextRenderingHints(g);
		paintLabels(g, 0);
		final int step = Math.min(15, (fontMetrics.getHeight() + 1) / 2);
		for (int i = 1; i < step; i++) {
			paintLabels(g, i);
			paintLabels(g, -i);
		}
	}

	@Override
	public boolean isLabelsVisible() {
		return labelsVisible;
	}

	/**
	 * Bumps version and repaints only when the layer has a parent, which must be a
	 * BufferedMapBeanx; without a parent only the flag changes.
	 */
	@Override
	public void setLabelsVisible(final boolean visible) {
		labelsVisible = visible;
		final BufferedMapBeanx parent = (BufferedMapBeanx) getParent();
		if (parent == null)
			return;
		version++;
		parent.repaint();
	}

	/**
	 * One label pass over all loaded tiles, reusing and growing the painted-flags buffer and
	 * clearing it at the start of each pass.
	 */
	private void paintLabels(final Graphics2D g, final int yOffset) {
		boolean[] labelPainted = labelPaintedBuffer;
		if (labelPainted != null)
			Arrays.fill(labelPainted, false);
		for (int j = 0; j < shapes.length; j++) {
			final AttributedShapes attributedShapes = shapes[j];
			if (attributedShapes == null)
				continue;
			if (labelPainted == null || labelPainted.length < attributedShapes.size())
				labelPainted = new boolean[attributedShapes.size()];
			paintLabels(g, attributedShapes, labelPainted, yOffset, labelLocationLats[j], labelLocationLongs[j]);
		}
		labelPaintedBuffer = labelPainted;
	}

	/**
	 * For each shape not yet marked painted that has an anchor, is probably visible and has
	 * non-null label text, projects the anchor to pixels and lets LabelPaintUtils draw the label,
	 * recording whether it did. Polygon labels are centered horizontally on the anchor, and labels
	 * of zero pixel width are skipped. The inset is 15 percent of the label height; for example, 3
	 * pixels for a label 20 pixels high.
	 */
	private void paintLabels(final Graphics2D g,
							 final AttributedShapes attributedShapes,
							 final boolean[] labelPainted,
							 final int yOffset,
							 final double[] labelLocationLats,
							 final double[] labelLocationLongs) {
		// Anchors are null for tiles that entered their slot without label placement, such as
		// while labels followed lines.
		if (labelLocationLats == null || labelLocationLongs == null)
			return;
		labelGenerator.setShapes(attributedShapes);

		final ProjectionAccelerator projections = shapePainter.getProjectionAccelerator();
		final int size = attributedShapes.size();
		for (int i = 0; i < size; i++) {
			if (labelPainted[i])
				continue;
			if (Double.isNaN(labelLocationLats[i]) || Double.isNaN(labelLocationLongs[i]))
				continue;
			if (!projections.isShapeProbablyVisible(attributedShapes.getShapes().get(i)))
				continue;
			final String label = labelGenerator.getText(i);
			if (label == null)
				continue;
			final Rectangle2D bounds = getLabelBounds(g, label);
			projections.forward(labelLocationLats[i], labelLocationLongs[i], tempPoint);
			if (shapeType == ShapeType.POLYGON)
				tempPoint.x -= bounds.getWidth() / 2;
			final int labelWidth = (int) bounds.getWidth();
			if (labelWidth == 0)
				continue;
			final int height = (int) bounds.getHeight();
			final int heightInset = (int) (bounds.getHeight() * 0.15);
			labelPainted[i] = LabelPaintUtils.paint(g, tempPoint.x, tempPoint.y, yOffset, pointSize, declutterer,
					fontMetrics, label, labelWidth, height, heightInset,
					labelFontColor,
					labelBackgroundColor, labelBorderColor);
		}
	}

	/**
	 * Draws the labels along the lines of one tile. The painter's buffers are first enlarged to
	 * fit every shape of the tile, then labels are painted from the last shape to the first in the
	 * label colors, with a transparent border when none is configured.
	 */
	private void paintContourLabels(final Graphics2D g,
									final AttributedShapes attributedShapes,
									final int[] rgbBuffer) {
		g.setFont(labelFont);
		SwingUtils.setDefaultTextRenderingHints(g);
		final GeoMultiPoints shapes = attributedShapes.getShapes();
		final ShapePainter shapePainter = this.shapePainter;
		for (int i = 0, size = shapes.size(); i < size; i++) {
			final GeoMultiPoint shape = shapes.get(i);
			shapePainter.ensureBufferCapacity(shape);
		}
		shapePainter.resetColor();
		final int backgroundColor = labelBackgroundColor.getRGB();
		final int textColor = labelFontColor.getRGB();
		final int lineColor = labelBorderColor == null ? ColorUtils.TRANSPARENT_COLOR.getRGB() : labelBorderColor.getRGB();
		labelGenerator.setShapes(attributedShapes);
		for (int i = shapes.size() - 1; i >= 0; i--) {
			final String label = labelGenerator.getText(i);
			if (label == null)
				continue;
			final GeoMultiPoint geoMultiPoint = shapes.get(i);
			shapePainter.paintLabel(g, rgbBuffer, geoMultiPoint, label, backgroundColor, textColor, lineColor);
		}
	}

	/**
	 * String bounds are cached by label text; once the cache holds more than 10000 entries it is
	 * emptied completely before the new entry is added.
	 */
	private Rectangle2D getLabelBounds(final Graphics g,
									   final String label) {
		Rectangle2D bounds = fontMetricsCache.get(label);
		if (bounds != null)
			return bounds;
		if (fontMetricsCache.size() > 10000)
			fontMetricsCache.clear();
		bounds = fontMetrics.getStringBounds(label, g);
		fontMetricsCache.putIfAbsent(label, bounds);
		return bounds;
	}

	/**
	 * Reports TRANSLUCENT as soon as the class breaks, fill color, line color or point image is
	 * translucent, and BITMASK otherwise.
	 */
	@Override
	public int getTransparency() {
		if (classBreaks != null && classBreaks.getTransparency() == Transparency.TRANSLUCENT)
			return Transparency.TRANSLUCENT;
		if (fillColor != null && fillColor.getTransparency() == Transparency.TRANSLUCENT)
			return Transparency.TRANSLUCENT;
		if (lineColor != null && lineColor.getTransparency() == Transparency.TRANSLUCENT)
			return Transparency.TRANSLUCENT;
		if (pointImage != null && pointImage.getTransparency() == Transparency.TRANSLUCENT)
			return Transparency.TRANSLUCENT;
		return Transparency.BITMASK;
	}

	public ShapeType getShapeType() {
		return shapeType;
	}

	/**
	 * The time is stored first because updateShapeVisibility reads it back from currentTime.
	 */
	@Override
	public void setTime(final long time) {
		currentTime.set(time);
		updateShapeVisibility();
	}

	/**
	 * Only layers with a start or end date attribute depend on time; for those, each loaded tile's
	 * current-time arrays are recomputed in place.
	 */
	private void updateShapeVisibility() {
		if (startDateTimeAttributeName == null && endDateTimeAttributeName == null)
			return;
		for (int i = 0; i < shapes.length; i++)
			if (shapes[i] != null)
				updateShapeVisibility(currentTimeLineColors[i], currentTimeFillColors[i],
						classBreakColors[i], currentTimePointImages[i], classBreakImages[i],
						shapeVisibilityPeriods[i]);
	}

	/**
	 * Recomputes one tile's current-time line colors, fill colors and point images in place.
	 * Class-break colors are used only for the array matching the shape type, otherwise the layer
	 * color applies; shapes outside their period get 0 or transparentImage. Versions are bumped
	 * only when some entry changed; for example, a shape whose period ends at 11:59:59.999
	 * switches to 0 when the time moves to 12:00.
	 */
	private void updateShapeVisibility(final int[] currentTimeLineColors, final int[] currentTimeFillColors,
									   final int[] classBreakColors, final BufferedImage[] currentTimeImages,
									   final BufferedImage[] classBreakImages, final Period[] periods) {
		if (periods == null)
			return;
		final long time = currentTime.get();
		boolean colorsChanged = false;
		if (currentTimeLineColors != null) {
			final int[] classColors = shapeType == ShapeType.LINE ? classBreakColors : null;
			final int defaultColor = lineColor == null ? 0 : lineColor.getRGB();
			for (int j = 0; j < periods.length; j++) {
				final int color = getColor(classColors, j, defaultColor, periods[j], time);
				if (currentTimeLineColors[j] != color) {
					currentTimeLineColors[j] = color;
					colorsChanged = true;
				}
			}
		}
		if (currentTimeFillColors != null) {
			final int[] classColors = shapeType == ShapeType.POLYGON ? classBreakColors : null;
			final int defaultColor = fillColor == null ? 0 : fillColor.getRGB();
			for (int j = 0; j < periods.length; j++) {
				final int color = getColor(classColors, j, defaultColor, periods[j], time);
				if (currentTimeFillColors[j] != color) {
					currentTimeFillColors[j] = color;
					colorsChanged = true;
				}
			}
		}
		if (currentTimeImages != null) {
			final BufferedImage[] classImages = shapeType == ShapeType.POINT ? classBreakImages : null;
			for (int j = 0; j < periods.length; j++) {
				final BufferedImage classImage = getImage(classImages, j, pointImage, periods[j], time);
				if (currentTimeImages[j] != classImage) {
					currentTimeImages[j] = classImage;
					colorsChanged = true;
				}
			}
		}
		if (!colorsChanged)
			return;
		indexColorsVersion++;
		version++;
	}

	/**
	 * Color for one shape at a given time: 0 outside its period, the class-break color when one is
	 * available, and the default otherwise.
	 */
	private static int getColor(final int[] classBreakColors, final int index,
								final int defaultColor, final Period p, final long time) {
		if (!p.contains(time))
			return 0;
		if (classBreakColors != null)
			return classBreakColors[index];
		return defaultColor;
	}

	/**
	 * Image counterpart of getColor, returning transparentImage outside the period.
	 */
	private BufferedImage getImage(final BufferedImage[] classBreakImages, final int index,
								   final BufferedImage defaultImage, final Period p, final long time) {
		if (!p.contains(time))
			return transparentImage;
		if (classBreakImages != null)
			return classBreakImages[index];
		return defaultImage;
	}

	@Override
	public int getVersion() {
		return version;
	}

	/**
	 * Only line layers need a temporary image, which is where labels that follow lines are drawn.
	 */
	@Override
	public boolean isTemporaryImageRequired() {
		return shapeType == ShapeType.LINE;
	}

	@Override
	public void setTemporaryImage(final ImageCache temporaryImage) {
		this.temporaryImage = temporaryImage;
	}

	public String getFileName() {
		return fileName;
	}
}
