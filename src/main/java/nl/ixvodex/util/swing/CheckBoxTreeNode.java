package nl.ixvodex.util.swing;

import javax.swing.tree.DefaultMutableTreeNode;

public class CheckBoxTreeNode extends DefaultMutableTreeNode {

	public CheckBoxTreeNode(Object p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
