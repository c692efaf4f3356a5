package nl.ixvodex.util.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

/**
 * A mouse listener that passes only mousePressed events on to a lambda.
 */
public class MousePressedAdapter extends MouseAdapter {

	private final Consumer<MouseEvent> listener;

	/**
	 * Only presses reach the lambda; MouseAdapter's empty methods drop the rest.
	 */
	public MousePressedAdapter(Consumer<MouseEvent> listener) {
		this.listener = listener;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		listener.accept(e);
	}
}
