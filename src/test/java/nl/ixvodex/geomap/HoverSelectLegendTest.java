package nl.ixvodex.geomap;

import static nl.ixvodex.geomap.TestMaps.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.Layer;
import com.bbn.openmap.proj.Mercator;

import localserver.LocalTileServer;
import nl.ixvodex.util.IconProvider;
import nl.ixvodex.util.Selectable;
import nl.ixvodex.util.ShapeType;
import nl.ixvodex.util.TripleBox;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.swing.JPopupMenuPlus;
import nl.ixvodex.util.swing.MousePressedAdapter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J5-J7 on the example's window: hover highlight and tooltips, selecting shapes, the legend panel. */
class HoverSelectLegendTest {

	/**
	 * Set by show(), or directly by the tests that build their own map; dispose() needs map to be
	 * set.
	 */
	private BufferedMapBeanx map;
	private ShapeResourceLayer regions;
	private BitmapLayer land;
	private LayerPanel panel;
	private MapBeanAndLegendSplitPane split;
	private MapBeanToolBar toolBar;

	/**
	 * The example's window without a frame: map, legend and toolbar. addNotify makes them showing, headless, as the
	 * map's load threads and the legend need.
	 */
	private void show() throws Exception {
		onEdt(() -> {
			map = new BufferedMapBeanx();
			Propertiesx properties = new Propertiesx(new File(TestMaps.EXAMPLE_DIR, "openmap.properties"));
			properties.setMissingAllowed(true);
			// Only the land layer is loaded from the example's properties.
			properties.setProperty("openmap.layers", "land");
			properties.setProperty("openmap.startUpLayers", "land");
			map.init(properties, TestMaps.EXAMPLE_DIR);
			land = map.getLayer(BitmapLayer.class);
			LayerGroup group = new LayerGroup("Example", null);
			land.setGroup(group);
			regions = TestMaps.exampleRegions();
			regions.setGroup(group);
			// The regions layer goes in at index 0, ahead of land.
			map.add(regions, 0);
			panel = new LayerPanel(map, map);
			split = new MapBeanAndLegendSplitPane(map, panel, true);
			toolBar = new MapBeanToolBar(map, e -> split.toggleLegend());
			toolBar.setLocationSelection(true);
			toolBar.setPolygonSelectionEnabled(true);
			regions.setUseForPolygonSelection(true);
			split.setSize(800, 400);
			split.doLayout();
			split.addNotify();
			split.validate();
			return null;
		});
		// Renders every 50 ms, for at most 5 s, until the regions layer has index colours and can
		// be hit.
		for (int i = 0; i < 100 && regions.getIndexColorCount() == 0; i++) {
			onEdt(() -> TestMaps.render(map));
			Thread.sleep(50);
		}
	}

	@AfterEach
	void dispose() throws Exception {
		onEdt(() -> {
			// The panel is null in tests that build no legend.
			if (panel != null) panel.dispose();
			map.dispose();
			return null;
		});
	}

	/** The screen point of lat, lon moved dx pixels to the right. */
	private Point at(double lat, double lon, int dx) throws Exception {
		Point p = onEdt(() -> map.getProjection().forward(lat, lon));
		p.translate(dx, 0);
		return p;
	}

	/** Waits until the shape locator finds the regions layer at the point. */
	private void awaitShapeAt(Point p) throws Exception {
		// Polls every 50 ms, for at most 5 s, and then asserts, so a timeout fails the test with a
		// clear message.
		for (int i = 0; i < 100 && onEdt(() -> map.getLayer(p.x, p.y)) != regions; i++) Thread.sleep(50);
		assertSame(regions, onEdt(() -> map.getLayer(p.x, p.y)));
	}

	private MouseEvent mouse(int id, Point p, int modifiers) throws Exception {
		// Moves and drags carry NOBUTTON; presses, releases and clicks carry button 1.
		int button = id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
		// The screen coordinates are the same as the component coordinates, and the click count is
		// 1.
		MouseEvent e = new MouseEvent(map, id, 0, modifiers, p.x, p.y, p.x, p.y, 1, false, button);
		onEdt(() -> {
			map.dispatchEvent(e);
			return null;
		});
		return e;
	}

