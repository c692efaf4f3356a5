package nl.ixvodex.util.swing;

import java.awt.Component;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A combo box renderer that always shows a fixed text in the box itself, whatever is selected; the
 * drop-down list shows the items.
 */
public class NoSelectionComboBoxRenderer implements ListCellRenderer {

	private final String text;
	private final DefaultListCellRenderer renderer = new DefaultListCellRenderer();

	/**
	 * The text replaces the selected value only in the closed box; the list cells still show their
	 * own items and selection highlight.
	 */
	public NoSelectionComboBoxRenderer(String text) {
		this.text = text;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// index -1 is the box itself
		return renderer.getListCellRendererComponent(list, index == -1 ? text : value, index, isSelected, cellHasFocus);
	}
}
