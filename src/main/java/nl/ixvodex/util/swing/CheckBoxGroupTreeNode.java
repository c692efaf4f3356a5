package nl.ixvodex.util.swing;

public class CheckBoxGroupTreeNode extends CheckBoxTreeNode {

	public CheckBoxGroupTreeNode(Object p0) {
		super(p0);
		throw new UnsupportedOperationException("GAP");
	}
}