	private void click(String toolTipKey) throws Exception {
		TestMaps.click(toolBar, toolTipKey);
	}

	/** The legend's two trees: the layers and the shape list. */
	private JTree[] trees() {
		List<JTree> trees = new ArrayList<>();
		addTrees(panel, trees);
		return trees.toArray(new JTree[0]);
	}

	private static void addTrees(Container container, List<JTree> trees) {
		for (Component c : container.getComponents())
			if (c instanceof JTree) trees.add((JTree) c);
			else if (c instanceof Container) addTrees((Container) c, trees);
	}

	private void drag(int modifiers, Point... path) throws Exception {
		// Press at the first point, drag through every point including the first, then release
		// without the button mask.
		mouse(MouseEvent.MOUSE_PRESSED, path[0], InputEvent.BUTTON1_DOWN_MASK | modifiers);
		for (Point p : path) mouse(MouseEvent.MOUSE_DRAGGED, p, InputEvent.BUTTON1_DOWN_MASK | modifiers);
		mouse(MouseEvent.MOUSE_RELEASED, path[path.length - 1], modifiers);
	}

	/** The tooltips of the shapes the legend reports as ticked, refreshed at each report. */
	private List<String> listen() throws Exception {
		List<String> reported = new ArrayList<>();
		onEdt(() -> {
			// Each report replaces the list, so it holds only the latest selection; getObject2 is
			// the shape's tooltip.
			panel.addShapesCheckBoxSelectionChangeListener(this, boxes -> {
				reported.clear();
				for (TripleBox<GeoMultiPoint, ShapeType, String> box : boxes) reported.add(box.getObject2());
			});
			return null;
		});
		return reported;
	}

	private static void select(JTree tree, String text) throws Exception {
		onEdt(() -> {
			tree.setSelectionRow(row(tree, text));
			return null;
		});
	}

	/** A square lasso of about 20 pixels round the place. */
	private Point[] around(double lat, double lon) throws Exception {
		Point p = at(lat, lon, 0);
		// The corners go round clockwise on screen, so a lasso drawn through them is closed.
		return new Point[]{new Point(p.x - 10, p.y - 10), new Point(p.x + 10, p.y - 10), new Point(p.x + 10, p.y + 10), new Point(p.x - 10, p.y + 10)};
	}

	private static int row(JTree tree, String text) {
		// Expands every row first so nested rows get row numbers; getRowCount is read again on
		// each pass because it grows.
		for (int row = 0; row < tree.getRowCount(); row++) tree.expandRow(row);
		for (int row = 0; row < tree.getRowCount(); row++)
			if (text.equals(tree.getPathForRow(row).getLastPathComponent().toString())) return row;
		// Fails the test when no row has the text.
		throw new AssertionError(text + " not in the tree");
	}

	/** The texts of the ticked rows of the shape list. */
	private static List<String> ticked(JTree shapes) {
		List<String> ticked = new ArrayList<>();
		for (int row = 0; row < shapes.getRowCount(); row++) {
			// Every row of the shape list is expected to hold a Selectable.
			Object item = ((DefaultMutableTreeNode) shapes.getPathForRow(row).getLastPathComponent()).getUserObject();
			if (((Selectable) item).isSelected()) ticked.add(item.toString());
		}
		return ticked;
	}

	/**
	 * A mouse event on the row, over its check box. A press goes to the check box tree's own listener only: the tree's
	 * look and feel asks the toolkit for the menu shortcut key, which fails headless.
	 */
	private static void mouse(JTree tree, String row, int id, int button) throws Exception {
		onEdt(() -> {
			Rectangle r = tree.getRowBounds(row(tree, row));
			int modifiers = id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0;
			MouseEvent e = new MouseEvent(tree, id, 0, modifiers, r.x + 3, r.y + r.height / 2, r.x + 3, r.y + r.height / 2, 1, false, button);
			if (id != MouseEvent.MOUSE_PRESSED) tree.dispatchEvent(e);
			else for (MouseListener listener : tree.getMouseListeners())
				if (listener instanceof MousePressedAdapter) listener.mousePressed(e);
			return null;
		});
	}

