/*
 * Finds which map shape lies under a screen point using a half-scale off-screen image in which
 * each shape of each index-colour layer is painted in a colour encoding a global index. A
 * background thread re-renders it when marked dirty or when a layer's index-colour version
 * changes; the event thread reads pixels to map a point to a layer and shape for tooltips,
 * highlighting and lasso selection. Each visible layer owns a block of indices starting at its
 * offset, and lookups answer nothing while dirty. Rendering waits for restart and expects
 * setLayers, updateDimension and setShapePainter beforehand.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.Layer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.SwingUtilities;

import nl.ixvodex.util.IntSet;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.function.IntConsumer;

public class ShapeLocator {

	/**
	 * Fill pixels carry the border index plus this offset, so an index at or above it is a fill,
	 * and subtracting it gives the shape's global index.
	 */
	private static final int FILL_INDEX_COLOR_OFFSET = 8388607;

	private BufferedImage image = null;

	/**
	 * Backing array of image, so reads see the last rendered pixels without copying.
	 */
	private int[] pixels = null;
	private BufferedImage lassoImage = null;
	private boolean dirty = false;
	private boolean optionalToolTipsVisible = false;
	private boolean polygonSelectionMode = false;
	private boolean lassoMode = false;
	private int height = 0;
	private int width = 0;

	private static final float SCALE = 0.5f;
	private int scaledHeight = 0;
	private int scaledWidth = 0;

	private Layer[] layers = null;
	/**
	 * Per layer, the first global index of its block, or -1 when it is absent from the index
	 * image.
	 */
	private int[] layerIndexOffSets = null;
	private int[][] layerBorderIndexColors = null;
	private int[][] layerFillIndexColors = null;
	/**
	 * Index-colour version each layer had when last rendered; a mismatch means its pixels are
	 * stale.
	 */
	private int[] layerIndexVersions = null;

	/**
	 * True while the thread renders inside synchronized(this); event-thread lookups refuse to read
	 * pixels then.
	 */
	private volatile boolean busy = false;
	private volatile boolean terminating = false;
	/**
	 * Starts true, so the thread idles until restart clears it on the event thread.
	 */
	private volatile boolean interrupted = true;
	private volatile boolean startSoon = false;
	private volatile boolean restartRunnablePending = false;

	private ShapePainter shapePainter = null;

	/**
	 * Runs on the event thread; an interrupt between restart and this run clears startSoon and so
	 * cancels the start.
	 */
	private final Runnable restartRunnable = () -> {
		restartRunnablePending = false;
		if (!startSoon) return;
		interrupted = false;
		startSoon = false;
	};

	private final Thread thread = ThreadUtils.newThread(this::runnable, "_ShapeLocator");

	private void runnable() {
		for (; ; ) {
			try {
				if (terminating) return;
				if (!interrupted) checkVersions();
				// Polls every 100 ms while nothing needs rendering or rendering is paused.
				if (!dirty || interrupted) ThreadUtils.sleep(100);
				if (!dirty || interrupted) continue;
				synchronized (this) {
					busy = true;
					try {
						shapePainter.setColorIndexDonutImageScale(SCALE);
						shapePainter.setPaintingColorIndices(true);
						shapePainter.update();
						updateImage();
					} finally {
						shapePainter.setPaintingColorIndices(false);
						busy = false;
					}
					// Reached only when rendering completes; an interruption skips it, so the
					// image stays dirty and is redone later.
					dirty = false;
				}
			} catch (Interruption e) {
				// An interruption aborts the current pass; the loop resumes polling unless
				// terminating.
				if (terminating) return;
			}
		}
	}

	public ShapeLocator() {
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		thread.start();
	}

	/*
	 * Must be called from locator thread
	 */
	private void checkVersions() {
		assert Thread.currentThread() == thread;
		if (layers == null) {
			dirty = false;
			return;
		}
		if (dirty) return;
		for (int i = 0; i < layers.length; i++) {
			Layer l = layers[i];
			if (!(l instanceof IndexColorPainter)) continue;
			// Skips hidden layers that were also absent last render; a rendered layer that is now
			// hidden is still checked.
			if (!l.isVisible() && layerIndexOffSets[i] == -1) continue;
			if (((IndexColorPainter) l).getIndexColorsVersion() != layerIndexVersions[i]) {
				dirty = true;
				break;
			}
		}
	}

	/*
	 * Must be called from locator thread
	 */
	private void updateImage() {
		if (layers == null) return;
		// Reallocates on size change and re-binds pixels to the new raster.
		if (image == null || image.getWidth() != scaledWidth || image.getHeight() != scaledHeight) {
			if (image != null) image.flush();
			image = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
			pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		}
		Graphics2D graphics = image.createGraphics();
		try {
			// White is the background; every lookup treats 0xffffffff as no shape.
			graphics.setBackground(new Color(0xffffff));
			graphics.clearRect(0, 0, scaledWidth, scaledHeight);
			final AffineTransform t = graphics.getTransform();
			t.scale(SCALE, SCALE);
			graphics.setTransform(t);
			int indexOffset = 0;
			for (int layerIndex = 0; layerIndex < layers.length; layerIndex++) {
				final Layer layer = layers[layerIndex];
				if (!layer.isVisible() || !(layer instanceof IndexColorPainter)) {
					layerIndexOffSets[layerIndex] = -1;
					continue;
				}
				layerIndexOffSets[layerIndex] = indexOffset;
				final IndexColorPainter painter = (IndexColorPainter) layer;
				final int indexColorsVersion = painter.getIndexColorsVersion();
				try {
					final int indexColorCount = painter.getIndexColorCount();
					if (indexColorCount > 0) {
						checkIndexColors(layerIndex, indexOffset, indexColorCount);
						// OptionalToolTips layers are painted only when their tooltip is available
						// and optional tooltips or lasso mode are on; in polygon selection mode
						// the painter's own flag decides instead.
						boolean isVisible = !(layer instanceof OptionalToolTips) || ((OptionalToolTips) layer).isToolTipAvailable() && (optionalToolTipsVisible || lassoMode);
						boolean touched = polygonSelectionMode ? painter.useForPolygonSelection() : isVisible;
						if (touched)
							painter.paintIndexColors(graphics, layerBorderIndexColors[layerIndex], layerFillIndexColors[layerIndex]);
					}
					// Even an empty layer reserves one index, keeping offsets distinct. Example:
					// counts 3, 0 and 5 give offsets 0, 3 and 4.
					indexOffset += Math.max(indexColorCount, 1);
				} catch (Exception ignore) {
				}
				layerIndexVersions[layerIndex] = indexColorsVersion;
				// Lets an interrupt abort the render between layers.
				ThreadUtils.checkInterrupted();
			}
		} finally {
			graphics.dispose();
		}
	}

	public void findLassoShapes(Layer targetLayer, Shape shape, IntConsumer<Error> targetIndexConsumer) {
		if (layers == null) return;
		int targetLayerIndex = ObjectArrayUtils.indexOfReference(layers, targetLayer);
		if (targetLayerIndex == -1) return;
		if (lassoImage == null || lassoImage.getWidth() != scaledWidth || lassoImage.getHeight() != scaledHeight) {
			if (lassoImage != null) lassoImage.flush();
			lassoImage = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
		}
		int[] pixels = ((DataBufferInt) lassoImage.getRaster().getDataBuffer()).getData();
		Graphics2D graphics = lassoImage.createGraphics();
		IntSet indices = new IntSet();
		try {
			graphics.setBackground(new Color(0xffffff));
			graphics.setColor(new Color(0x000000));
			graphics.clearRect(0, 0, scaledWidth, scaledHeight);
			final AffineTransform t = graphics.getTransform();
			t.scale(SCALE, SCALE);
			graphics.setTransform(t);
			// Pixels covered by the lasso become black; the rest stay white.
			graphics.fill(shape);
		} finally {
			graphics.dispose();
		}
		// The lasso mask and the index image line up one to one only when both have the same scaled
		// size; without an index image (before the first render) or with one of the old size (right
		// after a resize) nothing is selected.
		final int[] sourcePixels = this.pixels;
		if (sourcePixels == null || sourcePixels.length != pixels.length) return;
		final int targetIndexOffset = layerIndexOffSets[targetLayerIndex];
		final int targetIndexBound = getNextLayerIndexOffset(targetLayerIndex);
		// Keeps pixels inside both the lasso and a shape whose index lies in the target layer's
		// block. Example: with offsets 0, 3, 4 and target layer 2, pixel 0xff000006 or its fill
		// counterpart gives index 6 and reports shape 2; the IntSet reports each shape once.
		for (int p = 0; p < pixels.length; p++) {
			if (pixels[p] == 0xffffffff || sourcePixels[p] == 0xffffffff) continue;
			int index = sourcePixels[p] & 0x00ffffff;
			if (index >= FILL_INDEX_COLOR_OFFSET) index -= FILL_INDEX_COLOR_OFFSET;
			if (index < targetIndexOffset || index >= targetIndexBound) continue;
			if (!indices.add(index)) continue;
			targetIndexConsumer.accept(index - targetIndexOffset);
		}
	}

	/**
	 * Upper bound of a layer's block: the next offset that is not -1, or Integer.MAX_VALUE after
	 * the last rendered layer.
	 */
	private int getNextLayerIndexOffset(int layerIndex) {
		int[] layerIndexOffSets = this.layerIndexOffSets;
		for (int i = layerIndex + 1; i < layerIndexOffSets.length; i++) {
			final int offset = layerIndexOffSets[i];
			if (offset != -1) return offset;
		}
		return Integer.MAX_VALUE;
	}

	private void checkIndexColors(final int layerIndex, final int indexOffset, final int indexColorCount) {
		int[] indexColors = layerBorderIndexColors[layerIndex];
		// Reuses the cached arrays while count and offset are unchanged; the first entry encodes
		// the offset.
		if (indexColors != null && indexColors.length == indexColorCount && indexColors[0] == (0xff000000 | indexOffset)) return;
		layerBorderIndexColors[layerIndex] = indexColors = new int[indexColorCount];
		int[] fillIndexColors = new int[indexColors.length];
		for (int i = 0; i < fillIndexColors.length; i++) {
			// Addition binds tighter than |, so offset 3 gives border colours 0xff000003,
			// 0xff000004 and so on, with fills shifted by FILL_INDEX_COLOR_OFFSET.
			indexColors[i] = 0xff000000 | indexOffset + i;
			fillIndexColors[i] = 0xff000000 | FILL_INDEX_COLOR_OFFSET + indexOffset + i;
		}
		layerFillIndexColors[layerIndex] = fillIndexColors;
	}

	public void setLayers(Layer[] layers) {
		// Waits for any render to end before replacing the arrays the thread reads; all per-layer
		// state is reset and the image marked dirty.
		interruptAndWait();
		dirty = true;
		this.layers = ObjectUtils.unsafe(layers);
		layerIndexOffSets = new int[layers.length];
		layerBorderIndexColors = new int[layers.length][];
		layerFillIndexColors = new int[layers.length][];
		layerIndexVersions = new int[layers.length];
	}

	/*
	 * Must be called from EDT
	 */
	public void paintShape(Graphics2D mapGraphics, int x, int y, Color borderColor, Color fillColor) {
		if (busy) throw new IllegalStateException("First call interruptAndWait");
		/* if still in progress then let the old pixels do */
		if (dirty) return;
		assert ThreadUtils.isEventDispatchThread();
		final int indexColor = getIndexColor(x, y);
		if (indexColor == -1) return;
		final int layerIndex = getLayerIndex(indexColor);
		final Layer layer = layers[layerIndex];
		if (!(layer instanceof IndexColorPainter)) return;
		// A stale version means the pixel may denote another shape, so nothing is highlighted.
		if (((IndexColorPainter) layer).getIndexColorsVersion() != layerIndexVersions[layerIndex]) return;
		if (!(layer instanceof IndexShapePainter)) return;
		final IndexShapePainter shapePainter = (IndexShapePainter) layer;
		int shapeIndex = indexColor - layerIndexOffSets[layerIndex];
		try {
			assert !busy;
			shapePainter.paintShape(mapGraphics, shapeIndex, borderColor, fillColor, null);
		} catch (Exception e) {
			assert !busy;
			// ignore
		}
	}


	/*
	 * Must be called from EDT
	 */
	public String getToolTip(int x, int y) {
		if (dirty) return null;
		final int indexColor = getIndexColor(x, y);
		if (indexColor == -1) return null;
		final int layerIndex = getLayerIndex(indexColor);
		// Fields are read once into locals, since setLayers can replace them between checks.
		Layer[] layers = this.layers;
		if (layers == null) return null;
		final Layer layer = layers[layerIndex];
		if (!(layer instanceof IndexToolTipGenerator)) return null;
		final IndexToolTipGenerator generator = (IndexToolTipGenerator) layer;
		if (!(layer instanceof IndexShapePainter)) return null;
		final IndexColorPainter colorPainter = (IndexColorPainter) layer;
		int[] layerIndexVersions = this.layerIndexVersions;
		if (layerIndexVersions == null) return null;
		if (layerIndex >= layerIndexVersions.length) return null;
		if (layerIndexVersions[layerIndex] != colorPainter.getIndexColorsVersion()) return null;
		int[] layerIndexOffSets = this.layerIndexOffSets;
		if (layerIndexOffSets == null) return null;
		if (layerIndex >= layerIndexOffSets.length) return null;
		int shapeIndex = indexColor - layerIndexOffSets[layerIndex];
		try {
			if (shapeIndex > colorPainter.getIndexColorCount()) return null;
		} catch (Exception e) {
			return null;
		}
		if (generator instanceof OptionalToolTips && !optionalToolTipsVisible) return null;
		return generator.getToolTip(shapeIndex);
	}

	public int getShapeIndex(IndexColorPainter painter, int x, int y) {
		int indexColor = getIndexColor(x, y);
		if (indexColor == -1) return -1;
		final int layerIndex = ObjectArrayUtils.indexOfReference(this.layers, painter);
		if (layerIndex != getLayerIndex(indexColor)) return -1;
		// Answers only for the given painter's layer with an up-to-date version.
		if (layerIndexVersions[layerIndex] != painter.getIndexColorsVersion()) return -1;
		return indexColor - layerIndexOffSets[layerIndex];
	}

	/*
	 * Must be called from EDT
	 */
	public int getIndexColor(int x, int y) {
		assert ThreadUtils.isEventDispatchThread();
		if (dirty) return -1;
		if (busy) return -1;
		if (x < 0) return -1;
		if (y < 0) return -1;
		if (x >= width) return -1;
		if (y >= height) return -1;
		// Rounds to the nearest half-scale pixel: x = 101, y = 40 reads column 51, row 20.
		int pixelColor = pixels[(int) (x * SCALE + 0.5F) + scaledWidth * (int) (y * SCALE + 0.5F)];
		int indexColor;
		if (pixelColor != 0xffffffff) {
			indexColor = pixelColor & 0x00ffffff;
		} else {
			// On background, falls back to the nearest shape pixel within a 30 by 30 screen-pixel
			// window.
			indexColor = getClosestIndexColor(x, y, 30, 30, -1);
			if (indexColor == -1) return -1;
		}
		if (indexColor < FILL_INDEX_COLOR_OFFSET) return indexColor;
		// fill color, check if border color available
		int secondColor = getClosestIndexColor(x, y, 30, 30, indexColor);
		if (secondColor == -1) {
			if (!polygonSelectionMode) return -1;
		}
		int layerIndex = getLayerIndex(indexColor);
		int secondIndex = getLayerIndex(secondColor);
		return secondColor != -1 && layerIndex != secondIndex && secondColor < FILL_INDEX_COLOR_OFFSET ? secondColor : indexColor - FILL_INDEX_COLOR_OFFSET;
	}

	private int getClosestIndexColor(int x, int y, int w, int h, int avoidColor) {
		// Window size in half-scale pixels, rounded up: 30 gives 15, so offsets run from -7 to 6.
		int size_x = (int) (w * SCALE + 0.9f);
		int size_y = (int) (h * SCALE + 0.9f);
		int xc = (int) (x * SCALE + 0.5f);
		int yc = (int) (y * SCALE + 0.5f);
		int distance = Integer.MAX_VALUE;
		int closestIndexColor = -1;
		// Distance is squared.
		for (int dy = -size_x / 2; dy < size_x / 2; dy++) {
			int iy = yc + dy;
			if (iy < 0 || iy >= scaledHeight) continue;
			for (int dx = -size_y / 2; dx < size_y / 2; dx++) {
				int ix = xc + dx;
				if (ix < 0 || ix >= scaledWidth) continue;
				int rgb = pixels[iy * scaledWidth + ix];
				if (rgb == 0xffffffff) continue;
				int indexColor = rgb & 0x00ffffff;
				if (avoidColor == indexColor) continue;
				int distanceHyp2 = dy * dy + dx * dx;
				// Strict comparison keeps the first pixel found among equal squared distances.
				if (distanceHyp2 >= distance) continue;
				distance = distanceHyp2;
				closestIndexColor = indexColor;
			}
		}
		return closestIndexColor;
	}

	public Layer getLayer(int x, int y) {
		final int indexColor = getIndexColor(x, y);
		if (indexColor == -1) return null;
		final Layer[] layers = this.layers;
		final int layerIndex = getLayerIndex(indexColor);
		assert layerIndex != -1;
		return layers[layerIndex];
	}

	private int getLayerIndex(int indexColor) {
		if (dirty) return -1;
		if (layers == null) return -1;
		if (layers.length == 0) return -1;
		if (indexColor >= FILL_INDEX_COLOR_OFFSET) indexColor -= FILL_INDEX_COLOR_OFFSET;
		// Scans from the last layer back and returns the first whose offset is at or below the
		// index; layer 0 is the fallback.
		for (int i = layerIndexOffSets.length - 1; i > 0; i--) {
			int offset = layerIndexOffSets[i];
			if (offset != -1 && indexColor >= offset) return i;
		}
		return 0;
	}

	void updateDimension(int width, int height) {
		this.width = width;
		this.height = height;
		// The extra pixel absorbs rounding: width 800 gives 401 columns, and x = 799 maps to
		// column 400.
		this.scaledWidth = 1 + (int) (SCALE * width);
		this.scaledHeight = 1 + (int) (SCALE * height);
	}

	public void interrupt() {
		assert Thread.currentThread() != thread;
		startSoon = false;
		if (interrupted) return;
		interrupted = true;
		// The thread is interrupted only mid-render; when idle, the flag alone stops the next
		// pass.
		if (busy) ThreadUtils.interrupt(thread);
	}

	void interruptAndWait() {
		assert Thread.currentThread() != thread;
		startSoon = false;
		if (interrupted && !busy) return;
		if (!interrupted) {
			ThreadUtils.interrupt(thread);
			interrupted = true;
		}
		// wait for busy to become false
		synchronized (this) {
		}
		assert !busy;
	}

	public void restart() {
		// Rejects a restart while running or while a start is already queued.
		if (startSoon || !interrupted) throw new IllegalStateException("Already running");
		startSoon = true;
		// At most one restartRunnable is queued at a time.
		if (restartRunnablePending) return;
		restartRunnablePending = true;
		SwingUtilities.invokeLater(restartRunnable);
	}

	public void markDirty() {
		this.dirty = true;
	}

	public boolean isOptionalToolTipsVisible() {
		return optionalToolTipsVisible;
	}

	public void setOptionalToolTipsVisible(boolean optionalToolTipsVisible) {
		this.optionalToolTipsVisible = optionalToolTipsVisible;
	}

	public boolean isPolygonSelectionMode() {
		return polygonSelectionMode;
	}

	public void setPolygonSelectionMode(boolean polygonSelectionMode) {
		this.polygonSelectionMode = polygonSelectionMode;
	}

	public void setLassoMode(boolean lassoMode) {
		this.lassoMode = lassoMode;
		if (lassoMode) return;
		this.lassoMode = lassoMode;
		if (optionalToolTipsVisible) return;
		// Leaving lasso mode with optional tooltips hidden re-renders, so OptionalToolTips layers
		// painted for the lasso drop out.
		markDirty();
	}

	public void setShapePainter(final ShapePainter shapePainter) {
		this.shapePainter = shapePainter;
	}

	public void dispose() {
		terminating = true;
		// terminating is set first so an interruption raised while stopping ends the loop.
		ThreadUtils.stop(new Thread[]{thread});
		if (image != null) image.flush();
	}

}
