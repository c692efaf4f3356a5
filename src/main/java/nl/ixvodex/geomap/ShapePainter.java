package nl.ixvodex.geomap;

import com.bbn.openmap.Layer;
import com.bbn.openmap.proj.Projection;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import nl.ixvodex.util.ImageCache;
import nl.ixvodex.util.ShapeType;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;

/**
 * Paints GeoMultiPoints as polygons, lines, points, labels along lines and flow lines in map pixels,
 * projected through a ProjectionAccelerator. One painter serves all layers of a map bean; in
 * colour-index mode it paints the index image of the ShapeLocator.
 * <p>
 * Colours are ARGB ints; colour 0 paints nothing. Lines and borders use the stroke of the graphics,
 * so callers set width and line pattern there. deltaPixel: a vertex closer than this many pixels (in
 * x and in y) to the last painted vertex of its part is skipped. minSize: a line or polygon whose
 * pixel extent is not larger than this is skipped, 0 paints all. A non-null pixels array is the
 * int raster behind the graphics; the caller reads colours back from it, so shapes are painted
 * without antialiasing and points are written into it directly.
 */
public class ShapePainter {
	/** Point size of the paintShapes form that takes none. */
	private static final int DEFAULT_POINT_SIZE = 10;
	/** Space in pixels between the text of a label and the edge of its background. */
	private static final int LABEL_PADDING = 2;

	private final ProjectionAccelerator projectionAccelerator;
	/**
	 * Reused for every vertex. With the buffers below, this means one painter serves one thread at
	 * a time.
	 */
	private final Point pixel = new Point();

	// Buffers for one shape, grown by ensureBufferCapacity.
	private double[] xs = new double[0];
	private double[] ys = new double[0];
	private int[] pixelXs = new int[0];
	private int[] pixelYs = new int[0];
	private int[] partOffsets = new int[1];
	private byte[] byteBuffer = new byte[0];
	/** Start of each projected part in pixelXs/pixelYs, followed by the end of the last part. */
	private int[] projectedParts = new int[2];
	private int minPixelX = 0;
	private int minPixelY = 0;
	private int maxPixelX = 0;
	private int maxPixelY = 0;

	private final Path2D.Float path = new Path2D.Float(Path2D.WIND_EVEN_ODD);
	private final int[] arrowXs = new int[3];
	private final int[] arrowYs = new int[3];
	private final double[] from = new double[2];
	private final double[] to = new double[2];

	/** Converts shapes of another datum than WGS 1984. */
	private EditableGeoPoint datumPoint = null;
	private GeoDatum datumPointDatum = null;

	/** Colour last set by setColor; resetColor forgets it. */
	private Color lastColor = null;

	private boolean paintingColorIndices = false;
	private float colorIndexDonutImageScale = 1F;

	/**
	 * A polygon whose fill and border would both blend with the map (XOR mode, as for highlighting,
	 * or a translucent composite) is composed in this image first and drawn once, so no pixel gets
	 * the shape twice.
	 */
	private ImageCache donutImage = null;
	/** Size and scale of the donut image, taken by update. */
	private float donutImageScale = 1F;
	private int donutImageWidth = 0;
	private int donutImageHeight = 0;
	private boolean donutImageContentsLost = false;

	public ShapePainter(ProjectionAccelerator projectionAccelerator) {
		this.projectionAccelerator = projectionAccelerator;
	}

	public ProjectionAccelerator getProjectionAccelerator() {
		return projectionAccelerator;
	}

	/**
	 * In colour-index mode every shape is painted plainly in the colour it is given, without
	 * antialiasing, textures or images (an image is painted as its rectangle), so the ShapeLocator
	 * can read the shape index back from each pixel.
	 */
	public void setPaintingColorIndices(boolean paintingColorIndices) {
		this.paintingColorIndices = paintingColorIndices;
	}

	/**
	 * Scale of the index image relative to the map; the donut image follows it in colour-index mode
	 * from the next update on.
	 */
	public void setColorIndexDonutImageScale(float scale) {
		this.colorIndexDonutImageScale = scale;
	}

