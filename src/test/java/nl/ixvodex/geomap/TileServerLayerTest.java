package nl.ixvodex.geomap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import javax.imageio.ImageIO;

import com.bbn.openmap.LatLonPoint;
import com.sun.net.httpserver.HttpServer;

import localserver.LocalTileServer;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.RelativePeriod;
import nl.ixvodex.util.timeseries.TimeStep;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J13: tile layers on the local tile/WMS server. */
class TileServerLayerTest {

	/** The tile background the local server paints. */
	private static final int TILE_BACKGROUND = 0xffe1ebf5;

	/** The grey frame the local server draws round each tile. */
	private static final int FRAME = 0xff808080;

	/**
	 * Opaque pure red and pure green, the two colours colourServer paints.
	 */
	private static final int RED = 0xffff0000, GREEN = 0xff00ff00;

	/**
	 * Holds the disk caches. JUnit deletes it after disposeMaps has run.
	 */
	@TempDir
	Path dir;

	/** Maps of the test, disposed after it so that no download writes into the folder while it is deleted. */
	private final List<BufferedMapBeanx> maps = new ArrayList<>();

	@AfterEach
	void disposeMaps() throws InterruptedException {
		maps.forEach(BufferedMapBeanx::dispose);
		Thread.sleep(200); // a download that was being stored when its layer was disposed
	}

	private BufferedMapBeanx newMap(double latitude, double longitude, double scale) {
		BufferedMapBeanx map = TestMaps.newMap(400, 300, latitude, longitude, scale);
		// Registered so that disposeMaps disposes it.
		maps.add(map);
		return map;
	}

