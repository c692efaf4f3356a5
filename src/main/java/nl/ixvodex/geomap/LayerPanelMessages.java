/*
 * Looks up localized layer panel texts from a UTF-8 properties bundle loaded once for the default
 * locale.
 */
package nl.ixvodex.geomap;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import nl.ixvodex.util.Utf8EncodedPropertiesResourceLoader;

import org.jetbrains.annotations.PropertyKey;

public final class LayerPanelMessages
{
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("nl.ixvodex.geomap.LayerPanel", Locale.getDefault(), Utf8EncodedPropertiesResourceLoader.INSTANCE);

	private LayerPanelMessages()
	{
	}

	public static String get(@PropertyKey(resourceBundle = "nl.ixvodex.geomap.LayerPanel") final String key)
	{
		try
		{
			return BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing key returns the key itself, so the UI shows the raw key instead of
			// failing.
			return key;
		}
	}
}
