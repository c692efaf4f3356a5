package nl.ixvodex.util.swing;

import javax.swing.JToolTip;

public class HyperlinkToolTip extends JToolTip {

	public HyperlinkToolTip() {
		throw new UnsupportedOperationException("GAP");
	}

	public void dispose() {
		throw new UnsupportedOperationException("GAP");
	}

	public void hideToolTipSoon() {
		throw new UnsupportedOperationException("GAP");
	}
}
