// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap.gui;

import com.bbn.openmap.Layer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Creates the layers of a map from properties: {@code <prefix>.layers} lists their markers, first on top;
 * {@code <marker>.class} names each layer's class, created with its no-argument constructor and then given the
 * properties; the markers in {@code <prefix>.startUpLayers} are visible, the others not.
 */
public class LayerHandler {

	private final Layer[] layers;

	public LayerHandler(String prefix, Properties properties) {
		String[] markers = split(properties.getProperty(prefix + ".layers", ""));
		List<String> startUpMarkers = Arrays.asList(split(properties.getProperty(prefix + ".startUpLayers", "")));
		layers = new Layer[markers.length];
		for (int i = 0; i < markers.length; i++) {
			layers[i] = createLayer(markers[i], properties);
			layers[i].setVisible(startUpMarkers.contains(markers[i]));
		}
	}

	private static String[] split(String markers) {
		String trimmed = markers.trim();
		return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
	}

	private static Layer createLayer(String marker, Properties properties) {
		String className = properties.getProperty(marker + ".class", null);
		if (className == null) throw new IllegalArgumentException("Missing property " + marker + ".class");
		Layer layer;
		try {
			layer = (Layer) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Can not create layer " + marker + " of class " + className, e);
		}
		layer.setProperties(marker, properties);
		return layer;
	}

	/** All layers, in the order of {@code <prefix>.layers}. */
	public Layer[] getLayers() {
		return layers.clone();
	}

	/** The layers now visible on the map, in the order of {@code <prefix>.layers}. */
	public Layer[] getMapLayers() {
		List<Layer> result = new ArrayList<>(layers.length);
		for (Layer layer : layers)
			if (layer.isVisible()) result.add(layer);
		return result.toArray(new Layer[0]);
	}
}
