package nl.ixvodex.util.swing;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A JCheckBoxTree node with a check box; it is checked when its user object is a
 * {@link nl.ixvodex.util.Selectable} that is selected, and checking it selects that object.
 */
public class CheckBoxTreeNode extends DefaultMutableTreeNode {

	/**
	 * A user object that is not a Selectable leaves the node unchecked and unchangeable.
	 */
	public CheckBoxTreeNode(Object userObject) {
		super(userObject);
	}
}
