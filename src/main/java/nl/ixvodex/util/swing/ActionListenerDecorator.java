package nl.ixvodex.util.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps an action listener so that an exception it throws is logged instead of reaching the event
 * dispatch thread.
 */
public class ActionListenerDecorator implements ActionListener {

	private static final Logger log = LogManager.getLogger();

	private final ActionListener listener;

	public ActionListenerDecorator(ActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			listener.actionPerformed(e);
		} catch (RuntimeException ex) {
			// Only runtime exceptions are caught, so errors still reach the event dispatch thread.
			// The action command names the failing action in the log.
			log.error("Action " + e.getActionCommand() + " failed", ex);
		}
	}
}
