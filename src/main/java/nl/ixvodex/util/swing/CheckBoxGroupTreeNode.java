package nl.ixvodex.util.swing;

/**
 * A JCheckBoxTree node whose check box stands for its children: checked when all of them are, and
 * checking or unchecking it does the same to all of them.
 */
public class CheckBoxGroupTreeNode extends CheckBoxTreeNode {

	/**
	 * Its own user object is not consulted for the checked state.
	 */
	public CheckBoxGroupTreeNode(Object userObject) {
		super(userObject);
	}
}
