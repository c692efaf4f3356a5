package nl.ixvodex.util.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class MousePressedAdapter extends MouseAdapter {

	public MousePressedAdapter(java.util.function.Consumer<MouseEvent> p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