	private static List<String> texts(JTree tree) {
		List<String> texts = new ArrayList<>();
		for (int row = 0; row < tree.getRowCount(); row++) texts.add(tree.getPathForRow(row).getLastPathComponent().toString());
		return texts;
	}

	@Test
	void pointerOverShapeHighlightsItAndShowsItsToolTip() throws Exception {
		show();
		// The example's symbols lie above the shapes in the index image.
		SymbolLayer<String> stations = new SymbolLayer<>();
		stations.add("a", GeoDatum.WGS_1984.createLatLongZ(52.1, 4.3, 0), TestMaps.square(Color.BLACK), "Station A", true, false);
		onEdt(() -> {
			map.add(stations, 0);
			return TestMaps.render(map);
		});
		// Six pixels east of 52.3, 4.6 lies in Midland, near its border with Westland.
		Point nearBorder = at(52.3, 4.6, 6);
		Point inside = at(52.15, 5.0, 0);
		// The info button switches the optional tooltips on.
		click("MapBeanToolBar.Info");
		awaitShapeAt(nearBorder);
		BufferedImage plain = onEdt(() -> TestMaps.render(map));
		MouseEvent over = mouse(MouseEvent.MOUSE_MOVED, nearBorder, 0);
		assertEquals("Midland: 340 thousand", onEdt(() -> map.getToolTipText(over)));
		// Just inside Westland, Midland's border is the nearest other colour: still Westland.
		MouseEvent westOfBorder = mouse(MouseEvent.MOUSE_MOVED, at(52.3, 4.6, -6), 0);
		assertEquals("Westland: 120 thousand", onEdt(() -> map.getToolTipText(westOfBorder)));
		mouse(MouseEvent.MOUSE_MOVED, nearBorder, 0);
		BufferedImage highlighted = onEdt(() -> TestMaps.render(map));
		// The highlight of the shape under the pointer changes the colour of the pixel inside
		// Midland.
		assertNotEquals(plain.getRGB(inside.x, inside.y), highlighted.getRGB(inside.x, inside.y));

		// The info button turns the optional tooltips off again.
		click("MapBeanToolBar.Info");
		// Gives the switch half a second to take effect before the next move.
		Thread.sleep(500);
		MouseEvent again = mouse(MouseEvent.MOUSE_MOVED, nearBorder, 0);
		assertNull(onEdt(() -> map.getToolTipText(again)));
	}

	@Test
	void backgroundToolTipComesFromTheToolTipThread(@TempDir Path cacheDir) throws Exception {
		try (LocalTileServer server = LocalTileServer.start(null, null)) {
			String url = server.getBaseUrl() + "/wms?";
			TileServerLayer wms = new TileServerLayer(new WmsTileFactoryInfo(url, "1.1.1", null, null, new String[]{"depth"}, "image/png", true, true, Map.of()), url, true, cacheDir.toFile(), 2);
			// Optional tooltips switched on at start-up, before the map is first painted.
			onEdt(() -> {
				map = new BufferedMapBeanx();
				map.setProjection(new Mercator(new LatLonPoint(52.3, 5.0), 2000000, 400, 300));
				map.add(wms);
				map.setOptionalToolTipsVisible(true);
				return null;
			});
			Point p = at(52.8, 4.2, 0);
			MouseEvent over = mouse(MouseEvent.MOUSE_MOVED, p, 0);
			// The first answer is the placeholder; the real tooltip is polled every 50 ms for at
			// most 3 s.
			assertEquals("Loading...", onEdt(() -> map.getToolTipText(over)));
			for (int i = 0; i < 60 && "Loading...".equals(onEdt(() -> map.getToolTipText(over))); i++) Thread.sleep(50);
			LatLonPoint point = onEdt(() -> map.getProjection().inverse(p.x, p.y));
			// Locale.ROOT keeps the decimal point the same whatever the default locale is.
			assertEquals(String.format(Locale.ROOT, "<html>depth: point at lat %.4f, lon %.4f</html>", point.getLatitude(), point.getLongitude()), onEdt(() -> map.getToolTipText(over)));
		}
	}

