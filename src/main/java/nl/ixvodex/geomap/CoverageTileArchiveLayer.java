/*
 * A map layer that shows a tile archive of float values, such as elevations, by reading tiles into
 * caches per zoom level, putting the visible tiles together into one screen-sized float array, and
 * colouring that array through class breaks. projectionChanged stores the view bounds and zoom
 * level, bumps a version counter and marks the pixels dirty. load, repeated by its caller while
 * isLoadRequired holds, reads missing tiles level by level and drops stale work when the version
 * moves on. paint and readPixelZValues both rebuild the array through validatePixelValues, which
 * sets loadRequired again whenever a needed tile is still missing. In the TileFactoryInfo
 * numbering a higher zoom level is coarser, and the maximum level is the coarsest.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.Layer;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.proj.Mercator;
import com.bbn.openmap.proj.Proj;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DataFormatException;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import nl.ixvodex.util.Cache;
import nl.ixvodex.util.Caches;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CompressUtils;
import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.Duplicable;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.IconUtils;
import nl.ixvodex.util.ImageCache;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Selectable;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.VirtualInputDir;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.TileFactoryInfo;

public class CoverageTileArchiveLayer extends Layer implements LayerPainter, StaticLayer, Duplicable<CoverageTileArchiveLayer>,
		LegendLayer, Selectable, LoadableLayer, ZoomLayer, ClassBreaksLayer, OptionalToolTips, TemporaryImageConsumer, ElevationLayer, Disposable {

	private static final Logger log = LogManager.getLogger();
	private static final int ZOOM_LEVEL_COUNT = 19;
	private final ImageIcon icon = IconUtils.getIcon(LayerPanel.class, "icons", "bitmap_layer.gif");
	private VirtualInputDir coverageTileArchive = null;
	private final TileFactoryInfo tileFactoryInfo = new TileFactoryInfo(1, 17, ZOOM_LEVEL_COUNT, 256, true, true, "", "x", "y", "z");
	/**
	 * Scratch buffers reused by every tile read in load.
	 */
	private final byte[] tempBuffer = new byte[640000];
	private final byte[] compressedBuffer = new byte[CompressUtils.getMaxCompressedSize(160000)];
	/**
	 * Row-major values at screen size, NaN where no tile covers a pixel.
	 */
	private float[] pixelValues = Clasz.floats.emptyArray();
	private final String name;
	private boolean containsNaN = true;
	protected volatile Proj projection = null;
	private GeoPosition upperLeft = null;
	private GeoPosition lowerRight = null;
	private int zoomLevel = -1;
	private LayerGroup group = null;
	/**
	 * World width in screen pixels at the current scale. It stays NaN until a Mercator projection
	 * is seen, and every comparison against NaN is false.
	 */
	private double mercatorPlanetPixelCircumferencePixels = Double.NaN;
	private boolean loadRequired = true;
	private final Caches caches = new Caches();
	/**
	 * Indexed by zoom level. Slots below the archive's minimum level stay null.
	 */
	private Cache<Long, CoverageTile>[] cache = null;
	/**
	 * Bumped on each projection change, so that loads started under an older view can notice and
	 * stop.
	 */
	private final AtomicInteger projectionVersion = new AtomicInteger(0);
	private double minScale = Double.NEGATIVE_INFINITY;
	private double maxScale = Double.POSITIVE_INFINITY;
	/**
	 * NaN until the first projection arrives, so isVisibleScale is false and nothing paints.
	 */
	private double scale = Double.NaN;
	private ImageCache temporaryImage = null;
	private ClassBreaks classBreaks = null;
	private volatile boolean pixelValuesDirty = true;
	private boolean useAsLocalDatumReference = false;
	/**
	 * -1 until the first load has scanned the archive. projectionChanged only works out zoomLevel
	 * once this is known.
	 */
	private volatile int minZoomLevel = -1;
	/**
	 * Smallest value resolution among the loaded tiles. It sets the number of decimals in
	 * tooltips.
	 */
	private float valueResolution = Float.POSITIVE_INFINITY;
	private static final char[] TEMP_BUFFER = new char[20];

	public CoverageTileArchiveLayer(String name, VirtualInputDir coverageTileArchive) {
		this.name = name;
		this.coverageTileArchive = coverageTileArchive;
	}

	@Override
	public ClassBreaks getClassBreaks() {
		return classBreaks;
	}

	public void setClassBreaks(ClassBreaks classBreaks) {
		this.classBreaks = classBreaks;
	}

	/**
	 * The array has maximumZoomLevel + 1 slots, so a zoom level can be used directly as an index.
	 */
	private Cache[] createCache(int minZoomLevel, TileFactoryInfo tileFactoryInfo) {
		Cache[] cache = new Cache[tileFactoryInfo.getMaximumZoomLevel() + 1];
		for (int i = minZoomLevel, maximumZoomLevel = tileFactoryInfo.getMaximumZoomLevel(); i <= maximumZoomLevel; i++) {
			cache[i] = caches.add();
		}
		return cache;
	}

	@Override
	public void paint(Graphics2D g, boolean paintFill, boolean paintLine) {

		if (!paintFill) {
			return;
		}

		if (!isVisibleScale()) {
			return;
		}

		// zoomLevel is only set once load has created the caches, so this also guards the cache
		// lookups below.
		if (zoomLevel == -1) {
			return;
		}

		validatePixelValues();

		renderValues(g);

	}

	/**
	 * Rebuilds pixelValues from the cached tiles only when the projection has changed or an
	 * earlier rebuild was incomplete.
	 */
	private void validatePixelValues() {

		if (!pixelValuesDirty) {
			return;
		}

		if (pixelValues.length != projection.getWidth() * projection.getHeight()) {
			pixelValues = new float[projection.getWidth() * projection.getHeight()];
		}

		// Fill params
		int zoomLevel = this.zoomLevel;
		long[] tiles = getVisibleTiles(zoomLevel);
		Arrays.fill(pixelValues, Float.NaN);

		// Find available zoom level
		if (!isLoaded(tiles, zoomLevel)) {
			for (int z = tileFactoryInfo.getMaximumZoomLevel(); z > zoomLevel; z--) {
				if (!isLoaded(getVisibleTiles(z - 1), z - 1)) {
					copyTiles(getVisibleTiles(z), z);
				}
			}
		}

		// Copy tiles
		pixelValuesDirty = !copyTiles(tiles, zoomLevel);

		containsNaN = FloatArrayUtils.containsNaN(pixelValues);

		// Trigger new load?
		triggerLoadRequired(zoomLevel);

	}

	/**
	 * Only ever sets loadRequired. It checks the current level with margin, the coarsest level,
	 * and the levels one and two steps coarser when they exist.
	 */
	private void triggerLoadRequired(int zoomLevel) {

		// Trigger loading of critical levels (cheap)

		// Current zoomLevel with margin
		if (isLoadRequestRequired(getVisibleTilesWithMargin(zoomLevel), zoomLevel)) {
			loadRequired = true;
		}

		// Maximum zoomLevel
		if (isLoadRequestRequired(getVisibleTiles(tileFactoryInfo.getMaximumZoomLevel()), tileFactoryInfo.getMaximumZoomLevel())) {
			loadRequired = true;
		}

		// One zoomLevel out
		if (zoomLevel < tileFactoryInfo.getMaximumZoomLevel() - 1
				&& isLoadRequestRequired(getVisibleTiles(zoomLevel + 1), zoomLevel + 1)) {
			loadRequired = true;
		}

		// Two zoomLevels out
		if (zoomLevel < tileFactoryInfo.getMaximumZoomLevel() - 2
				&& isLoadRequestRequired(getVisibleTiles(zoomLevel + 2), zoomLevel + 2)) {
			loadRequired = true;
		}

	}

	private void renderValues(Graphics2D g) {

		// setTemporaryImage must have been called first. The image is assumed to be backed by ints
		// of the same size as pixelValues, and classBreaks must be set.
		assert temporaryImage != null;
		temporaryImage.validate(projection.getWidth(), projection.getHeight(), null);

		// Update the buffered image
		BufferedImage image = (BufferedImage) temporaryImage.getImage();
		// Hints that the image need not be kept in accelerated memory, since its pixels are
		// rewritten on every paint.
		image.setAccelerationPriority(0f);
		int[] rgb = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] = classBreaks.getRgbColor(pixelValues[i]);
		}

		// Render to graphics2D
		g.drawImage(image, 0, 0, this);

	}

	private boolean copyTiles(long[] tiles, int zoomLevel) {

		// With more than 500 tiles nothing is copied and false is returned, which leaves the
		// pixels dirty.
		if (tiles.length > 500) {
			return false;
		}

		boolean completeTiles = true;
		for (long t : tiles) {
			completeTiles &= copyTile(t, zoomLevel);
		}

		return completeTiles;

	}

	@Override
	public boolean isLoadRequired() {
		// Hidden layers load nothing unless they serve as the local datum reference.
		if (!isVisible() && !useAsLocalDatumReference) {
			return false;
		}
		return loadRequired;
	}

	@Override
	public void load() throws Exception {

		if (!isLoadRequired()) {
			return;
		}

		// The archive is scanned once for its finest level, which sizes the caches and
		// lower-bounds zoomLevel.
		if (minZoomLevel == -1) {
			int minZoom = getMinZoomLevel(coverageTileArchive, tileFactoryInfo);
			cache = createCache(minZoom, tileFactoryInfo);
			this.minZoomLevel = minZoom;
			if (projection != null) {
				zoomLevel = Math.max(minZoom, getZoomLevel(projection.getScale()));
			}
		}

		int version = projectionVersion.get();
		// Levels are loaded in priority order: the coarsest, two steps coarser, one step coarser,
		// the current level, then the current level with margin. Each call returns after the first
		// level that loaded anything, so several calls are needed before loadRequired is cleared.
		// A projection change between steps also ends the call early.
		boolean loaded = load(tileFactoryInfo.getMaximumZoomLevel(), false);
		if (loaded) {
			return;
		}
		if (version != projectionVersion.get()) {
			return;
		}

		if (zoomLevel < tileFactoryInfo.getMaximumZoomLevel() - 2) {
			loaded = load(zoomLevel + 2, false);
		}
		if (loaded) {
			return;
		}
		if (version != projectionVersion.get()) {
			return;
		}

		if (zoomLevel < tileFactoryInfo.getMaximumZoomLevel() - 1) {
			loaded = load(zoomLevel + 1, false);
		}
		if (loaded) {
			return;
		}
		if (version != projectionVersion.get()) {
			return;
		}

		if (load(zoomLevel, false)) {
			return;
		}
		if (version != projectionVersion.get()) {
			return;
		}

		load(zoomLevel, true);
		if (version != projectionVersion.get()) {
			return;
		}

		// Reached only when every pass found nothing missing under an unchanged view.
		loadRequired = false;

	}

	private boolean load(int zoomLevel, boolean requireMargin) throws IOException {

		// Version
		int version = projectionVersion.get();

		// Tiles
		long[] tiles = getVisibleTiles(zoomLevel, requireMargin);

		// Zoom
		Cache cache = this.cache[zoomLevel];

		// Load tile
		boolean loadedAnyTile = false;
		// Returns true as soon as any tile was read, or when the view changed during reading.
		for (long l : tiles) {
			if (cache.get(l) == null) {

				// Mark that a tile is being loaded
				loadedAnyTile = true;

				// Read tile
				CoverageTile tile;
				try {
					try (BufferedInputStream in = coverageTileArchive.getInputStream(TileUtils.getTileName(tileFactoryInfo, zoomLevel, l))) {
						if (in == null) {
							// An absent entry is cached as NONE with zero size, so it is neither
							// requested again nor drawn.
							cache.cache(l, CoverageTile.NONE, 0L);
							continue;
						}
						tile = CoverageTile.read(in, null, compressedBuffer, tempBuffer, TileUtils.getTileExtent(tileFactoryInfo, zoomLevel, l));
					}
				} catch (DataFormatException e) {
					log.error(e);
					// A corrupt tile is logged and cached as NONE, so it is not read again.
					tile = CoverageTile.NONE;
				}

				// Update value resolution
				float resolution = tile.getValueResolution();
				if (resolution < valueResolution) {
					valueResolution = resolution;
				}

				// Cache
				cache.cache(l, tile, tile.getMemorySize());

				// Return if version has changed
				if (version != projectionVersion.get()) {
					return true;
				}

			}
		}

		return loadedAnyTile;

	}

	private long[] getVisibleTiles(int zoomLevel) {
		return getVisibleTiles(zoomLevel, false);
	}

	private long[] getVisibleTilesWithMargin(int zoomLevel) {
		return getVisibleTiles(zoomLevel, true);
	}

	private long[] getVisibleTiles(int zoomLevel, boolean margin) {
		// The two flags tell TileUtils when the view is wider than half the world or taller than a
		// quarter of it.
		return TileUtils.getTiles(tileFactoryInfo, zoomLevel, upperLeft, lowerRight, margin,
				projection.getWidth() > mercatorPlanetPixelCircumferencePixels / 2.,
				projection.getHeight() > mercatorPlanetPixelCircumferencePixels / 4.,
				400);
	}

	/**
	 * Works out the degrees per pixel of the view and walks from the finest level upward,
	 * returning the first level whose degrees per pixel are at least 99% of the view's. For
	 * example, with 0.01 degrees per pixel in the view, a level at 0.005 is skipped and one at
	 * 0.0099 or coarser is taken. If no level fits, it returns the coarsest.
	 */
	private int getZoomLevel(double scale) {

		// Lon width view
		double lonWidthView = 360 / (projection.getPlanetPixelCircumference() / scale);

		// Get zoomLevel
		final TileFactoryInfo info = tileFactoryInfo;
		for (int z = info.getMinimumZoomLevel(); z <= info.getMaximumZoomLevel(); z++) {

			// Longitude width in pixels
			double lonWidthPixels = info.getLongitudeDegreeWidthInPixels(z);

			// Tile
			if (1d / lonWidthPixels >= .99 * lonWidthView) {
				return z;
			}

		}

		return info.getMaximumZoomLevel();

	}

	private boolean copyTile(long l, int zoomLevel) {

		// Get tile
		CoverageTile tile = cache[zoomLevel].get(l);
		// An empty tile counts as complete but draws nothing.
		if (tile == CoverageTile.NONE) {
			return true;
		}

		// Validate
		if (tile == null) {
			loadRequired = true;
			return false;
		}

		// Copy to map
		Point p1 = projection.forward(tile.getNorthLat(), tile.getWestLon());
		Point p2 = projection.forward(tile.getSouthLat(), tile.getEastLon());
		// A tile across the date line can forward with its east edge left of its west edge.
		// Shifting it one world width to the right restores a positive width.
		if (p2.getX() < p1.getX()) {
			p2.translate((int) mercatorPlanetPixelCircumferencePixels, 0);
		}
		// Both corners are inclusive, hence the + 1 on width and height.
		tile.copyAndStretch(pixelValues, projection.getWidth(), projection.getHeight(), p1.x, p1.y, p2.x - p1.x + 1, p2.y - p1.y + 1);

		// Copy
		int width = projection.getWidth();
		// When the view spans more than half the world, the tile is also drawn one world width to
		// the right if that copy starts inside the view, and one world width to the left if that
		// copy ends past the left edge.
		if (width > mercatorPlanetPixelCircumferencePixels / 2) {
			boolean copyWest = p1.x + mercatorPlanetPixelCircumferencePixels < width;
			boolean copyEast = p2.getX() - mercatorPlanetPixelCircumferencePixels > 0;
			if (copyWest) {
				p1.translate((int) mercatorPlanetPixelCircumferencePixels, 0);
				p2.translate((int) mercatorPlanetPixelCircumferencePixels, 0);
				tile.copyAndStretch(pixelValues, projection.getWidth(), projection.getHeight(), p1.x, p1.y, p2.x - p1.x + 1, p2.y - p1.y + 1);
			}
			if (copyEast) {
				if (copyWest) {
					// The points were already moved right once, so going one world left of the
					// original takes two widths.
					p1.translate(-2 * (int) mercatorPlanetPixelCircumferencePixels, 0);
					p2.translate(-2 * (int) mercatorPlanetPixelCircumferencePixels, 0);
				} else {
					p1.translate((int) -mercatorPlanetPixelCircumferencePixels, 0);
					p2.translate((int) -mercatorPlanetPixelCircumferencePixels, 0);
				}
				tile.copyAndStretch(pixelValues, projection.getWidth(), projection.getHeight(), p1.x, p1.y, p2.x - p1.x + 1, p2.y - p1.y + 1);
			}
		}

		return true;

	}

	public void projectionChanged(@SuppressWarnings("NullableProblems") ProjectionEvent pe) {

		// Set projection
		projection = (Proj) pe.getProjection();
		upperLeft = TileUtils.toGeoPosition(projection.getUpperLeft());
		lowerRight = TileUtils.toGeoPosition(projection.getLowerRight());

		// Update slippy map settings
		if (projection instanceof Mercator) {
			Mercator mercator = (Mercator) projection;
			mercatorPlanetPixelCircumferencePixels = mercator.getPlanetPixelCircumference() / mercator.getScale();
		}

		// Update zoom level if minimum zoomlevel is already known
		if (minZoomLevel != -1) {
			// Clamped so that cache[zoomLevel] is never one of the null slots below the archive's
			// finest level.
			zoomLevel = Math.max(minZoomLevel, getZoomLevel(projection.getScale()));
		}

		// Set scale
		scale = 1d / projection.getScale();

		// Increase version
		projectionVersion.incrementAndGet();

		// Set pixel values dirty
		pixelValuesDirty = true;

	}

	@Override
	public Icon getIcon() {
		return icon;
	}

	@Override
	public LayerGroup getGroup() {
		return group;
	}

	@Override
	public void setGroup(LayerGroup group) {
		this.group = group;
	}

	@Override
	public boolean isVisibleInLegend() {
		return true;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean isSelected() {
		return isVisible();
	}

	@Override
	public void setSelected(boolean visible) {
		setVisible(visible);
	}

	@Override
	public boolean isStatic() {
		return true;
	}

	private boolean isLoaded(long[] tiles, int zoomLevel) {

		// An empty tile list counts as not loaded, so validatePixelValues then falls back to
		// coarser levels.
		if (tiles.length == 0) {
			return false;
		}

		Cache cache = this.cache[zoomLevel];
		for (long t : tiles) {
			if (cache.get(t) == null) {
				return false;
			}
		}

		return true;

	}

	private boolean isLoadRequestRequired(long[] tiles, int zoomLevel) {

		Cache cache = this.cache[zoomLevel];
		for (long t : tiles) {
			if (cache.get(t) == null) {
				return true;
			}
		}

		return false;

	}

	private boolean isVisibleScale() {
		return minScale <= scale && scale <= maxScale;
	}

	@Override
	public CoverageTileArchiveLayer duplicate() {
		// Only settings are copied, so the duplicate starts with empty caches and reloads from its
		// own cloned archive.
		CoverageTileArchiveLayer duplicate = new CoverageTileArchiveLayer(name, ObjectUtils
				.clone(coverageTileArchive));
		duplicate.minScale = minScale;
		duplicate.maxScale = maxScale;
		duplicate.classBreaks = classBreaks;
		duplicate.useAsLocalDatumReference = useAsLocalDatumReference;
		duplicate.setVisible(isVisible());
		return duplicate;
	}

	@Override
	public double zoom(int zoomLevelIncrement, double scale) {
		// A positive increment moves to a finer level. The result is clamped to the tile levels
		// and turned back into a scale at which the view's degrees per pixel equal that level's
		// exactly.
		int z = getZoomLevel(scale) - zoomLevelIncrement;
		if (z < tileFactoryInfo.getMinimumZoomLevel()) {
			z = tileFactoryInfo.getMinimumZoomLevel();
		}
		if (z > tileFactoryInfo.getMaximumZoomLevel()) {
			z = tileFactoryInfo.getMaximumZoomLevel();
		}
		double lonWidthPixels = tileFactoryInfo.getLongitudeDegreeWidthInPixels(z);
		double lonWidthView = 360.0 / (projection.getPlanetPixelCircumference() / scale);
		return scale * (1. / lonWidthPixels / lonWidthView);
	}

	@Override
	public boolean isToolTipAvailable() {
		return true;
	}

	@Override
	public String getToolTipText(MouseEvent se) {

		// Check for Nan
		final int x = se.getX(), y = se.getY();
		// pixelValues is row-major at screen size, so the mouse position indexes it directly; before
		// the first paint or after a resize it does not match the view yet.
		if (pixelValues.length != projection.getWidth() * projection.getHeight()) return null;
		final float value = pixelValues[y * projection.getWidth() + x];
		if (Float.isNaN(value)) {
			return null;
		}

		// Format value
		final int digits = MathUtils.getNumberOfDecimals(valueResolution);
		String text = TextUtils.format(value, TextUtils.getDecimalSeparator(), digits, digits, TEMP_BUFFER);

		// Add unit
		if (classBreaks.getUnit() != null) {
			text += " " + classBreaks.getUnit();
		}

		return text;

	}

	@Override
	public boolean isTemporaryImageRequired() {
		return true;
	}

	@Override
	public void setTemporaryImage(ImageCache temporaryImage) {
		this.temporaryImage = temporaryImage;
	}

	@Override
	public int getTransparency() {
		// Translucent class breaks win. Otherwise the NaN flag from the last rebuild decides
		// between BITMASK and OPAQUE.
		if (classBreaks != null && classBreaks.getTransparency() == Transparency.TRANSLUCENT) {
			return Transparency.TRANSLUCENT;
		}
		return containsNaN ? Transparency.BITMASK : Transparency.OPAQUE;
	}

	@Override
	public void dispose() {
		// Releases all per-level caches and then closes the archive. An error while closing is
		// only logged.
		caches.dispose();
		try {
			coverageTileArchive.close();
		} catch (IOException e) {
			log.error(e);
		}
	}

	public void setLocalDatumReferenceLayer(boolean useAsLocalDatumReference) {
		this.useAsLocalDatumReference = useAsLocalDatumReference;
	}

	@Override
	public boolean isElevationLayer() {
		return useAsLocalDatumReference;
	}

	/**
	 * Fills the caller's array with the current values. It returns true only when no tile load is
	 * pending, and before the first load it fills NaN and returns false.
	 */
	@Override
	public boolean readPixelZValues(float[] pixelZValues) {

		if (zoomLevel == -1) {
			Arrays.fill(pixelZValues, Float.NaN);
			return false;
		}

		validatePixelValues();
		FloatArrayUtils.copy(pixelValues, pixelZValues);

		return !loadRequired;

	}

	public void setMarkerName(String markerName) {
		this.markerName = markerName;
	}

	/**
	 * Returns the finest level that has a directory in the archive, and throws when no level
	 * between the minimum and maximum has one.
	 */
	private static int getMinZoomLevel(VirtualInputDir coverageTileArchive, TileFactoryInfo tileFactoryInfo) throws IOException {
		int minZoom = tileFactoryInfo.getMinimumZoomLevel();
		int maxZoom = tileFactoryInfo.getMaximumZoomLevel();
		for (int i = minZoom; i <= maxZoom; i++) {
			if (coverageTileArchive.exists(i + "/")) {
				return i;
			}
		}
		throw new IOException("No a valid cta file " + coverageTileArchive.getName());
	}

	@Override
	public String getMarker() {
		return name;
	}

}
