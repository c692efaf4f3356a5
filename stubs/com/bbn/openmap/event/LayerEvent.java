package com.bbn.openmap.event;

import com.bbn.openmap.Layer;

public class LayerEvent {

	public static int REPLACE = 0;

	public LayerEvent(Object p0, int p1, Layer[] p2) {
		throw new UnsupportedOperationException("GAP");
	}
}
