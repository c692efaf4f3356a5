package nl.ixvodex.geomap;

/**
 * IconUrlProvider is extension for OMGraphic to change the drawing of the
 * graphic to an custom image.
 */

public interface IconUrlProvider {
	/**
	 * @return the url of the icon or null
	 */
	String getIconUrl();
}
