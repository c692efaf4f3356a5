package nl.ixvodex.util.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

/**
 * A mouse listener that passes only mouseReleased events on to a lambda.
 */
public class MouseReleasedAdapter extends MouseAdapter {

	private final Consumer<MouseEvent> listener;

	/**
	 * Only releases reach the lambda; MouseAdapter's empty methods drop all other events.
	 */
	public MouseReleasedAdapter(Consumer<MouseEvent> listener) {
		this.listener = listener;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		listener.accept(e);
	}
}
