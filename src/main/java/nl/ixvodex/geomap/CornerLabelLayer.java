/*
 * Draws text labels stacked in one corner of the map, each line on a translucent white box. paint
 * refreshes the cached map width and height from projection, then drawLabels walks the labels,
 * drawLabel wraps and splits each into lines, and drawLine places each line from its corner. The
 * dy offset from the corner edge is threaded through all three and grows with every line and
 * label.
 */
package nl.ixvodex.geomap;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Corner;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.swing.SwingUtils;

/**
 * Allows placement of labels in a corner.
 */
public class CornerLabelLayer extends JComponentsLayer
{
	/**
	 * Pixel gaps between the text boxes and the map edges.
	 */
	private static final int xMargin = 18;
	private static final int yMargin = 15;

	/**
	 * Null or empty means paint draws nothing.
	 */
	private String[] labels = null;
	private Corner position = Corner.BOTTOM_RIGHT;
	private int parentWidth = 0;
	private int parentHeight = 0;

	public void setLabel(final String label)
	{
		if (label == null)
		{
			this.labels = null;
		}
		else
		{
			this.labels = new String[]{label};
		}
	}

	public void setLabels(final String[] labels)
	{
		if (labels == null)
		{
			this.labels = null;
		}
		else
		{
			this.labels = Clasz.strings.copyOfArray(labels);
		}
	}

	@Override public void paint(final Graphics2D g2, final boolean drawBackground, final boolean drawForeground)
	{
		if (!drawForeground) return;
		if (labels == null || labels.length == 0) return;
		SwingUtils.setDefaultTextRenderingHints(g2);
		final Font font = SwingUtils.getScaledFont(Font.BOLD, 10f);
		g2.setStroke(SwingUtils.DEFAULT_STROKE);
		g2.setFont(font);
		// The width is refreshed for every corner, since labels wrap at half of it; the height only
		// for the bottom corners.
		if (position != null)
		{
			final int width = projection.getWidth();
			final int height = projection.getHeight();
			parentWidth = width;
			if (position == Corner.BOTTOM_LEFT && parentHeight != height)
			{
				parentHeight = height;
			}
			else if (position == Corner.TOP_RIGHT && parentWidth != width)
			{
				parentWidth = width;
			}
			else if (position == Corner.BOTTOM_RIGHT && (parentHeight != height || parentWidth != width))
			{
				parentHeight = height;
				parentWidth = width;
			}
		}
		drawLabels(g2);
		// The superclass always gets a background-only pass, whatever flags were given here.
		super.paint(g2, true, false);
	}

	private void drawLabels(final Graphics g)
	{
		final FontMetrics fontMetrics = g.getFontMetrics();
		int dy = 0;
		if (position == Corner.TOP_LEFT || position == Corner.TOP_RIGHT)
		{
			for (final String label : labels)
			{
				dy = drawLabel(g, fontMetrics, dy, label);
			}
		}
		else
		{
			// Bottom corners stack upward from the edge, so walking the labels backwards keeps the
			// first label on top.
			for (int i = labels.length - 1; i >= 0; i--)
			{
				dy = drawLabel(g, fontMetrics, dy, labels[i]);
			}
		}
	}

	private int drawLabel(final Graphics g, final FontMetrics fontMetrics, int dy, String label)
	{
		final Rectangle2D stringBounds = fontMetrics.getStringBounds(label, g);
		final int labelWidth = parentWidth / 2 - xMargin;
		// Text wider than half the map minus xMargin wraps at a character count scaled by that
		// ratio: width 400 gives a limit of 182, so a 40-character label measuring 260 pixels
		// breaks every 28 characters. Below 36 pixels of width the limit is not positive and
		// nothing wraps.
		if (labelWidth > 0 && stringBounds.getWidth() > labelWidth)
		{
			label = TextUtils.addLineBreaks(label, (int)(label.length() * labelWidth / stringBounds.getWidth()));
		}
		// Newlines from the caller or from wrapping both give separate lines.
		final String[] substrings = TextUtils.split(label, '\n');
		if (substrings.length == 0) return dy;
		if (position == Corner.TOP_LEFT || position == Corner.TOP_RIGHT)
		{
			for (final String substring : substrings)
			{
				dy = drawLine(g, fontMetrics, dy, substring);
			}
		}
		else
		{
			for (int j = substrings.length - 1; j >= 0; j--)
			{
				dy = drawLine(g, fontMetrics, dy, substrings[j]);
			}
		}
		// A 4-pixel gap separates consecutive labels.
		dy += 4;
		return dy;
	}

	private int drawLine(final Graphics g,final FontMetrics fontMetrics, final int dy, final String text)
	{
		final Rectangle2D stringBounds = fontMetrics.getStringBounds(text, g);
		final int textWidth = (int)stringBounds.getWidth();
		final int textHeight = (int)stringBounds.getHeight();
		int x, y;
		switch (position)
		{
			case TOP_LEFT:
				x = xMargin;
				y = yMargin + dy;
				break;
			case BOTTOM_LEFT:
				x = xMargin;
				// y is the top of the text box; at the bottom it moves up by dy for the lines
				// already drawn.
				y = parentHeight - textHeight - yMargin - dy;
				break;
			case TOP_RIGHT:
				x = parentWidth - textWidth - xMargin;
				y = yMargin + dy;
				break;
			case BOTTOM_RIGHT:
				x = parentWidth - textWidth - xMargin;
				y = parentHeight - textHeight - yMargin - dy;
				break;
			default:
				// Any other Corner value is rejected.
				throw new RuntimeException();
		}
		paint(g, fontMetrics, text, x, y, textWidth, textHeight, Color.BLACK);
		return dy + textHeight;
	}

	private static void paint(final Graphics g, final FontMetrics fontMetrics, final String text, final int x, final int y, final int textWidth, final int textHeight, final Color color)
	{
		// White at alpha 0x78 (120 of 255) behind the text.
		g.setColor(new Color(0x78FFFFFF, true));
		g.fillRect(x, y, textWidth, textHeight);
		g.setColor(color);
		// The baseline sits the maximum descent above the box bottom, so descenders stay inside
		// the box.
		g.drawString(text, x , y + textHeight - fontMetrics.getMaxDescent());
	}

	public void setPosition(final Corner position)
	{
		Arguments.require.notNull(position);
		this.position = position;
	}
}
