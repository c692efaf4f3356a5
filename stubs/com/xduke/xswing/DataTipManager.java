package com.xduke.xswing;

import javax.swing.JTree;

public class DataTipManager {

	public static DataTipManager get() {
		throw new UnsupportedOperationException("GAP");
	}

	public void register(JTree p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
