package nl.ixvodex.util.swing;

import javax.swing.JComboBox;

public class JToolBarComboBox extends JComboBox {

	public JToolBarComboBox() {
		throw new UnsupportedOperationException("GAP");
	}
}
