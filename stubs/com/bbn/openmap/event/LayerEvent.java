// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap.event;

import com.bbn.openmap.Layer;

import java.util.EventObject;

/** Asks a map to show a new set of layers; the first layer is drawn on top. */
public class LayerEvent extends EventObject {

	/** The layers replace every layer the map had. The only type this stand-in knows. */
	public static final int REPLACE = 0;

	private final transient Layer[] layers;

	public LayerEvent(Object source, int type, Layer[] layers) {
		super(source);
		if (type != REPLACE) throw new IllegalArgumentException("Unsupported layer event type " + type);
		this.layers = layers.clone();
	}

	public Layer[] getLayers() {
		return layers.clone();
	}
}
