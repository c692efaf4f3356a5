package nl.ixvodex.util.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

/**
 * A mouse listener that passes only mouseExited events on to a lambda.
 */
public class MouseExitedAdapter extends MouseAdapter {

	private final Consumer<MouseEvent> listener;

	/**
	 * Only exits reach the lambda; MouseAdapter's empty methods drop the rest.
	 */
	public MouseExitedAdapter(Consumer<MouseEvent> listener) {
		this.listener = listener;
	}

	@Override
	public void mouseExited(MouseEvent e) {
		listener.accept(e);
	}
}