	/**
	 * Prepares a render with the current projection and mode: forgets the colour last set and sizes
	 * the donut image to the map, scaled in colour-index mode.
	 */
	public void update() {
		resetColor();
		final Projection projection = projectionAccelerator.getProjection();
		donutImageScale = paintingColorIndices ? colorIndexDonutImageScale : 1F;
		// At least 1 pixel, rounded up so the scaled image covers the whole map. E.g. 1001 pixels
		// at scale 0.5 give 501.
		donutImageWidth = Math.max(1, (int) Math.ceil(projection.getWidth() * donutImageScale));
		donutImageHeight = Math.max(1, (int) Math.ceil(projection.getHeight() * donutImageScale));
	}

	/**
	 * True when the donut image was lost while a shape was drawn from it since the last reset, so
	 * the picture has to be painted again.
	 */
	public boolean isDonutImageContentsLost() {
		return donutImageContentsLost;
	}

	public void resetDonutImageContentsLostFlag() {
		donutImageContentsLost = false;
	}

	/**
	 * Callers call this before painting on another graphics, so the colour is set on it again.
	 */
	public void resetColor() {
		lastColor = null;
	}

	/**
	 * Grows the buffers so the shape fits; painting grows them too.
	 */
	public void ensureBufferCapacity(GeoMultiPoint shape) {
		final int size = shape.size();
		if (xs.length < size) {
			xs = new double[size];
			ys = new double[size];
			pixelXs = new int[size];
			pixelYs = new int[size];
		}
		// A shape without parts is projected as one part.
		final int partCount = Math.max(1, shape.getPartCount());
		if (partOffsets.length < partCount) {
			partOffsets = new int[partCount];
			// One entry more than the parts, for the end of the last part.
			projectedParts = new int[partCount + 1];
		}
		final int byteCount = shape.getMinByteBufferSize();
		if (byteBuffer.length < byteCount) byteBuffer = new byte[byteCount];
	}

	public void dispose() {
		if (donutImage != null) donutImage.clear();
		donutImage = null;
		// Painting after dispose still works, because ensureBufferCapacity grows the buffers
		// again.
		xs = ys = new double[0];
		pixelXs = pixelYs = new int[0];
		byteBuffer = new byte[0];
	}

	/**
	 * Paints one shape.
	 * @param pixels int raster behind g when the caller reads colours back, else null
	 * @param layer observer of the point image, may be null
	 * @param pointImage image centred on each point, or null for a dot of pointSize pixels
	 */
	public void paintShape(Graphics2D g, int[] pixels, Layer layer, GeoMultiPoint shape, ShapeType shapeType,
						   int lineColor, int fillColor, BufferedImage pointImage, int pointSize, int deltaPixel, int minSize) {
		// The hint is restored in finally, even when painting throws.
		final Object antialiasing = beginExact(g, pixels);
		try {
			paint(g, pixels, layer, shape, shapeType, lineColor, fillColor, null, pointImage, pointSize, deltaPixel, minSize);
		} finally {
			endExact(g, antialiasing);
		}
	}

	/**
	 * Paints all shapes in the same colours; points as pointImage or dots of the default size.
	 */
	public void paintShapes(Graphics2D g, Layer layer, GeoMultiPoints shapes, ShapeType shapeType, int lineColor,
							int fillColor, BufferedImage pointImage, int deltaPixel, int minSize) {
		paintShapes(g, layer, shapes, shapeType, lineColor, null, fillColor, null, 0, null, pointImage, null,
				DEFAULT_POINT_SIZE, deltaPixel, minSize);
	}

	/**
	 * Paints all shapes; shape i takes its colours and point image from entry colorIndexOffset + i of
	 * the arrays that are not null, else the single values. A TexturePaint, when given, fills instead
	 * of the fill colour (which must then be non-zero).
	 */
	public void paintShapes(Graphics2D g, Layer layer, GeoMultiPoints shapes, ShapeType shapeType,
							int lineColor, int[] lineColors, int fillColor, int[] fillColors, int colorIndexOffset,
							TexturePaint fillPaint, BufferedImage pointImage, BufferedImage[] pointImages,
							int pointSize, int deltaPixel, int minSize) {
		if (shapes == null || shapes.isEmpty()) return;
		// Rejects the whole collection before any per-shape test.
		if (!projectionAccelerator.isAnyShapeProbablyVisible(shapes)) return;
		final Object antialiasing = beginExact(g, null);
		try {
			for (int i = 0, n = shapes.size(); i < n; i++) {
				final int index = colorIndexOffset + i;
				// The arrays must hold colorIndexOffset + shapes.size() entries.
				final int line = lineColors == null ? lineColor : lineColors[index];
				final int fill = fillColors == null ? fillColor : fillColors[index];
				final BufferedImage image = pointImages == null || pointImages[index] == null ? pointImage : pointImages[index];
				paint(g, null, layer, shapes.get(i), shapeType, line, fill, fillPaint, image, pointSize, deltaPixel, minSize);
			}
		} finally {
			endExact(g, antialiasing);
		}
	}

