/*
 * Renders a cell as a solid color swatch, reusing one opaque JLabel whose background and
 * foreground both take the cell's color.
 */
package nl.ixvodex.geomap;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class ColorCellRenderer implements TableCellRenderer
{
	private final JLabel label = new JLabel();

	public ColorCellRenderer() { label.setOpaque(true);}

	public Component getTableCellRendererComponent(final JTable table, final Object value,
												   final boolean isSelected, final boolean hasFocus, final int row, final int column)
	{
		final Color color;
		// Any non-Color value must be an Integer RGB, read as opaque; anything else throws.
		if (value instanceof Color) color = (Color) value;
		else color = new Color(((Integer) value).intValue());
		label.setBackground(color);
		label.setForeground(color);
		return label;
	}
}
