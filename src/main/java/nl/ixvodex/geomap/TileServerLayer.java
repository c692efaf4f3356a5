/*
 * Shows map tiles fetched over HTTP in an OpenMap layer, holding decoded tiles in one in-memory
 * cache per zoom level and, when a cache directory is given, also as files on disk.
 * projectionChanged works out the zoom level and view corners; load() then walks the visible
 * tiles, either reading disk files or queuing TileHttpGet requests on a DownloadQueue shared per
 * base URL, whose callback checks each request before it runs and stores the image when it
 * arrives. paint draws whatever is cached, covering gaps with tiles from higher-numbered zoom
 * levels, and sets loadRequired when entries are missing. A cache entry is one of three identity
 * sentinels, an image, a compressed byte array for transparent layers, or a Box when tiles expire.
 * projectionVersion lets a running load stop as soon as the view changes, and init must run,
 * directly or through the constructor, before anything is loaded.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.Layer;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.omGraphics.OMRect;
import com.bbn.openmap.proj.Mercator;
import com.bbn.openmap.proj.Proj;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DataFormatException;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nl.ixvodex.util.BufferedImageIcon;
import nl.ixvodex.util.Cache;
import nl.ixvodex.util.Caches;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.Duplicable;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.IconUtils;
import nl.ixvodex.util.ImageCache;
import nl.ixvodex.util.Selectable;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.ThreadLocalCache;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.UserAndPasswordProvider;
import nl.ixvodex.util.geodatum.GeoPointUtils;
import nl.ixvodex.util.io.ChunkedByteArrayOutputStream;
import nl.ixvodex.util.swing.SwingUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.swingx.graphics.GraphicsUtilities;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.TileFactoryInfo;
import org.jdesktop.swingx.mapviewer.util.GeoUtil;

import static java.awt.Transparency.BITMASK;
import static java.awt.Transparency.OPAQUE;
import static java.awt.image.BufferedImage.TYPE_INT_ARGB;
import static java.nio.charset.StandardCharsets.UTF_8;
import static nl.ixvodex.util.ColorUtils.TRANSPARENT_COLOR;
import static nl.ixvodex.util.DateUtils.YEAR2000;
import static nl.ixvodex.util.MemorySizeUtils.sizeOf;

/**
 * OMLayer that shows tiles obtained from a web server through HTTP. This layer supports caching with disk.
 * <p>
 * zoomLevel + long tile -> Cache<Object> TileFactoryInfo and baseUrl are assumed to be fixed, but are saved on download. All data should be thrown out if these change.
 */
public class TileServerLayer extends Layer implements LayerPainter, StaticLayer, Duplicable<TileServerLayer>, LegendLayer, Selectable, LoadableLayer, CachedLayer, ZoomLayer, OptionalToolTips, BackgroundToolTips, TemporaryImageConsumer, Disposable, LabelPainter {
	public static final Clasz<TileServerLayer> clasz = Clasz.get(TileServerLayer.class);
	private static final Logger log = LogManager.getLogger();

	// Icons
	private final ImageIcon defaultIcon = IconUtils.getIcon(LayerPanel.class, "icons", "bitmap_layer.gif");
	/**
	 * Put in place as the icon while the legend image is queued; scheduleDownLoadIcon,
	 * beforeDownloadIcon, isUpdateCacheRequired and getCachedLegend all test for this exact
	 * instance.
	 */
	private final ImageIcon iconDownloadInProgress = new BufferedImageIcon(defaultIcon.getImage(), "download");
	/**
	 * Set when the provider gives no icon URL or the image can't be decoded; hasLegend treats it
	 * like defaultIcon.
	 */
	private final ImageIcon invalidIcon = new BufferedImageIcon(defaultIcon.getImage(), "invalid");

	// Download in progress flag set at moment that image is requested for download
	private final Object downloadInProgress = new Object();

	// Field is set when tile is marked outside extent
	private final Object outsideExtent = new Object();

	// Field is set when tile did not return a valid image
	private final Object invalidTile = new Object();
	
	// Label Painter for OpenStreetMapTileProvider
	private final String credit = "© OpenStreetMap contributors";

	//
	// Cached fields
	//
	private static final ThreadLocalCache<BufferedImage> TRANSPARENT_BUFFERED_IMAGE_THREAD_LOCAL = new ThreadLocalCache<>();
	/**
	 * One compressor per thread, created on first use, with its memory size reported to the cache;
	 * getImageObject compresses transparent tiles with it and paintTile expands them again.
	 */
	private static final ThreadLocalCache<ImageCompressor> TRANSPARENT_IMAGE_COMPRESSOR_THREAD_LOCAL;

	static {
		// Built in a static block because withInitial needs both a factory and a size function.
		TRANSPARENT_IMAGE_COMPRESSOR_THREAD_LOCAL = ThreadLocalCache.withInitial(ImageCompressor::new, ImageCompressor::getMemorySize);
	}

	//
	// Functional fields
	//
	private long tileExpiryTimeSpanMillis = Long.MAX_VALUE;
	/**
	 * Null until init and again after clear(); init uses a non-null value to know that an earlier
	 * setup must be torn down first.
	 */
	private Queue<HttpUriRequest> downloadQueue = null;
	/**
	 * Passed to DownloadQueue.addQueue as the connection limit for the base URL.
	 */
	private int serverConnectionCount = 8;
	/**
	 * Null means tiles live in memory only; isStatic, isVisibleInLegend, the reload check at the
	 * end of paint and the file steps in load and afterDownloadTile all branch on it.
	 */
	private File cacheDir = null;
	private TileFactoryInfo tileFactoryInfo = null;
	private String baseUrl = null;
	private boolean transparent = false;
	private String prefix = null;
	private Properties properties = null;
	protected Proj projection = null;
	private GeoPosition upperLeft = null;
	private GeoPosition lowerRight = null;
	/**
	 * Stays -1 until projectionChanged, or init with a known projection, works it out; clear()
	 * sets it to 0.
	 */
	private int zoomLevel = -1;
	private LayerGroup group = null;
	/**
	 * Used to repeat tiles across the date line and to judge whether the view is wider than half
	 * the world; while NaN, every comparison with it is false, so no wrap-around happens.
	 */
	private double mercatorPlanetPixelCircumferencePixels = Double.NaN; // NaN means not a Mercator projection

	/**
	 * Volatile because paint, the download callback and load() all set or read it.
	 */
	private volatile boolean loadRequired = false;
	/**
	 * isLoadRequired forces a reload once half the expiry span has passed since this time.
	 */
	private volatile long lastLoadTime = YEAR2000;

	/**
	 * Owns every per-zoom cache built by createCache; dispose() releases them together.
	 */
	private final Caches caches = new Caches();
	/**
	 * Indexed directly by zoom level and keyed by the tile index y * mapWidthInTiles + x; slots
	 * below the minimum zoom level are null.
	 */
	private Cache<Long, Object>[] cache = null;
	/**
	 * Incremented by each projectionChanged; load() reads it at the start and gives up once it
	 * differs, so work for an old view stops early.
	 */
	private final AtomicInteger projectionVersion = new AtomicInteger(0);
	/**
	 * Time of the last failed tooltip fetch; getToolTipText won't try again for ten minutes after
	 * it.
	 */
	private long lastTooltipExceptionTime = Long.MIN_VALUE;

	private OMRect extent = null;
	private OMRect detailedAreaExtent = null;
	private double minScale = Double.NEGATIVE_INFINITY;
	private double maxScale = Double.POSITIVE_INFINITY;
	/**
	 * Holds 1 / projection scale for isVisibleScale; while NaN, before the first projection, both
	 * comparisons fail and the layer draws nothing.
	 */
	private double scale = Double.NaN; // For performance
	/**
	 * Supplied by the host when isTemporaryImageRequired is true; paint then composes tiles into
	 * it before drawing it once.
	 */
	private ImageCache temporaryImage = null;
	private Icon icon = defaultIcon;
	/**
	 * Volatile so download callbacks still in flight after dispose() see it and return at once.
	 */
	private volatile boolean disposed = false;
	/**
	 * Set through the static setAnimationRunning; while true, paint draws only the current level
	 * and afterDownloadTile asks for no repaint.
	 */
	private boolean animationRunning = false;
	/**
	 * Full-size legend image, kept apart from the 20 x 15 icon cropped from it.
	 */
	private ImageIcon legend = null;

