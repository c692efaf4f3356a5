/*
 * Builds a Swing toolbar that drives a BufferedMapBeanx. Toggle buttons switch the map's
 * interaction mode, back and forward step through its projection history, and a combo box zooms to
 * predefined extents. Further toggles switch optional tooltips and polygon selection. The
 * constructor registers listeners on the map bean and dispose removes the same instances. A dirty
 * flag, raised at construction and whenever visible layers or zoom extents change, makes button
 * visibility and the combo contents be rebuilt lazily on the next paint or projection change.
 * While disableEvents is true, the toolbar's own handlers ignore events caused by programmatic
 * updates.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.event.ProjectionListener;
import com.bbn.openmap.omGraphics.OMRect;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.IconUtils;
import nl.ixvodex.util.Listener;
import nl.ixvodex.util.swing.ActionListenerDecorator;
import nl.ixvodex.util.swing.JToolBarComboBox;
import nl.ixvodex.util.swing.JToolBarPlus;
import nl.ixvodex.util.swing.MouseClickedAdapter;
import nl.ixvodex.util.swing.MouseMovedAdapter;
import nl.ixvodex.util.swing.MouseReleasedAdapter;
import nl.ixvodex.util.swing.NoSelectionComboBoxRenderer;
import nl.ixvodex.util.swing.SwingUtils;

import skt.swing.search.ComboFindAction;
import skt.swing.search.IncrementalSearchKeyListener;

@SuppressWarnings("MagicNumber")
public class MapBeanToolBar extends JToolBarPlus implements Disposable {
	private final Icon zoomInIcon = IconUtils.getIcon(MapBeanToolBar.class, "icons", "zoom_in.png");
	private final Icon zoomOutIcon = IconUtils.getIcon(MapBeanToolBar.class, "icons", "zoom_out.png");
	private final Icon panIcon = IconUtils.getIcon(MapBeanToolBar.class, "icons", "pan.png");
	private final Icon backIcon = IconUtils.getIcon(MapBeanToolBar.class, "icons", "zoom_back.png");
	private final Icon forwardIcon = IconUtils.getIcon(MapBeanToolBar.class, "icons", "zoom_forward.png");
	private final Icon rectangleSelectIcon = IconUtils.getIcon(MapBeanToolBar.class, "icons", "rectangle_select.png");
	private final Icon lassoSelectIcon = IconUtils.getIcon(MapBeanToolBar.class, "icons", "lasso_select.png");
	private final Icon layersIcon = IconUtils.getIcon(MapBeanToolBar.class, "icons", "layers.png");
	private final Icon infoIcon = IconUtils.getIcon(MapBeanToolBar.class, "icons", "info.gif");
	private final Icon selectPolygonIcon = IconUtils.getIcon(MapBeanToolBar.class, "icons", "select_polygon.png");
	/**
	 * Square button size of 25 pixels scaled by the display setting with integer division, so at
	 * 150 percent the side is 25 * 150 / 100 = 37.
	 */
	private final Dimension buttonDimension = new Dimension(25 * SwingUtils.getDisplayScalingPercentage() / 100, 25 * SwingUtils.getDisplayScalingPercentage() / 100);
	private final JToggleButton zoomInButton = new JToggleButton();
	private final JToggleButton zoomOutButton = new JToggleButton();
	private final JToggleButton panButton = new JToggleButton();
	private final JButton backButton = new JButton();
	private final JButton forwardButton = new JButton();
	private final JComboBox zoomExtentComboBox = new JToolBarComboBox();
	private final JToggleButton rectangleSelectButton = new JToggleButton();
	private final JToggleButton lassoSelectButton = new JToggleButton();
	private final JToggleButton layersButton = new JToggleButton();
	private final JToggleButton infoButton = new JToggleButton();
	private final JToggleButton polygonSelectionButton = new JToggleButton();
	/**
	 * The one mode toggle that is currently selected, or null when the map is in no mode;
	 * handleModeButtonClick keeps at most one mode button selected through this field.
	 */
	private JToggleButton lastModeButton = null;
	/**
	 * Set only through externalModeButtonActionListener; it runs when a different mode button
	 * replaces the external one, and is cleared on every mode change.
	 */
	private Runnable onLastModeButtonOff = null;

	private final BufferedMapBeanx mapBean;
	/**
	 * Checked first by every handler; held true around programmatic selection changes so that the
	 * resulting events, such as the action event from JComboBox.setSelectedIndex, do not feed back
	 * into the map.
	 */
	private boolean disableEvents = false;
	private boolean polygonSelectionEnabled = false;
	/**
	 * Starts true so that the first paint or projection change fills the combo and sets button
	 * visibility from the map's current layers.
	 */
	private boolean dirty = true;
	private final MouseReleasedAdapter mouseReleasedAdapter;
	private final MouseMovedAdapter mouseMovedAdapter;
	private final ProjectionListener mapProjectionListener;
	/**
	 * Records that polygon selection was switched on by holding shift, so that releasing shift
	 * undoes only that and leaves a selection made with the button itself.
	 */
	private boolean shiftDownPolygonSelection = false;

	/**
	 * Layer changes can alter which optional buttons apply; the flag defers the rebuild to the
	 * repaint it requests.
	 */
	private final Listener<BufferedMapBeanx> mapVisibleLayersChangedListener = changedMapBean -> {
		dirty = true;
		repaint();
	};

	private final Listener<OMRect> mapExtentAddedListener = o -> {
		dirty = true;
		repaint();
	};

	@SuppressWarnings({"MagicNumber", "UnusedDeclaration", "UnusedParameters"})
	private void zoomExtentComboBoxMouseClickedListener(MouseEvent e) {
		if (disableEvents) return;
		// An index of -1 means no entry is selected, for example while the combo is empty, so
		// there is no extent to zoom to.
		if (zoomExtentComboBox.getSelectedIndex() == -1) return;
		mapBean.zoomToExtent(zoomExtentComboBox.getSelectedIndex());
	}

	@SuppressWarnings({"UnusedDeclaration", "UnusedParameters", "MagicNumber"})
	private void zoomExtentComboBoxActionListener(ActionEvent e) {
		if (disableEvents) return;
		if (zoomExtentComboBox.getSelectedIndex() == -1) return;
		mapBean.zoomToExtent(zoomExtentComboBox.getSelectedIndex());
	}

	@SuppressWarnings({"UnusedDeclaration", "UnusedParameters"})
	private void zoomInButtonActionListener(ActionEvent e) {
		if (disableEvents) return;
		handleModeButtonClick((JToggleButton) e.getSource(), BufferedMapBeanx.ZOOM_IN_MODE);
	}

	@SuppressWarnings({"UnusedDeclaration", "UnusedParameters"})
	private void zoomOutButtonActionListener(ActionEvent e) {
		if (disableEvents) return;
		handleModeButtonClick((JToggleButton) e.getSource(), BufferedMapBeanx.ZOOM_OUT_MODE);
	}

	@SuppressWarnings({"UnusedDeclaration", "UnusedParameters"})
	private void panButtonActionListener(ActionEvent e) {
		if (disableEvents) return;
		handleModeButtonClick((JToggleButton) e.getSource(), BufferedMapBeanx.PAN_MODE);
	}

	@SuppressWarnings({"UnusedDeclaration"})
	public void externalModeButtonActionListener(JToggleButton button, int buttonType, Runnable deselectedCallback) {
		if (disableEvents) return;
		handleModeButtonClick(button, buttonType);
		// Must come after handleModeButtonClick, which always resets the callback to null.
		onLastModeButtonOff  = deselectedCallback;
	}

	// Holding shift temporarily switches on polygon selection mode
	@SuppressWarnings({"UnusedDeclaration", "UnusedParameters"})
	private void mapMouseMotionListener(MouseEvent e) {
		// Reached from both mouse-moved and mouse-released events, so the shift state is checked
		// whenever the pointer moves or a button is released over the map.
		if (e.isShiftDown() && polygonSelectionButton.isVisible() && !polygonSelectionButton.isSelected()) {
			shiftDownPolygonSelection = true;
			polygonSelectionButton.setSelected(true);
			mapBean.setPolygonSelectionMode(true);
		} else if (!e.isShiftDown() && shiftDownPolygonSelection && polygonSelectionButton.isSelected()) {
			shiftDownPolygonSelection = false;
			polygonSelectionButton.setSelected(false);
			mapBean.setPolygonSelectionMode(false);
		}
	}

	public void setLastModeButtonVisibility(boolean visibility){
		if(lastModeButton!=null){
			lastModeButton.setVisible(visibility);
		}
	}
	private void handleModeButtonClick(JToggleButton pressedModeButton, int mode) {
		// Moving focus off the map happens for selection and deselection alike, before the mode
		// changes.
		mapBean.transferFocus();
		if (pressedModeButton.isSelected()) {
			mapBean.setMode(mode
			);
			// Holds events off while the previous button is cleared and its callback runs, so any
			// toolbar handler triggered by that work returns early. Example: with pan selected,
			// pressing zoom in sets ZOOM_IN_MODE, clears pan and makes zoom in the last mode
			// button.
			disableEvents = true;
			if (lastModeButton != null) {
				if (pressedModeButton != lastModeButton) {
					lastModeButton.setSelected(false);
					if (onLastModeButtonOff!=null) onLastModeButtonOff.run();
				}
			}
			lastModeButton = pressedModeButton;
			onLastModeButtonOff=null;
			disableEvents = false;
		} else {
			// Deselecting can only happen on the button that is currently active, because mode
			// buttons are mutually exclusive; pressing it again returns the map to NULL_MODE.
			assert pressedModeButton == lastModeButton || lastModeButton == null;
			mapBean.setMode(BufferedMapBeanx.NULL_MODE);
			lastModeButton = null;
			onLastModeButtonOff=null;
		}
	}

	@SuppressWarnings({"UnusedDeclaration", "UnusedParameters"})
	private void backButtonActionListener(ActionEvent e) {
		if (disableEvents) return;
		mapBean.transferFocus();
		mapBean.gotoPreviousProjectionBackward();
	}

	@SuppressWarnings({"UnusedDeclaration", "UnusedParameters"})
	private void forwardButtonActionListener(ActionEvent e) {
		if (disableEvents) return;
		mapBean.transferFocus();
		mapBean.gotoPreviousProjectionForward();
	}

	@SuppressWarnings({"UnusedDeclaration", "UnusedParameters"})
	private void rectangleSelectButtonActionListener(ActionEvent e) {
		if (disableEvents) return;
		handleModeButtonClick((JToggleButton) e.getSource(), BufferedMapBeanx.RECTANGLE_SELECT_MODE);
	}

	@SuppressWarnings({"UnusedDeclaration", "UnusedParameters"})
	private void lassoSelectButtonActionListener(ActionEvent e) {
		if (disableEvents) return;
		handleModeButtonClick((JToggleButton) e.getSource(), BufferedMapBeanx.LASSO_SELECT_MODE);
	}

	@SuppressWarnings({"UnusedDeclaration", "UnusedParameters"})
	private void infoButtonActionListener(ActionEvent e) {
		if (disableEvents) return;
		// The tooltip switch reads the button's state after the click, so selected means tooltips
		// are shown.
		mapBean.setOptionalToolTipsVisible(infoButton.isSelected());
		mapBean.transferFocus();
	}

	@SuppressWarnings({"UnusedDeclaration", "UnusedParameters"})
	private void polygonSelectionButtonActionListener(ActionEvent e) {
		if (disableEvents) return;
		mapBean.setPolygonSelectionMode(polygonSelectionButton.isSelected());
		mapBean.transferFocus();
	}

	private void mapProjectionListener(ProjectionEvent projectionEvent) {
		// A projection change is one of the two points (with paint) where pending layer or extent
		// changes are applied.
		if (dirty) refreshBoxesAndButtons();
		if (zoomExtentComboBox.getItemCount() == 0) return;
		// Without this guard, setSelectedIndex would fire the combo's action listener and call
		// zoomToExtent again, changing the projection once more.
		disableEvents = true;
		zoomExtentComboBox.setSelectedIndex(mapBean.getCurrentZoomExtendIndex());
		disableEvents = false;
	}

	/**
	 * The layers button is the only one whose action comes from the caller; the others are wired
	 * to this class's handlers. The order of the initButton and add calls sets the left-to-right
	 * order of the toolbar.
	 */
	@SuppressWarnings({"MagicNumber", "UnusedDeclaration"})
	public MapBeanToolBar(BufferedMapBeanx mapBean, final ActionListener layersActionListener) {
		this.mapBean = mapBean;
		// Rectangle and lasso selection start hidden; callers show them through
		// setLocationSelection(true).
		setLocationSelection(false);
		zoomExtentComboBox.setRenderer(new NoSelectionComboBoxRenderer(MapBeanToolBarMessages.get("MapBeanToolBar.ZoomExtents")));

		initButton(zoomInButton, MapBeanToolBarMessages.get("MapBeanToolBar.ZoomIn"), zoomInIcon, this::zoomInButtonActionListener);
		initButton(zoomOutButton, MapBeanToolBarMessages.get("MapBeanToolBar.ZoomOut"), zoomOutIcon, this::zoomOutButtonActionListener);
		initButton(panButton, MapBeanToolBarMessages.get("MapBeanToolBar.Pan"), panIcon, this::panButtonActionListener);
		initButton(backButton, MapBeanToolBarMessages.get("MapBeanToolBar.Back"), backIcon, this::backButtonActionListener);
		initButton(forwardButton, MapBeanToolBarMessages.get("MapBeanToolBar.Forward"), forwardIcon, this::forwardButtonActionListener);
		loadZoomExtendComboBox();
		add(zoomExtentComboBox);
		zoomExtentComboBox.setToolTipText(MapBeanToolBarMessages.get("MapBeanToolBar.PredefinedZoomExtents"));
		zoomExtentComboBox.addActionListener(this::zoomExtentComboBoxActionListener);
		zoomExtentComboBox.addMouseListener(new MouseClickedAdapter(e -> zoomExtentComboBoxMouseClickedListener((MouseEvent) e)));
		zoomExtentComboBox.addKeyListener(new IncrementalSearchKeyListener(new ComboFindAction(true)));
		initButton(layersButton, MapBeanToolBarMessages.get("MapBeanToolBar.Layers"), layersIcon, layersActionListener);
		initButton(infoButton, MapBeanToolBarMessages.get("MapBeanToolBar.Info"), infoIcon, this::infoButtonActionListener);
		initButton(polygonSelectionButton, MapBeanToolBarMessages.get("MapBeanToolBar.SelectByMapItem"), selectPolygonIcon, this::polygonSelectionButtonActionListener);
		// Hidden until updateButtonVisibility finds both setPolygonSelectionEnabled(true) and a
		// layer used for polygon selection.
		polygonSelectionButton.setVisible(false);
		add(new JToolBar.Separator(new Dimension(25 * SwingUtils.getDisplayScalingPercentage() / 100, 25 * SwingUtils.getDisplayScalingPercentage() / 100)));
		initButton(rectangleSelectButton, MapBeanToolBarMessages.get("MapBeanToolBar.RectangleSelect"), rectangleSelectIcon, this::rectangleSelectButtonActionListener);
		initButton(lassoSelectButton, MapBeanToolBarMessages.get("MapBeanToolBar.LassoSelect"), lassoSelectIcon, this::lassoSelectButtonActionListener);

		mapProjectionListener = this::mapProjectionListener;
		this.mapBean.addProjectionListener(mapProjectionListener);
		// The adapters are kept in fields so that dispose can remove exactly these instances from
		// the map bean.
		mouseReleasedAdapter = new MouseReleasedAdapter(e -> mapMouseMotionListener((MouseEvent) e));
		this.mapBean.addMouseListener(mouseReleasedAdapter);
		mouseMovedAdapter = new MouseMovedAdapter(e -> mapMouseMotionListener((MouseEvent) e));
		this.mapBean.addMouseMotionListener(mouseMovedAdapter);
		this.mapBean.addVisibleLayersChangedListener(mapVisibleLayersChangedListener);
		this.mapBean.addNewZoomExtentListener(mapExtentAddedListener);
		dirty = true;
	}

	/**
	 * Clears the dirty flag only after both steps, so the next paint or projection change does not
	 * repeat the work.
	 */
	private void refreshBoxesAndButtons() {
		updateButtonVisibility();
		loadZoomExtendComboBox();
		dirty = false;
	}

	private void updateButtonVisibility() {
		// setPolygonSelectionEnabled does not raise the dirty flag, so a change to it takes effect
		// only at the next refresh.
		polygonSelectionButton.setVisible(polygonSelectionEnabled && mapBean.isAnyLayerUsedForPolygonSelection());
		infoButton.setVisible(mapBean.isOptionalToolTipAvailable());
	}

	private void loadZoomExtendComboBox() {
		// Removing and adding items fires the combo's action events; the guard keeps them from
		// triggering zooms.
		disableEvents = true;
		zoomExtentComboBox.removeAllItems();
		int n = mapBean.getZoomExtentCount();
		for (int i = 0; i < n; i++) zoomExtentComboBox.addItem(mapBean.getZoomExtentName(i));
		zoomExtentComboBox.setSelectedIndex(mapBean.getCurrentZoomExtendIndex());
		// With a single extent, or none, there is nothing to choose, so the combo is hidden; two
		// or more extents show it.
		zoomExtentComboBox.setVisible(mapBean.getZoomExtentCount() > 1);
		disableEvents = false;
	}

	@Override
	public void dispose() {
		// Each listener added in the constructor is removed here. The toolbar itself stays usable,
		// but it no longer follows the map.
		mapBean.removeProjectionListener(mapProjectionListener);
		mapBean.removeMouseListener(mouseReleasedAdapter);
		mapBean.removeMouseMotionListener(mouseMovedAdapter);
		mapBean.removeVisibleLayersChangedListener(mapVisibleLayersChangedListener);
		mapBean.removeNewZoomExtentListener(mapExtentAddedListener);
	}

	private void initButton(AbstractButton button, String toolTip, Icon icon, ActionListener actionListener) {
		// Setting minimum, preferred and maximum sizes to the same dimension keeps the button
		// square in the toolbar's layout.
		button.setMaximumSize(buttonDimension);
		button.setMinimumSize(buttonDimension);
		button.setPreferredSize(buttonDimension);
		button.addActionListener(new ActionListenerDecorator(actionListener));
		button.setToolTipText(toolTip);
		button.setIcon(icon);
		add(button);
	}

	public void setPolygonSelectionEnabled(boolean polygonSelectionEnabled) {
		this.polygonSelectionEnabled = polygonSelectionEnabled;
	}

	@Override
	public void paint(Graphics g) {
		// The rebuild runs before painting so that the buttons' visibility and the combo contents
		// match the map's current state.
		if (dirty) refreshBoxesAndButtons();
		super.paint(g);
	}

	public void setLocationSelection(boolean locationSelection) {
		rectangleSelectButton.setVisible(locationSelection);
		lassoSelectButton.setVisible(locationSelection);
	}
	/**
	 * Exposes the info toggle so that other code can read or change the tooltip button directly.
	 */
	public JToggleButton getTooltipButton(){
		return  infoButton;
	}

}
