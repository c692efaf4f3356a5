/*
 * A Swing panel that shows the map bean's layers as a legend in a checkbox tree and, below it, the
 * shapes of the selected shape layer in a second checkbox tree, inside a vertical split pane. When
 * the map bean reports a new layer, the panel is only marked dirty; the layer tree is rebuilt on
 * the next paint by refresh(). A 100 ms Swing timer rebuilds the shape list after deferred tooltip
 * loading, clears shape highlights after two seconds, and repaints when layer icons change.
 * Choosing a shape in the list highlights it on the map, while a rectangle or lasso drawn on the
 * map checks the shapes it covers and passes them to listeners. The right-click menu and layer
 * clicks fire the layer-edited listeners, and dispose() fires them once more for each legend layer
 * before it detaches from the map bean.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.Layer;
import com.xduke.xswing.DataTipManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import nl.ixvodex.fews.common.colors.PredefinedColor;
import nl.ixvodex.util.ArrayBuilder;
import nl.ixvodex.util.AutoOff;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.ColorUtils;
import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.EditableColor;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.IconProvider;
import nl.ixvodex.util.IconUtils;
import nl.ixvodex.util.IconWrapper;
import nl.ixvodex.util.Listener;
import nl.ixvodex.util.Listeners;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Selectable;
import nl.ixvodex.util.ShapeType;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.Timeout;
import nl.ixvodex.util.TripleBox;
import nl.ixvodex.util.function.Supplier;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.swing.CheckBoxGroupTreeNode;
import nl.ixvodex.util.swing.CheckBoxTreeNode;
import nl.ixvodex.util.swing.JCheckBoxTree;
import nl.ixvodex.util.swing.JPopupMenuPlus;
import nl.ixvodex.util.swing.MouseClickedAdapter;
import nl.ixvodex.util.swing.MouseReleasedAdapter;
import nl.ixvodex.util.swing.SmallMutableTreeNode;

import skt.swing.search.IncrementalSearchKeyListener;
import skt.swing.search.TreeFindAction;

public class LayerPanel extends JPanel implements Disposable {

	private final ImageIcon layersIcon = IconUtils.getIcon(LayerPanel.class, "icons", "layers.png");
	private final Clasz<ShapeItem> LIST_ITEM_CLASZ = Clasz.get(ShapeItem.class);
	private final BufferedMapBeanx mapBean;
	private CheckBoxGroupTreeNode rootNode = null;
	/**
	 * Each LayerGroup maps to its single tree node for the current refresh; identity keys mean
	 * distinct but equal groups get separate nodes. It is cleared at the start of refresh().
	 */
	private final Map<LayerGroup, CheckBoxGroupTreeNode> nodeMap = new IdentityHashMap<>(10);
	/**
	 * Icons indexed like the map bean's components; entries for layers not shown in the legend
	 * stay null. The timer compares this snapshot with the map bean to detect icon changes.
	 */
	private Icon[] icons = Clasz.icons.emptyArray();
	private JPopupMenuPlus layerContextMenu = null;
	/**
	 * INFINITE means no highlight is waiting to be cleared; a shape selection sets it to two
	 * seconds.
	 */
	private Timeout selectedShapeFlashTimeout = Timeout.INFINITE;
	private ShapeResourceLayer selectedShapeLayer = null;
	private boolean dirty = false; // true when layers of the map bean have changed since the last refresh
	/**
	 * Entry i has ShapeItem.index == i, which lets the lasso callback use a shape index directly
	 * as an array index.
	 */
	private ShapeItem[] unsortedShapes = null; // in index order; sortedShapes is a sorted copy
	private ShapeItem[] sortedShapes = null;
	private final JCheckBoxTree layersTree = new JCheckBoxTree(null);
	/**
	 * Besides being notified, these listeners decide the checkbox visibility: the shape checkboxes
	 * are shown only when at least one is registered.
	 */
	private Listeners<TripleBox<GeoMultiPoint, ShapeType, String>[]> shapesCheckBoxSelectionChangeListener = new Listeners<>();
	private final JCheckBoxTree shapesTree = new JCheckBoxTree(null);
	private final JScrollPane shapesScrollPane;
	private CheckBoxGroupTreeNode shapesRootNode = null;
	private final JSplitPane splitPane;
	/**
	 * Set when refreshShapeList() started an asynchronous tooltip load; the timer rebuilds the
	 * list once the layer no longer needs loading.
	 */
	private boolean refreshShapeListWhenLoadFinished = false;
	private final Timer refreshTimer = new Timer(100, this::refreshTimerActionListener);
	private final MouseReleasedAdapter mouseReleasedAdapter;
	/**
	 * Set while setSelectedShapeLayer selects a shape in code, so that selection does not
	 * highlight, pan or notify listeners.
	 */
	private final AutoOff disableEvents = new AutoOff();
	private final Listeners<Layer> layerEditedListeners = new Listeners<>();
	private final Listeners<Box<ShapeResourceLayer, Integer>> shapeHighlightedListeners = new Listeners<>();

	/**
	 * Only marks the panel dirty; paint() does the rebuild, so several layers added before the
	 * next paint cause a single refresh().
	 */
	private void newLayerListener(Layer layer) {
		dirty = true;
		repaint();
	}

	/**
	 * The deferred shape list rebuild runs even while the panel is hidden; highlight clearing and
	 * icon checks only run while it is showing. The flag is checked before selectedShapeLayer, and
	 * refreshShapeList() clears the flag whenever that layer is null.
	 */
	private void refreshTimerActionListener(ActionEvent e) {
		if (refreshShapeListWhenLoadFinished && ExceptionUtils.uncheck(() -> !selectedShapeLayer.isLoadRequired())) {
			refreshShapeListWhenLoadFinished = false;
			ExceptionUtils.uncheck(this::refreshShapeList);
		}
		if (!isShowing()) return;
		// Resetting to INFINITE makes the highlight clear only once per shape selection.
		if (selectedShapeFlashTimeout.isExpired()) {
			mapBean.setHighlightedShape(null, -1);
			selectedShapeFlashTimeout = Timeout.INFINITE;
		}
		if (!MapBeanUtils.isIconDirty(icons, mapBean))
			return;
		icons = MapBeanUtils.getIcons(mapBean);
		repaint();
	}

	/**
	 * Builds both trees and the split pane, and registers on the map bean with this panel as owner
	 * so dispose() can remove the listeners. The initial refresh() runs before the timer starts,
	 * so the timer never sees an empty icons snapshot from an unbuilt tree.
	 */
	public LayerPanel(BufferedMapBeanx mapBean, Object listenerOwner) {
		setLayout(new BorderLayout());
		this.mapBean = mapBean;
		layersTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		layersTree.addMouseListener(new MouseClickedAdapter(e -> layersTreeMouseClickedListener(e)));
		layersTree.getSelectionModel().addTreeSelectionListener(this::layersSelectionListener);
		ImageIcon folderIcon = layersIcon;
		layersTree.setOpenIcon(folderIcon);
		layersTree.setClosedIcon(folderIcon);
		layersTree.setRootVisible(false);
		// A click count of zero stops clicks from expanding or collapsing nodes, leaving clicks to
		// the checkboxes and the context menu handler.
		layersTree.setToggleClickCount(0);
		layersTree.addKeyListener(new IncrementalSearchKeyListener(new TreeFindAction(true)));
		JScrollPane layersScrollPane = new JScrollPane();
		layersScrollPane.getViewport().add(layersTree, null);
		shapesTree.setRootVisible(false);
		shapesTree.setToggleClickCount(0);
		shapesScrollPane = new JScrollPane();
		shapesScrollPane.getViewport().add(shapesTree, null);
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		// The layers tree gets 80% of the height also when the divider is not placed before layout.
		splitPane.setResizeWeight(0.8);
		splitPane.setTopComponent(layersScrollPane);
		splitPane.setBottomComponent(shapesScrollPane);
		add(splitPane, BorderLayout.CENTER);
		mapBean.addNewLayerListener(this, this::newLayerListener);
		mouseReleasedAdapter = new MouseReleasedAdapter(e -> mapBeanMouseReleasedListener(e));
		mapBean.addMouseListener(mouseReleasedAdapter);
		shapesTree.addKeyListener(new IncrementalSearchKeyListener(new TreeFindAction(true)));
		shapesTree.addTreeSelectionListener(this::shapesTreeLeadSelectionListener);
		shapesTree.addSelectionListener(this::shapesTreeCheckBoxSelectionListener);
		DataTipManager.get().register(shapesTree);
		refresh();
		refreshTimer.start();
	}

	/**
	 * The parameter is ignored; deselectShapes() and the mouse handler call it with null after
	 * checking that sortedShapes is set. The triples follow the sorted display order and carry
	 * each checked item's shape, the layer's shape type and the tooltip.
	 */
	private void shapesTreeCheckBoxSelectionListener(JCheckBoxTree shapesTree){
		if(shapesCheckBoxSelectionChangeListener.isEmpty()) return;
		// Holds because refreshShapeList() shows the checkboxes exactly when these listeners
		// exist.
		assert this.shapesTree.isCheckBoxesVisible();

		ArrayBuilder<TripleBox<GeoMultiPoint, ShapeType, String>> selectedTripleBoxes = TripleBox.clasz.newArrayBuilder();
		for(ShapeItem shapeItem : sortedShapes){
			if(!shapeItem.selected) continue;
			GeoMultiPoint shape = selectedShapeLayer.getShape(shapeItem.index);
			ShapeType shapeType = selectedShapeLayer.getShapeType();
			String toolTip = selectedShapeLayer.getToolTip(shapeItem.index);
			selectedTripleBoxes.add(new TripleBox<>(shape, shapeType, toolTip));
		}
		shapesCheckBoxSelectionChangeListener.fire(selectedTripleBoxes.build());
	}

	/**
	 * Refreshes the shape list for the newly selected layer (null for non-shape rows), then
	 * anchors the context menu at the lower-right corner of the event's row; getRowBounds returns
	 * null when that row is not shown.
	 */
	private void layersSelectionListener(TreeSelectionEvent e){
		selectedShapeLayer = getSelectedShapeLayer(e.getNewLeadSelectionPath());
		ExceptionUtils.uncheck(this::refreshShapeList);
		Rectangle r = layersTree.getRowBounds(layersTree.getRowForPath(e.getPath()));
		if (r != null) layerContextMenu.setPopupLocation(r.x + r.width, r.y + r.height);
	}

	/**
	 * Rebuilds the shape tree from scratch. Without a shape layer or without tooltips, the tree
	 * gets an empty model and sortedShapes becomes null, which the mouse handlers treat as "no
	 * list".
	 */
	private void refreshShapeList() throws Exception{
		shapesRootNode = new CheckBoxGroupTreeNode("invisible text");
		shapesTree.setShowsRootHandles(false);
		// A row height of 0 lets the renderer choose each row's height.
		shapesTree.setRowHeight(0);
		if(selectedShapeLayer == null || !selectedShapeLayer.isToolTipAvailable()){
			refreshShapeListWhenLoadFinished = false;
			sortedShapes = null;
			shapesTree.setModel(new DefaultTreeModel(shapesRootNode));
			return;
		}

		// True means the tooltips are still loading; the timer then calls this method again once
		// loading is finished.
		refreshShapeListWhenLoadFinished = selectedShapeLayer.startLoadingToolTipsWhenNeeded();

		// The index color count is taken as the number of shapes; for a count of 3, the items get
		// indices 0, 1 and 2.
		int indexColorCount = ExceptionUtils.uncheck((Supplier<Integer, Exception>) selectedShapeLayer::getIndexColorCount);
		AtomicInteger index = new AtomicInteger();
		// The AtomicInteger serves as a counter that can be changed inside the lambda; items are
		// created in order, so unsortedShapes[i].index is i.
		unsortedShapes = LIST_ITEM_CLASZ.withInitial(indexColorCount, () -> new ShapeItem(index.getAndIncrement()));
		sortedShapes = LIST_ITEM_CLASZ.copyOfArray(unsortedShapes);
		// Sorted by tooltip text: tooltips "B", "A", "C" at indices 0, 1, 2 give the display order
		// A(1), B(0), C(2).
		Arrays.sort(sortedShapes, Comparator.comparing(ShapeItem::toString));
		for(ShapeItem item : sortedShapes){
			shapesRootNode.add(new CheckBoxTreeNode(item));
		}
		// A transparent 0 by 0 icon replaces the default leaf icon, so shape rows show only text.
		shapesTree.setLeafIcon(IconUtils.createRectangleIcon(ColorUtils.TRANSPARENT_COLOR, ColorUtils.TRANSPARENT_COLOR, 0, 0));
		shapesTree.setModel(new DefaultTreeModel(shapesRootNode));
		shapesTree.setCheckBoxesVisible(!shapesCheckBoxSelectionChangeListener.isEmpty());
	}

	/**
	 * Returns the ShapeResourceLayer behind the last node of the path, or null for group nodes,
	 * legend leaves, other layer types and a null path.
	 */
	private static ShapeResourceLayer getSelectedShapeLayer(TreePath path){
		if (path == null) return null;
		Object lastPathComponent = path.getLastPathComponent();
		if (!(lastPathComponent instanceof CheckBoxTreeNode)) return null;
		Object userObject = ((CheckBoxTreeNode) lastPathComponent).getUserObject();
		if (!(userObject instanceof SelectableLayerWrapper)) return null;
		Layer layer = ((SelectableLayerWrapper) userObject).layer;
		if (!(layer instanceof ShapeResourceLayer)) return null;
		return (ShapeResourceLayer) layer;
	}

	/**
	 * Layer rows hold their layer in a SelectableLayerWrapper; other rows give their own user object.
	 */
	private static Object getLayer(DefaultMutableTreeNode node) {
		Object userObject = node.getUserObject();
		return userObject instanceof SelectableLayerWrapper ? ((SelectableLayerWrapper) userObject).layer : userObject;
	}

	/**
	 * Searches the shape tree depth first for the item with this shape index; returns null when
	 * there is no list or no match.
	 */
	private TreePath findTreePathForShapeIndex(int shapeIndex){
		if(shapesRootNode == null) return null;
		Enumeration<TreeNode> nodes = shapesRootNode.depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			TreeNode n = nodes.nextElement();
			if (!(n instanceof DefaultMutableTreeNode)) continue;
			if (!(((DefaultMutableTreeNode) n).getUserObject() instanceof ShapeItem)) continue;
			if (((ShapeItem) ((DefaultMutableTreeNode) n).getUserObject()).index != shapeIndex) continue;
			return new TreePath(((DefaultMutableTreeNode) n).getPath());
		}
		return null;
	}

	/**
	 * Matches by identity on the wrapped layer; rootNode is set by the refresh() in the
	 * constructor.
	 */
	private TreePath findTreePathForShapeResourceLayer(ShapeResourceLayer layer) {
		Enumeration<TreeNode> nodes = rootNode.depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			TreeNode n = nodes.nextElement();
			if (!(n instanceof CheckBoxTreeNode)) continue;
			if (getLayer((CheckBoxTreeNode) n) != layer) continue;
			return new TreePath(((CheckBoxTreeNode) n).getPath());
		}
		return null;
	}

	// used externally

	public void setSelectedShapeLayer(ShapeResourceLayer shapeLayer, int shapeIndex){
		TreePath layerPath = findTreePathForShapeResourceLayer(shapeLayer);
		layersTree.setSelectionPath(layerPath); // trigger populating shapeScrollPane
		ExceptionUtils.uncheck(this::refreshShapeList);
		TreePath shapePath = findTreePathForShapeIndex(shapeIndex);
		if(shapePath == null) return;
		try {
			// The finally block resets the flag even if scrolling or selecting throws, so later
			// user selections are not silently ignored.
			disableEvents.set();
			shapesTree.scrollPathToVisible(shapePath);
			shapesTree.setSelectionPath(shapePath);
			shapesTree.makeVisible(shapePath);
		} finally {
			disableEvents.close();
		}
	}

	/**
	 * A cleared selection removes the highlight and stops any pan. Otherwise the shape is
	 * highlighted and flashed if it is probably on screen; if not, the map pans to the centre of
	 * its bounding box. For example, X from 4 to 6 and Y from 51 to 53 give LatLonPoint(52, 5),
	 * with latitude taken from Y.
	 */
	private void shapesTreeLeadSelectionListener(TreeSelectionEvent event){
		if(disableEvents.isSet()) return;
		TreePath shapePath = event.getNewLeadSelectionPath();
		if(shapePath == null){
			mapBean.setHighlightedShape(null, -1);
			mapBean.stopPanAnimation();
			return;
		}
		ShapeItem selectedShapeItem = (ShapeItem) ((DefaultMutableTreeNode) shapePath.getLastPathComponent()).getUserObject();
		GeoMultiPoint selectedShape = selectedShapeLayer.getShape(selectedShapeItem.index);
		// A shape the layer cannot supply gets no highlight and no listener call.
		if(selectedShape == null) return;
		shapeHighlightedListeners.fire(new Box<>(selectedShapeLayer, selectedShapeItem.index));
		mapBean.setHighlightedShape(selectedShapeLayer, selectedShapeItem.index);
		if(mapBean.isShapeProbablyVisible(selectedShape))
			mapBean.flashSelection(100);
		else
			mapBean.startPanAnimation(new LatLonPoint((selectedShape.getMaxY() + selectedShape.getMinY()) / 2, (selectedShape.getMaxX() + selectedShape.getMinX()) / 2),100);
		// The timer clears this highlight once the two seconds have passed.
		selectedShapeFlashTimeout = Timeout.start(2000);
	}

	/**
	 * Rebuilds the layer tree. Only components that are legend layers, visible in the legend and
	 * Selectable get a node. Components are walked from the highest index down, and each node is
	 * added after its siblings, so tree order is the reverse of component order.
	 */
	public void refresh() {
		nodeMap.clear();
		rootNode = new CheckBoxGroupTreeNode("invisible text");
		dirty = false;
		icons = new Icon[mapBean.getComponentCount()];
		// Root handles are needed when groups exist or when any layer gets class break or legend
		// leaves below it.
		boolean showsRootHandles = mapBean.getGroups().length > 0;
		for (int i = mapBean.getComponentCount() - 1; i >= 0; i--) {
			Layer layer = (Layer) mapBean.getComponent(i);
			if (!(layer instanceof LegendLayer)) continue;
			if (!((LegendLayer) layer).isVisibleInLegend()) continue;
			if (!(layer instanceof Selectable)) continue;
			assert layer.getMarker() != null;

			LegendLayer legendLayer = (LegendLayer) layer;
			icons[i] = legendLayer.getIcon();
			LayerGroup layerGroup = legendLayer.getGroup();
			// getNode creates the group's missing ancestor nodes first, so nested groups hang
			// under their parents.
			CheckBoxGroupTreeNode parent = layerGroup == null ? rootNode : getNode(layerGroup);

			SelectableLayerWrapper selectableLayerWrapper = new SelectableLayerWrapper(layer);
			CheckBoxTreeNode node = new CheckBoxTreeNode(selectableLayerWrapper);
			if(layer instanceof ClassBreaksLayer){
				ClassBreaksLayer classBreaksLayer = (ClassBreaksLayer) layer;
				ClassBreaks classBreaks = classBreaksLayer.getClassBreaks();
				if(classBreaks != null){
					// Icons are used only for shape resource layers whose class breaks have icons;
					// all other class breaks show colour rectangles.
					addClassBreakLeafs(classBreaks, node, classBreaksLayer instanceof ShapeResourceLayer && classBreaks.hasIcons());
					showsRootHandles = true;
				}
			}
			if(layer instanceof TileServerLayer){
				TileServerLayer tileServerLayer = (TileServerLayer) layer;
				ImageIcon legend = tileServerLayer.getCachedLegend();
				if(legend != null){
					addLegendLeaf(legend, node);
					showsRootHandles = true;
				}
			}

			parent.add(node);
		}
		boolean toolTipAvailable = mapBean.isOptionalToolTipAvailable();
		// The divider is reset to 80% only when the shapes pane becomes visible, so a divider the
		// user has moved is kept on later refreshes.
		if(toolTipAvailable != shapesScrollPane.isVisible()){
			shapesScrollPane.setVisible(toolTipAvailable);
			if(toolTipAvailable) splitPane.setDividerLocation(0.8);
		}
		layersTree.setModel(new DefaultTreeModel(rootNode));
		layersTree.setShowsRootHandles(showsRootHandles);
		layersTree.setRowHeight(0);
		// Each refresh creates and registers a fresh context menu for the layers tree.
		layerContextMenu = new JPopupMenuPlus();
		layerContextMenu.setTextPrefixedWithNumber(false);
		layerContextMenu.setInvoker(layersTree);
		layerContextMenu.registerAsContextMenu();
	}

	private static void addLegendLeaf(ImageIcon icon, CheckBoxTreeNode parent){
		IconWrapper iconWrapper = new IconWrapper("", icon);
		SmallMutableTreeNode legendNode = new SmallMutableTreeNode(iconWrapper);
		parent.add(legendNode);
	}

	/**
	 * Adds one leaf per class break. A break with no label is named ">=" followed by its lower
	 * value, and the unit is appended when visible: a lower value v with unit "mm" gives ">=v mm".
	 */
	private static void addClassBreakLeafs(ClassBreaks classBreaks, CheckBoxTreeNode parent, boolean includeIcons){
		assert classBreaks != null;
		for(int i = 0, count = classBreaks.size(); i < count; i++){
			String label = classBreaks.getLabel(i);
			if (label == null) label = ">=" + classBreaks.getLowerValue(i);
			if (classBreaks.isUnitVisible() && classBreaks.getUnit() != null) label += " " + classBreaks.getUnit();
			if (includeIcons){
				Icon icon = classBreaks.getIcon(i);
				IconWrapper iconWrapper = new IconWrapper(label, icon);
				SmallMutableTreeNode treeNode = new SmallMutableTreeNode(iconWrapper);
				parent.add(treeNode);
			}else{
				Color color = classBreaks.getColor(i);
				// A 20 by 15 rectangle filled with the break colour and outlined in the default
				// line colour.
				IconWrapper iconWrapper = new IconWrapper(label, IconUtils.createRectangleIcon(color, PredefinedColor.DEFAULT_LINE.getColor(), 20, 15));
				SmallMutableTreeNode treeNode = new SmallMutableTreeNode(iconWrapper);
				parent.add(treeNode);
			}
		}
	}

	/**
	 * Recursive and memoized: a group's parent node is resolved or created before the group's own
	 * node, and each new node is recorded in nodeMap.
	 */
	private CheckBoxGroupTreeNode getNode(LayerGroup group) {
		CheckBoxGroupTreeNode node = nodeMap.get(group);
		if (node != null) return node;
		CheckBoxGroupTreeNode parent = group.getParent() == null ? rootNode : getNode(group.getParent());
		node = new CheckBoxGroupTreeNode(group);
		parent.add(node);
		CollectionUtils.extend(nodeMap, group, node);
		return node;
	}

	/**
	 * Right clicks empty the context menu before the row check, so a click beside the rows leaves
	 * it empty. On a row, a right click adds a labels toggle and colour items. Any click on a
	 * shape layer fires layer-edited for it; a click on any other node with children fires it for
	 * each direct child that is a shape layer, not for deeper ones.
	 */
	private void layersTreeMouseClickedListener(MouseEvent e){
		e.consume();

		JCheckBoxTree tree = (JCheckBoxTree) e.getSource();
		TreePath path = tree.getPathForRow(tree.getRowForLocation(e.getX(), e.getY()));

		if (e.getButton() == MouseEvent.BUTTON3) layerContextMenu.removeAll();
		if (path == null) return;

		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		if (e.getButton() == MouseEvent.BUTTON3) {
			Object userObject = getLayer(node);
			if (userObject instanceof LabelPainter) {
				LabelPainter painter = (LabelPainter) userObject;
				layerContextMenu.add(LayerPanelMessages.get("Labels"), painter.isLabelsVisible(), a -> painter.setLabelsVisible(!painter.isLabelsVisible()));
			}
			if (userObject instanceof ShapeResourceLayer) addColorOptions(layerContextMenu, e.getComponent(), (ShapeResourceLayer) userObject);
		}

		if (getLayer(node) instanceof ShapeResourceLayer) {
			ShapeResourceLayer layer = (ShapeResourceLayer) getLayer(node);
			layerEditedListeners.fire(layer);
		}
		else {
			if (node.getChildCount() < 1) return;
			for (int i = 0, n = node.getChildCount(); i < n; i++) {
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
				if (getLayer(child) instanceof ShapeResourceLayer) {
					ShapeResourceLayer layer = (ShapeResourceLayer) getLayer(child);
					layerEditedListeners.fire(layer);
				}
			}
		}
	}

	/**
	 * Point layers with a point colour offer only that colour; other layers offer fill and line
	 * items for the colours they have. The getters are called again when an item is chosen.
	 */
	private void addColorOptions(JPopupMenuPlus menu, Component component, ShapeResourceLayer shapeLayer) {
		if (shapeLayer.getShapeType() == ShapeType.POINT && shapeLayer.getPointColor() != null) {
			menu.add(LayerPanelMessages.get("PointColor"), a -> showColorEditDialog(component, shapeLayer, shapeLayer.getPointColor()));
		}
		else {
			if (shapeLayer.getFillColor() != null)
				menu.add(LayerPanelMessages.get("FillColor"), a -> showColorEditDialog(component, shapeLayer, shapeLayer.getFillColor()));
			if (shapeLayer.getLineColor() != null)
				menu.add(LayerPanelMessages.get("LineColor"), a -> showColorEditDialog(component, shapeLayer, shapeLayer.getLineColor()));
		}
	}

	/**
	 * A null colour from the chooser means the dialog was cancelled, and nothing changes. After an
	 * edit, listeners are told and every map bean is repainted, so all maps show the new colour.
	 */
	private void showColorEditDialog(Component component, ShapeResourceLayer shapeLayer, EditableColor c) {
		if(c == null) return;
		Color color = JColorChooser.showDialog(component, LayerPanelMessages.get("ChooseColor"), c.getInitialColor());

		if (color == null) return;
		int alpha = color.getAlpha();
		c.setRGB(color.getRGB());
		if (c.getAlpha() == 255)
			c.setAlpha(alpha);
		layerEditedListeners.fire(shapeLayer);
		component.repaint();
		BufferedMapBeanx.repaintAll();
	}

	/**
	 * Rebuilds before painting so a dirty flag set by newLayerListener is applied on this frame.
	 */
	@Override
	public void paint(Graphics g) {
		if (dirty) refresh();
		super.paint(g);
	}

	/**
	 * The timer is stopped first so no tick runs during teardown; the listeners removed here are
	 * the ones added in the constructor.
	 */
	@Override
	public void dispose() {
		if (refreshTimer != null) refreshTimer.stop();
		storeLayerUserSettings();
		mapBean.removeNewLayerListeners(this);
		mapBean.removeMouseListener(mouseReleasedAdapter);
	}

	/**
	 * Uses the same filter as refresh(), so exactly the layers shown in the legend are reported.
	 */
	private void storeLayerUserSettings() {
		for (int i = mapBean.getComponentCount() - 1; i >= 0; i--) {
			Layer layer = (Layer) mapBean.getComponent(i);
			if (!(layer instanceof LegendLayer)) continue;
			if (!((LegendLayer) layer).isVisibleInLegend()) continue;
			if (!(layer instanceof Selectable)) continue;
			assert layer.getMarker() != null;
			layerEditedListeners.fire(layer);
		}
	}

	public void addShapesCheckBoxSelectionChangeListener(Object owner, Listener<TripleBox<GeoMultiPoint, ShapeType, String>[]> listener){
		shapesCheckBoxSelectionChangeListener.add(owner, listener);
	}


	// find shapes

	private void mapBeanMouseReleasedListener(MouseEvent event) {
		assert EventQueue.isDispatchThread();
		if (!SwingUtilities.isLeftMouseButton(event)) return;

		Serializable selectionPolygon = ObjectUtils.defaultIfNull(mapBean.getRectangleSelectionPolygon(), mapBean.getLassoSelectionGeneralPath());
		if (selectionPolygon == null) return;

		mapBean.setRectangleSelectionPolygon(null);
		mapBean.setLassoSelectionGeneralPath(null);
		if (!isShowing()) return;

		// There is no shape list yet, so nothing is selected.
		if (sortedShapes == null) return;

		// Without Ctrl the gesture replaces the current selection; with Ctrl it adds to it.
		if (!event.isControlDown()) ObjectArrayUtils.forEach(sortedShapes, s -> s.selected = false);

		// The callback receives shape indices, which index unsortedShapes directly; its items are
		// the same objects as in sortedShapes.
		mapBean.findLassoShapes(selectedShapeLayer, (Shape) selectionPolygon, i -> unsortedShapes[i].selected = true);

		shapesTreeCheckBoxSelectionListener(null);

		shapesTree.repaint();
	}

	/**
	 * Unchecks every shape and notifies listeners with an empty array; does nothing when there is
	 * no shape list.
	 */
	public void deselectShapes(){
		if (sortedShapes == null) return;
		ObjectArrayUtils.forEach(sortedShapes, s -> s.selected = false);
		shapesTreeCheckBoxSelectionListener(null);
		shapesTree.repaint();
	}

	public void addLayerEditedListener(Object owner, Listener<Layer> layerEditedListener) {
		layerEditedListeners.add(owner, layerEditedListener);
	}

	public void addShapeHighlightedListener(Object owner, Listener<Box<ShapeResourceLayer, Integer>> shapeHighlightedListener){
		shapeHighlightedListeners.add(owner, shapeHighlightedListener);
	}


	// inner classes


	private final class ShapeItem implements Selectable {

		private final int index;

		private ShapeItem(int index) {
			this.index = index;
		}

		private boolean selected = false;

		@Override
		public String toString() {
			return selectedShapeLayer.getToolTip(index);
		}

		@Override
		public boolean isSelected() {
			return selected;
		}

		@Override
		public void setSelected(boolean selected) {this.selected = selected;}
	}

	/**
	 * Lets the checkbox tree toggle a layer through the layer's own Selectable state, showing the
	 * layer name, or its toString when the name is null.
	 */
	private static final class SelectableLayerWrapper implements Selectable, IconProvider {

		private final Layer layer;
		private final Selectable selectable;

		private SelectableLayerWrapper(Layer layer) {
			this.layer = layer;
			// The cast cannot fail from refresh(), which wraps only Selectable layers.
			this.selectable = (Selectable) layer;
		}

		@Override
		public String toString() {
			return TextUtils.defaultIfNull(layer.getName(), layer.toString());
		}

		@Override
		public boolean isSelected() {return selectable.isSelected();}

		@Override
		public void setSelected(boolean selected) {selectable.setSelected(selected);}

		@Override
		public Icon getIcon() {
			if (layer instanceof IconProvider) return ((IconProvider)layer).getIcon();
			return null;
		}
	}

}
