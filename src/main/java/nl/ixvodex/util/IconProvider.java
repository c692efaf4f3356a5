package nl.ixvodex.util;

import javax.swing.Icon;

/**
 * Something that has an icon to show for it, e.g. a layer in the legend.
 */
public interface IconProvider {

	/**
	 * The icon, or null for none.
	 */
	Icon getIcon();
}
