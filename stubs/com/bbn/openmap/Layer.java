// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap;

import com.bbn.openmap.event.ProjectionListener;

import java.util.Properties;

import javax.swing.JComponent;

/**
 * A layer of a map: a component covering the whole map that is told of every projection change. Layers built
 * from properties know their marker, the prefix of their property keys.
 */
public abstract class Layer extends JComponent implements ProjectionListener {

	/** The prefix of the layer's property keys, or null. */
	protected String markerName;

	public Layer() {
	}

	public String getMarker() {
		return markerName;
	}

	/** Stores the marker and takes {@code <marker>.prettyName}, when present, as the layer's name. */
	public void setProperties(String marker, Properties properties) {
		markerName = marker;
		String prettyName = properties.getProperty(marker + ".prettyName", null);
		if (prettyName != null) setName(prettyName);
	}
}
