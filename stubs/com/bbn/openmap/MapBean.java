// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap;

import com.bbn.openmap.event.LayerEvent;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.event.ProjectionListener;
import com.bbn.openmap.proj.Mercator;
import com.bbn.openmap.proj.Proj;
import com.bbn.openmap.proj.Projection;

import java.awt.Component;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

/**
 * A map: holds its layers as child components, the first on top, each sized like the map, and tells them and
 * its projection listeners whenever its projection changes.
 */
public class MapBean extends JComponent {

	/** Set by applications that want no copyright notice; this stand-in never shows one. */
	public static boolean suppressCopyright = false;

	/** A scale showing the whole world in about 1500 pixels. */
	private static final double DEFAULT_SCALE = 1.0e8;

	/** The projection of the map; its size is kept equal to the map's by subclasses. */
	protected Proj projection = new Mercator(new LatLonPoint(), DEFAULT_SCALE, 0, 0);

	private final List<ProjectionListener> projectionListeners = new CopyOnWriteArrayList<>();

	/** True while setSize runs, so the setBounds it leads to only resizes. */
	private boolean resizing = false;

	public Projection getProjection() {
		return projection;
	}

	public void setProjection(Projection projection) {
		this.projection = (Proj) projection;
		fireProjectionChanged();
	}

	public LatLonPoint getCenter() {
		return projection.getCenter();
	}

	public void setCenter(LatLonPoint center) {
		projection.setCenter(center);
		fireProjectionChanged();
	}

	public void setCenter(double lat, double lon) {
		projection.setCenter(lat, lon);
		fireProjectionChanged();
	}

	public void setScale(double scale) {
		projection.setScale(scale);
		fireProjectionChanged();
	}

	/** The listener is told the current projection at once. */
	public void addProjectionListener(ProjectionListener listener) {
		if (!projectionListeners.contains(listener)) projectionListeners.add(listener);
		listener.projectionChanged(createProjectionEvent());
	}

	public void removeProjectionListener(ProjectionListener listener) {
		projectionListeners.remove(listener);
	}

	/** Tells the layers and then the projection listeners the current projection. */
	protected void fireProjectionChanged() {
		ProjectionEvent event = createProjectionEvent();
		for (Component component : getComponents())
			if (component instanceof ProjectionListener) ((ProjectionListener) component).projectionChanged(event);
		for (ProjectionListener listener : projectionListeners)
			listener.projectionChanged(event);
	}

	/** Each event carries its own copy, so listeners keep the projection as it was when they were told. */
	private ProjectionEvent createProjectionEvent() {
		return new ProjectionEvent(this, projection.makeClone());
	}

	/** Replaces the layers by those of the event, the first on top. */
	public void setLayers(LayerEvent event) {
		for (int i = getComponentCount() - 1; i >= 0; i--)
			remove(i);
		for (Layer layer : event.getLayers())
			add(layer);
		repaint();
	}

	/** A new layer is sized like the map and told the current projection. */
	@Override
	protected void addImpl(Component component, Object constraints, int index) {
		super.addImpl(component, constraints, index);
		component.setBounds(0, 0, getWidth(), getHeight());
		if (component instanceof ProjectionListener)
			((ProjectionListener) component).projectionChanged(createProjectionEvent());
	}

	/** Changes of size made through setBounds, as layout managers do, go through {@link #setSize(int, int)}. */
	@Override
	public void setBounds(int x, int y, int width, int height) {
		if (resizing || (width == getWidth() && height == getHeight())) {
			super.setBounds(x, y, width, height);
			return;
		}
		super.setBounds(x, y, getWidth(), getHeight());
		setSize(width, height);
	}

	/** Sizes the map and its layers. */
	@Override
	public void setSize(int width, int height) {
		resizing = true;
		try {
			super.setSize(width, height);
		} finally {
			resizing = false;
		}
		for (Component component : getComponents())
			component.setBounds(0, 0, width, height);
	}
}
