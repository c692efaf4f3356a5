package nl.ixvodex.util.text;

/**
 * Translates a tag name into the text that replaces the tag.
 */
@FunctionalInterface
public interface Translator {

	/**
	 * The single method lets a lambda or map lookup serve as translator.
	 */
	String translate(String tag);
}
