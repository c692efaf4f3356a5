package nl.ixvodex.util.swing;

import java.awt.event.ActionListener;

public class ActionListenerDecorator implements ActionListener {

	public ActionListenerDecorator(ActionListener p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void actionPerformed(java.awt.event.ActionEvent p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
