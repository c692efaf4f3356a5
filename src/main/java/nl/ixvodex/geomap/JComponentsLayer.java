/*
 * Draws Swing components at map positions. add and clear change a list guarded by its own lock,
 * and projectionChanged stores the projection that both paint methods use to turn each item's
 * lat/lon into a screen point. In the fill pass each visible component is painted, with an
 * optional connector line from its anchor, and its rectangle is reported to the declutterer so
 * later painters avoid it. paintIndexColors fills the same rectangles with one color per item,
 * taken by list position. A projection and a declutterer must be set before a fill pass, since
 * paint uses both without checks.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.Layer;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.proj.Projection;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import nl.ixvodex.fews.common.colors.PredefinedColor;
import nl.ixvodex.util.EditableColor;
import nl.ixvodex.util.ThreadUtils;

public class JComponentsLayer extends Layer implements LayerPainter, IndexColorPainter,DecluttererConsumer {
	/**
	 * One mutable color reused for every item in paintIndexColors; its RGB is overwritten before
	 * each fill.
	 */
	private final EditableColor editableColor = new EditableColor(0);
	private Declutterer declutterer = null;
	@Override
	public void setDeclutterer(final Declutterer declutterer) {
		this.declutterer = declutterer;
	}

	/**
	 * One placed component; a NaN lat makes the offsets absolute screen coordinates instead of
	 * offsets from the projected point.
	 */
	private static class Item{
		double lat;
		double lon;
		private int xOffSet;
		private int yOffSet;
		private JComponent component;
	}


	protected Projection projection=null;
	private final List<Item> items = new ArrayList<Item>();
	
	public JComponentsLayer(){
	}
	
	public void add(double lat,double lon,int xOffSet,int yOffSet, JComponent component) {
		Item item = new Item();
		item.lat = lat;
		item.lon = lon;
		item.xOffSet = xOffSet;
		item.yOffSet = yOffSet;
		item.component = component;
		synchronized (items) {
			items.add(item);
		}
	}
	
	public void clear() {
		synchronized(items) {
			items.clear();
		}
	}
	
	public void projectionChanged(ProjectionEvent e) {
		this.projection = e.getProjection();
	}
	
	@Override
	public void paint(Graphics g) {
		//no op, see paint(Graphics2D g2d, boolean paintFill, boolean paintLine)
	}
	
	@Override
	public void paint(Graphics2D g2d, boolean paintFill,boolean paintLine) {
		// Nothing is painted or marked in the declutterer when paintFill is false.
		if (!paintFill) { return; }
		// One point reused as the output of projection.forward for every item.
		Point p=new Point();
		synchronized (items) {
			for (int i=0;i<items.size();i++) {
				Item item = items.get(i);
				int x;
				int y;
				// Screen-anchored items skip projection and the visibility test, so they are drawn
				// even outside the projected area and never get a connector line.
				if (Double.isNaN(item.lat)) {
					x=item.xOffSet;
					y=item.yOffSet;
				}
				else {
					projection.forward(item.lat, item.lon, p);
					if (!isPointInVisibleArea(p)) {
						continue;
					}
					// Example: an anchor projecting to (100,50) with offset (10,-20) and a 40x30
					// component gives x=110, y=30, and a connector ending at (130,45).
					x=p.x+item.xOffSet;
					y=p.y+item.yOffSet;
				}
				if (paintLine && !Double.isNaN(item.lat)) {
					Color prevColor = g2d.getColor();
					g2d.setColor(PredefinedColor.GRID_DISPLAY_COMPONENT_BORDER.getColor());
					// Connector from the projected anchor to the component centre.
					g2d.drawLine(p.x,p.y,x+item.component.getWidth()/2,y+item.component.getHeight()/2);
					g2d.setColor(prevColor);
				}
				declutterer.markPixelsUsed(x,y ,item.component.getWidth(), item.component.getHeight());
				// The component paints relative to its own origin, so the graphics is shifted to
				// (x,y) and shifted back afterwards.
				g2d.translate(x,y);
				item.component.paint(g2d);
				g2d.translate(-x,-y);
			}
		}
	}
	
	private boolean isPointInVisibleArea(Point p) {
		int x = p.x;
		int y = p.y;
		if (x<0 || x>= this.projection.getWidth()) {
			return false;
		}
		if (y<0 || y>= this.projection.getHeight()) {
			return false;
		}
		return true;
	}

	@Override
	public void paintImmediately(int x, int y, int w, int h) {
		//not required, however compulsory to implement
		
	}

    @Override
	public boolean useForPolygonSelection() {
        return false;
    }

    @Override
	public void paintIndexColors(Graphics2D g2d, int[] colors, int[] colorIndexes) {
		if (colors == null) {
            return;
        }
		
		Point p=new Point();
		synchronized (items) {
			final int size = items.size();
			for (int i=0;i<size;i++) {
				final Item item = items.get(i);
				projection.forward(item.lat, item.lon, p);
				if(!isPointInVisibleArea(p)) {
                    continue;
                }

                // Item i takes colors[i], so the array must hold an entry for each item in list
                // order.
                editableColor.setRGB(colors[i]);
				g2d.setColor(PredefinedColor.DUMMY.getColor());
				g2d.setColor(editableColor);
				g2d.fillRect(p.x+item.xOffSet, p.y+item.yOffSet,item.component.getWidth(),item.component.getHeight());
			
                        ThreadUtils.checkInterrupted();
            }
		}
	}
    @Override
	public int getIndexColorCount() {
        return items.size();
    }
    @Override
	public int getIndexColorsVersion() {
		return 0;
	}
}
