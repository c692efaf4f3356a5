package nl.ixvodex.util.swing;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A popup menu with one-call item adding, by default numbered 1, 2, ... as keyboard mnemonics, that can
 * serve as the context menu of its invoker.
 */
public class JPopupMenuPlus extends JPopupMenu {

	private static final String SHOW_ACTION = "showJPopupMenuPlus";

	private boolean textPrefixedWithNumber = true;
	/**
	 * Null opens the keyboard menu at the invoker's top left corner.
	 */
	private Point popupLocation = null;

	public JPopupMenuPlus() {
	}

	/**
	 * Adds a check box item.
	 */
	public void add(String text, boolean selected, ActionListener listener) {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem();
		item.setSelected(selected);
		addItem(item, text, listener);
	}

	public void add(String text, ActionListener listener) {
		addItem(new JMenuItem(), text, listener);
	}

	/**
	 * Makes this the context menu of the invoker (set before): a right click shows it at the mouse,
	 * Shift+F10 or the context menu key at the popup location. A later menu registered for the same
	 * invoker replaces this one. Empty menus are not shown.
	 */
	public void registerAsContextMenu() {
		// The invoker must be set before and be a JComponent, or this throws.
		JComponent invoker = (JComponent) getInvoker();
		// The client property marks the invoker as prepared, so registering again only swaps the
		// menu and adds no second listener.
		if (invoker.getClientProperty(JPopupMenuPlus.class) == null) {
			invoker.addMouseListener(new MouseClickedAdapter(JPopupMenuPlus::invokerMouseClicked));
			invoker.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_DOWN_MASK), SHOW_ACTION);
			invoker.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTEXT_MENU, 0), SHOW_ACTION);
			invoker.getActionMap().put(SHOW_ACTION, new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Looked up when the key is pressed, so a later registered menu is the one
					// shown.
					JPopupMenuPlus menu = getRegisteredMenu((Component) e.getSource());
					if (menu == null) return;
					Point p = menu.popupLocation != null ? menu.popupLocation : new Point(0, 0);
					menu.showIfNotEmpty(p.x, p.y);
				}
			});
		}
		invoker.putClientProperty(JPopupMenuPlus.class, this);
	}

	/**
	 * Where the menu opens when shown from the keyboard, in the invoker's coordinates.
	 */
	public void setPopupLocation(int x, int y) {
		popupLocation = new Point(x, y);
	}

	/**
	 * Whether items added after this get a number before their text (default true).
	 */
	public void setTextPrefixedWithNumber(boolean textPrefixedWithNumber) {
		this.textPrefixedWithNumber = textPrefixedWithNumber;
	}

	private void addItem(JMenuItem item, String text, ActionListener listener) {
		// Counts all components, separators too, e.g. the item after two items and a separator
		// gets 4.
		int number = getComponentCount() + 1;
		// Only 1 to 9 have a single digit key; later items keep their plain text.
		if (textPrefixedWithNumber && number <= 9) {
			item.setText(number + " " + text);
			// The digit key codes follow VK_0 in order, so this gives VK_1 to VK_9.
			item.setMnemonic(KeyEvent.VK_0 + number);
		} else {
			item.setText(text);
		}
		item.addActionListener(listener);
		add(item);
	}

	private void showIfNotEmpty(int x, int y) {
		// An empty menu would show as a bare sliver, so nothing is shown.
		if (getComponentCount() == 0) return;
		show(getInvoker(), x, y);
	}

	private static JPopupMenuPlus getRegisteredMenu(Component invoker) {
		return invoker instanceof JComponent ? (JPopupMenuPlus) ((JComponent) invoker).getClientProperty(JPopupMenuPlus.class) : null;
	}

	private static void invokerMouseClicked(MouseEvent e) {
		// Reacts to the click, so the menu opens after the right button is released.
		if (!SwingUtilities.isRightMouseButton(e)) return;
		JPopupMenuPlus menu = getRegisteredMenu(e.getComponent());
		// later, so that other click listeners of the invoker can fill the menu first
		if (menu != null) EventQueue.invokeLater(() -> menu.showIfNotEmpty(e.getX(), e.getY()));
	}
}
