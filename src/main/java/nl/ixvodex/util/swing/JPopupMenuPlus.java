package nl.ixvodex.util.swing;

import java.awt.event.ActionListener;
import javax.swing.JPopupMenu;

public class JPopupMenuPlus extends JPopupMenu {

	public JPopupMenuPlus() {
		throw new UnsupportedOperationException("GAP");
	}

	public void add(String p0, boolean p1, ActionListener p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public void add(String p0, ActionListener p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public void registerAsContextMenu() {
		throw new UnsupportedOperationException("GAP");
	}

	public void setPopupLocation(int p0, int p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setTextPrefixedWithNumber(boolean p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
