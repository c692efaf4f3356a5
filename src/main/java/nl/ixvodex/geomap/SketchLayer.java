/*
 * Holds an interactive map sketch: a line or polygon drawn with the mouse, points picked by clicks
 * or taken from coverage cell centres inside a rectangle or lasso, extra shapes added from
 * outside, and modifier polygons with tooltips. Mouse listeners registered on the map bean turn
 * clicks into startEditing, addVertex, addGeoPoint or setGeoPoint, and cursor moves drag a
 * provisional dummy vertex. Every change ends in updateSketchInUI, which marks the cached sketch
 * image dirty, sends the sketch to visible coverage layers for highlighting, and repaints.
 * Painting redraws the cached image only when it fails validation, then draws it in XOR mode. The
 * edited shape can also be written to or read from a shape file.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.Layer;
import com.bbn.openmap.event.ProjectionEvent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import nl.ixvodex.fews.common.colors.PredefinedColor;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ColorUtils;
import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.ImageCache;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.ShapeType;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;
import nl.ixvodex.util.geodatum.LargeGeoMultiPoint;
import nl.ixvodex.util.geodatum.Wgs1984Point;
import nl.ixvodex.util.io.DBaseColumn;
import nl.ixvodex.util.io.DBaseFileWriter;
import nl.ixvodex.util.io.ShapeFileReader;
import nl.ixvodex.util.io.ShapeFileType;
import nl.ixvodex.util.io.ShapeFileWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Besides drawing the sketch, the layer exposes its modifier polygons as indexed shapes: index i
 * means modifierPolygons[i] for painting and modifierToolTips[i] for the tooltip.
 */
