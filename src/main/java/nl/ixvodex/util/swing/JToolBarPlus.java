package nl.ixvodex.util.swing;

import javax.swing.JToolBar;

public class JToolBarPlus extends JToolBar {

	public JToolBarPlus() {
		throw new UnsupportedOperationException("GAP");
	}
}