	@Test
	void dragOverShapesOfTheLegendLayerSelectsThem() throws Exception {
		show();
		List<String> reported = listen();
		JTree[] trees = trees();
		select(trees[0], "Regions");
		click("MapBeanToolBar.RectangleSelect");
		Point westland = at(52.3, 4.3, 0);
		Point midland = at(52.15, 5.0, 0);
		Point eastland = at(52.3, 5.8, 0);
		awaitShapeAt(at(52.3, 4.6, 6));
		// The rectangle from Westland to Midland takes in both shapes.
		drag(0, westland, midland);
		assertEquals(List.of("Midland: 340 thousand", "Westland: 120 thousand"), reported);
		// With Ctrl the new rectangle adds Eastland to the earlier selection.
		drag(InputEvent.CTRL_DOWN_MASK, eastland, at(52.35, 5.85, 0));
		assertEquals(List.of("Eastland: 75 thousand", "Midland: 340 thousand", "Westland: 120 thousand"), reported);
		// The ticks in the legend's shape list match the report.
		assertEquals(reported, onEdt(() -> ticked(trees[1])));

		// A lasso round a point of Eastland.
		click("MapBeanToolBar.LassoSelect");
		drag(0, at(52.3, 5.75, 0), at(52.3, 5.85, 0), at(52.4, 5.85, 0), at(52.4, 5.75, 0));
		assertEquals(List.of("Eastland: 75 thousand"), reported);
		assertEquals(reported, onEdt(() -> ticked(trees[1])));

		// Over empty map nothing is reported.
		drag(0, new Point(10, 10), new Point(40, 10), new Point(40, 30), new Point(10, 30));
		assertEquals(List.of(), reported);

		// Select by map item: Shift turns the mode on, and the map tells the layer and the shape inside a polygon.
		Point inside = at(52.15, 5.0, 0);
		mouse(MouseEvent.MOUSE_MOVED, inside, InputEvent.SHIFT_DOWN_MASK);
		assertTrue(onEdt(() -> map.isPolygonSelectionMode()));
		awaitShapeAt(inside);
		// Index 1 is Midland; the highlight listener reports the same shape as 1 in the legend
		// test.
		assertEquals(1, (int) onEdt(() -> map.getShapeIndex(regions, inside.x, inside.y)));
		mouse(MouseEvent.MOUSE_MOVED, inside, 0);
		assertFalse(onEdt(() -> map.isPolygonSelectionMode()));
	}

	@Test
	void dragsWhileTheLegendHasNoShapeLayerSelected() throws Exception {
		show();
		List<String> reported = listen();
		JTree layers = trees()[0];
		click("MapBeanToolBar.LassoSelect");
		awaitShapeAt(at(52.3, 4.6, 6));
		// A lasso over Westland before a layer is chosen selects nothing and does not stay part of the next lasso.
		drag(0, around(52.3, 4.3));
		select(layers, "Regions");
		drag(0, around(52.3, 5.8));
		assertEquals(List.of("Eastland: 75 thousand"), reported);
		// With the legend moved on to a group, Ctrl+lasso finds no shape list to add to.
		select(layers, "Example");
		drag(InputEvent.CTRL_DOWN_MASK, around(52.15, 5.0));
		assertEquals(List.of("Eastland: 75 thousand"), reported);
		// With the legend hidden the lasso is still taken off the map.
		onEdt(() -> {
			split.toggleLegend();
			return null;
		});
		drag(0, around(52.3, 4.3));
		assertNull(onEdt(() -> map.getLassoSelectionGeneralPath()));
	}

