package nl.ixvodex.util.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

/**
 * A mouse listener that passes only mouseMoved events on to a lambda.
 */
public class MouseMovedAdapter extends MouseAdapter {

	private final Consumer<MouseEvent> listener;

	/**
	 * Only moves reach the lambda; register it as a motion listener.
	 */
	public MouseMovedAdapter(Consumer<MouseEvent> listener) {
		this.listener = listener;
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		listener.accept(e);
	}
}
