// Small stand-in for the part of the Swing incremental-search add-on that geomap calls.
package skt.swing.search;

import java.awt.Component;

import javax.swing.JComboBox;

/** Finds an item of a combo box by its text. */
public class ComboFindAction extends FindAction {

	/**
	 * @param matchStart true: an item's text must start with the typed text; false: it may contain it
	 */
	public ComboFindAction(boolean matchStart) {
		super(matchStart);
	}

	@Override
	boolean select(Component component, String typed) {
		if (!(component instanceof JComboBox)) return false;
		JComboBox<?> comboBox = (JComboBox<?>) component;
		int itemCount = comboBox.getItemCount();
		int start = Math.max(comboBox.getSelectedIndex(), 0);
		for (int i = 0; i < itemCount; i++) {
			int index = (start + i) % itemCount;
			if (!matches(String.valueOf(comboBox.getItemAt(index)), typed)) continue;
			if (index != comboBox.getSelectedIndex()) comboBox.setSelectedIndex(index);
			return true;
		}
		return false;
	}
}
