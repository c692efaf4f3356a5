/*
 * Shows a ClassBreaks as a read-only, two-column JTable inside this panel: a color swatch drawn by
 * ColorCellRenderer and a text column with each class's label or lower bound. setClassBreaks
 * installs a new anonymous model that reads the classBreaks and inverted fields on every cell
 * request, so setInverted only has to fire a data-changed event.
 */
package nl.ixvodex.geomap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseListener;
import java.text.NumberFormat;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import nl.ixvodex.util.swing.SwingUtils;

public class ClassBreakLegendBean extends JPanel
{
	private final JTable table = new JTable();
	private final BorderLayout borderLayout = new BorderLayout(); 

	private ClassBreaks classBreaks = null;
	/**
	 * When true, table row r shows class r, so the lowest threshold is on top; when false, row 0
	 * shows the last class.
	 */
	private boolean inverted = true;


	public void setInverted(final boolean inverted)
	{
		this.inverted = inverted;
		((AbstractTableModel) table.getModel()).fireTableDataChanged();
	}

	public void setClassBreaks(final ClassBreaks classBreaks)
	{
		setClassBreaks(classBreaks, false);
	}

	public void setClassBreaks(final ClassBreaks classBreaks, final boolean transparentTable)
	{
		// The same instance is ignored, so passing it again with another transparentTable value
		// changes nothing.
		if (this.classBreaks  == classBreaks) return;
		this.classBreaks  = classBreaks;
		
		initTable(transparentTable);
		setLayout(borderLayout);
		setCursor(null);
		add(table, BorderLayout.CENTER);
	}

	private void initTable(final boolean transparentTable)
	{
		// Only turns opacity off; a later call with false does not turn it back on.
		if (transparentTable) table.setOpaque(false);
		final NumberFormat numberFormat = NumberFormat.getInstance();
		table.setModel(new AbstractTableModel()
		{
			public int getRowCount() {
				// A null ClassBreaks gives an empty table, so no cell values are requested.
				if (classBreaks == null) return 0;
				return classBreaks.size();
			}
			public int getColumnCount()
			{
				return 2;
			}
			public Object getValueAt(final int row, final int column)
			{
				// Example with 4 classes and inverted false: row 0 maps to class 3 and row 3 to
				// class 0.
				final int rowIndex = inverted ? row : classBreaks.size() - 1 - row;
				switch (column)
				{
				case 0:
					// rowIndex is an int, so this calls the index overload of getRgbColor, not the
					// value lookup; Color(int) drops alpha, so the swatch is opaque.
					return new Color(classBreaks.getRgbColor(rowIndex));
				case 1:
					final String label = classBreaks.getLabel(rowIndex);
					if (label != null) return label;
					// Without a label the text is the lower bound in the default locale, e.g. 2.5
					// with unit mm gives ">= 2.5 mm" in an English locale.
					String text = ">= " + numberFormat.format(classBreaks.getLowerValue(rowIndex));
					if (classBreaks.isUnitVisible() && classBreaks.getUnit() != null)
					{
						text += " " + classBreaks.getUnit();
					}
					return text;
				default:
					return null;
				}
			}
			public boolean isCellEditable(final int row, final int column)
			{
				return false;
			}
		});
		final TableColumn column = table.getColumnModel().getColumn(0);
		column.setCellRenderer(new ColorCellRenderer());
		column.setMaxWidth(SwingUtils.scale(50));
		table.setRowHeight(SwingUtils.scale(15));
	}

	public void registerMouseListenerWithInternalTable(final MouseListener mouseListener)
	{
		table.addMouseListener(mouseListener);
	}

	private final EventListenerList listeners = new EventListenerList();

	public void addChangeListener(final ChangeListener listener)
	{
		listeners.add(ChangeListener.class, listener);
	}

	public void removeChangeListener(final ChangeListener listener)
	{
		listeners.remove(ChangeListener.class, listener);
	}

	public ClassBreaks getClassBreaks() {return classBreaks;}
	public boolean isInverted() {return inverted;}
}
