package nl.ixvodex.util;

import javax.swing.Icon;

/**
 * A label with an icon, e.g. a legend row in a tree; toString gives the label.
 */
public class IconWrapper implements IconProvider {

	/**
	 * Returned by toString, so a tree or list that shows toString shows the label; a null label
	 * gives a null toString.
	 */
	private final String label;
	private final Icon icon;

	public IconWrapper(String label, Icon icon) {
		this.label = label;
		this.icon = icon;
	}

	@Override
	public Icon getIcon() {
		return icon;
	}

	@Override
	public String toString() {
		return label;
	}
}
