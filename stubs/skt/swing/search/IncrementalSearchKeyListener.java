package skt.swing.search;

import java.awt.event.KeyAdapter;

public class IncrementalSearchKeyListener extends KeyAdapter {

	public IncrementalSearchKeyListener(FindAction p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
