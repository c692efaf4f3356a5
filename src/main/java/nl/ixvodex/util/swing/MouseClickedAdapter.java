package nl.ixvodex.util.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

/**
 * A mouse listener that passes only mouseClicked events on to a lambda.
 */
public class MouseClickedAdapter extends MouseAdapter {

	private final Consumer<MouseEvent> listener;

	/**
	 * Only clicks reach the lambda; MouseAdapter's empty methods drop the rest.
	 */
	public MouseClickedAdapter(Consumer<MouseEvent> listener) {
		this.listener = listener;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		listener.accept(e);
	}
}
