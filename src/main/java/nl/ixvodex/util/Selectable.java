package nl.ixvodex.util;

/**
 * An object that the user can select or deselect, e.g. a layer in a layer list.
 */
public interface Selectable {

	boolean isSelected();

	void setSelected(boolean selected);
}