	//
	// Construction
	//

	public TileServerLayer() {
		// nothing to do
	}

	/**
	 * Same as calling init on an empty layer; throws IOException when the cache directory is short
	 * of space or bound to another base URL.
	 */
	public TileServerLayer(TileFactoryInfo tileFactoryInfo, String baseUrl, boolean transparent, File cacheDir, int serverConnectionCount) throws IOException {
		init(tileFactoryInfo, baseUrl, transparent, cacheDir, serverConnectionCount);
	}

	@Override
	public boolean isStatic() {
		// A layer counts as static only when it is backed by a disk cache.
		return cacheDir != null;
	}
	
	private boolean hasLegend() {
		// True once icon holds a downloaded or disk-loaded image, and also while the download
		// marker is set.
		return icon != defaultIcon && icon != invalidIcon;
	}

	//
	// Private classes
	//

	/**
	 * Box with time stamp around tile image object. Used to expire
	 * old images when tileExpiryTimeSpanMillis != Long.MAX_VALUE.
	 */
	private static final class Box {
		/**
		 * Gives the shallow size that getImageObjectMemorySize adds for the wrapper.
		 */
		private static final Clasz<Box> clasz = Clasz.get(Box.class);

		/**
		 * Milliseconds when the tile was fetched, or the disk file's modification time; expiry
		 * compares downloadTime + tileExpiryTimeSpanMillis with now.
		 */
		private final long downloadTime;
		private final Object image;
		/**
		 * Set by scheduleDownloadTile when an expired Box is queued again; afterDownloadTile
		 * replaces a Box only when this flag is set. Volatile because the download callback reads
		 * it.
		 */
		private volatile boolean downloadRequested;

		private Box(long downloadTime, Object image) {
			this.downloadTime = downloadTime;
			this.image = image;
		}
	}

	/**
	 * Carries the tileFactoryInfo that was current when queued, so callbacks can drop the response
	 * after init has switched to another configuration.
	 */
	private static final class IconHttpGet extends HttpGet {
		private final TileFactoryInfo tileFactoryInfo;

		private IconHttpGet(String uri, TileFactoryInfo tileFactoryInfo) {
			super(uri);
			this.tileFactoryInfo = tileFactoryInfo;
		}
	}

	/**
	 * Carries the zoom level and tile index so the callback knows which cache entry to fill and
	 * which disk file to write.
	 */
	private static final class TileHttpGet extends HttpGet {
		private final TileFactoryInfo tileFactoryInfo;
		private final int zoomLevel;
		private final long tile;

		private TileHttpGet(String uri, TileFactoryInfo tileFactoryInfo, int zoomLevel, long tile) {
			super(uri);
			this.tileFactoryInfo = tileFactoryInfo;
			this.zoomLevel = zoomLevel;
			this.tile = tile;
		}
	}

	//
	// Download
	//

	private final DownloadQueue.Callback downloadCallback = new DownloadQueue.Callback() {
		// Returning false makes the queue skip the request; requests of any other type are
		// skipped, as is everything once the layer is disposed.
		@Override
		public boolean beforeDownloadStarted(HttpUriRequest get) {
			if (disposed) return false;
			if (get instanceof IconHttpGet) return beforeDownloadIcon((IconHttpGet) get);
			if (get instanceof TileHttpGet) return beforeDownloadTile((TileHttpGet) get);
			return false;
		}

		// Sends the response to the icon or tile handler; a null response means the download
		// failed.
		@Override
		public void afterDownloadFinished(HttpUriRequest get, HttpResponse response, byte[] bytes) {
			if (disposed) return;
			if (get instanceof IconHttpGet) afterDownloadIcon((IconHttpGet) get, response, bytes);
			else if (get instanceof TileHttpGet) afterDownloadTile((TileHttpGet) get, response, bytes);
		}
	};

	/**
	 * Last check before a tile is fetched. The request must match the current configuration and
	 * zoom range and its entry must still ask for a download. With a disk cache it proceeds only
	 * when the file is missing or expired. Example: with a 1-hour span and a file written 30
	 * minutes ago, the entry is removed and loadRequired is set, so load() reads the file that
	 * another layer instance wrote instead of fetching it again.
	 */
	private boolean beforeDownloadTile(TileHttpGet get) {
		TileFactoryInfo tileFactoryInfo = this.tileFactoryInfo;
		if (tileFactoryInfo == null) return false;
		if (!get.tileFactoryInfo.equals(tileFactoryInfo)) return false;
		int zoomLevel = get.zoomLevel;
		if (zoomLevel < tileFactoryInfo.getMinimumZoomLevel()) return false;
		if (zoomLevel > tileFactoryInfo.getMaximumZoomLevel()) return false;
		Cache<Long, Object> cache = this.cache[get.zoomLevel];
		assert cache != null;
		if (!isDownloadRequested(cache, get.tile)) return false;

		if (cacheDir == null) return true;
		File cacheFile = TileUtils.getCacheFile(cacheDir, tileFactoryInfo, get.zoomLevel, get.tile);
		long lastModified = cacheFile.lastModified();
		// File.lastModified returns 0 when the file doesn't exist, so a missing file always leads
		// to a download.
		if (lastModified == 0) return true;
		if (tileExpiryTimeSpanMillis != Long.MAX_VALUE && lastModified + tileExpiryTimeSpanMillis < System.currentTimeMillis()) return true;
		cache.remove(get.tile);
		loadRequired = true;
		return false;
	}

	/**
	 * A request is still wanted if the entry is the in-progress sentinel or a Box flagged for
	 * download; a removed or replaced entry cancels it.
	 */
	private boolean isDownloadRequested(Cache<Long, Object> cache, long tile) {
		Object value = cache.get(tile);
		if (value == downloadInProgress) return true;
		if (!(value instanceof Box)) return false;
		Box box = (Box) value;
		return box.downloadRequested;
	}

	/**
	 * Fetches the icon only while this layer still waits for it; if both the icon and legend files
	 * already exist on disk, icon goes back to defaultIcon so getIcon reads them from disk.
	 */
	private boolean beforeDownloadIcon(IconHttpGet get) {
		if (!get.tileFactoryInfo.equals(tileFactoryInfo)) return false;
		if (icon != iconDownloadInProgress) return false;
		if (cacheDir == null) return true;
		File iconFile = new File(cacheDir, "icon");
		if (!iconFile.exists()) return true;
		File legendFile = new File(cacheDir, "legend");
		if (!legendFile.exists()) return true;
		icon = defaultIcon;
		return false;
	}

	//
	// Initialization
	//

	@SuppressWarnings("unchecked")
	public void init(TileFactoryInfo tileFactoryInfo, String baseUrl, boolean transparent, File cacheDir, int serverConnectionCount) throws IOException {
		// Re-initialising unregisters the old queue and empties the old caches before anything new
		// is set up.
		if (downloadQueue != null) clear();
		// Runs before any configuration field is assigned, so an unusable directory throws while
		// the old settings are still in place.
		validateCacheDir(baseUrl, cacheDir);

		this.tileFactoryInfo = tileFactoryInfo;
		this.baseUrl = baseUrl;
		this.cacheDir = cacheDir;
		this.transparent = transparent;
		this.cache = createCache(tileFactoryInfo);
		this.serverConnectionCount = serverConnectionCount;
		this.downloadQueue = DownloadQueue.addQueue(baseUrl, downloadCallback, serverConnectionCount);
		// Worked out again because getZoomLevel depends on the new tileFactoryInfo.
		if (projection != null) this.zoomLevel = getZoomLevel(projection.getScale());
		loadRequired = true;

		// Without a disk cache and during an animation, the visible tiles are queued at once
		// rather than waiting for load().
		if (cacheDir == null && animationRunning && projection != null) {
			long[] tiles = getVisibleTiles(zoomLevel);
			for (long tile : tiles) scheduleDownloadTile(zoomLevel, tile);
		}
	}