	/**
	 * Paints a line with an arrow head in the middle of each part, pointing along the line or, when
	 * reversed, against it.
	 * @param arrowSize length and width of the arrow head in pixels
	 */
	public void paintFlowLine(Graphics2D g, int[] pixels, Layer layer, GeoMultiPoint line, int lineColor,
							  int arrowColor, int arrowSize, boolean reversed) {
		if (line == null || line.isEmpty()) return;
		if (!projectionAccelerator.isShapeProbablyVisible(line)) return;
		final Object antialiasing = beginExact(g, pixels);
		try {
			final int partCount = project(line, 0);
			if (lineColor != 0) {
				createPath(partCount, false);
				setColor(g, lineColor);
				g.draw(path);
			}
			// This return still restores the hint in finally.
			if (arrowColor == 0) return;
			setColor(g, arrowColor);
			for (int part = 0; part < partCount; part++) {
				final int start = projectedParts[part];
				final int end = projectedParts[part + 1];
				final double length = getLength(start, end);
				// A part needs twice the arrow size, e.g. 20 pixels for size 10.
				if (length < 2 * arrowSize) continue;
				// The head spans half an arrow before and after the middle, e.g. 45 to 55 on a
				// part of 100 pixels. Reversed swaps the ends, so the tip points back.
				pointAt(start, end, (length - arrowSize) / 2, reversed ? to : from);
				pointAt(start, end, (length + arrowSize) / 2, reversed ? from : to);
				final double dx = to[0] - from[0];
				final double dy = to[1] - from[1];
				final double d = Math.hypot(dx, dy);
				if (d == 0) continue;
				// Perpendicular of half the arrow width.
				final double nx = -dy / d * arrowSize / 2;
				final double ny = dx / d * arrowSize / 2;
				arrowXs[0] = (int) Math.round(to[0]);
				arrowYs[0] = (int) Math.round(to[1]);
				arrowXs[1] = (int) Math.round(from[0] + nx);
				arrowYs[1] = (int) Math.round(from[1] + ny);
				arrowXs[2] = (int) Math.round(from[0] - nx);
				arrowYs[2] = (int) Math.round(from[1] - ny);
				g.fillPolygon(arrowXs, arrowYs, 3);
			}
		} finally {
			endExact(g, antialiasing);
		}
	}

