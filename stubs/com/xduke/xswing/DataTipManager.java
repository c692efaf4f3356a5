// Small stand-in for the part of the Swing data-tip add-on that geomap calls.
package com.xduke.xswing;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/** Shows the full text of a tree row that the visible area cuts off as a tooltip while the mouse is over it. */
public class DataTipManager {

	private static final DataTipManager INSTANCE = new DataTipManager();

	private DataTipManager() {}

	public static DataTipManager get() {
		return INSTANCE;
	}

	public void register(JTree tree) {
		tree.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				tree.setToolTipText(getCutOffText(tree, e.getPoint()));
			}
		});
	}

	/** The text of the row under the point when that row does not fit in the visible area, otherwise null. */
	private static String getCutOffText(JTree tree, Point point) {
		int row = tree.getRowForLocation(point.x, point.y);
		if (row == -1) return null;
		Rectangle bounds = tree.getRowBounds(row);
		Rectangle visible = tree.getVisibleRect();
		if (bounds.x >= visible.x && bounds.x + bounds.width <= visible.x + visible.width) return null;
		TreePath path = tree.getPathForRow(row);
		Object node = path.getLastPathComponent();
		return tree.convertValueToText(node, tree.isRowSelected(row), tree.isExpanded(row), tree.getModel().isLeaf(node), row, false);
	}
}