	/**
	 * With no directory there is nothing to check. Otherwise the directory is created if needed
	 * and must have at least 104,857,600 bytes free. Its "url" file binds it to one base URL,
	 * compared ignoring case; a new directory gets the file written.
	 */
	private static void validateCacheDir(String baseUrl, File cacheDir) throws IOException {
		if (cacheDir == null) return;
		FileUtils.ensureDirExists(cacheDir);
		long freeSpace = cacheDir.getFreeSpace();
		if (freeSpace < 100 * 1024 * 1024) // 100 MB
			throw new IOException("Disk full " + cacheDir);
		File file = new File(cacheDir, "url");
		if (file.exists()) {
			String text = FileUtils.readText(file);
			if (!text.equalsIgnoreCase(baseUrl)) throw new IOException("Cache dir " + cacheDir + " is linked to tile server " + text + " instead of " + baseUrl);
		}
		else {
			FileUtils.writeText(file, baseUrl);
		}
	}

	/**
	 * The array is one longer than the maximum zoom so a level can index it directly; for levels 1
	 * to 18 it has 19 slots and slot 0 stays null.
	 */
	private Cache[] createCache(TileFactoryInfo tileFactoryInfo) {
		if (tileFactoryInfo == null) return null;
		Cache[] cache = new Cache[tileFactoryInfo.getMaximumZoomLevel() + 1];
		for (int i = tileFactoryInfo.getMinimumZoomLevel(); i <= tileFactoryInfo.getMaximumZoomLevel(); i++) {
			cache[i] = caches.add();
		}
		return cache;
	}

	//
	// Paint
	//

	@Override
	@SuppressWarnings("unchecked")
	public void paint(Graphics2D g, boolean paintFill, boolean paintLine) {
		// A pass without fills only checks whether loading is needed, unless it paints lines.
		if (!paintFill) {
			if (!paintLine) determineIfLoadRequired(zoomLevel);
			return;
		}

		// Nothing can be drawn before init and the first projection, or outside the scale range.
		if (tileFactoryInfo == null) return;
		if (projection == null) return;
		if (cache == null) return;
		if (!isVisibleScale()) return;

		// Copied locally so every step of this paint uses one zoom level even if projectionChanged
		// runs meanwhile.
		int paintZoomLevel = zoomLevel;
		long[] paintZoomTiles = getVisibleTiles(paintZoomLevel);
		// When the current level is fully loaded, or an animation runs, only that level is drawn.
		if (isLoaded(paintZoomTiles, paintZoomLevel) || animationRunning) {
			paintTiles(g, paintZoomTiles, paintZoomLevel, false);
		}
		else if (temporaryImage == null) {
			// Otherwise each higher-numbered level z is drawn when level z - 1 is incomplete,
			// walking down to the current level, which is drawn last and covers them. Example:
			// maximum 18, current 15: level 18 is drawn if 17 is incomplete, 17 if 16 is, 16 if 15
			// is, then 15.
			for (int z = tileFactoryInfo.getMaximumZoomLevel(); z > paintZoomLevel; z--) {
				if (!isLoaded(getVisibleTiles(z - 1), z - 1)) {
					paintTiles(g, getVisibleTiles(z), z, false);
				}
			}
			paintTiles(g, paintZoomTiles, paintZoomLevel, false);
		}
		else {
			// Transparent layers compose in the temporary image with erase set, so each tile
			// clears its own rectangle first and a finer-grained transparent tile underneath
			// doesn't show through a tile drawn over it.
			Graphics2D tempG = temporaryImage.createGraphics();
			try {
				tempG.setBackground(TRANSPARENT_COLOR);
				// Clears the whole temporary image so nothing is left from the previous paint.
				tempG.clearRect(0, 0, getWidth(), getHeight());
				for (int z = tileFactoryInfo.getMaximumZoomLevel(); z > paintZoomLevel; z--) {
					if (!isLoaded(getVisibleTiles(z - 1), z - 1)) {
						paintTiles(tempG, getVisibleTiles(z), z, true);
					}
				}
				paintTiles(tempG, paintZoomTiles, paintZoomLevel, true);
			}
			finally {
				tempG.dispose();
			}
			// The composed image is drawn onto the real graphics in one step.
			g.drawImage(temporaryImage.getImage(), 0, 0, this);
		}

		if (animationRunning) return;

		if (cacheDir == null) return; // No need for reloading, because all to be downloaded tile have been painted already.
		
		// With a disk cache, missing entries at any level load() fills raise loadRequired for the
		// next load cycle.
		determineIfLoadRequired(paintZoomLevel);
	}

	/**
	 * Checks the levels load() fills: the current level with a margin, the maximum level, and the
	 * next two levels up when they lie below the maximum. Example: maximum 18, current 16: 16, 18
	 * and 17 are checked; 16 + 2 fails the test but is the maximum, so it is covered anyway.
	 */
	private void determineIfLoadRequired(int zoomLevel) {
		if (isLoadRequestRequired(getVisibleTilesWithMargin(zoomLevel), zoomLevel)) loadRequired = true;
		if (isLoadRequestRequired(getVisibleTiles(tileFactoryInfo.getMaximumZoomLevel()), tileFactoryInfo.getMaximumZoomLevel())) loadRequired = true;
		if (zoomLevel <  tileFactoryInfo.getMaximumZoomLevel() - 1 && isLoadRequestRequired(getVisibleTiles(zoomLevel + 1), zoomLevel + 1)) loadRequired = true;
		if (zoomLevel <  tileFactoryInfo.getMaximumZoomLevel() - 2 && isLoadRequestRequired(getVisibleTiles(zoomLevel + 2), zoomLevel + 2)) loadRequired = true;
	}

	private void paintTiles(Graphics2D g, long[] tiles, int zoomLevel, boolean erase) {
		// A tile list longer than 500 is skipped and nothing is drawn for that level.
		if (tiles.length > 500) return;
		for (long tile : tiles) paintTile(g, tile, zoomLevel, erase);
	}

	//
	// Loading
	//