	/**
	 * Paints the label once along the longest part of the line, centred on the most central
	 * stretch that is nearly straight, on the map and free of other labels. Text is kept upright.
	 * The background is painted in exactly backgroundColor: labels find earlier labels in pixels by
	 * it, and callers may clear it afterwards. A transparent borderColor paints no border.
	 * @param pixels int raster behind g, or null when labels need not avoid each other
	 */
	public void paintLabel(Graphics2D g, int[] pixels, GeoMultiPoint line, String label, int backgroundColor,
						   int textColor, int borderColor) {
		if (line == null || line.isEmpty() || label == null || label.isEmpty()) return;
		if (!projectionAccelerator.isShapeProbablyVisible(line)) return;
		final int partCount = project(line, 0);
		int start = 0;
		int end = 0;
		double length = 0;
		for (int part = 0; part < partCount; part++) {
			final double partLength = getLength(projectedParts[part], projectedParts[part + 1]);
			// Only a strictly longer part wins, so among equal parts the first is used.
			if (partLength <= length) continue;
			length = partLength;
			start = projectedParts[part];
			end = projectedParts[part + 1];
		}
		final FontMetrics fontMetrics = g.getFontMetrics();
		final int textWidth = fontMetrics.stringWidth(label);
		final int boxWidth = textWidth + 2 * LABEL_PADDING;
		final int boxHeight = fontMetrics.getAscent() + fontMetrics.getDescent() + 2;
		if (length < boxWidth) return;

		final Projection projection = projectionAccelerator.getProjection();
		final double middle = length / 2;
		// At least 1 pixel, so the candidate loop always advances.
		final double step = Math.max(1, boxWidth / 2.0);
		// Candidates alternate around the middle: 0, +step, -step, +2 step, ...
		for (int k = 0; (k + 1) / 2 * step <= middle; k++) {
			final double center = middle + ((k & 1) == 0 ? 1 : -1) * ((k + 1) / 2) * step;
			// The box must lie entirely along the part.
			if (center - boxWidth / 2.0 < 0 || center + boxWidth / 2.0 > length) continue;
			pointAt(start, end, center - boxWidth / 2.0, from);
			pointAt(start, end, center + boxWidth / 2.0, to);
			final double dx = to[0] - from[0];
			final double dy = to[1] - from[1];
			// Too curved here for straight text.
			if (Math.hypot(dx, dy) < 0.9 * boxWidth) continue;
			double angle = Math.atan2(dy, dx);
			// The angle is kept in (-π/2, π/2], so text never reads upside down.
			if (angle > Math.PI / 2) angle -= Math.PI;
			else if (angle <= -Math.PI / 2) angle += Math.PI;
			final double x = (from[0] + to[0]) / 2;
			final double y = (from[1] + to[1]) / 2;
			if (!isLabelPlaceFree(pixels, projection.getWidth(), projection.getHeight(), x, y, angle, boxWidth, boxHeight, backgroundColor)) continue;

			final AffineTransform transform = g.getTransform();
			final Object antialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			// The background must keep exactly backgroundColor, so that isLabelPlaceFree can find
			// it later.
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			try {
				g.translate(x, y);
				g.rotate(angle);
				setColor(g, backgroundColor);
				g.fillRect(-boxWidth / 2, -boxHeight / 2, boxWidth, boxHeight);
				// An alpha byte of 0 means a transparent border, so none is painted.
				if ((borderColor >>> 24) != 0) {
					setColor(g, borderColor);
					// One pixel less keeps the outline inside the filled box.
					g.drawRect(-boxWidth / 2, -boxHeight / 2, boxWidth - 1, boxHeight - 1);
				}
				setColor(g, textColor);
				// The baseline sits 1 pixel below the box top plus the ascent.
				g.drawString(label, -textWidth / 2, -boxHeight / 2 + 1 + fontMetrics.getAscent());
			} finally {
				endExact(g, antialiasing);
				g.setTransform(transform);
			}
			return;
		}
	}

	private void paint(Graphics2D g, int[] pixels, Layer layer, GeoMultiPoint shape, ShapeType shapeType,
					   int lineColor, int fillColor, TexturePaint fillPaint, BufferedImage pointImage,
					   int pointSize, int deltaPixel, int minSize) {
		if (shape == null || shape.isEmpty()) return;
		if (!projectionAccelerator.isShapeProbablyVisible(shape)) return;
		// In colour-index mode textures are ignored, so that index colours stay exact.
		final boolean textured = fillPaint != null && !paintingColorIndices;
		switch (shapeType) {
			case POINT:
				paintPoints(g, pixels, layer, shape, lineColor, fillColor, textured ? fillPaint : null, pointImage, pointSize);
				return;
			case LINE:
				if (lineColor == 0) return;
				createPath(project(shape, deltaPixel), false);
				if (isTooSmall(minSize)) return;
				setColor(g, lineColor);
				g.draw(path);
				return;
			case POLYGON:
				if (lineColor == 0 && fillColor == 0) return;
				createPath(project(shape, deltaPixel), true);
				if (isTooSmall(minSize)) return;
				// With a blending composite a separate fill and border would blend twice where
				// they overlap.
				if (lineColor != 0 && fillColor != 0 && !isPlainComposite(g.getComposite())) {
					paintDonut(g, textured ? fillPaint : new Color(fillColor, true), lineColor);
					return;
				}
				if (fillColor != 0) {
					if (textured) {
						g.setPaint(fillPaint);
						// The paint is no longer the cached colour, so the next setColor must set
						// it again.
						lastColor = null;
					} else {
						setColor(g, fillColor);
					}
					g.fill(path);
				}
				if (lineColor != 0) {
					setColor(g, lineColor);
					g.draw(path);
				}
				return;
			default:
				throw new IllegalArgumentException("Unknown shape type " + shapeType);
		}
	}

