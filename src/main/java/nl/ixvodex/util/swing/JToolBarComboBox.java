package nl.ixvodex.util.swing;

import java.awt.Dimension;
import javax.swing.JComboBox;

/**
 * A combo box for a tool bar: it keeps its preferred size instead of stretching over the bar.
 */
public class JToolBarComboBox extends JComboBox {

	public JToolBarComboBox() {
	}

	@Override
	public Dimension getMaximumSize() {
		// A tool bar's box layout stretches components up to their maximum size.
		return getPreferredSize();
	}
}