	/**
	 * Renders the map again until the picture passes the test and is the same as the one before (the downloads
	 * have settled), for at most ten seconds.
	 */
	private static BufferedImage renderUntil(BufferedMapBeanx map, Predicate<BufferedImage> test) throws InterruptedException {
		BufferedImage image = null;
		int[] previous = null;
		// The deadline is 10 s, with 50 ms between passes. On timeout the last picture is
		// returned, and the caller's assertion fails on it.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			// So that tiles arriving since the last pass are painted.
			map.markStaticLayersDirty();
			image = TestMaps.render(map);
			int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
			// previous starts as null, and Arrays.equals(x, null) is false, so at least two passes
			// are made.
			if (test.test(image) && Arrays.equals(pixels, previous)) break;
			previous = pixels;
		}
		return image;
	}

	/** True when the pixel is blue-ish: a graticule line of the local server's tiles. */
	private static boolean isLine(int rgb) {
		// The tile background 0xffe1ebf5 has blue 0xf5 = 245 and red 0xe1 = 225, a difference of
		// only 20, so it is not a line. The grey frame's difference is 0.
		int r = (rgb >> 16) & 0xff, b = rgb & 0xff;
		return b - r > 60;
	}

	/** The example's map with only its generic tile layer, on the given server, at the given scale. */
	private BufferedMapBeanx exampleTileMap(LocalTileServer server, String scale) {
		Propertiesx p = new Propertiesx(new File(TestMaps.EXAMPLE_DIR, "openmap.properties"));
		p.setMissingAllowed(true);
		// Placeholders in the example's properties are replaced with this server's URL and a cache
		// folder inside the temporary folder.
		p.replaceTag("%tileServer%", server.getBaseUrl());
		p.replaceTag("%cacheDir%", dir.resolve("tiles").toString());
		// Only the tiles layer is loaded and shown.
		p.setProperty("openmap.layers", "tiles");
		p.setProperty("openmap.startUpLayers", "tiles");
		p.setProperty("openmap.Scale", scale);
		BufferedMapBeanx map = new BufferedMapBeanx(false);
		maps.add(map);
		// Sized before init.
		map.setSize(400, 300);
		map.init(p, TestMaps.EXAMPLE_DIR);
		return map;
	}

	/** An OpenStreetMap-style layer on the local server, with its disk cache in the folder. */
	private TileServerLayer osmLayer(LocalTileServer server, String cacheFolder) throws Exception {
		// The last argument is the number of downloads allowed at once, as the retry test checks
		// with 2.
		return new TileServerLayer(new OpenStreetMapTileFactoryInfo(server.getBaseUrl()), server.getBaseUrl(), false, dir.resolve(cacheFolder).toFile(), 4);
	}

	@Test
	void genericTileLayerFromPropertiesDrawsCachedTilesInPlace() throws Exception {
		LocalTileServer server = LocalTileServer.start(null, null);
		// The third scale repeats the first, so its tiles are already in the disk cache when the
		// server is closed.
		String[] scales = {"2000000", "500000", "2000000"};
		for (int i = 0; i < scales.length; i++) {
			// the last map, with the server gone, is drawn from the disk cache alone
			if (i == scales.length - 1) server.close();
			BufferedMapBeanx map = exampleTileMap(server, scales[i]);
			// the local server draws the meridian of 5 E as a line in its tiles
			Point meridian = map.getProjection().forward(52.3, 5.0);
			// 20 px below the centre, in the meridian's pixel column.
			BufferedImage image = renderUntil(map, picture -> isLine(picture.getRGB(meridian.x, meridian.y + 20)));
			assertTrue(isLine(image.getRGB(meridian.x, meridian.y + 20)), scales[i]);
			// 5 px east of the line is plain tile background.
			assertEquals(TILE_BACKGROUND, image.getRGB(meridian.x + 5, meridian.y + 20), scales[i]);
		}
		// The cache folder records, in a file named url, the URL template its tiles came from.
		assertEquals(server.getBaseUrl() + "/tile?x=%COLUMN%&y=%ROW%&z=%ZOOM%", Files.readString(dir.resolve("tiles/url")));
	}

	@Test
	void expiredTilesAreDownloadedAgain() throws Exception {
		try (LocalTileServer server = LocalTileServer.start(null, null)) {
			BufferedMapBeanx map = newMap(52.3, 5.0, 2e6);
			TileServerLayer layer = osmLayer(server, "osm");
			// Tiles expire after 1 s.
			layer.setTileExpiryTimeSpanMillis(1000);
			map.add(layer);
			Point p = map.getProjection().forward(52.3, 5.2);
			renderUntil(map, i -> i.getRGB(p.x, p.y) == TILE_BACKGROUND);
			// Counted once the tiles are drawn. After the 1 s wait every tile has expired, so
			// drawing must request them again.
			int requests = server.getRequestCount();
			Thread.sleep(1000);
			BufferedImage image = renderUntil(map, i -> server.getRequestCount() > requests);
			assertTrue(server.getRequestCount() > requests);
			assertEquals(TILE_BACKGROUND, image.getRGB(p.x, p.y));
		}
	}

	@Test
	void tilesAreDrawnWhenTheViewReachesTheTopEdgeOfTheWorld() throws Exception {
		try (LocalTileServer server = LocalTileServer.start(null, null)) {
			// Near 85 N at 1:10,000,000, the top of the view reaches beyond the edge of the square
			// web Mercator tile grid at about 85.05 N.
			BufferedMapBeanx map = newMap(84.9, 5.0, 1e7);
			map.add(osmLayer(server, "osm"));
			Point p = map.getProjection().forward(84.8, 5.5);
			BufferedImage image = renderUntil(map, i -> i.getRGB(p.x, p.y) == TILE_BACKGROUND);
			assertEquals(TILE_BACKGROUND, image.getRGB(p.x, p.y));
		}
	}

	@Test
	void clearedLayerIsInitialisedAgain() throws Exception {
		try (LocalTileServer server = LocalTileServer.start(null, null)) {
			BufferedMapBeanx map = newMap(52.3, 5.0, 2e6);
			TileServerLayer layer = osmLayer(server, "osm");
			map.add(layer);
			Point p = map.getProjection().forward(52.3, 5.2);
			assertEquals(TILE_BACKGROUND, renderUntil(map, i -> i.getRGB(p.x, p.y) == TILE_BACKGROUND).getRGB(p.x, p.y));
			// Cleared, then set up again with the same server and cache folder. The tiles must be
			// drawn again.
			TileServerLayer.clear(new TileServerLayer[]{layer});
			layer.init(new OpenStreetMapTileFactoryInfo(server.getBaseUrl()), server.getBaseUrl(), false, dir.resolve("osm").toFile(), 4);
			assertEquals(TILE_BACKGROUND, renderUntil(map, i -> i.getRGB(p.x, p.y) == TILE_BACKGROUND).getRGB(p.x, p.y));
		}
	}

	@Test
	void copiedMapDownloadsItsOwnTiles() throws Exception {
		try (LocalTileServer server = LocalTileServer.start(null, null)) {
			BufferedMapBeanx map = exampleTileMap(server, "2000000");
			// Sized before copyTo. The copy takes its projection from the original.
			BufferedMapBeanx copy = new BufferedMapBeanx(false);
			maps.add(copy);
			copy.setSize(400, 300);
			map.copyTo(copy);
			Point p = copy.getProjection().forward(52.3, 5.2);
			assertEquals(TILE_BACKGROUND, renderUntil(copy, i -> i.getRGB(p.x, p.y) == TILE_BACKGROUND).getRGB(p.x, p.y));
		}
	}

	@Test
	void tilesAreDrawnWithTheirLastColumnAndRow() throws Exception {
		try (LocalTileServer server = LocalTileServer.start(null, null)) {
			BufferedMapBeanx map = exampleTileMap(server, "2000000");
			Point meridian = map.getProjection().forward(52.3, 5.0);
			BufferedImage image = renderUntil(map, i -> isLine(i.getRGB(meridian.x, meridian.y + 20)));
			// the local server frames each tile in grey, so where two tiles meet, the last column (row) of the one
			// lies next to the first column (row) of the other
			int[] row = image.getRGB(0, meridian.y + 20, 400, 1, null, 0, 400);
			// A column 20 px east of the meridian.
			int[] column = image.getRGB(meridian.x + 20, 0, 1, 300, null, 0, 1);
			for (int[] pixels : new int[][]{row, column}) {
				int frames = 0;
				// Starting at 1 and stopping before the last pixel keeps i - 1 and i + 1 in range.
				// A frame pixel that follows a non-frame pixel starts a seam. Since both tiles
				// draw their frame, a seam is at least two pixels wide; a lost last column or row
				// would leave only one.
				for (int i = 1; i < pixels.length - 1; i++)
					if (pixels[i] == FRAME && pixels[i - 1] != FRAME) {
						assertEquals(FRAME, pixels[i + 1]);
						frames++;
					}
				// At least one seam must be crossed in each direction.
				assertTrue(frames > 0);
			}
		}
	}

	@Test
	void wmsLayerWithBasicAuthenticationShowsTilesLegendAndFeatureInfo() throws Exception {
		// The server asks for basic authentication with these credentials.
		try (LocalTileServer server = LocalTileServer.start("user", "secret")) {
			String url = server.getBaseUrl() + "/wms?";
			WmsTileFactoryInfo info = new WmsTileFactoryInfo(url, "1.1.1", "user", "secret", new String[]{"depth"}, "image/png", true, true, new HashMap<>());
			TileServerLayer layer = new TileServerLayer(info, url, true, dir.resolve("wms").toFile(), 4);
			BufferedMapBeanx map = newMap(52.3, 5.0, 2e6);
			map.add(layer);
			// the GetMap answer for each tile's box draws the meridian of 5 E, on a transparent background
			Point meridian = map.getProjection().forward(52.3, 5.0);
			BufferedImage image = renderUntil(map, i -> isLine(i.getRGB(meridian.x, meridian.y + 20)));
			assertTrue(isLine(image.getRGB(meridian.x, meridian.y + 20)));
			// The GetMap background is transparent, so 5 px off the line the projection's
			// background shows through.
			assertEquals(map.getProjection().getBackgroundColor().getRGB(), image.getRGB(meridian.x + 5, meridian.y + 20));

			// the legend graphic of the local server, with a blue square before the layer name, and the icon cut
			// from its corner
			for (long end = System.currentTimeMillis() + 10000; layer.getIcon().getIconHeight() != 15; Thread.sleep(50))
				assertTrue(System.currentTimeMillis() < end);
			// The icon is 20x15, cut from the legend.
			assertEquals(20, layer.getIcon().getIconWidth());
			BufferedImage legend = (BufferedImage) layer.getCachedLegend().getImage();
			// (8, 10) lies in the legend's blue square.
			assertEquals(0xff005ac8, legend.getRGB(8, 10));

			// The feature info answer names the latitude and longitude of the queried point.
			Point p = new Point(250, 100);
			LatLonPoint position = map.getProjection().inverse(p.x, p.y);
			String text = layer.getToolTipText(new MouseEvent(map, 0, 0, 0, p.x, p.y, 0, false));
			// Locale.ROOT gives a decimal point whatever the default locale.
			assertEquals(String.format(Locale.ROOT, "<html>depth: point at lat %.4f, lon %.4f</html>", position.getLatitude(), position.getLongitude()), text);
		}
	}

	@Test
	void animatedWmsLayerShowsTheFrameOfEachTime() throws Exception {
		try (LocalTileServer server = LocalTileServer.start(null, null)) {
			long hour = 3600000;
			AnimatedWmsLayerInfo info = new AnimatedWmsLayerInfo(server.getBaseUrl() + "/wms?", "1.1.1", "time", 0,
					new FastDateFormat("yyyy-MM-dd'T'HH:mm'Z'", TimeZone.getTimeZone("UTC")), new RelativePeriod(-2 * hour, 0), new TimeStep(hour),
					new String[]{"depth"}, true, null, "image/png", false, null, null);
			// now is a whole number of hours: 1000 h = 3,600,000,000 ms.
			long now = 1000 * hour;
			long[] times = info.getTimes(now);
			// From -2 h to 0 in steps of 1 h gives three times, both ends included.
			assertEquals(3, times.length);
			TileServerLayer layer = new TileServerLayer();
			BufferedMapBeanx map = newMap(52.3, 5.0, 2e6);
			map.add(layer);
			Point meridian = map.getProjection().forward(52.3, 5.0);
			BufferedImage[] frames = new BufferedImage[times.length];
			for (int i = 0; i < times.length; i++) {
				// The layer is switched to each time in turn.
				info.updateLayer(layer, times[i], now);
				frames[i] = renderUntil(map, image -> isLine(image.getRGB(meridian.x, meridian.y + 20)));
				assertTrue(isLine(frames[i].getRGB(meridian.x, meridian.y + 20)));
			}
			// each GetMap answer names the time asked for in its corner, so every frame differs from the others
			for (int i = 1; i < times.length; i++) assertFalse(samePicture(frames[i - 1], frames[i]));
			// Going back to the first time must give back its picture exactly.
			info.updateLayer(layer, times[0], now);
			assertTrue(samePicture(frames[0], renderUntil(map, image -> samePicture(frames[0], image))));
		}
	}

	/**
	 * Compared pixel for pixel; pictures of different sizes never match.
	 */
	private static boolean samePicture(BufferedImage a, BufferedImage b) {
		return Arrays.equals(a.getRGB(0, 0, a.getWidth(), a.getHeight(), null, 0, a.getWidth()), b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth()));
	}

	@Test
	void downloadsStayWithinTheConnectionCountWhenTheServerAsksToRetry() throws Exception {
		// a gateway that times out (504) on the first request for each tile and answers the retry after 100 ms
		Set<String> asked = ConcurrentHashMap.newKeySet();
		AtomicInteger running = new AtomicInteger(), mostRunning = new AtomicInteger();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An all-black 256x256 PNG: a TYPE_INT_RGB image starts at 0, which reads back as opaque
		// 0xff000000.
		ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "png", png);
		// Listens on loopback only, on a free port (0).
		HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Without an executor the server handles one request at a time, so overlapping downloads
		// could never be observed.
		gateway.setExecutor(Executors.newCachedThreadPool());
		gateway.createContext("/", exchange -> {
			try {
				// Records the most requests that were in progress at once.
				mostRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
				boolean first = asked.add(exchange.getRequestURI().getPath());
				if (!first) Thread.sleep(100);
				running.decrementAndGet(); // before answering, so that the next request never overlaps this one
				// A length of -1 sends the 504 without a body.
				exchange.sendResponseHeaders(first ? 504 : 200, first ? -1 : png.size());
				if (!first) exchange.getResponseBody().write(png.toByteArray());
			} catch (InterruptedException e) {
				throw new IOException(e);
			} finally {
				exchange.close();
			}
		});
		gateway.start();
		try {
			String url = "http://127.0.0.1:" + gateway.getAddress().getPort();
			BufferedMapBeanx map = newMap(52.3, 5.0, 2e6);
			// No disk cache, and at most 2 downloads at once.
			map.add(new TileServerLayer(new OpenStreetMapTileFactoryInfo(url), url, false, null, 2));
			Point p = map.getProjection().forward(52.3, 5.0);
			renderUntil(map, i -> i.getRGB(p.x, p.y) == 0xff000000);
			// More than two tiles were requested, so the limit of two was put to the test.
			assertTrue(asked.size() > 2);
			assertTrue(mostRunning.get() <= 2, mostRunning + " downloads at once");
		} finally {
			gateway.stop(0);
		}
	}

	/** A local server answering each request after the delay with a tile in one colour, chosen by the request. */
	private static HttpServer colourServer(long delay, ToIntFunction<URI> colour) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try {
				Thread.sleep(delay);
				BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
				int[] pixels = new int[256 * 256];
				// The colour is chosen from the request URI.
				Arrays.fill(pixels, colour.applyAsInt(exchange.getRequestURI()));
				tile.setRGB(0, 0, 256, 256, pixels, 0, 256);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(tile, "png", png);
				exchange.sendResponseHeaders(200, png.size());
				exchange.getResponseBody().write(png.toByteArray());
			} catch (InterruptedException e) {
				throw new IOException(e);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	@Test
	void expiredTilesShowTheImageDownloadedAgain() throws Exception {
		// the first answer for a tile is red, every later one green
		Set<String> asked = ConcurrentHashMap.newKeySet();
		// asked.add returns true only for a tile's first request.
		HttpServer server = colourServer(0, uri -> asked.add(uri.getPath()) ? RED : GREEN);
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			BufferedMapBeanx map = newMap(52.3, 5.0, 2e6);
			// There is no disk cache, so a green tile can only come from a new download.
			TileServerLayer layer = new TileServerLayer(new OpenStreetMapTileFactoryInfo(url), url, false, null, 4);
			// After 1 s the red tile expires, and the picture must show the green one fetched
			// again.
			layer.setTileExpiryTimeSpanMillis(1000);
			map.add(layer);
			Point p = map.getProjection().forward(52.3, 5.0);
			assertEquals(GREEN, renderUntil(map, i -> i.getRGB(p.x, p.y) == GREEN).getRGB(p.x, p.y));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void wmsLayersOnOneServerInTwoVersionsShowTheirOwnTiles() throws Exception {
		// version 1.1.1 is answered in red, 1.3.0 in green, both after both layers asked for their tiles
		HttpServer server = colourServer(300, uri -> uri.getQuery().contains("version=1.1.1") ? RED : GREEN);
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/wms?";
			BufferedMapBeanx map = newMap(52.3, 5.0, 2e6);
			String[] versions = {"1.1.1", "1.3.0"};
			TileServerLayer[] layers = new TileServerLayer[2];
			for (int i = 0; i < 2; i++) {
				// Same URL and layer name; only the version differs. With 32 downloads allowed at
				// once, both layers' requests can be pending together.
				layers[i] = new TileServerLayer(new WmsTileFactoryInfo(url, versions[i], null, null, new String[]{"depth"}, "image/png", false, false, new HashMap<>()), url, false, null, 32);
				map.add(layers[i]);
			}
			// A first render with both layers on the map sends both sets of requests, and the 300
			// ms delay keeps them pending together.
			TestMaps.render(map);
			Point p = map.getProjection().forward(52.3, 5.0);
			for (int i = 0; i < 2; i++) {
				// One layer is visible at a time, so the pixel shows only that layer's colour.
				layers[i].setVisible(true);
				layers[1 - i].setVisible(false);
				int colour = i == 0 ? RED : GREEN;
				assertEquals(colour, renderUntil(map, image -> image.getRGB(p.x, p.y) == colour).getRGB(p.x, p.y), versions[i]);
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	void requestQueuesRemovedWhileTheHostIsPolledLeaveItWorking() {
		// requests that are all cancelled are polled over and over, while queues come and go on the same host as
		// layers that are added and disposed
		String host = "http://127.0.0.1:9/removed-queues";
		DownloadQueue.Callback cancel = new DownloadQueue.Callback() {
			@Override
			public boolean beforeDownloadStarted(HttpUriRequest request) {
				// Returning false cancels the request before it is downloaded.
				return false;
			}

			@Override
			public void afterDownloadFinished(HttpUriRequest request, HttpResponse response, byte[] content) {
			}
		};
		// The queue fed below, with 2 connections.
		Queue<HttpUriRequest> requests = DownloadQueue.addQueue(host, cancel, 2);
		Thread layers = new Thread(() -> {
			// For 3 s, a queue on the same host is added and removed over and over.
			for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; )
				DownloadQueue.removeQueue(host, DownloadQueue.addQueue(host, cancel, 2), cancel);
		});
		// A daemon thread, so it cannot keep the JVM alive.
		layers.setDaemon(true);
		// Runs in another thread and fails after 20 s if polling hangs. Requests are added for as
		// long as the layers thread runs.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			layers.start();
			while (layers.isAlive()) requests.add(new HttpGet(host));
		});
	}
}