	private void paintPoints(Graphics2D g, int[] pixels, Layer layer, GeoMultiPoint shape, int lineColor, int fillColor,
							 TexturePaint fillPaint, BufferedImage pointImage, int pointSize) {
		// projectedParts[parts] is the total number of projected points over all parts.
		final int count = projectedParts[project(shape, 0)];
		final int color = fillColor != 0 ? fillColor : lineColor;
		// A point image is drawn whatever the colours, even when both are 0.
		if (pointImage != null && !paintingColorIndices) {
			for (int i = 0; i < count; i++)
				g.drawImage(pointImage, pixelXs[i] - pointImage.getWidth() / 2, pixelYs[i] - pointImage.getHeight() / 2, layer);
			return;
		}
		if (color == 0) return;
		if (pointImage != null) {
			// The image's rectangle picks the point.
			setColor(g, color);
			for (int i = 0; i < count; i++)
				g.fillRect(pixelXs[i] - pointImage.getWidth() / 2, pixelYs[i] - pointImage.getHeight() / 2, pointImage.getWidth(), pointImage.getHeight());
			return;
		}
		// The raster is the size of the map.
		final Projection projection = projectionAccelerator.getProjection();
		final int width = projection.getWidth();
		final int height = projection.getHeight();
		// Pixels are written directly only when the raster covers the whole map.
		if (pixels != null && fillPaint == null && pixels.length >= width * height) {
			for (int i = 0; i < count; i++)
				writeDot(pixels, width, height, pixelXs[i], pixelYs[i], pointSize, color);
			return;
		}
		// E.g. size 10 puts the oval from x - 5 to x + 5.
		final int left = pointSize / 2;
		if (fillPaint != null) {
			g.setPaint(fillPaint);
			lastColor = null;
		} else {
			setColor(g, color);
		}
		for (int i = 0; i < count; i++)
			g.fillOval(pixelXs[i] - left, pixelYs[i] - left, pointSize, pointSize);
		// No border when it would match the fill. pointSize - 1 keeps the outline inside the same
		// box.
		if (lineColor == 0 || lineColor == color) return;
		setColor(g, lineColor);
		for (int i = 0; i < count; i++)
			g.drawOval(pixelXs[i] - left, pixelYs[i] - left, pointSize - 1, pointSize - 1);
	}

	/**
	 * Writes a round dot of size by size pixels into the raster.
	 */
	private static void writeDot(int[] pixels, int width, int height, int x, int y, int size, int color) {
		final int left = x - size / 2;
		final int top = y - size / 2;
		// A pixel is set when its centre lies within the radius, clipped to the raster. E.g. size
		// 4 leaves out the four corner pixels.
		final double radius = size / 2.0;
		for (int row = Math.max(0, top), bottom = Math.min(height, top + size); row < bottom; row++) {
			final double dy = row + 0.5 - (top + radius);
			for (int column = Math.max(0, left), right = Math.min(width, left + size); column < right; column++) {
				final double dx = column + 0.5 - (left + radius);
				if (dx * dx + dy * dy <= radius * radius) pixels[row * width + column] = color;
			}
		}
	}