	@Override
	public boolean isLoadRequired() {
		// A hidden layer never loads. With expiry on, a reload is forced after half the span; with
		// a 10-minute span, five minutes after the last finished load.
		if (!isVisible()) return false;
		if (tileExpiryTimeSpanMillis != Long.MAX_VALUE && System.currentTimeMillis() - lastLoadTime >= tileExpiryTimeSpanMillis / 2) loadRequired = true;
		return loadRequired;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void load() throws Exception {
		// Only loadRequired starts a load; paint, downloads and expiry set it.
		if (!loadRequired) return;

		// Captured at the start; a later projection change makes the checks below give up, leaving
		// loadRequired set so the next cycle starts over.
		int version = projectionVersion.get();
		TileFactoryInfo tileFactoryInfo = this.tileFactoryInfo;

		if (tileFactoryInfo == null) return;

		// Start loading at the highest zooms. We can paint these and will not overwrite them with lower zoom tiles that are possibly already painted
		// The purpose of this is to ensure that the determineIfLoadRequired() method in paint() works also for mouse wheel zooms
		if (cacheDir == null) {
			// Memory-only layers load only the current level, without margin.
			load(zoomLevel, false);
		}
		else {
			// When downloading, download the current zoom level last
			for (int z = tileFactoryInfo.getMaximumZoomLevel(); z >= zoomLevel; z--) {
				load(z, false);
				// Stops between levels once the view has changed.
				if (version != projectionVersion.get()) return;
			}
			if (version != projectionVersion.get()) return;
			// The current level comes last and with a margin, so nearby tiles are ready for
			// panning.
			load(zoomLevel, true);
		}

		if (version != projectionVersion.get()) return;
		// Reached only when the whole pass ran for one projection, so loadRequired is cleared only
		// for a complete load.
		lastLoadTime = System.currentTimeMillis();
		loadRequired = false;
	}
	
	/**
	 * Returns true if any tile needed work. Tiles outside the extent get the outsideExtent
	 * sentinel; others are read from disk or queued. It returns early, still true, when the
	 * projection changes after a disk read.
	 */
	private boolean load(int zoomLevel, boolean withMargin) {
		int version = projectionVersion.get();
		long[] tiles = getVisibleTiles(zoomLevel, withMargin);
		Cache<Long, Object> cache = this.cache[zoomLevel];
		boolean needed = false;

		for (long tile : tiles) {
			Object value = cache.get(tile);

			// Skips every tile with an entry, except an expired Box.
			if (!isDownloadRequired(value)) continue;
			if (!isTileInsideExtent(extent, tile, zoomLevel))
			{
				//No need to load tiles that are outside extent
				cache.cache(tile, outsideExtent, 0L);
				continue;
			}
			// At the minimum zoom level, tiles are further limited to detailedAreaExtent.
			if (zoomLevel == tileFactoryInfo.getMinimumZoomLevel() && !isTileInsideExtent(detailedAreaExtent, tile, zoomLevel))
			{
				//No need to load tiles that are outside extent
				cache.cache(tile, outsideExtent, 0L);
				continue;
			}
			needed = true;
			if (cacheDir == null) {
				scheduleDownloadTile(zoomLevel, tile);
			}
			else {
				// Don't cache this information, because the file could be deleted or downloaded by another instance of tile server layer
				File file = TileUtils.getCacheFile(cacheDir, tileFactoryInfo, zoomLevel, tile);
				// A null entry with a file on disk is read from the file; an expired Box, or a
				// missing file, is fetched instead.
				if (value == null && file.exists()) {
					Object imageObject;
					try (InputStream in = FileUtils.newBufferedInputStream(file)) {
						// With expiry off the timestamp doesn't matter, because getImageObject
						// returns no Box.
						imageObject = getImageObject(in, tileExpiryTimeSpanMillis == Long.MAX_VALUE ? 0 : file.lastModified());
					}
					catch (IOException e) {
						// An unreadable file is cached as invalidTile and not fetched again while
						// that entry stays.
						imageObject = invalidTile;
					}
					// Always cache image first and schedule download second, because scheduled download can be carried out asynchronously, and cache.get(tile) == null check would not work
					cache.cache(tile, imageObject, getImageObjectMemorySize(imageObject));
					if (isDownloadRequired(imageObject)) scheduleDownloadTile(zoomLevel, tile);
					if (version != projectionVersion.get()) return true;
				}
				else {
					scheduleDownloadTile(zoomLevel, tile);
				}
			}
		}
		return needed;
	}

	//
	// Download
	//


	private void scheduleDownloadTile(int zoomLevel, long tile) {
		// The field is read once into a local so a parallel init can't change it halfway through
		// this method.
		TileFactoryInfo tileFactoryInfo = this.tileFactoryInfo;
		if (tileFactoryInfo == null) return;
		if (zoomLevel < tileFactoryInfo.getMinimumZoomLevel()) return;
		if (zoomLevel > tileFactoryInfo.getMaximumZoomLevel()) return;

		Cache<Long, Object>[] cache = this.cache;
		if (cache == null) return;
		// The assert catches a bad zoom level in testing; the following test returns quietly when
		// assertions are off.
		assert zoomLevel < cache.length;
		if (zoomLevel >= cache.length) return;
		Cache<Long, Object> cache2 = cache[zoomLevel];
		assert cache2 != null;

		Object value = cache2.get(tile);
		// A missing entry becomes downloadInProgress before the request is queued, so later calls
		// for the same tile stop at this check.
		if (!isDownloadRequired(value)) return;
		if (value == null) {
			cache2.cache(tile, downloadInProgress, 0L);
		}
		else {
			Box box = (Box) value;
			box.downloadRequested = true;
		}

		// Turns the tile index back into column and row: with 4 tiles per row, tile 9 is x = 1, y
		// = 2.
		int mapWidthInTiles = tileFactoryInfo.getMapWidthInTilesAtZoom(zoomLevel);
		int x = (int) (tile % mapWidthInTiles);
		int y = (int) (tile / mapWidthInTiles);
		String uri = tileFactoryInfo.getTileUrl(x, y, zoomLevel);
		TileHttpGet get = new TileHttpGet(uri, tileFactoryInfo, zoomLevel, tile);
		// Providers with credentials get a Basic authorization header on the request.
		if (tileFactoryInfo instanceof UserAndPasswordProvider) setUserAndPassword(null, get, (UserAndPasswordProvider)tileFactoryInfo);
		Queue<HttpUriRequest> q = this.downloadQueue;
		// The queue field is null after clear(); the request is then dropped, but the cache entry
		// has already been marked.
		if (q != null) q.add(get);
	}

	/**
	 * Builds "user:password", or only the user when the password is null, Base64-encodes it and
	 * sets it as a Basic Authorization header on whichever of con and get is not null. With a null
	 * user nothing is set. Example: user "a" and password "b" give "a:b", sent as "Basic YTpi".
	 * getBytes uses the platform's default charset.
	 */
	public static void setUserAndPassword(URLConnection con, HttpGet get, UserAndPasswordProvider userAndPasswordProvider) {
		String user = userAndPasswordProvider.getUser();
		if (user == null) return;
		String password = userAndPasswordProvider.getPassword();
		String sUserPass = password == null ? user : user + ":" + password;

		byte bytesUserPass[] = sUserPass.getBytes();
		String encoded = new String(Base64.getEncoder().encode(bytesUserPass));
		if (con != null) con.setRequestProperty("Authorization", "Basic " + encoded);

		if (get != null) get.addHeader("Authorization", "Basic " + encoded);

	}

	/**
	 * A null entry always needs a download. With expiry off, nothing else does, and sentinels and
	 * plain images never expire. A Box is due once downloadTime + span <= now; with a 60,000 ms
	 * span and downloadTime 1,000, that is from 61,000 on.
	 */
	private boolean isDownloadRequired(Object value) {
		if (value == null) return true;
		// Check if current time is beyond time limit
		if (tileExpiryTimeSpanMillis == Long.MAX_VALUE) return false;
		if (!(value instanceof Box)) return false;
		Box box = (Box) value;
		return box.downloadTime + tileExpiryTimeSpanMillis <= System.currentTimeMillis();
	}

	/**
	 * Stores a fetched tile in memory and, with a disk cache, on disk. Responses for another
	 * configuration or zoom range are dropped.
	 */
	private void afterDownloadTile(TileHttpGet get, HttpResponse response, byte[] bytes) {
		int zoomLevel;
		long tile;
		TileFactoryInfo tileFactoryInfo = this.tileFactoryInfo;
		if (tileFactoryInfo == null) return;
		if (!get.tileFactoryInfo.equals(tileFactoryInfo)) return;

		zoomLevel = get.zoomLevel;
		tile = get.tile;
		if (zoomLevel < tileFactoryInfo.getMinimumZoomLevel()) return;
		if (zoomLevel > tileFactoryInfo.getMaximumZoomLevel()) return;

		Cache<Long, Object> cache = this.cache[zoomLevel];
		Object value = cache.get(tile);
		// On failure only the in-progress marker is removed, so the next load asks for the tile
		// again; an expired Box keeps its old image.
		if (response == null) {
			if (value == downloadInProgress) cache.remove(tile);
			return;
		}
		// An empty body becomes a fully transparent PNG of the tile size and is cached and saved
		// like a real tile.
		if (bytes.length == 0) {
			bytes = getEmptyImageBytes(tileFactoryInfo.getTileSize(zoomLevel));
		}
		Object imageObject;
		try {
			imageObject = getImageObject(new ByteArrayInputStream(bytes), System.currentTimeMillis());
		}
		catch (IOException e) {
			imageObject = invalidTile;
		}
		// Undecodable bodies containing one of the listed "not found" texts are also treated as
		// empty tiles. Any other text counts as a server error: it is logged, the tile is marked
		// invalid and the layer is hidden, which also empties the download queue.
		if (imageObject == invalidTile) {
			// At most the first 1000 bytes are read as UTF-8 for matching and logging.
			String text = new String(bytes, 0, Math.min(1000, bytes.length), UTF_8);
			if (text.contains("File open failed!") || text.contains("Unable to access file") || text.contains("Invalid time") || text.contains("File or directory not found") ||
				text.contains("Error: Not Found") ||
				text.contains("was not found on this server"))
			{
				bytes = getEmptyImageBytes(tileFactoryInfo.getTileSize(zoomLevel));
				try {
					imageObject = getImageObject(new ByteArrayInputStream(bytes), System.currentTimeMillis());
				}
				catch (IOException e) {
					// The generated PNG is expected to decode, so a failure here is rethrown
					// unchecked.
					throw new RuntimeException(e);
				}
			}
			else {
				log.warn("Server error: " + text);
				cache.remove(tile);
				cache.cache(tile, invalidTile, 0L);
				setVisible(false);
				return;
			}
		}
		// Only a tile still marked downloadInProgress, or an expired Box flagged for download, is
		// replaced.
		if (value == downloadInProgress || value instanceof Box && ((Box) value).downloadRequested) {
			cache.remove(tile);
			cache.cache(tile, imageObject, getImageObjectMemorySize(imageObject));
			// Outside animations the parent is marked dirty when it is a BufferedMapBeanx, then
			// repainted so the new tile shows.
			if (!animationRunning) {
				Container parent = getParent();
				if (parent instanceof BufferedMapBeanx) ((BufferedMapBeanx)parent).markDirty();
				if (parent != null) parent.repaint();
			}
			// Set so the next load cycle looks again at whatever is still missing.
			loadRequired = true;
		}
		// The bytes are written to disk even when the cache entry was not replaced.
		if (cacheDir == null) return;
		File file = TileUtils.getCacheFile(cacheDir, tileFactoryInfo, get.zoomLevel, get.tile);
		int retryCount = 0;
		while (true) {
			try {
				FileUtils.ensureDirExists(file.getParentFile());
				FileUtils.writeBytes(file, bytes);
				return;
			}
			catch (IOException e) {
				// A file that exists despite the error means another writer got there first. After
				// ten retries, eleven tries in all, the layer is hidden and its queue emptied.
				if (file.exists()) return;
				if (retryCount++ < 10) continue;
				setVisible(false);
				clearDownloadQueue();
				log.warn("Failed to create %s %s", file, e);
				return;
			}
		}
	}

	/**
	 * Clears a size x size ARGB image to transparent and encodes it as PNG; any IOException is
	 * rethrown unchecked.
	 */
	private static byte[] getEmptyImageBytes(int size) {
		BufferedImage emptyImage = new BufferedImage(size, size, TYPE_INT_ARGB);
		Graphics2D g2d = emptyImage.createGraphics();
		try {
			g2d.setBackground(TRANSPARENT_COLOR);
			g2d.clearRect(0, 0, size, size);
		}
		finally {
			g2d.dispose();
		}
		try (ChunkedByteArrayOutputStream out = new ChunkedByteArrayOutputStream()) {
			ImageIO.write(emptyImage, "png", out);
			return out.toByteArray();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Called only from getIcon after it has checked that tileFactoryInfo is an IconUrlProvider.
	 * Returns at once while a download is pending; a null URL marks the icon invalid, so no
	 * request is made.
	 */
	private void scheduleDownLoadIcon() {
		if (icon == iconDownloadInProgress) return;
		String iconUrl = ((IconUrlProvider) tileFactoryInfo).getIconUrl();
		if (iconUrl == null) {
			icon = invalidIcon;
			return;
		}
		icon = iconDownloadInProgress;
		IconHttpGet get = new IconHttpGet(iconUrl, tileFactoryInfo);
		if (tileFactoryInfo instanceof UserAndPasswordProvider) setUserAndPassword(null, get, (UserAndPasswordProvider)tileFactoryInfo);
		downloadQueue.add(get);
	}

	/**
	 * Keeps the full image as the legend and crops the icon to at most 20 x 15 from the top-left
	 * corner; a 200 x 300 legend gives a 20 x 15 icon. A failed download falls back to
	 * defaultIcon.
	 */
	private void afterDownloadIcon(IconHttpGet get, HttpResponse response, byte[] bytes) {
		if (!get.tileFactoryInfo.equals(tileFactoryInfo)) return;
		if (response == null) {
			icon = defaultIcon;
			return;
		}
		byte[] iconBytes = null;
		try {
			BufferedImage bufferedImage = GraphicsUtilities.loadCompatibleImage(new ByteArrayInputStream(bytes));
			if (bufferedImage == null) icon = invalidIcon;
			else {
				if (legend == null) legend = new BufferedImageIcon(bufferedImage);
				else legend.setImage(bufferedImage);
				int width = bufferedImage.getWidth();
				int height = bufferedImage.getHeight();
				if (width != 20 || height != 15) {
					BufferedImage resizedImage = bufferedImage.getSubimage(0, 0, Math.min(20, width), Math.min(height, 15));
					try (ChunkedByteArrayOutputStream out = new ChunkedByteArrayOutputStream()) {
						ImageIO.write(resizedImage, "png", out);
						iconBytes = out.toByteArray();
					}
					bufferedImage = resizedImage;
				}
				icon = new BufferedImageIcon(bufferedImage);

			}
		}
		catch (IOException e) {
			icon = invalidIcon;
		}
		if (icon == invalidIcon) if (log.isDebugEnabled()) log.debug("WMS Icon not supported: " + new String(bytes, 0, Math.min(1000, bytes.length), UTF_8));
		// Files are written only when cropping set iconBytes; the icon file holds the crop and the
		// legend file the original bytes.
		if (cacheDir == null) return;
		if (iconBytes != null) {
			writeBytesToFile(iconBytes, new File(cacheDir, "icon"));
			writeBytesToFile(bytes, new File(cacheDir, "legend"));
		}
	}

	/**
	 * On a write error, if the file still doesn't exist, the layer is hidden and its queue
	 * emptied, as in afterDownloadTile.
	 */
	private void writeBytesToFile(byte[] bytes, File file) {
		try {
			FileUtils.ensureDirExists(file.getParentFile());
			FileUtils.writeBytes(file, bytes);
		}
		catch (IOException e) {
			if (file.exists()) return;
			setVisible(false);
			clearDownloadQueue();
			log.warn("Failed to create %s %s", file.getParentFile(), e);
		}
	}

	//
	// Helpers
	//

	private long[] getVisibleTiles(int zoomLevel) {
		return getVisibleTiles(zoomLevel, false);
	}

	private long[] getVisibleTilesWithMargin(int zoomLevel) {
		return getVisibleTiles(zoomLevel, true);
	}

	/**
	 * The two flags ask for horizontal and vertical wrap-around when the view is wider than half,
	 * or taller than a quarter, of the world width in pixels; with a NaN width both are false.
	 */
	private long[] getVisibleTiles(int zoomLevel, boolean withMargin) {
		return TileUtils.getTiles(tileFactoryInfo,
				zoomLevel,
				upperLeft,
				lowerRight,
				withMargin,
				projection.getWidth() > mercatorPlanetPixelCircumferencePixels / 2,
				projection.getHeight() > mercatorPlanetPixelCircumferencePixels / 4,
				400); // No more than 400 visible tiles
	}

	/**
	 * tileMultiplicationFactor is the view's degrees per pixel, 360 / (circumference / scale). The
	 * scan starts at the minimum level and returns the first level whose degrees per pixel, 1 /
	 * longitudeDegreeWidthInPixels, reach 99% of it; the 0.99 absorbs rounding. Example: at 0.01
	 * degrees per pixel, a level with 0.00995 qualifies because it is at least 0.0099. If none
	 * qualify, the minimum level is returned.
	 */
	private int getZoomLevel(double projectionScale) {
		double tileMultiplicationFactor = 360 / (projection.getPlanetPixelCircumference() / projectionScale);
		TileFactoryInfo tileFactoryInfo = this.tileFactoryInfo;
		if (tileFactoryInfo == null) return 0;
		for (int z = tileFactoryInfo.getMinimumZoomLevel(); z <= tileFactoryInfo.getMaximumZoomLevel(); z++) {
			double longitudeDegreeWidthInPixels = tileFactoryInfo.getLongitudeDegreeWidthInPixels(z);
			double m = 1 / longitudeDegreeWidthInPixels;
			if (m >= 0.99 * tileMultiplicationFactor) return z;
		}
		return tileFactoryInfo.getMinimumZoomLevel();
	}

	/**
	 * Projects the tile's two geographic corners to screen points and stretches the image into
	 * that rectangle, so tiles follow the current projection whatever the tile scale.
	 */
	private void paintTile(Graphics2D g, long tile, int zoomLevel, boolean erase) {
		Object value = this.cache[zoomLevel].get(tile);
		if (value == downloadInProgress) return;
		if (value == outsideExtent) return;
		if (value == invalidTile) return;

		// An empty or expired entry sets loadRequired here; an expired Box still gives its old
		// image to draw.
		value = unwrapImageObject(value, zoomLevel);
		if (value == null) return;

		int mapWidthInTiles = tileFactoryInfo.getMapWidthInTilesAtZoom(zoomLevel);
		int x = (int) (tile % mapWidthInTiles);
		int y = (int) (tile / mapWidthInTiles);
		int tileSize = tileFactoryInfo.getTileSize(zoomLevel);

		Proj projection = this.projection;
		Point upperLeftTileCorner = TileUtils.getTileUpperLeft(x, y, tileSize);
		GeoPosition upperLeftLatLon = GeoUtil.getPosition(upperLeftTileCorner, zoomLevel, tileFactoryInfo);
		LatLonPoint upperLeftLatLonPoint = TileUtils.toLatLonPoint(upperLeftLatLon);
		Point upperLeftPoint = projection.forward(upperLeftLatLonPoint);
		upperLeftTileCorner = TileUtils.getTileUpperLeft(x + 1, y + 1, tileSize);
		GeoPosition lowerRightLatLon = GeoUtil.getPosition(upperLeftTileCorner, zoomLevel, tileFactoryInfo);
		LatLonPoint lowerRightLatLonPoint = TileUtils.toLatLonPoint(lowerRightLatLon);
		Point lowerRightPoint = projection.forward(lowerRightLatLonPoint);
		// Warning: below only works when the tile is completely visible on the screen. Doesn't work when it falls outside
		if (lowerRightPoint.getX() < upperLeftPoint.getX()) {
			lowerRightPoint.translate((int) mercatorPlanetPixelCircumferencePixels, 0);
		}
		if (erase) {
			g.clearRect(upperLeftPoint.x, upperLeftPoint.y, lowerRightPoint.x - upperLeftPoint.x, lowerRightPoint.y - upperLeftPoint.y);
		}

		BufferedImage image;
		if (value instanceof byte[]) {
			// Transparent tiles are stored compressed and expanded into the thread's shared
			// scratch image, which is drawn right away before any other use.
			image = getTransparentBufferedImage(tileSize);
			try {
				ImageCompressor compressor = TRANSPARENT_IMAGE_COMPRESSOR_THREAD_LOCAL.get();
				compressor.expand((byte[]) value, image);
				// Stored again so the cache learns the compressor's current memory size after
				// expanding.
				TRANSPARENT_IMAGE_COMPRESSOR_THREAD_LOCAL.set(compressor, compressor.getMemorySize());
			}
			catch (DataFormatException e) {
				log.error(e);
				return;
			}
		}
		else {
			image = (BufferedImage) value;
		}
		g.drawImage(image, upperLeftPoint.x, upperLeftPoint.y, lowerRightPoint.x, lowerRightPoint.y, 0, 0, image.getWidth(), image.getHeight(), this);
		int panelWidth = this.projection.getWidth();
		boolean checkWrapAround = panelWidth > mercatorPlanetPixelCircumferencePixels / 2;
		// When the panel is wider than half the world, copies shifted by one world width are drawn
		// as well. Example: world 1000 px wide, panel 1200 px, tile at x = 100: 100 + 1000 < 1200,
		// so a second copy is drawn at x = 1100.
		if (checkWrapAround) {
			boolean left = upperLeftPoint.x + mercatorPlanetPixelCircumferencePixels < panelWidth;
			boolean right = lowerRightPoint.getX() - mercatorPlanetPixelCircumferencePixels > 0;
			if (left) {
				upperLeftPoint.translate((int) mercatorPlanetPixelCircumferencePixels, 0);
				lowerRightPoint.translate((int) mercatorPlanetPixelCircumferencePixels, 0);
				g.drawImage(image, upperLeftPoint.x, upperLeftPoint.y, lowerRightPoint.x, lowerRightPoint.y, 0, 0, image.getWidth(), image.getHeight(), this);
			}
			if (right) {
				if (left) {
					// After the right shift, a move of two world widths back gives the left copy.
					upperLeftPoint.translate(-2 * (int) mercatorPlanetPixelCircumferencePixels, 0);
					lowerRightPoint.translate(-2 * (int) mercatorPlanetPixelCircumferencePixels, 0);
				}
				else {
					upperLeftPoint.translate((int) -mercatorPlanetPixelCircumferencePixels, 0);
					lowerRightPoint.translate((int) -mercatorPlanetPixelCircumferencePixels, 0);
				}
				g.drawImage(image, upperLeftPoint.x, upperLeftPoint.y, lowerRightPoint.x, lowerRightPoint.y, 0, 0, image.getWidth(), image.getHeight(), this);
			}
		}
	}

	/**
	 * Returns the drawable image. An empty entry, or an expired Box, sets loadRequired when a disk
	 * cache exists or the level is the current one; the expired image is still returned so the map
	 * doesn't go blank while the new one loads.
	 */
	private Object unwrapImageObject(Object value, int zoomLevel) {
		if (value == null) {
			if (cacheDir != null || this.zoomLevel == zoomLevel) {
				loadRequired = true;
			}
			return null;
		}
		if (!(value instanceof Box)) return value;
		Box box = (Box) value;
		if (box.downloadTime + tileExpiryTimeSpanMillis >= System.currentTimeMillis()) return box.image;
		if (cacheDir != null || this.zoomLevel == zoomLevel) {
			loadRequired = true;
		}
		return box.image;
	}


	//
	// Helpers
	//

	@Override
	public void projectionChanged(ProjectionEvent e) {
		// Requests for the old view are dropped first, and their entries removed, so they are
		// asked for again if still visible.
		clearDownloadQueue();
		projection = (Proj) e.getProjection();
		upperLeft = TileUtils.toGeoPosition(projection.getUpperLeft());
		lowerRight = TileUtils.toGeoPosition(projection.getLowerRight());
		if (projection instanceof Mercator) {
			Mercator mercator = (Mercator) projection;
			// World width in pixels at this scale, used for wrap-around.
			mercatorPlanetPixelCircumferencePixels = mercator.getPlanetPixelCircumference() / mercator.getScale();
		}
		zoomLevel = getZoomLevel(projection.getScale());
		scale = 1.0 / projection.getScale();
		// Incremented after the new values are stored, so a load that sees the new version also
		// sees the new view.
		projectionVersion.incrementAndGet();
	}

	@Override
	public Icon getIcon() {
		// Any non-default icon, whether downloaded, loaded from disk, invalid or in-progress, is
		// returned as is. Otherwise it is read from the disk icon file, or a download is scheduled
		// when either file is missing.
		if (icon != defaultIcon) return icon;
		if (!(tileFactoryInfo instanceof IconUrlProvider)) return icon;
		if (cacheDir == null) {
			assert !isVisibleInLegend();
			return icon;
		}
		File legendFile = new File(cacheDir, "legend");
		File iconFile = new File(cacheDir, "icon");
		if (!legendFile.exists() || !iconFile.exists()) {
			scheduleDownLoadIcon();
			return icon;
		}
		try (InputStream in = FileUtils.newBufferedInputStream(iconFile)) {
			BufferedImage bufferedImage = GraphicsUtilities.loadCompatibleImage(in);
			if (bufferedImage == null) {
				icon = invalidIcon;
				return icon;
			}
			icon = new BufferedImageIcon(bufferedImage, iconFile.getPath());
			return icon;
		}
		catch (IOException e) {
			icon = invalidIcon;
			return icon;
		}
	}
	
	/**
	 * While the icon is downloading, the legend shows the download marker image; otherwise it is
	 * read from the disk legend file on first use and kept.
	 */
	public ImageIcon getCachedLegend() {
		if (icon == iconDownloadInProgress) {
			if (legend == null) legend = new ImageIcon(iconDownloadInProgress.getImage());
			else legend.setImage(iconDownloadInProgress.getImage());
			return legend;
		}
		if (legend == null ||legend == iconDownloadInProgress)
		{			
			// Without a usable icon there is no legend either.
			if (!hasLegend()) return null;
			File legendFile = new File(cacheDir, "legend");
			if (!legendFile.exists()) return null;
			try (InputStream in = FileUtils.newBufferedInputStream(legendFile)) {
				BufferedImage bufferedImage = GraphicsUtilities.loadCompatibleImage(in);
				if (legend == null) legend = new BufferedImageIcon(bufferedImage);
				else legend.setImage(bufferedImage);
				return legend;
			}
			catch (IOException e) {
				log.warn("Unable to load WMS legend from file %s, message: %s", legendFile.getAbsolutePath(), e.getMessage());
				return null;
			}
		}
		return legend;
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
	public String toString() {
		return getMarker();
	}

	@Override
	public String getName() {
		return getMarker();
	}

	@Override
	public boolean isSelected() {
		// Selection and visibility are the same state.
		return isVisible();
	}

	@Override
	public void setSelected(boolean selected) {
		setVisible(selected);
	}

	/**
	 * An empty tile list counts as not loaded; a missing cache array or level counts as loaded.
	 * Sentinels for pending and outside-extent tiles count as not loaded, while invalid tiles and
	 * images count as loaded.
	 */
	private boolean isLoaded(long[] tiles, int zoomLevel) {
		if (tiles.length == 0) return false;
		Cache<Long, Object>[] cache = this.cache;
		if (cache == null) return true;
		if (zoomLevel >= cache.length) return true;
		Cache<Long, Object> cache2 = cache[zoomLevel];
		for (long tile : tiles) {
			Object value = cache2.get(tile);
			if (value == null) return false;
			if (value == downloadInProgress) return false;
			if (value == outsideExtent) return false;
		}
		return true;
	}

	/**
	 * Only tiles without any entry call for a load; pending, invalid and expired entries don't.
	 */
	private boolean isLoadRequestRequired(long[] tiles, int zoomLevel) {
		Cache<Long, Object>[] cache = this.cache;
		if (cache == null) return false;
		if (zoomLevel >= cache.length) return false;
		Cache<Long, Object> cache2 = cache[zoomLevel];
		for (long tile : tiles) {
			Object value = cache2.get(tile);
			if (value == null) return true;
		}
		return false;
	}

	/**
	 * True while any of the given tiles is still marked downloadInProgress.
	 */
	private boolean isDownloading(long[] tiles, int zoomLevel) {
		Cache<Long, Object>[] cache = this.cache;
		if (cache == null) return false;
		if (zoomLevel >= cache.length) return false;
		Cache<Long, Object> cache2 = cache[zoomLevel];
		for (long tile : tiles) {
			Object value = cache2.get(tile);
			if (value == downloadInProgress) return true;
		}
		return false;
	}

	@Override
	public boolean isUpdateCacheRequired() throws Exception {
		// While the server queue is suspended this returns false, so the cache thread can end.
		// Otherwise it stays true while the icon downloads, or while visible tiles at the current
		// level are still on their way.
		if (downloadQueue == null) return false;
		if (DownloadQueue.isSuspended(baseUrl)) return false; // Do not keep updateCache() thread alive when communication with server is down
		if (icon == iconDownloadInProgress) return true; // Download icon;
		if (tileFactoryInfo == null) return false;
		if (projection == null) return false;
		if (cache == null) return false;
		if (!isVisible()) return false;
		if (!isVisibleScale()) return false;

		int zoomLevel = this.zoomLevel;
		long[] tiles = getVisibleTiles(zoomLevel);
		return isDownloading(tiles, zoomLevel);
	}

	@Override
	public void updateCache() {
		// The host calls this while isUpdateCacheRequired is true; the short sleep only paces that
		// polling.
		ThreadUtils.sleep(10);
	}

	public OMRect getExtent() {
		return extent;
	}

	public void setExtent(OMRect extent) {
		this.extent = extent;
	}

	public OMRect getDetailedAreaExtent() {
		return detailedAreaExtent;
	}

	public void setDetailedAreaExtent(OMRect detailedAreaExtent) {
		this.detailedAreaExtent = detailedAreaExtent;
	}

	public double getMinScale() {
		return minScale;
	}

	public void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	public double getMaxScale() {
		return maxScale;
	}

	public void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}

	private boolean isVisibleScale() {
		// With a NaN scale both comparisons fail, so the layer is treated as outside its scale
		// range.
		return minScale <= scale && scale <= maxScale;
	}

	public boolean isTileInsideExtent(OMRect extent, long tile, int zoomLevel){
		// A null extent allows every tile; otherwise the tile's corners are turned into latitude
		// and longitude and tested for overlap with the rectangle.
		if (extent == null) return true;
		int mapWidthInTiles = tileFactoryInfo.getMapWidthInTilesAtZoom(zoomLevel);
		int x = (int) (tile % mapWidthInTiles);
		int y = (int) (tile / mapWidthInTiles);
		int tileSize = tileFactoryInfo.getTileSize(zoomLevel);
		Point upperLeftTileCorner = TileUtils.getTileUpperLeft(x, y, tileSize);
		GeoPosition upperLeftLatLon = GeoUtil.getPosition(upperLeftTileCorner, zoomLevel, tileFactoryInfo);
		upperLeftTileCorner = TileUtils.getTileUpperLeft(x + 1, y + 1, tileSize);
		GeoPosition lowerRightLatLon = GeoUtil.getPosition(upperLeftTileCorner, zoomLevel, tileFactoryInfo);

		LatLonPoint upperLeftLatLonPoint = TileUtils.toLatLonPoint(upperLeftLatLon);
		LatLonPoint lowerRightLatLonPoint = TileUtils.toLatLonPoint(lowerRightLatLon);

		return GeoPointUtils.intersects(upperLeftLatLonPoint.getLongitude(), lowerRightLatLonPoint.getLongitude(),
		                                lowerRightLatLonPoint.getLatitude(), upperLeftLatLonPoint.getLatitude(),
		                                extent.getWestLon(), extent.getEastLon(),
		                                extent.getSouthLat(), extent.getNorthLat(), true);

	}

	@Override
	public void setProperties(String prefix, Properties properties) {
		// Kept so duplicate() can hand the same settings to the copy.
		this.prefix = prefix;
		this.properties = properties;
		super.setProperties(prefix, properties);
	}

	private void clearDownloadQueue() {
		// Drains the queue. Each dropped tile request has its cache entry removed, so the tile
		// counts as missing and is asked for again later. Icon requests are dropped without
		// changing icon.
		Queue<HttpUriRequest> q = this.downloadQueue;
		if (q == null) return;
		while (true) {
			HttpUriRequest get = q.poll();
			if (get == null) return;
			if (!(get instanceof TileHttpGet)) continue;
			TileHttpGet tileGet = (TileHttpGet) get;
			cache[tileGet.zoomLevel].remove(tileGet.tile);
		}
	}

	//
	// Duplicable
	//

	@Override
	public TileServerLayer duplicate() {
		// The copy shares configuration, disk directory, scale limits, properties and visibility,
		// but gets new empty caches and registers its own callback on the base URL's queue.
		TileServerLayer copy = new TileServerLayer();
		copy.serverConnectionCount = serverConnectionCount;
		copy.downloadQueue = downloadQueue == null ? null : DownloadQueue.addQueue(baseUrl, copy.downloadCallback, serverConnectionCount);
		copy.tileFactoryInfo = tileFactoryInfo;
		copy.baseUrl = baseUrl;
		copy.cacheDir = cacheDir;
		copy.cache = createCache(tileFactoryInfo); // Use copy in order not to disturb the original download thread.
		copy.minScale = minScale;
		copy.maxScale = maxScale;
		copy.setProperties(prefix, properties);
		copy.setVisible(isVisible());
		return copy;
	}


	//
	// ZoomLayer Support
	//

	@Override
	public double zoom(int delta, double defaultScale) {
		TileFactoryInfo tileFactoryInfo = this.tileFactoryInfo;
		if (tileFactoryInfo == null) return defaultScale;
		// Scales matching the minimum and maximum zoom levels; a default scale outside that range
		// is returned unchanged.
		double minScale = projection.getPlanetPixelCircumference() / (360 * tileFactoryInfo.getLongitudeDegreeWidthInPixels(tileFactoryInfo.getMinimumZoomLevel()));
		double maxScale = projection.getPlanetPixelCircumference() / (360 * tileFactoryInfo.getLongitudeDegreeWidthInPixels(tileFactoryInfo.getMaximumZoomLevel()));
		if (defaultScale < minScale) return defaultScale;
		if (defaultScale > maxScale) return defaultScale;

		int zoomLevel = getZoomLevel(defaultScale);
		// Subtracts delta from the level for the current scale and clamps it to the supported
		// range; the level's scale is then returned.
		zoomLevel = Math.max(zoomLevel - delta, tileFactoryInfo.getMinimumZoomLevel());
		zoomLevel = Math.min(zoomLevel, tileFactoryInfo.getMaximumZoomLevel());
		return projection.getPlanetPixelCircumference() / (360 * tileFactoryInfo.getLongitudeDegreeWidthInPixels(zoomLevel));
	}

	@Override
	public boolean isToolTipAvailable() {
		if (!(tileFactoryInfo instanceof ToolTipUrlProvider)) return false;
		ToolTipUrlProvider toolTipUrlProvider = (ToolTipUrlProvider)tileFactoryInfo;
		return toolTipUrlProvider.isToolTipAvailable();
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		if (!(tileFactoryInfo instanceof ToolTipUrlProvider)) return null;
		// After a failure, tooltips are skipped for 600,000 ms, ten minutes.
		if (lastTooltipExceptionTime != Long.MIN_VALUE && System.currentTimeMillis() - lastTooltipExceptionTime < 10 * 60 * 1000) return null; // Only retry once every 10 minutes
		ToolTipUrlProvider toolTipUrlProvider = (ToolTipUrlProvider)tileFactoryInfo;
		LatLonPoint latLonPoint = projection.inverse(e.getX(), e.getY());
		String urlSpec = toolTipUrlProvider.getToolTipUrl(latLonPoint.getLatitude(), latLonPoint.getLongitude());
		if (urlSpec == null) return null;
		byte[] bytes;
		try {
			// Fetched on the caller's thread; isQueryToolTipInBackground reports true for
			// providers with tooltips.
			URLConnection con = new URI(urlSpec).toURL().openConnection();
			if (tileFactoryInfo instanceof UserAndPasswordProvider) setUserAndPassword(con, null, (UserAndPasswordProvider)tileFactoryInfo);
			bytes = IOUtils.readBytes(con.getInputStream());
		}
		catch (Exception ex) {
			lastTooltipExceptionTime = System.currentTimeMillis();
			if (SystemUtils.isNetworkAvailable()) log.warn("Failed to download %s %s", urlSpec, ex);
			else log.warn("No network available");
			return null;
		}
		String html;
		try {
			html = IOUtils.readText(bytes, urlSpec);
		}
		catch (Exception e1) {
			log.error(e1);
			return null;
		}
		// A reply saying no features were found shows no tooltip.
		if (html.contains("no features were found")) return null;
		return html;
	}

	@Override
	public boolean isQueryToolTipInBackground() {
		return tileFactoryInfo instanceof ToolTipUrlProvider;
	}

	@Override
	public boolean isTemporaryImageRequired() {
		// Transparent layers need the temporary image so tiles can be erased and composed before
		// drawing.
		return transparent;
	}

	@Override
	public void setTemporaryImage(ImageCache temporaryImage) {
		this.temporaryImage = temporaryImage;
	}

	@Override
	public void setVisible(boolean value) {
		// Hiding drops queued requests; showing resumes the base URL's queue, which may have been
		// suspended.
		if (!value) {
			clearDownloadQueue();
		}
		else {
			if (baseUrl != null) DownloadQueue.resume(baseUrl);
		}
		super.setVisible(value);
	}

	/**
	 * Decodes one tile. A null image gives invalidTile; transparent layers store a compressed byte
	 * array of an ARGB_PRE image at tile size. With expiry on, the result is wrapped in a Box
	 * stamped with lastModifiedTime.
	 */
	private Object getImageObject(InputStream in, long lastModifiedTime) throws IOException {
		BufferedImage image = GraphicsUtilities.loadCompatibleImage(in);
		if (image == null) return invalidTile;
		Object result = transparent ? TRANSPARENT_IMAGE_COMPRESSOR_THREAD_LOCAL.get().compress(getCompatibleTransparentImage(image)) : image;
		if (tileExpiryTimeSpanMillis == Long.MAX_VALUE) return result;
		return new Box(lastModifiedTime, result);
	}

	/**
	 * Sentinels cost nothing; a Box adds its shallow size to its contents' size.
	 */
	private long getImageObjectMemorySize(Object imageObject) {
		if (imageObject == null) return 0;
		if (imageObject == downloadInProgress) return 0;
		if (imageObject == outsideExtent) return 0;
		if (imageObject == invalidTile) return 0;

		long memorySize = 0;
		if (imageObject instanceof Box) {
			Box box = (Box) imageObject;
			memorySize += Box.clasz.getShallowMemorySize();
			imageObject = box.image;
		}
		if (imageObject instanceof byte[]) return memorySize + sizeOf((byte[]) imageObject);
		return memorySize + sizeOf((BufferedImage) imageObject);
	}

	private BufferedImage getCompatibleTransparentImage(BufferedImage image) {
		// An ARGB_PRE image of the right size is used as is; any other is scaled into the thread's
		// scratch image, which the next call on that thread overwrites, so the result must be used
		// first.
		int tileSize = tileFactoryInfo.getTileSize(zoomLevel);
		if (image.getType() == BufferedImage.TYPE_INT_ARGB_PRE && image.getWidth() == tileSize && image.getHeight() == tileSize) return image;
		BufferedImage transparentImage = getTransparentBufferedImage(tileSize);
		Graphics2D g2d = transparentImage.createGraphics();
		g2d.setBackground(TRANSPARENT_COLOR);
		g2d.clearRect(0, 0, tileSize, tileSize);
		try {
			g2d.drawImage(image, 0, 0, tileSize, tileSize, 0, 0, image.getWidth(), image.getHeight(), null);
			return transparentImage;
		}
		finally {
			g2d.dispose();
		}
	}

	private static BufferedImage getTransparentBufferedImage(int tileSize) {
		ThreadLocalCache<BufferedImage> threadLocalCache = TRANSPARENT_BUFFERED_IMAGE_THREAD_LOCAL;
		BufferedImage transparentImage = threadLocalCache.get();
		// The scratch image is reused while its width matches the tile size; otherwise a new one
		// replaces it.
		if (transparentImage != null && transparentImage.getWidth() == tileSize) return transparentImage;
		transparentImage = new BufferedImage(tileSize, tileSize, BufferedImage.TYPE_INT_ARGB_PRE);
		threadLocalCache.set(transparentImage,sizeOf(transparentImage));
		return transparentImage;
	}

	@Override
	public int getTransparency() {
		// The transparency reported here follows the transparent flag given to init.
		return transparent ? BITMASK : OPAQUE;
	}

	@Override
	public void dispose() {
		// The flag is set first so callbacks in flight return early; then the caches are released
		// and the queue unregistered.
		disposed = true;
		caches.dispose();
		Queue<HttpUriRequest> q = this.downloadQueue;
		if (q == null) return;
		DownloadQueue.removeQueue(baseUrl, q, downloadCallback);
	}

	public void clear() {
		// Unlike dispose, this resets the fields so init can run again; it does nothing before the
		// first init.
		if (downloadQueue == null) return;
		DownloadQueue.removeQueue(baseUrl, downloadQueue, downloadCallback);
		downloadQueue = null;
		for (Cache<Long, Object> cache2 : cache) if (cache2 != null) cache2.clear();
		cache = null;
		zoomLevel = 0;
	}
	
	@Override
	public boolean isVisibleInLegend() 
	{
		// Only disk-backed layers are shown in the legend; getIcon's assert depends on this.
		return cacheDir != null;
	}

	//
	// Static helpers
	//

	public static void clear(TileServerLayer[] layers) {
		for (TileServerLayer layer : layers) layer.clear();
	}

	public static void setAnimationRunning(TileServerLayer[] layers, boolean value) {
		// Switches the animation mode on or off for each given layer, which paint and
		// afterDownloadTile read.
		for (TileServerLayer layer : layers) layer.animationRunning = value;
	}
	//
	// Setters
	//


	public void setTileExpiryTimeSpanMillis(long tileExpiryTimeSpanMillis) {
		// Long.MAX_VALUE turns expiry off. getImageObject reads this value when it decodes, so
		// tiles decoded earlier keep their Box or plain form.
		this.tileExpiryTimeSpanMillis = tileExpiryTimeSpanMillis;
	}
	
	@Override
	public void paintLabels(Graphics2D g2d) {
		// Draws the credit text in the bottom-right corner of the layer with the default text
		// rendering hints.
		SwingUtils.setDefaultTextRenderingHints(g2d, true);
		LabelPaintUtils.paintTextInBottomRightCorner(g2d, getHeight(), getWidth(),credit);
	}

	@Override
	public boolean isLabelsVisible() {
		// Labels follow the layer's visibility, and only for the one tile provider type tested
		// here.
		return isVisible() && tileFactoryInfo instanceof OpenStreetMapTileFactoryInfo;
	}

	@Override
	public void setLabelsVisible(boolean visible) {
		// Ignore - visibility is linked to isVisible
	}
}
