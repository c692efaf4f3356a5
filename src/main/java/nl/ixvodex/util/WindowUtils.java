package nl.ixvodex.util;

import java.awt.Component;
import java.awt.Window;
import javax.swing.SwingUtilities;

/**
 * Helpers for windows.
 */
public class WindowUtils {

	/**
	 * The window the component is in (the component itself when it is a window), or null when it is not
	 * in one.
	 */
	public static Window getContainingWindow(Component component) {
		// getWindowAncestor skips the component itself, so a Window argument is handled here.
		if (component instanceof Window) return (Window) component;
		return SwingUtilities.getWindowAncestor(component);
	}
}
