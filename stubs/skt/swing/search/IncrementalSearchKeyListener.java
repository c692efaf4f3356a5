// Small stand-in for the part of the Swing incremental-search add-on that geomap calls.
package skt.swing.search;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Collects the characters typed into a tree or combo box and moves its selection to the first row matching them.
 * A pause of a second starts a new search.
 */
public class IncrementalSearchKeyListener extends KeyAdapter {

	private static final long RESTART_MILLIS = 1000;

	private final FindAction findAction;
	private final StringBuilder typed = new StringBuilder();
	private long lastKeyMillis = 0;

	public IncrementalSearchKeyListener(FindAction findAction) {
		this.findAction = findAction;
	}

	@Override
	public void keyTyped(KeyEvent e) {
		char c = e.getKeyChar();
		if (c == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(c)) return;
		if (e.isControlDown() || e.isAltDown() || e.isMetaDown()) return;
		if (e.getWhen() - lastKeyMillis > RESTART_MILLIS) typed.setLength(0);
		lastKeyMillis = e.getWhen();
		// A leading space is left to the component, e.g. to tick a check box.
		if (typed.length() == 0 && c == ' ') return;
		typed.append(c);
		if (findAction.select(e.getComponent(), typed.toString())) e.consume();
	}
}
