package nl.ixvodex.util.swing;

import javax.swing.ListCellRenderer;

public class NoSelectionComboBoxRenderer implements ListCellRenderer {

	public NoSelectionComboBoxRenderer(String p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public java.awt.Component getListCellRendererComponent(javax.swing.JList p0, Object p1, int p2, boolean p3, boolean p4) {
		throw new UnsupportedOperationException("GAP");
	}
}
