package nl.ixvodex.util.swing;

import javax.swing.tree.DefaultMutableTreeNode;

public class SmallMutableTreeNode extends DefaultMutableTreeNode {

	public SmallMutableTreeNode(Object p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
