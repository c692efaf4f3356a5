/*
 * Looks up the localized toolbar texts in the nl.ixvodex.geomap.MapBeanToolBar bundle for the
 * default locale. The bundle is loaded once, when the class is initialized, through a UTF-8
 * properties loader, and get throws MissingResourceException for keys it does not contain.
 */
package nl.ixvodex.geomap;

import java.util.Locale;
import java.util.ResourceBundle;

import nl.ixvodex.util.Utf8EncodedPropertiesResourceLoader;

import org.jetbrains.annotations.PropertyKey;

public final class MapBeanToolBarMessages {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(
			"nl.ixvodex.geomap.MapBeanToolBar", Locale.getDefault(), Utf8EncodedPropertiesResourceLoader.INSTANCE);

	private MapBeanToolBarMessages() {
	}

	public static String get(@PropertyKey(resourceBundle = "nl.ixvodex.geomap.MapBeanToolBar") String key) {
		return BUNDLE.getString(key);
	}
}
