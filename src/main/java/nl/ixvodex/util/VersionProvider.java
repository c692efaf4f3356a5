package nl.ixvodex.util;

/**
 * Something whose version number changes whenever its content changes.
 */
public interface VersionProvider {

	/**
	 * Comparing versions detects changes without comparing the content itself.
	 */
	int getVersion();
}
