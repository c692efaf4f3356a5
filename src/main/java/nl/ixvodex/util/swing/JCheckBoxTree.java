package nl.ixvodex.util.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import nl.ixvodex.util.IconProvider;
import nl.ixvodex.util.Selectable;

/**
 * A tree whose {@link CheckBoxTreeNode} rows show a check box in front of the icon and text; clicking the
 * box toggles the node and notifies the selection listeners. A node is checked when its user object is a
 * selected {@link Selectable}; a {@link CheckBoxGroupTreeNode} when all its check box children are. User
 * objects that are {@link IconProvider}s show their own icon.
 */
public class JCheckBoxTree extends JTree {

	/**
	 * Copy on write, so a listener may add listeners while being notified.
	 */
	private final List<Consumer<JCheckBoxTree>> selectionListeners = new CopyOnWriteArrayList<>();
	private final CheckBoxRenderer renderer = new CheckBoxRenderer();
	private boolean checkBoxesVisible = true;

	public JCheckBoxTree(TreeModel model) {
		super(model);
		setCellRenderer(renderer);
		addMouseListener(new MousePressedAdapter(this::mousePressed));
	}

	/**
	 * The listener is called with this tree after the user checked or unchecked a node.
	 */
	public void addSelectionListener(Consumer<JCheckBoxTree> listener) {
		selectionListeners.add(listener);
	}

	public boolean isCheckBoxesVisible() {
		return checkBoxesVisible;
	}

	/**
	 * Shows or hides the check boxes (default shown).
	 */
	public void setCheckBoxesVisible(boolean checkBoxesVisible) {
		this.checkBoxesVisible = checkBoxesVisible;
		// The check boxes change the row widths, so all rows are laid out again.
		treeDidChange();
	}

	public void setClosedIcon(ImageIcon icon) {
		renderer.setClosedIcon(icon);
		repaint();
	}

	/**
	 * The icon of leaves whose user object provides none.
	 */
	public void setLeafIcon(Icon icon) {
		renderer.setLeafIcon(icon);
		treeDidChange();
	}

	public void setOpenIcon(ImageIcon icon) {
		renderer.setOpenIcon(icon);
		repaint();
	}

	private void mousePressed(MouseEvent e) {
		if (!checkBoxesVisible || !SwingUtilities.isLeftMouseButton(e)) return;
		int row = getRowForLocation(e.getX(), e.getY());
		// -1 when the press is below the last row or beside any row.
		if (row == -1) return;
		TreePath path = getPathForRow(row);
		if (!(path.getLastPathComponent() instanceof CheckBoxTreeNode)) return;
		Rectangle bounds = getRowBounds(row);
		// Only a press on the check box at the row's left edge toggles; a press on the icon or
		// text just selects the row.
		if (e.getX() - bounds.x >= renderer.getCheckBoxWidth()) return;
		CheckBoxTreeNode node = (CheckBoxTreeNode) path.getLastPathComponent();
		// A group becomes unchecked only when all its children were checked; otherwise all of them
		// become checked.
		setChecked(node, !isChecked(node));
		repaint();
		// Listeners run after the change, so they see the new checked states.
		for (Consumer<JCheckBoxTree> listener : selectionListeners)
			listener.accept(this);
	}

	private static boolean isChecked(CheckBoxTreeNode node) {
		if (node instanceof CheckBoxGroupTreeNode) {
			// A group without check box children is unchecked, and checking it changes nothing.
			boolean any = false;
			for (int i = 0, n = node.getChildCount(); i < n; i++) {
				TreeNode child = node.getChildAt(i);
				if (!(child instanceof CheckBoxTreeNode)) continue;
				// One unchecked child leaves the whole group unchecked; nested groups are checked
				// recursively.
				if (!isChecked((CheckBoxTreeNode) child)) return false;
				any = true;
			}
			return any;
		}
		Object userObject = node.getUserObject();
		return userObject instanceof Selectable && ((Selectable) userObject).isSelected();
	}

	private static void setChecked(CheckBoxTreeNode node, boolean checked) {
		if (node instanceof CheckBoxGroupTreeNode) {
			for (int i = 0, n = node.getChildCount(); i < n; i++) {
				TreeNode child = node.getChildAt(i);
				if (child instanceof CheckBoxTreeNode) setChecked((CheckBoxTreeNode) child, checked);
			}
			return;
		}
		Object userObject = node.getUserObject();
		// Leaves whose user object is not a Selectable stay as they are.
		if (userObject instanceof Selectable) ((Selectable) userObject).setSelected(checked);
	}

	/**
	 * The usual icon and text, with a check box painted in front of the icon (an icon needs no layout,
	 * so rows also paint off screen).
	 */
	private final class CheckBoxRenderer extends DefaultTreeCellRenderer {
		/**
		 * One check box serves all rows: it is set per row and painted as a stamp.
		 */
		private final JCheckBox checkBox = new JCheckBox();

		private CheckBoxRenderer() {
			// Not opaque, so the row's selection background shows through the box.
			checkBox.setOpaque(false);
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			Object userObject = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : null;
			Icon icon = getIcon();
			// The provider's icon replaces the default only when it has one.
			if (userObject instanceof IconProvider && ((IconProvider) userObject).getIcon() != null)
				icon = ((IconProvider) userObject).getIcon();
			if (checkBoxesVisible && value instanceof CheckBoxTreeNode) {
				checkBox.setSelected(isChecked((CheckBoxTreeNode) value));
				// Wraps even a null icon, so the box shows in rows without an icon.
				icon = new CheckBoxIcon(icon);
			}
			setIcon(icon);
			return this;
		}

		private int getCheckBoxWidth() {
			return checkBox.getPreferredSize().width;
		}

		/**
		 * The check box followed by the node's icon.
		 */
		private final class CheckBoxIcon implements Icon {
			private final Icon icon;

			private CheckBoxIcon(Icon icon) {
				this.icon = icon;
			}

			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				Dimension size = checkBox.getPreferredSize();
				checkBox.setSize(size);
				// Centres the box vertically in the taller of box and icon, e.g. a 20 pixel icon
				// and 16 pixel box give an offset of 2.
				Graphics checkBoxGraphics = g.create(x, y + (getIconHeight() - size.height) / 2, size.width, size.height);
				try {
					checkBox.paint(checkBoxGraphics);
				} finally {
					checkBoxGraphics.dispose();
				}
				if (icon != null) icon.paintIcon(c, g, x + size.width, y + (getIconHeight() - icon.getIconHeight()) / 2);
			}

			@Override
			public int getIconWidth() {
				// Starts with the same width the press test uses, so the clickable area matches
				// the painted box.
				return getCheckBoxWidth() + (icon == null ? 0 : icon.getIconWidth());
			}

			@Override
			public int getIconHeight() {
				return Math.max(checkBox.getPreferredSize().height, icon == null ? 0 : icon.getIconHeight());
			}
		}
	}
}