	@Test
	void lassoRightAfterTheWindowDoublesInSize() throws Exception {
		show();
		List<String> reported = listen();
		select(trees()[0], "Regions");
		click("MapBeanToolBar.LassoSelect");
		awaitShapeAt(at(52.3, 4.6, 6));
		onEdt(() -> {
			split.setSize(1600, 800);
			split.doLayout();
			split.validate();
			return null;
		});
		// The index image keeps its old size until the map is painted again.
		drag(0, around(52.3, 5.8));
		onEdt(() -> TestMaps.render(map));
		awaitShapeAt(at(52.3, 4.6, 6));
		drag(0, around(52.3, 5.8));
		assertEquals(List.of("Eastland: 75 thousand"), reported);
	}

	@Test
	void legendTreeShapeListMenuAndSplitPane() throws Exception {
		show();
		JTree[] trees = trees();
		JTree layers = trees[0];
		List<Layer> edited = new ArrayList<>();
		List<Integer> highlighted = new ArrayList<>();
		onEdt(() -> {
			panel.addLayerEditedListener(this, edited::add);
			panel.addShapeHighlightedListener(this, box -> highlighted.add(box.getObject1()));
			return row(layers, "Regions");
		});
		assertEquals(List.of("Example", "Land", "Regions", ">=0.0", ">=100.0", ">=200.0"), onEdt(() -> texts(layers)));
		// The layers pane shows all its rows.
		assertTrue(onEdt(() -> layers.getRowBounds(5).getMaxY() <= layers.getVisibleRect().getMaxY()));

		// Check boxes: the layer's, then the group's for all its layers.
		mouse(layers, "Land", MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1);
		assertFalse(land.isVisible());
		mouse(layers, "Example", MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1);
		assertTrue(land.isVisible() && regions.isVisible());

		// A click on the shape layer, or on its group, is reported as an edit; a right click fills the menu.
		mouse(layers, "Example", MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1);
		mouse(layers, "Regions", MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON3);
		// The left click on the group and the right click on Regions are each reported as an edit
		// of regions.
		assertEquals(List.of(regions, regions), edited);
		JPopupMenu menu = onEdt(() -> (JPopupMenu) layers.getClientProperty(JPopupMenuPlus.class));
		List<String> items = new ArrayList<>();
		for (Component c : menu.getComponents()) items.add(((AbstractButton) c).getText());
		assertEquals(List.of("Labels", "Fill color...", "Line color..."), items);
		// A right click below the rows leaves no menu to show.
		onEdt(() -> {
			int below = layers.getRowBounds(layers.getRowCount() - 1).y + 100;
			layers.dispatchEvent(new MouseEvent(layers, MouseEvent.MOUSE_CLICKED, 0, 0, 3, below, 3, below, 1, false, MouseEvent.BUTTON3));
			return null;
		});
		// A right click below the last row empties the menu.
		assertEquals(0, menu.getComponentCount());
		mouse(layers, "Regions", MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON3);
		onEdt(() -> {
			((AbstractButton) menu.getComponent(0)).doClick();
			return null;
		});
		assertFalse(regions.isLabelsVisible());

		// The shape list of the selected layer, sorted, with incremental search highlighting the shape found.
		select(layers, "Regions");
		JTree shapes = trees[1];
		assertEquals(List.of("Eastland: 75 thousand", "Midland: 340 thousand", "Westland: 120 thousand"), onEdt(() -> texts(shapes)));
		onEdt(() -> {
			for (char c : "mi".toCharArray())
				shapes.dispatchEvent(new KeyEvent(shapes, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
			return null;
		});
		assertEquals("Midland: 340 thousand", onEdt(() -> shapes.getSelectionPath().getLastPathComponent().toString()));
		// The search reports Midland's index, 1, as highlighted.
		assertEquals(List.of(1), highlighted);

		// setSelectedShapeLayer selects the layer's row and the shape's row.
		select(layers, "Example");
		onEdt(() -> {
			// Index 2 is Eastland, as the assertion below shows.
			panel.setSelectedShapeLayer(regions, 2);
			return null;
		});
		assertEquals("Regions", onEdt(() -> layers.getSelectionPath().getLastPathComponent().toString()));
		assertEquals("Eastland: 75 thousand", onEdt(() -> shapes.getSelectionPath().getLastPathComponent().toString()));

		// The split pane hides and shows the legend.
		onEdt(() -> {
			split.toggleLegend();
			return null;
		});
		assertFalse(panel.isVisible());
		onEdt(() -> {
			split.toggleLegend();
			return null;
		});
		assertTrue(panel.isVisible());

		// A fresh split pane laid out at width 1000 gives the map about 80 %.
		int mapWidth = onEdt(() -> {
			BufferedMapBeanx emptyMap = new BufferedMapBeanx();
			LayerPanel emptyLegend = new LayerPanel(emptyMap, emptyMap);
			MapBeanAndLegendSplitPane fresh = new MapBeanAndLegendSplitPane(emptyMap, emptyLegend, true);
			fresh.setSize(1000, 700);
			fresh.doLayout();
			emptyLegend.dispose();
			emptyMap.dispose();
			// The width was set by doLayout, before dispose, so reading it afterwards still gives
			// the laid-out width.
			return emptyMap.getWidth();
		});
		// 800 of 1000 pixels, within 25.
		assertEquals(800, mapWidth, 25);

		// The class-break table: a colour and a label per class.
		JTable table = onEdt(() -> {
			ClassBreakLegendBean bean = new ClassBreakLegendBean();
			bean.setClassBreaks(regions.getClassBreaks());
			return (JTable) bean.getComponent(0);
		});
		ClassBreaks classBreaks = regions.getClassBreaks();
		assertEquals(3, table.getRowCount());
		// Row 2 is class 2, the one for values of 200 and more.
		assertEquals(new Color(classBreaks.getRgbColor(2)), table.getValueAt(2, 0));
		assertEquals(">= 200", table.getValueAt(2, 1));
	}

	private static int legendPixel(Icon legend) {
		BufferedImage image = new BufferedImage(200, 50, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		legend.paintIcon(null, g, 0, 0);
		g.dispose();
		// The pixel at 8, 10 lies in the legend image's square.
		return image.getRGB(8, 10);
	}

	@Test
	void tileLayerLegendImageBelowItsRow(@TempDir Path cacheDir) throws Exception {
		try (LocalTileServer server = LocalTileServer.start(null, null)) {
			String url = server.getBaseUrl() + "/wms?";
			TileServerLayer wms = new TileServerLayer(new WmsTileFactoryInfo(url, "1.1.1", null, null, new String[]{"depth"}, "image/png", true, false, Map.of()), url, true, cacheDir.toFile(), 2);
			wms.setProperties("wms", new Properties());
			JTree layers = onEdt(() -> {
				map = new BufferedMapBeanx();
				map.setProjection(new Mercator(new LatLonPoint(52.3, 5.0), 2000000, 400, 300));
				map.add(wms);
				panel = new LayerPanel(map, map);
				return trees()[0];
			});
			// The first child of the first layer row: the legend row under the WMS layer.
			DefaultMutableTreeNode legendRow = onEdt(() -> (DefaultMutableTreeNode) layers.getModel().getChild(layers.getModel().getChild(layers.getModel().getRoot(), 0), 0));
			Icon legend = ((IconProvider) legendRow.getUserObject()).getIcon();
			// the server's legend, a blue square before the layer name, replaces the download image
			for (int i = 0; i < 60 && legendPixel(legend) != 0xff005ac8; i++) Thread.sleep(50);
			assertEquals(0xff005ac8, legendPixel(legend));
			// The legend file is written last; the cache folder is removed after the test.
			for (int i = 0; i < 60 && !Files.exists(cacheDir.resolve("legend")); i++) Thread.sleep(50);
			Thread.sleep(100);
		}
	}
}