	/**
	 * Composes fill and border of the polygon in the donut image and draws its touched part once.
	 */
	private void paintDonut(Graphics2D g, Paint fill, int lineColor) {
		// Covers a paint before any update.
		if (donutImageWidth == 0) update();
		final float scale = donutImageScale;
		final Stroke stroke = g.getStroke();
		// The stroked bounds include the border width. A 1-pixel margin covers rounding, and the
		// result is clipped to the image.
		final Rectangle2D shapeBounds = stroke.createStrokedShape(path).getBounds2D();
		final int x0 = Math.max(0, (int) Math.floor(shapeBounds.getMinX() * scale) - 1);
		final int y0 = Math.max(0, (int) Math.floor(shapeBounds.getMinY() * scale) - 1);
		final int x1 = Math.min(donutImageWidth, (int) Math.ceil(shapeBounds.getMaxX() * scale) + 1);
		final int y1 = Math.min(donutImageHeight, (int) Math.ceil(shapeBounds.getMaxY() * scale) + 1);
		if (x0 >= x1 || y0 >= y1) return;

		if (donutImage == null) donutImage = new ImageCache(Transparency.TRANSLUCENT);
		donutImage.validate(donutImageWidth, donutImageHeight, g.getDeviceConfiguration());
		final Graphics2D donutGraphics = donutImage.createGraphics();
		try {
			// Only the area used now is cleared, not the whole image.
			donutGraphics.setComposite(AlphaComposite.Clear);
			donutGraphics.fillRect(x0, y0, x1 - x0, y1 - y0);
			donutGraphics.setComposite(AlphaComposite.SrcOver);
			// The donut takes the target's hints, e.g. antialiasing off in index mode.
			donutGraphics.setRenderingHints(g.getRenderingHints());
			donutGraphics.scale(scale, scale);
			donutGraphics.setStroke(stroke);
			donutGraphics.setPaint(fill);
			donutGraphics.fill(path);
			donutGraphics.setColor(new Color(lineColor, true));
			donutGraphics.draw(path);
		} finally {
			donutGraphics.dispose();
		}
		// The destination is in map pixels and the source is in image pixels; they differ by the
		// scale.
		g.drawImage(donutImage.getImage(), (int) Math.floor(x0 / scale), (int) Math.floor(y0 / scale),
				(int) Math.ceil(x1 / scale), (int) Math.ceil(y1 / scale), x0, y0, x1, y1, null);
		if (donutImage.contentsLost()) donutImageContentsLost = true;
	}

	/**
	 * Only SrcOver at full alpha paints a border over its fill the same way as both at once.
	 */
	private static boolean isPlainComposite(Composite composite) {
		if (!(composite instanceof AlphaComposite)) return false;
		final AlphaComposite alphaComposite = (AlphaComposite) composite;
		// Alpha must be exactly 1.
		return alphaComposite.getRule() == AlphaComposite.SRC_OVER && alphaComposite.getAlpha() == 1F;
	}

	/**
	 * Projects the shape into pixelXs/pixelYs and projectedParts, skipping vertices that moved less
	 * than deltaPixel, and records the pixel extent. Returns the number of non-empty parts.
	 */
	private int project(GeoMultiPoint shape, int deltaPixel) {
		ensureBufferCapacity(shape);
		final int size = shape.readXYs(xs, ys, byteBuffer);
		int partCount = shape.readPartOffSets(partOffsets, byteBuffer);
		// A shape without parts is read as one part starting at 0.
		if (partCount == 0) {
			partOffsets[0] = 0;
			partCount = 1;
		}
		final GeoDatum datum = shape.getGeoDatum();
		final boolean wgs1984 = datum == GeoDatum.WGS_1984;
		// The conversion point is reused while the datum stays the same.
		if (!wgs1984 && datum != datumPointDatum) {
			datumPoint = datum.createEditablePoint();
			datumPointDatum = datum;
		}
		minPixelX = minPixelY = Integer.MAX_VALUE;
		maxPixelX = maxPixelY = Integer.MIN_VALUE;
		int n = 0;
		int parts = 0;
		for (int part = 0; part < partCount; part++) {
			final int first = partOffsets[part];
			final int last = part + 1 < partCount ? partOffsets[part + 1] - 1 : size - 1;
			final int partStart = n;
			for (int i = first; i <= last; i++) {
				final double lat;
				final double lon;
				if (wgs1984) {
					lat = ys[i];
					lon = xs[i];
				} else {
					datumPoint.setXYZ(xs[i], ys[i], 0);
					lat = datumPoint.getLatitude();
					lon = datumPoint.getLongitude();
				}
				// A vertex that does not convert is dropped.
				if (Double.isNaN(lat) || Double.isNaN(lon)) continue;
				projectionAccelerator.forward(lat, lon, pixel);
				final int x = pixel.x;
				final int y = pixel.y;
				// The first and last vertex of each part are always kept. deltaPixel 0 skips
				// nothing, because no difference is below 0.
				if (n > partStart && i < last && Math.abs(x - pixelXs[n - 1]) < deltaPixel && Math.abs(y - pixelYs[n - 1]) < deltaPixel)
					continue;
				pixelXs[n] = x;
				pixelYs[n] = y;
				n++;
				if (x < minPixelX) minPixelX = x;
				if (x > maxPixelX) maxPixelX = x;
				if (y < minPixelY) minPixelY = y;
				if (y > maxPixelY) maxPixelY = y;
			}
			// A part with no vertex left is dropped, and the parts after it move up.
			if (n > partStart) projectedParts[parts++] = partStart;
		}
		projectedParts[parts] = n;
		return parts;
	}

