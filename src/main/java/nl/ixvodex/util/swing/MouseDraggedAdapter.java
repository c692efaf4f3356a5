package nl.ixvodex.util.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

/**
 * A mouse listener that passes only mouseDragged events on to a lambda.
 */
public class MouseDraggedAdapter extends MouseAdapter {

	private final Consumer<MouseEvent> listener;

	/**
	 * Only drags reach the lambda; register it as a motion listener.
	 */
	public MouseDraggedAdapter(Consumer<MouseEvent> listener) {
		this.listener = listener;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		listener.accept(e);
	}
}
