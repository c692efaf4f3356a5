// Small stand-in for the part of the Swing incremental-search add-on that geomap calls.
package skt.swing.search;

import java.awt.Component;

import javax.swing.JTree;

/** Finds a row of a tree by its text. */
public class TreeFindAction extends FindAction {

	/**
	 * @param matchStart true: a row's text must start with the typed text; false: it may contain it
	 */
	public TreeFindAction(boolean matchStart) {
		super(matchStart);
	}

	@Override
	boolean select(Component component, String typed) {
		if (!(component instanceof JTree)) return false;
		JTree tree = (JTree) component;
		int rowCount = tree.getRowCount();
		int start = Math.max(tree.getLeadSelectionRow(), 0);
		for (int i = 0; i < rowCount; i++) {
			int row = (start + i) % rowCount;
			Object node = tree.getPathForRow(row).getLastPathComponent();
			String text = tree.convertValueToText(node, tree.isRowSelected(row), tree.isExpanded(row), tree.getModel().isLeaf(node), row, false);
			if (!matches(text, typed)) continue;
			if (!tree.isRowSelected(row) || tree.getSelectionCount() != 1) tree.setSelectionRow(row);
			tree.scrollRowToVisible(row);
			return true;
		}
		return false;
	}
}
