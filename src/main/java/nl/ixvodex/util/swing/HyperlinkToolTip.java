package nl.ixvodex.util.swing;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.net.URI;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JToolTip;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.basic.BasicHTML;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A tool tip whose HTML links can be clicked (they open in the browser). hideToolTipSoon hides it after a
 * second unless the mouse is on it, so the mouse can still move into the tip to click a link.
 */
public class HyperlinkToolTip extends JToolTip {

	private static final Logger log = LogManager.getLogger();
	private static final int HIDE_DELAY_MILLIS = 1000;

	private final JEditorPane editorPane = new JEditorPane();
	private final HyperlinkListener hyperlinkListener = HyperlinkToolTip::hyperlinkUpdate;
	/**
	 * Fires once after the delay, on the event dispatch thread, like any Swing timer.
	 */
	private final Timer hideTimer = new Timer(HIDE_DELAY_MILLIS, e -> hideWhenMouseOutside());

	public HyperlinkToolTip() {
		setLayout(new BorderLayout());
		editorPane.setEditable(false);
		editorPane.setOpaque(false);
		editorPane.setBorder(null);
		// Makes the pane use the font and foreground set in setTipText instead of its own
		// defaults.
		editorPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		editorPane.addHyperlinkListener(hyperlinkListener);
		add(editorPane, BorderLayout.CENTER);
		hideTimer.setRepeats(false);
	}

	/**
	 * Stops the hide timer and the link handling.
	 */
	public void dispose() {
		hideTimer.stop();
		editorPane.removeHyperlinkListener(hyperlinkListener);
	}

	/**
	 * Hides the tip after a short delay, or later when the mouse is on it by then.
	 */
	public void hideToolTipSoon() {
		hideTimer.restart();
	}

	@Override
	public void setTipText(String tipText) {
		super.setTipText(tipText);
		// A new text cancels a pending hide from hideToolTipSoon.
		hideTimer.stop();
		// Only text that Swing treats as HTML is rendered as HTML; other text shows literally,
		// markup characters included.
		editorPane.setContentType(tipText != null && BasicHTML.isHTMLString(tipText) ? "text/html" : "text/plain");
		editorPane.setFont(getFont());
		editorPane.setForeground(getForeground());
		editorPane.setText(tipText);
	}

	@Override
	public Dimension getPreferredSize() {
		// plain text wraps at the editor pane's width, which it also reports as its preferred width: size from the text
		if (!"text/html".equals(editorPane.getContentType())) return super.getPreferredSize();
		Insets insets = getInsets();
		Dimension size = editorPane.getPreferredSize();
		return new Dimension(size.width + insets.left + insets.right, size.height + insets.top + insets.bottom);
	}

	@Override
	protected void paintComponent(Graphics g) {
		// only the background: the editor pane paints the text
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	private void hideWhenMouseOutside() {
		// Counts the mouse over the editor pane child too; while it is on the tip, wait another
		// full delay.
		if (isShowing() && getMousePosition(true) != null) {
			hideTimer.restart();
			return;
		}
		JComponent component = getComponent();
		// a press on the component makes the tool tip manager hide the tip
		if (component != null)
			ToolTipManager.sharedInstance().mousePressed(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 0, 0, 0, false));
		super.setTipText(null);
	}

	private static void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
		try {
			// Falls back to the raw href text when the pane could not resolve it to a URL.
			URI uri = e.getURL() != null ? e.getURL().toURI() : new URI(e.getDescription());
			Desktop.getDesktop().browse(uri);
		} catch (Exception ex) {
			// A link that can't be opened is only logged; the tip stays usable.
			log.warn("Can not open link " + e.getDescription(), ex);
		}
	}
}
