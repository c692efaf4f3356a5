package nl.ixvodex.util.swing;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A leaf tree node without a check box, e.g. a legend row below a layer.
 */
public class SmallMutableTreeNode extends DefaultMutableTreeNode {

	public SmallMutableTreeNode(Object userObject) {
		super(userObject, false);
	}
}
