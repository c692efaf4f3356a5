package com.bbn.openmap.gui;

import com.bbn.openmap.Layer;
import java.util.Properties;

public class LayerHandler {

	public LayerHandler(String p0, Properties p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public Layer[] getLayers() {
		throw new UnsupportedOperationException("GAP");
	}

	public Layer[] getMapLayers() {
		throw new UnsupportedOperationException("GAP");
	}
}
