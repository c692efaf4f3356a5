package nl.ixvodex.util;

import java.util.ResourceBundle;

public class Utf8EncodedPropertiesResourceLoader {

	public static ResourceBundle.Control INSTANCE = null;
}