	private void createPath(int partCount, boolean closed) {
		path.reset();
		for (int part = 0; part < partCount; part++) {
			final int start = projectedParts[part];
			final int end = projectedParts[part + 1];
			path.moveTo(pixelXs[start], pixelYs[start]);
			for (int i = start + 1; i < end; i++) path.lineTo(pixelXs[i], pixelYs[i]);
			// Each part is closed on its own. With even-odd winding, inner parts become holes.
			if (closed) path.closePath();
		}
	}

	/**
	 * Same test as ProjectionAccelerator.hasMinSize, on the extent of the last projected shape.
	 */
	private boolean isTooSmall(int minSize) {
		if (minSize <= 0) return false;
		final int dx = maxPixelX - minPixelX;
		final int dy = maxPixelY - minPixelY;
		// E.g. minSize 5 skips an extent of 3 by 4 (diagonal 5) but paints 4 by 4 (diagonal about
		// 5.7).
		return dx <= minSize && dy <= minSize && dx * dx + dy * dy <= minSize * minSize;
	}

	private double getLength(int start, int end) {
		double length = 0;
		for (int i = start + 1; i < end; i++) length += Math.hypot(pixelXs[i] - pixelXs[i - 1], pixelYs[i] - pixelYs[i - 1]);
		return length;
	}

	/**
	 * Puts the point at the given pixel distance along the projected part in result.
	 */
	private void pointAt(int start, int end, double distance, double[] result) {
		for (int i = start + 1; i < end; i++) {
			final double dx = pixelXs[i] - pixelXs[i - 1];
			final double dy = pixelYs[i] - pixelYs[i - 1];
			final double length = Math.hypot(dx, dy);
			// A distance beyond the end lands on the last point, because the fraction is capped at
			// 1.
			if (distance <= length || i == end - 1) {
				final double f = length == 0 ? 0 : Math.min(1, distance / length);
				result[0] = pixelXs[i - 1] + f * dx;
				result[1] = pixelYs[i - 1] + f * dy;
				return;
			}
			distance -= length;
		}
		// A part of one point: that point.
		result[0] = pixelXs[start];
		result[1] = pixelYs[start];
	}

	/**
	 * The rotated label box must lie on the map (the raster's size) and, sampled every other pixel, show no background
	 * of an earlier label.
	 */
	private static boolean isLabelPlaceFree(int[] pixels, int width, int height, double x, double y, double angle,
											int boxWidth, int boxHeight, int backgroundColor) {
		final double cos = Math.cos(angle);
		final double sin = Math.sin(angle);
		final boolean readable = pixels != null && pixels.length >= width * height;
		// Samples every 2 pixels, from edge to edge of the box.
		for (double u = -boxWidth / 2.0; u <= boxWidth / 2.0; u += 2) {
			for (double v = -boxHeight / 2.0; v <= boxHeight / 2.0; v += 2) {
				final int px = (int) Math.floor(x + u * cos - v * sin);
				final int py = (int) Math.floor(y + u * sin + v * cos);
				// A sample off the map rejects the place, even without a raster.
				if (px < 0 || py < 0 || px >= width || py >= height) return false;
				if (readable && pixels[py * width + px] == backgroundColor) return false;
			}
		}
		return true;
	}

	private void setColor(Graphics2D g, int rgb) {
		// The Color object is reused while the colour is unchanged. The graphics is set only when
		// its paint is not this object.
		if (lastColor == null || lastColor.getRGB() != rgb) lastColor = new Color(rgb, true);
		if (g.getPaint() != lastColor) g.setColor(lastColor);
	}

	/**
	 * Turns antialiasing off where colours are read back (index mode, or a pixels array given) and
	 * returns the hint to restore, or null.
	 */
	private Object beginExact(Graphics2D g, int[] pixels) {
		// null means there is nothing to restore.
		if (pixels == null && !paintingColorIndices) return null;
		final Object antialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		return antialiasing;
	}

	private static void endExact(Graphics2D g, Object antialiasing) {
		if (antialiasing != null) g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing);
	}
}
