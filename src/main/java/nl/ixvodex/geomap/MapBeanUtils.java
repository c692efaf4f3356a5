/*
 * Takes and compares snapshots of the icons shown by the map bean's child components, so that
 * callers can tell when a cached icon array is stale.
 */
package nl.ixvodex.geomap;

import java.awt.Component;

import javax.swing.Icon;

import nl.ixvodex.util.IconProvider;

public final class MapBeanUtils {
	private MapBeanUtils() {
	}

	public static boolean isIconDirty(Icon[] icons, BufferedMapBeanx beanx) {
		// A different component count makes the snapshot stale at once. Otherwise each
		// IconProvider's current icon is compared by reference with the stored one.
		if (beanx.getComponentCount() != icons.length) return true;
		for (int i = beanx.getComponentCount() - 1; i >= 0; i--) {
			Component component = beanx.getComponent(i);
			if (component instanceof IconProvider) {
				IconProvider iconProvider = (IconProvider) component;
				if (icons[i] != iconProvider.getIcon()) return true;
			}
		}
		return false;
	}

	public static Icon[] getIcons(BufferedMapBeanx beanx) {
		// Slots for components that are not IconProvider stay null, so the indexes line up with
		// getComponent(i).
		Icon[] icons = new Icon[beanx.getComponentCount()];
		for (int i = beanx.getComponentCount() - 1; i >= 0; i--) {
			Component component = beanx.getComponent(i);
			if (component instanceof IconProvider) {
				IconProvider iconProvider = (IconProvider) component;
				icons[i] = iconProvider.getIcon();
			}
		}
		return icons;
	}
}
