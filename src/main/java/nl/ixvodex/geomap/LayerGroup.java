package nl.ixvodex.geomap;

import nl.ixvodex.util.Clasz;

public class LayerGroup {

	public static Clasz<LayerGroup> clasz = null;

	public LayerGroup getParent() {
		throw new UnsupportedOperationException("GAP");
	}
}
