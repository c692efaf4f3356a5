// Small stand-in for the outside tile and WMS servers that geomap's tile layers download from.
// It listens on 127.0.0.1 at a free port and computes every answer from the request itself.
package localserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Local tile and WMS server drawing a labelled graticule:
 * <ul>
 * <li>{@code /{z}/{x}/{y}.png}: an OpenStreetMap-style 256-pixel tile</li>
 * <li>{@code /tile?x=..&y=..&z=..}: the same tile for a generic URL pattern</li>
 * <li>{@code /wms?...}: WMS GetMap (the requested BBOX in EPSG:4326), GetLegendGraphic and GetFeatureInfo</li>
 * </ul>
 * With a user, every request must carry that user and password as HTTP basic authentication.
 */
public final class LocalTileServer implements AutoCloseable {

	private static final double[] STEPS = {90, 45, 30, 10, 5, 2, 1, 0.5, 0.2, 0.1, 0.05, 0.02, 0.01, 0.005, 0.002, 0.001, 0.0005, 0.0002, 0.0001};

	private final HttpServer server;
	private final String authorization;
	private final AtomicInteger requestCount = new AtomicInteger();

	private LocalTileServer(String user, String password) throws IOException {
		authorization = user == null ? null : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on 127.0.0.1 at a free port; with a non-null user, requests need basic authentication. */
	public static LocalTileServer start(String user, String password) throws IOException {
		return new LocalTileServer(user, password);
	}

	/** The base URL, e.g. http://127.0.0.1:41234, without a trailing slash. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The number of requests answered so far. */
	public int getRequestCount() {
		return requestCount.get();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"local\"");
				send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			if (path.startsWith("/wms")) {
				handleWms(exchange, query);
				return;
			}
			int z, x, y;
			if (path.equals("/tile")) {
				z = Integer.parseInt(query.get("z"));
				x = Integer.parseInt(query.get("x"));
				y = Integer.parseInt(query.get("y"));
			} else {
				String[] parts = path.substring(1).replace(".png", "").split("/");
				if (parts.length != 3) {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
					return;
				}
				z = Integer.parseInt(parts[0]);
				x = Integer.parseInt(parts[1]);
				y = Integer.parseInt(parts[2]);
			}
			// Any zoom, x and y get a 200 tile with a graticule drawn for them, even outside the
			// 2^zoom grid, where a map tile server serves stored map imagery.
			send(exchange, 200, "image/png", png(drawTile(z, x, y)));
		} catch (RuntimeException e) {
			send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void handleWms(HttpExchange exchange, Map<String, String> query) throws IOException {
		String request = query.getOrDefault("request", "");
		String layers = query.getOrDefault("layers", query.getOrDefault("layer", ""));
		if (request.equalsIgnoreCase("GetLegendGraphic")) {
			send(exchange, 200, "image/png", png(drawLegend(layers)));
			return;
		}
		// The box is always read as EPSG:4326 degrees and the SRS or CRS parameter is ignored,
		// whereas a WMS server uses the reference system asked for; with version 1.3.0 and CRS:84,
		// which keeps lon/lat order, this stub still swaps the axes.
		double[] box = parseBox(query);
		int width = Integer.parseInt(query.getOrDefault("width", "256"));
		int height = Integer.parseInt(query.getOrDefault("height", "256"));
		if (request.equalsIgnoreCase("GetFeatureInfo")) {
			// The pixel asked, counted from the north-west corner: X/Y in version 1.1.1, I/J later.
			boolean version111 = "1.1.1".equals(query.getOrDefault("version", "1.1.1"));
			// GetFeatureInfo always answers HTML holding the coordinates of the pixel, whatever
			// INFO_FORMAT asks. A WMS server instead reports the features found at that pixel in
			// the requested format.
			double lon = box[0] + Double.parseDouble(query.get(version111 ? "x" : "i")) * (box[2] - box[0]) / width;
			double lat = box[3] - Double.parseDouble(query.get(version111 ? "y" : "j")) * (box[3] - box[1]) / height;
			String text = String.format(Locale.ROOT, "<html>%s: point at lat %.4f, lon %.4f</html>", layers, lat, lon);
			send(exchange, 200, "text/html", text.getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (request.equalsIgnoreCase("GetMap")) {
			// The map is always a PNG with a transparent background, whatever FORMAT, TRANSPARENT
			// or STYLES ask. A WMS server returns the format and styling requested.
			send(exchange, 200, "image/png", png(drawBox(box[0], box[1], box[2], box[3], width, height, layers + " " + query.getOrDefault("time", ""))));
			return;
		}
		send(exchange, 400, "text/plain", ("unknown request " + request).getBytes(StandardCharsets.UTF_8));
	}

	/** The BBOX as west, south, east, north: version 1.1.1 gives lon/lat order, later versions lat/lon. */
	private static double[] parseBox(Map<String, String> query) {
		String[] parts = query.get("bbox").split(",");
		double[] v = new double[4];
		for (int i = 0; i < 4; i++) v[i] = Double.parseDouble(parts[i]);
		if ("1.1.1".equals(query.getOrDefault("version", "1.1.1"))) return v;
		return new double[]{v[1], v[0], v[3], v[2]};
	}

	private static BufferedImage drawTile(int zoom, int x, int y) {
		double n = Math.pow(2, zoom);
		double west = x / n * 360 - 180;
		double east = (x + 1) / n * 360 - 180;
		double north = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))));
		double south = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + 1) / n))));
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(225, 235, 245));
		g.fillRect(0, 0, 256, 256);
		double step = step(east - west);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
		for (double lon = Math.ceil(west / step) * step; lon <= east; lon += step) {
			int px = (int) Math.round((lon - west) / (east - west) * 256);
			line(g, px, 0, px, 256, label(lon));
		}
		double top = mercatorY(north), bottom = mercatorY(south);
		for (double lat = Math.ceil(south / step) * step; lat <= north; lat += step) {
			int py = (int) Math.round((top - mercatorY(lat)) / (top - bottom) * 256);
			line(g, 0, py, 256, py, label(lat));
		}
		g.setColor(Color.GRAY);
		g.drawRect(0, 0, 255, 255);
		g.drawString(zoom + "/" + x + "/" + y, 4, 250);
		g.dispose();
		return image;
	}

	private static BufferedImage drawBox(double west, double south, double east, double north, int width, int height, String title) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
		double step = step(east - west);
		for (double lon = Math.ceil(west / step) * step; lon <= east; lon += step) {
			int px = (int) Math.round((lon - west) / (east - west) * width);
			line(g, px, 0, px, height, label(lon));
		}
		for (double lat = Math.ceil(south / step) * step; lat <= north; lat += step) {
			int py = (int) Math.round((north - lat) / (north - south) * height);
			line(g, 0, py, width, py, label(lat));
		}
		g.setColor(new Color(120, 0, 120));
		g.drawString(title.trim(), 4, height - 6);
		g.dispose();
		return image;
	}

	private static BufferedImage drawLegend(String layers) {
		BufferedImage image = new BufferedImage(120, 20, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0, 90, 200));
		g.fillRect(2, 4, 12, 12);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
		g.drawString(layers, 18, 14);
		g.dispose();
		return image;
	}

	private static void line(Graphics2D g, int x1, int y1, int x2, int y2, String label) {
		g.setColor(new Color(0, 0, 160, 140));
		g.drawLine(x1, y1, x2, y2);
		g.setColor(new Color(0, 0, 80));
		g.drawString(label, x1 == x2 ? x1 + 2 : 2, y1 == y2 ? y1 - 2 : 12);
	}

	/** The largest step that gives at least two lines over the given width in degrees. */
	private static double step(double degrees) {
		for (double step : STEPS) {
			if (degrees / step >= 2) return step;
		}
		return STEPS[STEPS.length - 1];
	}

	private static String label(double degrees) {
		return String.format(Locale.ROOT, "%.4f", degrees).replaceAll("\\.?0+$", "");
	}

	private static double mercatorY(double lat) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> result = new HashMap<>();
		if (rawQuery == null) return result;
		for (String pair : rawQuery.split("&")) {
			int i = pair.indexOf('=');
			if (i < 0) continue;
			String key = URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
			result.put(key, URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return result;
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		requestCount.incrementAndGet();
		exchange.getResponseHeaders().add("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
