// Small stand-in for the part of the Swing incremental-search add-on that geomap calls.
package skt.swing.search;

import java.awt.Component;
import java.util.Locale;

/** Finds and selects the row of a component whose text matches typed text, ignoring case. */
public abstract class FindAction {

	/** True: the text must start with the typed text; false: it may contain it anywhere. */
	private final boolean matchStart;

	FindAction(boolean matchStart) {
		this.matchStart = matchStart;
	}

	/**
	 * Selects the first matching row at or after the selected one, wrapping round; returns whether one was found.
	 * Components of another kind are left alone.
	 */
	abstract boolean select(Component component, String typed);

	boolean matches(String text, String typed) {
		if (text == null) return false;
		String lowerText = text.toLowerCase(Locale.ROOT);
		String lowerTyped = typed.toLowerCase(Locale.ROOT);
		return matchStart ? lowerText.startsWith(lowerTyped) : lowerText.contains(lowerTyped);
	}
}
