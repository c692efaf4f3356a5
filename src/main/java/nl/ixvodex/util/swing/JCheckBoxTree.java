package nl.ixvodex.util.swing;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class JCheckBoxTree extends JTree {

	public JCheckBoxTree(TreeModel p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void addSelectionListener(java.util.function.Consumer<JCheckBoxTree> p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean isCheckBoxesVisible() {
		throw new UnsupportedOperationException("GAP");
	}

	public void setCheckBoxesVisible(boolean p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setClosedIcon(ImageIcon p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setLeafIcon(Icon p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setOpenIcon(ImageIcon p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
