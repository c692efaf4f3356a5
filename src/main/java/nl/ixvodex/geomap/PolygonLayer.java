/*
 * Keeps a list of polygons and draws them with a ShapePainter that is supplied by the caller.
 * Drawing happens only through the LayerPainter paint(Graphics2D, boolean, boolean) method. The
 * standard Layer paint and paintImmediately overrides are empty, so the component draws nothing by
 * itself.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.Layer;
import com.bbn.openmap.event.ProjectionEvent;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import nl.ixvodex.fews.common.colors.PredefinedColor;
import nl.ixvodex.util.ShapeType;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;

public class PolygonLayer extends Layer implements LayerPainter, ShapePainterConsumer {

    private Color                    color = PredefinedColor.POLYGON.getColor();
    private final ArrayList<GeoMultiPoint>   list = new ArrayList<GeoMultiPoint>();
    private ShapePainter             shapePainter  = null;

    public void clear() { list.clear();}

    public void addPolygon(GeoMultiPoint shape) { this.list.add(shape);}

    public synchronized void projectionChanged(ProjectionEvent e) { super.repaint(); }

    public void paint(Graphics2D g, boolean paintFill, boolean paintLine) {
        // Nothing is drawn outside fill passes or before a painter has been set.
        if (!paintFill) return;
        if (shapePainter == null) return;
        if (list.isEmpty()) return;
        // A single polygon goes to paintShape. Two or more are bundled into one WGS 1984
        // GeoMultiPoints and sent to paintShapes.
        if (list.size() == 1) {
            // The painter's color is reset before each draw, and this layer's color is passed in
            // as its RGB value.
            shapePainter.resetColor();
            shapePainter.paintShape(g, null, this, list.get(0), ShapeType.POLYGON, 0, color.getRGB(), null, 10, 4, 0);
        } else {
            GeoMultiPoint[] shapes = list.toArray(new GeoMultiPoint[list.size()]);
            shapePainter.resetColor();
            shapePainter.paintShapes(g, this, new GeoMultiPoints(GeoDatum.WGS_1984, shapes), ShapeType.POLYGON, 0, color.getRGB(), null, 4, 0);
        }
    }

    public void setColor(Color color) { this.color = color; }

    public void paint(Graphics graphics) {}
    public void paintImmediately(int x, int y, int width, int height) {}

    public void setShapePainter(ShapePainter shapePainter) { this.shapePainter = shapePainter; }

}
