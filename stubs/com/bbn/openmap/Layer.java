package com.bbn.openmap;

import com.bbn.openmap.event.ProjectionListener;
import java.util.Properties;
import javax.swing.JComponent;

public abstract class Layer extends JComponent implements ProjectionListener {

	public String markerName;

	public Layer() {
		throw new UnsupportedOperationException("GAP");
	}

	public String getMarker() {
		throw new UnsupportedOperationException("GAP");
	}

	public void setProperties(String p0, Properties p1) {
		throw new UnsupportedOperationException("GAP");
	}
}
