package nl.ixvodex.util.swing;

import javax.swing.JToolBar;

/**
 * A tool bar that stays in place (not floatable) and shows button borders only under the mouse.
 */
public class JToolBarPlus extends JToolBar {

	public JToolBarPlus() {
		// Not floatable, so the bar can't be dragged out of its container.
		setFloatable(false);
		setRollover(true);
	}
}
