/*
 * Makes ResourceBundle look up only .properties files and decode them as UTF-8 through a Reader;
 * getBundle takes the shared INSTANCE.
 */
package nl.ixvodex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * A ResourceBundle.Control that loads bundles from .properties files read as UTF-8.
 */
public class Utf8EncodedPropertiesResourceLoader extends ResourceBundle.Control {

	public static final ResourceBundle.Control INSTANCE = new Utf8EncodedPropertiesResourceLoader();

	private Utf8EncodedPropertiesResourceLoader() {
	}

	@Override
	public List<String> getFormats(String baseName) {
		// Leaving out the class format means no ResourceBundle subclasses are searched.
		return FORMAT_PROPERTIES;
	}

	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) throws IOException {
		// For base "msg" and locale nl_NL this looks up msg_nl_NL.properties; returning null lets
		// ResourceBundle try the next candidate.
		URL url = loader.getResource(toResourceName(toBundleName(baseName, locale), "properties"));
		if (url == null)
			return null;
		URLConnection connection = url.openConnection();
		// A reload skips cached content so that edited files are read again.
		connection.setUseCaches(!reload);
		try (InputStream inputStream = connection.getInputStream();
			 Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
			return new PropertyResourceBundle(reader);
		}
	}
}