public class SketchLayer extends Layer implements LayerPainter, XorRendering, LayerVolatileImageContentsLost,
    Disposable, IndexColorPainter, IndexToolTipGenerator, IndexShapePainter, Transparency {

	private static final Logger log = LogManager.getLogger();

	/**
	 * A 10 by 10 transparent tile with a black circle outline, built once in the static block and
	 * used as the fill texture for additional shapes.
	 */
	private static final TexturePaint TEXTURE_PAINT;

	private String sketchName;

	/**
	 * LINE or POLYGON while a shape is drawn; POINT after a rectangle or lasso selection, or after
	 * loading a one-point shape file.
	 */
	private ShapeType sketchType;
	/**
	 * When not null, a plain left click with no modifier keys starts a sketch of this type, or
	 * adds a point when it is POINT.
	 */
	private ShapeType automaticEditingSketchType;

	/**
	 * Final and only cleared or refilled, never replaced; its parts are the separate rings or
	 * lines, started with startNewPart.
	 */
	private final EditableGeoMultiPoint geoMultiPoint;
	/**
	 * Shapes added through addToSketch; they are drawn, highlighted and counted with the sketch
	 * but can't be edited with the mouse.
	 */
	private final List<GeoMultiPoint> additionalGeoMultiPoints;

	private Wgs1984Point[] geoPoints; // must not be null except in constructor

	/**
	 * Parallel to modifierToolTips; each element is drawn as one dashed polygon and is one index
	 * in the index-color interfaces.
	 */
	private GeoMultiPoints[] modifierPolygons;
	private String[] modifierToolTips;

	/**
	 * Follows the cursor while editing and is shown as a provisional last vertex joined to the
	 * last stored one; null whenever no edit is active.
	 */
	private Wgs1984Point dummyVertex;

	BufferedMapBeanx mapBean;

	private boolean editingMode;

	private final ImageCache sketchImage;
	/**
	 * Set after each paint from the image cache and reported by isVolatileImageContentsLost.
	 */
	private boolean sketchImageContentsLost;

	/**
	 * Incremented each time the modifier polygons change, so index-color users can tell that their
	 * indexes refer to new shapes.
	 */
	private int indexColorsVersion;

	/**
	 * The listener fields are instance initializers, so they already exist when this body
	 * registers them on the map bean.
	 */
	public SketchLayer(final BufferedMapBeanx mapBean) {
		this.sketchName = null;

		this.geoMultiPoint = new EditableGeoMultiPoint(0);
		this.additionalGeoMultiPoints = new ArrayList<GeoMultiPoint>(0);

		this.sketchType = ShapeType.LINE;
		this.automaticEditingSketchType = null;

		this.geoPoints = Wgs1984Point.clasz.emptyArray();

		this.modifierPolygons = GeoMultiPoints.clasz.emptyArray();
		this.modifierToolTips = Clasz.strings.emptyArray();

		this.dummyVertex = null;

		this.mapBean = null;
		this.editingMode = false;
		this.sketchImage = new ImageCache();
		this.sketchImageContentsLost = false;
		this.indexColorsVersion = 0;

		Arguments.require.notNull(mapBean);
		this.mapBean = mapBean;
		this.mapBean.addMouseListener(this.sketchLayerMouseListener);
		this.mapBean.addMouseMotionListener(this.sketchLayerMouseMotionListener);

		// Points added later are read as WGS 1984, which getGeoMultiPoints, getProfileLengthMeters
		// and setGeoMultiPoint rely on.
		this.geoMultiPoint.setGeoDatum(GeoDatum.WGS_1984);
	}

	/**
	 * An edit in progress is interrupted, dropping its unfinished part, unless the new automatic
	 * type equals the type being drawn. Example: drawing a POLYGON and switching to LINE
	 * interrupts it; switching to POLYGON lets it continue.
	 */
	public void setAutomaticEditingMode(final ShapeType automaticEditingSketchType) {
		this.automaticEditingSketchType = automaticEditingSketchType;
		if (this.editingMode && (this.automaticEditingSketchType == null || this.automaticEditingSketchType != this.sketchType)) {
			this.interruptEditing();
		}
	}

	public void startEditing(final ShapeType sketchType, final int x, final int y) {
		Arguments.require.isTrue(sketchType == ShapeType.LINE || sketchType == ShapeType.POLYGON);
		log.info("Started drawing a " + (sketchType == ShapeType.LINE ? "profile" : "polygon") + ".");
		// The sketch survives only when both the current and the new type are POLYGON, so polygons
		// gather parts while a line always replaces the old sketch. Example: LINE then LINE
		// clears; POLYGON then POLYGON keeps the existing rings.
		if (sketchType != this.sketchType || sketchType != ShapeType.POLYGON) deleteSketch();

		this.editingMode = true;
		this.sketchType = sketchType;

		// A kept polygon gets a new part so the new ring is not joined to the previous one.
		if (!this.geoMultiPoint.isEmpty()) this.geoMultiPoint.startNewPart();

		addVertex(x, y);
	}

	/**
	 * Clearing dummyVertex removes the provisional segment from drawing and from the profile
	 * length.
	 */
	private void endEditing() {
		this.editingMode = false;
		this.dummyVertex = null;
		updateSketchInUI();
	}

	/**
	 * Screen pixel to lat/lon through the projection's inverse. The dummy vertex starts on the new
	 * point, so the provisional segment has zero length until the mouse moves.
	 */
	private void addVertex(final int x, final int y) {
		final LatLonPoint ll = this.mapBean.getProjection().inverse(x, y);
		final Wgs1984Point point = new Wgs1984Point(ll.getLatitude(), ll.getLongitude());
		this.geoMultiPoint.addPoint(point.getX(), point.getY(), point.getZ());
		this.dummyVertex = point;
		updateSketchInUI();
	}

	private void closePolygon() {
		if (this.geoMultiPoint.isEmpty()) return;
		this.geoMultiPoint.closePolygon();
	}

	/**
	 * Without a dummy vertex there is no active edit, so cursor motion is ignored.
	 */
	private void moveDummyVertex(final int x, final int y) {
		if (this.dummyVertex == null) return;
		final LatLonPoint ll = this.mapBean.getProjection().inverse(x, y);
		this.dummyVertex = new Wgs1984Point(ll.getLatitude(), ll.getLongitude());
		updateSketchInUI();
	}

	/**
	 * Clears only the edited and additional shapes and the name; picked points and modifier
	 * polygons stay.
	 */
	public void deleteSketch() {
		this.sketchName = null;
		this.editingMode = false;

		this.geoMultiPoint.clear();
		this.dummyVertex = null;

		this.additionalGeoMultiPoints.clear();

		updateSketchInUI();
	}

	/**
	 * Each component of the map bean is cast to Layer. Only visible layers of exactly
	 * CoverageLayer whose marker starts with "coverage" are updated. Line sketches send their
	 * geometry for cell highlighting, while polygon and point sketches send NONE, so only the
	 * picked points are highlighted then.
	 */
	private void updateSketchInUI() {
		this.sketchImage.markDirty();
		for (int i = 0, n = this.mapBean.getComponentCount(); i < n; i++) {
			final Layer layer = (Layer) this.mapBean.getComponent(i);
			if (!layer.isVisible()) continue;
			if (layer.getClass() != CoverageLayer.class) continue;

			final String layerId = layer.getMarker();
			if (layerId == null || !layerId.startsWith("coverage")) continue;

			final GeoMultiPoints multiPoint =
				this.sketchType == ShapeType.LINE ? this.getGeoMultiPoints() : GeoMultiPoints.NONE;
			((CoverageLayer) layer).setHighlightedGridCells(multiPoint, this.getGeoPoints(), this.sketchType);
		}
		this.mapBean.markDirty();
		this.mapBean.repaint();
	}

	private CoverageLayer getCoverageLayer() {
		// Only the layer with marker "coverage1" is looked up here, unlike updateSketchInUI, which
		// goes through all coverage layers.
		return (CoverageLayer) this.mapBean.getLayer("coverage1");
	}

	/**
	 * Returns NONE when there is no "coverage1" layer or nothing is sketched, and only the
	 * additional shapes when the edited shape is empty.
	 */
	public GeoMultiPoints getGeoMultiPoints() {
		final CoverageLayer coverageLayer = getCoverageLayer();

		if (coverageLayer == null || this.geoMultiPoint.isEmpty() && this.additionalGeoMultiPoints.isEmpty())
			return GeoMultiPoints.NONE;

		coverageLayer.getGeometry();

		if (this.geoMultiPoint.isEmpty()) {
			return new GeoMultiPoints(
				GeoDatum.WGS_1984, this.additionalGeoMultiPoints.toArray(GeoMultiPoint.clasz.emptyArray()));
		}

		// shape completed?
		final int n = this.dummyVertex == null ? this.geoMultiPoint.size() : this.geoMultiPoint.size() + 1;
		// One slot is added for the dummy vertex, which becomes the last point of the last part.
		// Example: 3 stored points plus a dummy give n = 4, read = 3, and the dummy goes to index
		// 3.
		final double[] xs = new double[n];
		final double[] ys = new double[n];

		final int read = this.geoMultiPoint.readXYs(xs, ys, null);
		assert read == this.geoMultiPoint.size();

		if (this.dummyVertex != null) {
			xs[read] = this.dummyVertex.getX();
			ys[read] = this.dummyVertex.getY();
		}

		// Each entry is the index of the first point of a part, so part p spans from
		// partOffsets[p] up to the next offset or the end.
		final int[] partOffsets = new int[this.geoMultiPoint.getPartCount()];
		final int partCount = this.geoMultiPoint.readPartOffSets(partOffsets, null);
		assert partCount == this.geoMultiPoint.getPartCount();
		// For multi-part polygons, parts that GeoPointUtils.isHole reports are reversed in the
		// copied arrays only; geoMultiPoint keeps its stored order. The last part ends at size(),
		// so an appended dummy vertex is not part of the hole test.
		if (partCount > 1 && this.sketchType == ShapeType.POLYGON) {
			for (int part = 0; part < partCount; part++) {
				final int from = partOffsets[part];
				final int to = part + 1 < partCount ? partOffsets[part + 1] : this.geoMultiPoint.size();
				if (GeoPointUtils.isHole(xs, ys, from, to - from)) {
					DoubleArrayUtils.reverse(xs, from, to - from);
					DoubleArrayUtils.reverse(ys, from, to - from);
				}
			}
		}

		final GeoMultiPoint multiPoint = new LargeGeoMultiPoint(GeoDatum.WGS_1984, xs, ys, 0, partOffsets);

		if (this.additionalGeoMultiPoints.isEmpty())
			return new GeoMultiPoints(GeoDatum.WGS_1984, new GeoMultiPoint[]{multiPoint});
		// The array has room for one more than the list, so the edited shape goes last, after the
		// additional shapes. Example: 2 additional shapes give length 3 and the edited shape at
		// index 2.
		final GeoMultiPoint[] allMultiPoints =
			this.additionalGeoMultiPoints.toArray(new GeoMultiPoint[this.additionalGeoMultiPoints.size() + 1]);
		allMultiPoints[this.additionalGeoMultiPoints.size()] = multiPoint;
		return new GeoMultiPoints(GeoDatum.WGS_1984, allMultiPoints);
	}

	/**
	 * An empty polygon sketch counts as closed; a line or point sketch never does.
	 */
	public boolean hasClosedPolygons() {
		if (this.sketchType != ShapeType.POLYGON) return false;
		return this.geoMultiPoint.isEmpty() || GeoPointUtils.isClosedPolygons(this.geoMultiPoint);
	}

	/**
	 * Returns NaN when empty. Sums segment lengths within each part, never between parts, with Y
	 * used as latitude and X as longitude. Example: offsets [0, 3] and 5 points add segments 0-1,
	 * 1-2 and 3-4. A dummy vertex adds its distance from the last stored point.
	 */
	public double getProfileLengthMeters() {
		if (this.geoMultiPoint.isEmpty()) return Double.NaN;
		double sum = 0;

		assert this.geoMultiPoint.getGeoDatum() == GeoDatum.WGS_1984;
		final int[] partOffsets = new int[this.geoMultiPoint.getPartCount()];
		final int partCount = this.geoMultiPoint.readPartOffSets(partOffsets, null);
		for (int part = 0; part < partCount; part++) {
			final int from = partOffsets[part];
			final int to = part + 1 >= partOffsets.length ? this.geoMultiPoint.size() : partOffsets[part + 1];

			GeoPoint geoPoint =
				new Wgs1984Point(this.geoMultiPoint.getY(from), this.geoMultiPoint.getX(from));

			for (int i = from + 1; i < to; i++) {
				final GeoPoint nextPoint =
					new Wgs1984Point(this.geoMultiPoint.getY(i), this.geoMultiPoint.getX(i));
				sum += geoPoint.metersTo(nextPoint);
				geoPoint = nextPoint;
			}
		}

		if (this.dummyVertex != null) {
			final int lastIdx = this.geoMultiPoint.size() - 1;
			final Wgs1984Point lastPoint =
				new Wgs1984Point(this.geoMultiPoint.getY(lastIdx), this.geoMultiPoint.getX(lastIdx));
			sum += this.dummyVertex.metersTo(lastPoint);
		}

		return sum;
	}

	public ShapeType getSketchType() {
		return this.sketchType;
	}

	public boolean isEditingMode() {
		return this.editingMode;
	}

	public boolean isGeoPointsEmpty() {
		return this.geoPoints == null || this.geoPoints.length == 0;
	}

	/**
	 * Looks only at the edited and additional shapes; picked points are not counted.
	 */
	public boolean isGeoMultiPointEmpty() {
		return this.geoMultiPoint.isEmpty() && this.additionalGeoMultiPoints.isEmpty();
	}

	/**
	 * Unhooks the mouse listeners and frees the cached image; additional shapes and picked points
	 * are kept.
	 */
	public void dispose() {
		this.mapBean.removeMouseListener(this.sketchLayerMouseListener);
		this.mapBean.removeMouseMotionListener(this.sketchLayerMouseMotionListener);

		this.geoMultiPoint.clear();
		this.dummyVertex = null;

		this.sketchImage.clear();
	}

	/**
	 * Only marks the cache dirty; the drawing happens in the next paint through
	 * validateSketchImage.
	 */
	public synchronized void projectionChanged(final ProjectionEvent projectionEvent) {
		this.sketchImage.markDirty();
	}

	public void paint(final Graphics2D g, final boolean paintFill, final boolean paintLine) {
		this.sketchImageContentsLost = false;

		// The sketch is drawn only in the line pass. The contents-lost flag is reset first, so
		// a pass that skips drawing does not report a lost image.
		if (!paintLine) return;

		// The same test as isEmpty: with nothing to draw, no image is created or drawn.
		if (this.geoMultiPoint.isEmpty() && this.geoPoints.length == 0 && this.modifierPolygons.length == 0 &&
			this.additionalGeoMultiPoints.isEmpty()) return;

		// Drawing on a copy keeps XOR mode from staying on the caller's graphics.
		final Graphics2D copy = (Graphics2D) g.create();
		copy.setXORMode(PredefinedColor.GRID_DISPLAY_XOR_ALTERNATION.getColor());
		this.validateSketchImage(copy.getDeviceConfiguration());
		copy.drawImage(this.sketchImage.getImage(), 0, 0, this);
		// Read after drawing so the map bean can ask through isVolatileImageContentsLost whether
		// to paint again.
		this.sketchImageContentsLost = this.sketchImage.contentsLost();
		copy.dispose();
	}

	private void drawPoint(final Graphics g) {
		if (this.geoPoints == null) return;

		for (final Wgs1984Point point : this.geoPoints) this.drawPoint(g, point.getLatitude(), point.getLongitude());
	}

	/**
	 * The image matches the projection size and is redrawn only when validate returns false; the
	 * graphics are disposed even when drawing throws.
	 */
	private void validateSketchImage(final GraphicsConfiguration gc) {
		final int width = this.mapBean.getProjection().getWidth();
		final int height = this.mapBean.getProjection().getHeight();
		if (this.sketchImage.validate(width, height, gc)) return;

		final Graphics2D graphics = this.sketchImage.createGraphics();
		try {
			this.drawSketch(graphics);
		} finally {
			graphics.dispose();
		}
	}

	/**
	 * The cached image is reused, so it is cleared to transparent first. The drawing order puts
	 * modifier polygons at the bottom and picked points on top; the 2-pixel stroke set here is the
	 * one drawModifierPolygons copies.
	 */
	private void drawSketch(final Graphics2D g) {
		g.setBackground(ColorUtils.TRANSPARENT_COLOR);
		g.clearRect(0, 0, this.mapBean.getProjection().getWidth(), this.mapBean.getProjection().getHeight());
		g.setStroke(new BasicStroke(2));
		g.setColor(PredefinedColor.GRID_DISPLAY_SKETCH_POINT.getColor());

		this.drawModifierPolygons(g);
		this.drawAdditionalGeoMultiPoints(g);
		this.drawGeoMultiPoint(g);
		this.drawPoint(g);
	}

	/**
	 * Draws each part as an open polyline with an 8-pixel dot on every vertex; parts are not
	 * joined to each other.
	 */
	private void drawGeoMultiPoint(final Graphics g) {
		if (this.geoMultiPoint.isEmpty()) return;

		final int[] partOffsets = new int[this.geoMultiPoint.getPartCount()];
		final int partCount = this.geoMultiPoint.readPartOffSets(partOffsets, null);
		for (int part = 0; part < partCount; part++) {
			final int from = partOffsets[part];
			final int to = part + 1 >= partCount ? this.geoMultiPoint.size() : partOffsets[part + 1];

			Point prevPoint = this.mapBean.getProjection().forward(
				this.geoMultiPoint.getY(from), this.geoMultiPoint.getX(from));
			this.drawPoint(g, this.geoMultiPoint.getY(from), this.geoMultiPoint.getX(from));

			for (int i = from + 1; i < to; i++) {
				final Point curPoint =
					this.mapBean.getProjection().forward(this.geoMultiPoint.getY(i), this.geoMultiPoint.getX(i));
				g.drawLine(prevPoint.x, prevPoint.y, curPoint.x, curPoint.y);
				g.fillOval(curPoint.x - 4, curPoint.y - 4, 8, 8);
				prevPoint = curPoint;
			}
		}

		// The provisional segment starts from the last stored vertex, the end of the last part.
		if (this.dummyVertex != null) {
			final int lastIdx = this.geoMultiPoint.size() - 1;
			final Point prevPoint = this.mapBean.getProjection().forward(
				this.geoMultiPoint.getY(lastIdx), this.geoMultiPoint.getX(lastIdx));
			final Point dummyPoint = this.mapBean.getProjection().forward(
				this.dummyVertex.getLatitude(), this.dummyVertex.getLongitude());
			g.drawLine(prevPoint.x, prevPoint.y, dummyPoint.x, dummyPoint.y);
			g.fillOval(dummyPoint.x - 4, dummyPoint.y - 4, 8, 8);
		}
	}

	/**
	 * Two passes over the same shapes: the first with TEXTURE_PAINT, the second with the sketch
	 * colour and a 5-pixel butt stroke.
	 */
	private void drawAdditionalGeoMultiPoints(final Graphics2D g) {
		if (this.additionalGeoMultiPoints.isEmpty()) return;

		final GeoMultiPoints multiPoints = new GeoMultiPoints(
			GeoDatum.WGS_1984, this.additionalGeoMultiPoints.toArray(GeoMultiPoint.clasz.emptyArray()));

		this.mapBean.getShapePainter().paintShapes(
			g, null, multiPoints, this.sketchType, 0, null, 1, null, 0,
			TEXTURE_PAINT, null, null, 10, 8, 8);

		// This stroke stays set on g, so drawGeoMultiPoint draws its segments with it when
		// additional shapes exist.
		g.setStroke(new BasicStroke(5, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
		this.mapBean.getShapePainter().paintShapes(
			g, null, multiPoints, this.sketchType, PredefinedColor.GRID_DISPLAY_SKETCH_POINT.getColor().getRGB(), null, 0,
			null, 0, null, null, null, 10, 0, 2);
	}

	/**
	 * Copies the current stroke with a dash array of {9}, giving 9-pixel dashes and gaps, and puts
	 * the original stroke back afterwards.
	 */
	private void drawModifierPolygons(final Graphics2D g) {
		assert g.getStroke() instanceof BasicStroke;
		final BasicStroke normalStroke = (BasicStroke) g.getStroke();
		g.setStroke(
			new BasicStroke(
				normalStroke.getLineWidth(), normalStroke.getEndCap(), normalStroke.getLineJoin(),
				normalStroke.getMiterLimit(), new float[]{9}, 0));
		final ShapePainter shapePainter = this.mapBean.getShapePainter();
		for (final GeoMultiPoints geoMultiPoints : this.modifierPolygons)
			shapePainter.paintShapes(
				g, null, geoMultiPoints, ShapeType.POLYGON, PredefinedColor.GRID_DISPLAY_SKETCH_POINT.getColor().getRGB(), 0,
				null, 0, 0);
		g.setStroke(normalStroke);
	}

	/**
	 * An 8-pixel disc centred on the projected point, hence the offset of 4.
	 */
	private void drawPoint(final Graphics g, final double lat, final double lon) {
		final Point p = this.mapBean.getProjection().forward(lat, lon);
		g.fillOval(p.x - 4, p.y - 4, 8, 8);
	}

	/**
	 * The order of the checks sets priority: an active edit wins, then Ctrl+Shift, Ctrl, Shift,
	 * the automatic type, and last a single point in NULL_MODE. Example: Ctrl+click while editing
	 * adds a vertex and does not start a new line. Only single clicks are handled.
	 */
	private final MouseListener sketchLayerMouseListener = new MouseAdapter() {
		public void mousePressed(final MouseEvent e) {
			// only handle left mouse button
			if (!SwingUtilities.isLeftMouseButton(e)) return;

			// The lasso and rectangle select modes leave the left click to other handlers, so no
			// sketching happens in them.
			if (SketchLayer.this.mapBean.getMode() == BufferedMapBeanx.LASSO_SELECT_MODE) return;

			if (SketchLayer.this.mapBean.getMode() == BufferedMapBeanx.RECTANGLE_SELECT_MODE)
				return;

			if (e.getClickCount() != 1) return;

			final int x = e.getX();
			final int y = e.getY();

			// editing mode is active, extend line
			if (SketchLayer.this.isEditingMode()) {
				SketchLayer.this.addVertex(x, y);
				return;
			}

			final boolean ctrlPressed = (e.getModifiers() & InputEvent.CTRL_MASK) != 0;
			final boolean shiftPressed = (e.getModifiers() & InputEvent.SHIFT_MASK) != 0;
			if (ctrlPressed && shiftPressed) {
				SketchLayer.this.addGeoPoint(x, y);
				return;
			}
			if (ctrlPressed) {
				SketchLayer.this.startEditing(ShapeType.LINE, x, y);
				return;
			}
			if (shiftPressed) {
				SketchLayer.this.startEditing(ShapeType.POLYGON, x, y);
				return;
			}
			if (SketchLayer.this.automaticEditingSketchType != null) {
				if (SketchLayer.this.automaticEditingSketchType == ShapeType.POINT)
					SketchLayer.this.addGeoPoint(x, y);
				else SketchLayer.this.startEditing(SketchLayer.this.automaticEditingSketchType, x, y);
				return;
			}

			// A plain click replaces all picked points with one point, and only in NULL_MODE.
			if (SketchLayer.this.mapBean.getMode() != BufferedMapBeanx.NULL_MODE) return;
			SketchLayer.this.setGeoPoint(x, y);
		}

		// Uses the finished rectangle selection, or the lasso when no rectangle exists, and clears
		// both on the map bean so the same selection is not used twice. The cast to Shape expects
		// either object to be a Shape.
		public void mouseReleased(final MouseEvent e) {
			assert EventQueue.isDispatchThread();

			// only handle left mouse button
			if (!SwingUtilities.isLeftMouseButton(e)) return;

			// rectangle selection or lasso selection
			final Serializable selectionShape = ObjectUtils.defaultIfNull(
				SketchLayer.this.mapBean.getRectangleSelectionPolygon(),
				SketchLayer.this.mapBean.getLassoSelectionGeneralPath());
			if (selectionShape == null) return;

			SketchLayer.this.mapBean.setRectangleSelectionPolygon(null);
			SketchLayer.this.mapBean.setLassoSelectionGeneralPath(null);

			// clear geoPoints array
			if (!e.isControlDown() || SketchLayer.this.sketchType != ShapeType.POINT)
				SketchLayer.this.deleteGeoPoints();
			SketchLayer.this.sketchType = ShapeType.POINT;
			// i is the write position. addCellCenters may grow the array past it, and the resize
			// afterwards trims it back. Example: 2 existing points and 3 cells inside move i from
			// 2 to 5, leaving an array of 5.
			int i = SketchLayer.this.geoPoints.length;

			// collect intersecting cell centers of coverage layer
			for (int j = 0, n = SketchLayer.this.mapBean.getComponentCount(); j < n; j++) {
				final Layer layer = (Layer) SketchLayer.this.mapBean.getComponent(j);
				if (!layer.isVisible()) continue;
				if ((layer.getClass() != CoverageLayer.class)) continue;

				final String layerId = layer.getMarker();
				if (layerId == null || !layerId.startsWith("coverage")) continue;

				final Geometry geometry = ((CoverageLayer) layer).getGeometry();
				if (geometry == null) continue;

				i = SketchLayer.this.addCellCenters(i, (Shape) selectionShape, geometry);
			}

			SketchLayer.this.geoPoints =
				Wgs1984Point.clasz.resizeArray(SketchLayer.this.geoPoints, i);
			updateSketchInUI();
		}
	};

	/**
	 * Coverage coordinates are in the geometry's own datum, so each is turned into lat/lon through
	 * an editable point, projected to pixels and tested against the selection shape in screen
	 * space. Returns the new write position; the caller must trim the array to it.
	 */
	private int addCellCenters(int i, final Shape shape, final Geometry geometry) {
		final EditableGeoPoint geoPoint = geometry.getGeoDatum().createEditablePoint();
		for (int j = 0; j < geometry.size(); j++) {
			// transform to degrees
			geoPoint.setXYZ(geometry.getX(j), geometry.getY(j), 0.0);
			final double latitude = geoPoint.getLatitude();
			final double longitude = geoPoint.getLongitude();
			final Point point = this.mapBean.getProjection().forward(latitude, longitude);

			// add cell center if it's inside the selection shape
			if (!shape.contains(point.getX(), point.getY())) continue;
			this.geoPoints =
				Wgs1984Point.clasz.ensureCapacity(this.geoPoints, i + 1);
			this.geoPoints[i++] = new Wgs1984Point(latitude, longitude);
		}
		return i;
	}

	/**
	 * Drops only the part being drawn, so earlier polygon rings stay.
	 */
	public void interruptEditing() {
		if (!this.editingMode) return;

		// remove last part
		if (!this.geoMultiPoint.isEmpty()) this.geoMultiPoint.deletePart(this.geoMultiPoint.getPartCount() - 1);

		this.endEditing();
	}

	/**
	 * Polygons are closed on finish; a line is kept as drawn.
	 */
	public void finalizeEditing() {
		if (!this.editingMode) return;

		if (this.sketchType == ShapeType.POLYGON) this.closePolygon();
		this.endEditing();
	}

	private final MouseMotionListener sketchLayerMouseMotionListener = new MouseMotionAdapter() {
		// Dragging moves the dummy vertex only with the left button in NULL_MODE; plain moves do
		// it in any mode.
		public void mouseDragged(final MouseEvent e) {
			// only handle left mouse button
			if (!SwingUtilities.isLeftMouseButton(e)) return;
			if (SketchLayer.this.mapBean.getMode() != BufferedMapBeanx.NULL_MODE) return;

			final int x = e.getX();
			final int y = e.getY();

			if (SketchLayer.this.isEditingMode()) SketchLayer.this.moveDummyVertex(x, y);
		}

		public void mouseMoved(final MouseEvent e) {
			final int x = e.getX();
			final int y = e.getY();

			if (SketchLayer.this.isEditingMode()) SketchLayer.this.moveDummyVertex(x, y);
		}
	};


	static {
		// create texture for painting the additional shapes
		final int size = 10;
		// The tile is anchored at the origin with size 10, so the pattern repeats every 10 pixels
		// in device space.
		final BufferedImage bufferedImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = bufferedImage.createGraphics();
		g.setBackground(ColorUtils.TRANSPARENT_COLOR);
		g.clearRect(0, 0, size, size);
		g.setColor(Color.BLACK);
		g.drawOval(0, 0, size, size);
		TEXTURE_PAINT = new TexturePaint(bufferedImage, new Rectangle(0, 0, size, size));
	}

	/**
	 * Callers get a copy and can't change the stored points.
	 */
	public GeoPoint[] getGeoPoints() {
		if (this.geoPoints == null) return GeoPoint.clasz.emptyArray();
		return GeoPoint.clasz.copyOfArray(this.geoPoints);
	}

	/**
	 * Grows the array by one element on each call and keeps the earlier points.
	 */
	public void addGeoPoint(final int x, final int y) {
		final LatLonPoint ll = this.mapBean.getProjection().inverse(x, y);

		this.geoPoints = Wgs1984Point.clasz.resizeArray(this.geoPoints, this.geoPoints.length + 1);
		this.geoPoints[this.geoPoints.length - 1] = new Wgs1984Point(ll.getLatitude(), ll.getLongitude());

		this.updateSketchInUI();
	}

	public void setGeoPoint(final int x, final int y) {
		final LatLonPoint ll = this.mapBean.getProjection().inverse(x, y);
		this.setGeoPoint(new Wgs1984Point(ll.getLatitude(), ll.getLongitude()));
	}

	/**
	 * Replaces every picked point with this one.
	 */
	public void setGeoPoint(final Wgs1984Point wgs1984Point) {
		this.geoPoints = new Wgs1984Point[1];
		this.geoPoints[0] = wgs1984Point;

		this.updateSketchInUI();
	}

	public void addToSketch(final GeoMultiPoint geoMultiPoint, final ShapeType sketchType) {
		// The same rule as in startEditing: only a polygon added to a polygon sketch accumulates.
		// Otherwise deleteSketch also ends any edit and clears the edited shape. A shape already
		// present, by equals, is not added again.
		if (sketchType != this.sketchType || sketchType != ShapeType.POLYGON) deleteSketch();

		if (!this.additionalGeoMultiPoints.contains(geoMultiPoint))
			this.additionalGeoMultiPoints.add(geoMultiPoint);
		this.sketchType = sketchType;

		updateSketchInUI();
	}

	public String getSketchName() {
		return this.sketchName;
	}

	public void setSketchName(final String sketchName) {
		this.sketchName = sketchName;
	}

	/**
	 * Replaces the edited shape only; additional shapes and the name are kept.
	 */
	public void setMultiLine(final GeoMultiPoint geoMultiPoint) {
		this.sketchType = ShapeType.LINE;
		this.setGeoMultiPoint(geoMultiPoint);
		this.updateSketchInUI();
	}

	/**
	 * Every part must be a closed ring, or the argument check fails.
	 */
	public void setPolygon(final GeoMultiPoint geoMultiPoint) {
		Arguments.require.isTrue(GeoPointUtils.isClosedPolygons(geoMultiPoint));
		this.sketchType = ShapeType.POLYGON;
		this.setGeoMultiPoint(geoMultiPoint);
		this.updateSketchInUI();
	}

	/**
	 * Copies point by point and starts a new part whenever i reaches the next offset; the count
	 * starts at 1 because part 0 already begins at index 0. Example: offsets [0, 4, 9] start new
	 * parts at i = 4 and i = 9. Z values are set to 0.
	 */
	private void setGeoMultiPoint(final GeoMultiPoint geoMultiPoint) {
		assert geoMultiPoint.getGeoDatum() == GeoDatum.WGS_1984;
		this.geoMultiPoint.clear();
		this.geoMultiPoint.ensureCapacity(geoMultiPoint.size());

		final int[] partOffsets = new int[geoMultiPoint.getPartCount()];
		final int partCount =
			geoMultiPoint.readPartOffSets(partOffsets, new byte[geoMultiPoint.getMinByteBufferSize()]);
		assert partCount == geoMultiPoint.getPartCount();

		int part = 1;
		for (int i = 0, n = geoMultiPoint.size(); i < n; i++) {
			if (part < partCount && i == partOffsets[part]) {
				this.geoMultiPoint.startNewPart();
				part++;
			}
			final double x = geoMultiPoint.getX(i);
			final double y = geoMultiPoint.getY(i);
			this.geoMultiPoint.addPoint(x, y, 0);
		}
	}

	/**
	 * tooltips is dereferenced without a check, so it must not be null, and its entries line up
	 * with the polygons by index.
	 */
	public void setModifierPolygons(
		final List<GeoMultiPoints> multiPoints, final List<String> tooltips) {
		Arguments.require.notNull(multiPoints);
		this.modifierPolygons = multiPoints.toArray(GeoMultiPoints.clasz.emptyArray());
		this.modifierToolTips = tooltips.toArray(Clasz.strings.emptyArray());
		this.indexColorsVersion++;
		this.updateSketchInUI();
	}

	public GeoMultiPoints[] getModifierPolygons() { // NO_UCD
		return GeoMultiPoints.clasz.copyOfArray(this.modifierPolygons);
	}

	public void deleteGeoPoints() {
		this.geoPoints = Wgs1984Point.clasz.emptyArray();
		this.updateSketchInUI();
	}

	/**
	 * Does nothing when the edited shape is empty; additional shapes and picked points are not
	 * written. Existing .shp, .dbf and .shx files are deleted first, and an IOException is thrown
	 * if one can't be removed. The shape is converted to the requested datum.
	 */
	public void writeShapeFile(final File shapeFile, final GeoDatum geoDatum) throws IOException {
		if (this.geoMultiPoint.isEmpty()) return;

		if (shapeFile.exists() && !shapeFile.delete()) throw new IOException("Can not delete " + shapeFile);

		final File dbfFile = FileUtils.getFileWithOtherExtension(shapeFile, "dbf");
		if (dbfFile.exists() && !dbfFile.delete()) throw new IOException("Can not delete " + dbfFile);

		final File shxFile = FileUtils.getFileWithOtherExtension(shapeFile, "shx");
		if (shxFile.exists() && !shxFile.delete()) throw new IOException("Can not delete " + shxFile);

		final GeoMultiPoint shapeMultiPoint = this.geoMultiPoint.toImmutable().convert(geoDatum);
		final GeoMultiPoints geoMultiPoints = new GeoMultiPoints(geoDatum, new GeoMultiPoint[]{shapeMultiPoint});

		// POLYLINE stays for any sketch type not listed in the switch.
		ShapeFileType shapeFileType = ShapeFileType.POLYLINE;
		switch (this.sketchType) {
			case POINT:
				shapeFileType = ShapeFileType.POINT;
				break;
			case LINE:
				shapeFileType = ShapeFileType.POLYLINE;
				break;
			case POLYGON:
				shapeFileType = ShapeFileType.POLYGON;
				break;
		}

		try (ShapeFileWriter writer = new ShapeFileWriter(
			shapeFile, shapeFileType, false, false, Clasz.bytes.emptyArray())) {
			writer.write(geoMultiPoints);
		}

		// The same writer class produces the index file; the only difference is the third
		// constructor argument.
		try (ShapeFileWriter writer = new ShapeFileWriter(
			shxFile, shapeFileType, true, false, Clasz.bytes.emptyArray())) {
			writer.write(geoMultiPoints);
		}

		// One row matching the single written shape: a numeric VALUE column 18 wide with 4
		// decimals, set to 0.
		try (DBaseFileWriter writer = new DBaseFileWriter(dbfFile, StandardCharsets.ISO_8859_1, TimeZoneUtils.GMT)) {
			writer.setRows(1);
			final DBaseColumn dBaseColumn = writer.addNumericColumn("VALUE", 18, 4);
			writer.writeHeader();
			writer.setDouble(dBaseColumn, 0);
			writer.writeRow();
			writer.writeEndOfFileMark();
		}
	}

	/**
	 * Only the first shape is read. The sketch is cleared only after a shape was read, so a failed
	 * load leaves the current sketch as it was.
	 */
	public void loadShapeFile(final File shapeFile, final GeoDatum geoDatum) throws IOException {
		if (shapeFile == null || !shapeFile.exists())
			throw new IOException(
				"File not found: " + shapeFile + " Please verify the correct file name was given.");

		try (final ShapeFileReader reader = new ShapeFileReader(shapeFile, geoDatum, true)) {
			GeoMultiPoint geoMultiPoint = reader.read();
			if (geoMultiPoint == null || geoMultiPoint.isEmpty()) // stop loading of shape file
				throw new IOException("File contains no shapes: " + shapeFile);
			if (geoDatum != GeoDatum.WGS_1984) geoMultiPoint = geoMultiPoint.convert(GeoDatum.WGS_1984);

			deleteSketch();
			setGeoMultiPoint(geoMultiPoint);
			// The type is inferred from the data: one point gives POINT, more than 2 points with
			// closed parts give POLYGON, anything else gives LINE. Example: 2 points give LINE
			// even when both are equal.
			if (this.geoMultiPoint.size() == 1) this.sketchType = ShapeType.POINT;
			else if (this.geoMultiPoint.size() > 2 && GeoPointUtils.isClosedPolygons(this.geoMultiPoint))
				this.sketchType = ShapeType.POLYGON;
			else this.sketchType = ShapeType.LINE;
			updateSketchInUI();
		}
	}

	public boolean isVolatileImageContentsLost() {
		return this.sketchImageContentsLost;
	}

	/**
	 * XOR rendering is used whenever the layer has anything to draw.
	 */
	public boolean isDirectXorRenderingUsed() {
		return !this.isEmpty();
	}

	private boolean isEmpty() {
		return this.geoMultiPoint.isEmpty() && this.geoPoints.length == 0 && this.modifierPolygons.length == 0 &&
			this.additionalGeoMultiPoints.isEmpty();
	}

	public void setAcceleratedImage(final VolatileImage acceleratedImage) {
		// not used
	}

	/**
	 * Skipped while a lasso or rectangle selection is in progress on the parent map bean;
	 * resetColor runs before the polygons are painted.
	 */
	public void paintIndexColors(
		final Graphics2D g, final int[] lineColors, final int[] fillColors) throws Exception {
		if (this.modifierPolygons.length == 0) return;

		final BufferedMapBeanx mapBean = (BufferedMapBeanx) this.getParent();
		if (mapBean != null &&
			(mapBean.getMode() == BufferedMapBeanx.LASSO_SELECT_MODE ||
				mapBean.getMode() == BufferedMapBeanx.RECTANGLE_SELECT_MODE)) return;

		final ShapePainter shapePainter = this.mapBean.getShapePainter();
		shapePainter.resetColor();
		// Index i in lineColors and fillColors matches modifier polygon i, so both arrays need at
		// least getIndexColorCount entries.
		for (int i = 0; i < this.modifierPolygons.length; i++)
			shapePainter.paintShapes(
				g, null, this.modifierPolygons[i], ShapeType.POLYGON, lineColors[i], fillColors[i], null, 0, 0);
	}

	public int getIndexColorCount() throws Exception {
		return this.modifierPolygons.length;
	}

	public int getIndexColorsVersion() {
		return this.indexColorsVersion;
	}

	public boolean useForPolygonSelection() {
		return false;
	}

	/**
	 * Returns null for any index outside the tooltip array.
	 */
	public String getToolTip(final int index) {
		if (index >= 0 && index < this.modifierToolTips.length) return this.modifierToolTips[index];
		return null;
	}

	/**
	 * index must be a valid modifier polygon index; there is no range check.
	 */
	public void paintShape(
		final Graphics2D g, final int index, final Color borderColor, final Color fillColor, final BufferedImage image) {
		this.mapBean.getShapePainter().paintShapes(
			g, null, this.modifierPolygons[index], ShapeType.POLYGON, borderColor.getRGB(), fillColor.getRGB(), null, 0, 0);
	}

	/**
	 * POINT sketches return 0 however many points are picked. LINE counts the edited vertices
	 * only. POLYGON adds the sizes of the additional shapes. Example: 5 edited vertices plus
	 * shapes of 4 and 6 points give 15.
	 */
	public int getSketchSize() { // NO_UCD
		if (this.sketchType == ShapeType.POINT) return 0;
		if (this.sketchType == ShapeType.LINE) return this.geoMultiPoint.size();

		return
			this.geoMultiPoint.size() +
				IntArrayUtils.sum(
					Clasz.ints.newArrayFromMapped(this.additionalGeoMultiPoints, GeoMultiPoint::size));

	}

	public int getTransparency() {
		// Only a layer that draws something is translucent and uses XOR rendering.
		return this.isEmpty() ? BITMASK : TRANSLUCENT;
	}
}
