package nl.ixvodex.geomap;

import nl.ixvodex.util.Clasz;

/**
 * A named group of layers in the legend; groups may nest, the legend tree shows one node per group
 * under its parent group.
 */
public class LayerGroup {

	public static final Clasz<LayerGroup> clasz = Clasz.get(LayerGroup.class);

	private final String name;
	/**
	 * Set at creation, so a group never changes parent.
	 */
	private final LayerGroup parent;

	/**
	 * @param parent the enclosing group, or null for a group at the top of the legend
	 */
	public LayerGroup(String name, LayerGroup parent) {
		this.name = name;
		this.parent = parent;
	}

	public LayerGroup getParent() {
		return parent;
	}

	/**
	 * The legend tree shows the group by this text.
	 */
	@Override
	public String toString() {
		return name;
	}
}
