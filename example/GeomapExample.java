/*
 * Opens a map window over a data directory, by default example/map, at a size of 1000 by 700
 * pixels. main starts a tile server and makes a temporary cache directory, then builds the window
 * on the Swing event thread. show reads openmap.properties with two placeholders filled in and
 * adds five layers to one map bean: regions from a shape file, depth from an ESRI ASCII grid, a
 * four-sample track, two labelled stations and a sketch layer. A layer panel, a legend split pane
 * and a toolbar then share that map bean.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import localserver.LocalTileServer;
import nl.ixvodex.fews.pi.EsriAsciiGridParser;
import nl.ixvodex.geomap.BufferedMapBeanx;
import nl.ixvodex.geomap.ClassBreaks;
import nl.ixvodex.geomap.CoverageLayer;
import nl.ixvodex.geomap.LayerPanel;
import nl.ixvodex.geomap.MapBeanAndLegendSplitPane;
import nl.ixvodex.geomap.MapBeanToolBar;
import nl.ixvodex.geomap.Propertiesx;
import nl.ixvodex.geomap.ShapeResourceLayer;
import nl.ixvodex.geomap.SketchLayer;
import nl.ixvodex.geomap.SymbolLayer;
import nl.ixvodex.geomap.TrackLayer;
import nl.ixvodex.util.AttributedShapesResource;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.CoverageUtils;
import nl.ixvodex.util.timeseries.TimeSeriesArray;

/**
 * Example application: a map window built from example/map with the geomap library. It starts the
 * local tile server (standing in for an outside one) and hands its address to the map's settings.
 */
public class GeomapExample {

	public static void main(String[] args) throws Exception {
		// The first argument, if given, replaces the default directory; the absolute form is kept
		// for the files read from it later.
		File dir = new File(args.length > 0 ? args[0] : "example/map").getAbsoluteFile();
		LocalTileServer tileServer = LocalTileServer.start(null, null);
		// The new empty directory fills the %cacheDir% placeholder in the properties.
		File cacheDir = Files.createTempDirectory("geomap-tiles").toFile();
		// invokeAndWait builds the window on the event dispatch thread and returns only after show
		// has finished.
		SwingUtilities.invokeAndWait(() -> show(dir, tileServer.getBaseUrl(), cacheDir));
	}

	private static void show(File dir, String tileServerUrl, File cacheDir) {
		BufferedMapBeanx mapBean = new BufferedMapBeanx();
		Propertiesx properties = new Propertiesx(new File(dir, "openmap.properties"));
		properties.setMissingAllowed(true);
		// Both placeholders are replaced before init receives the properties.
		properties.replaceTag("%tileServer%", tileServerUrl);
		properties.replaceTag("%cacheDir%", cacheDir.getAbsolutePath());
		mapBean.init(properties, dir);
		mapBean.setGeoDatum(GeoDatum.WGS_1984);

		try {
			// Shapes from a shape file, labelled and coloured by an attribute.
			AttributedShapesResource regions = new AttributedShapesResource(new File(dir, "regions.shp"), GeoDatum.WGS_1984);
			ShapeResourceLayer regionLayer = new ShapeResourceLayer(regions, "regions.shp");
			regionLayer.setClassBreakAttributeName("POP");
			regionLayer.setClassBreaks(new ClassBreaks(3, 0, 300, Color.YELLOW, Color.RED, 4, 12, Color.GRAY, Color.WHITE, Color.BLACK, "pop"));
			// These keys carry the "regions." prefix so that setProperties, called below with that
			// prefix, picks them up.
			properties.setProperty("regions.prettyName", "Regions");
			properties.setProperty("regions.lineColor", "ff303030");
			properties.setProperty("regions.label", "%NAME%");
			properties.setProperty("regions.toolTip", "%NAME%: %POP% thousand");
			regionLayer.setProperties("regions", properties);
			regionLayer.setUseForPolygonSelection(true);

			// A coverage read from an ESRI ASCII grid, coloured by class breaks.
			CoverageLayer depthLayer = new CoverageLayer();
			depthLayer.setName("Depth");
			// Each colour keeps its own alpha because of the true argument: 0x80 makes it about
			// half transparent, so the layers beneath show through.
			depthLayer.setClassBreaks(new ClassBreaks(6, -6, 12, new Color(0x8000ff00, true), new Color(0x800000ff, true), 4, 12, Color.GRAY, Color.WHITE, Color.BLACK, "depth"));
			depthLayer.setCoverage(CoverageUtils.read(new File(dir, "depth.asc"), new EsriAsciiGridParser(), GeoDatum.WGS_1984));
			depthLayer.setToolTipVisible(true);

			// A short track over three hours.
			TrackLayer trackLayer = new TrackLayer();
			trackLayer.setName("Track");
			trackLayer.setClassBreaks(new ClassBreaks(3, 0, 3, Color.GREEN, Color.MAGENTA, 8, 14, Color.GRAY, Color.WHITE, Color.BLACK, "speed"));
			// Times are in milliseconds, so the four samples fall at 0, 1, 2 and 3 hours.
			long hour = 3600000;
			long[] times = {0, hour, 2 * hour, 3 * hour};
			trackLayer.setTrack(new TimeSeriesArray(times, new float[]{0.5f, 1.5f, 2.5f, 1f}), GeoDatum.WGS_1984,
					new TimeSeriesArray(times, new float[]{4.4f, 4.8f, 5.3f, 5.7f}), new TimeSeriesArray(times, new float[]{52.7f, 52.6f, 52.65f, 52.8f}));
			// At one hour the current time falls on the second sample.
			trackLayer.setCurrentTime(hour);

			// Symbols with labels.
			SymbolLayer<String> symbolLayer = new SymbolLayer<>();
			symbolLayer.setName("Stations");
			// TYPE_INT_ARGB starts fully transparent, so only the filled oval shows; the image is
			// shared by both stations.
			BufferedImage station = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
			station.createGraphics().fillOval(0, 0, 12, 12);
			symbolLayer.add("a", GeoDatum.WGS_1984.createLatLongZ(52.1, 4.3, 0), station, "Station A", true, false);
			symbolLayer.add("b", GeoDatum.WGS_1984.createLatLongZ(52.45, 5.9, 0), station, "Station B", true, false);

			SketchLayer sketchLayer = new SketchLayer(mapBean);
			sketchLayer.setName("Sketch");

			mapBean.add(depthLayer, 0);
			mapBean.add(regionLayer, 0);
			mapBean.add(trackLayer, 0);
			mapBean.add(symbolLayer, 0);
			mapBean.add(sketchLayer, 0);
		} catch (Exception e) {
			// show runs inside a Runnable, which cannot throw checked exceptions, so file and
			// parse errors are wrapped as unchecked.
			throw new RuntimeException(e);
		}

		LayerPanel layerPanel = new LayerPanel(mapBean, mapBean);
		MapBeanAndLegendSplitPane splitPane = new MapBeanAndLegendSplitPane(mapBean, layerPanel, true);
		// The toolbar's action shows or hides the legend of the split pane.
		MapBeanToolBar toolBar = new MapBeanToolBar(mapBean, e -> splitPane.toggleLegend());
		toolBar.setLocationSelection(true);
		toolBar.setPolygonSelectionEnabled(true);

		JFrame frame = new JFrame("geomap example");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(toolBar, BorderLayout.NORTH);
		frame.getContentPane().add(splitPane, BorderLayout.CENTER);
		frame.setSize(1000, 700);
		frame.setVisible(true);
	}
}
