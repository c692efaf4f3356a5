/*
 * Keeps lines from addLine until clear and draws them in the line pass with the layer's stroke and
 * color. A single line goes through paintShape; several lines are batched into one paintShapes
 * call.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.Layer;
import com.bbn.openmap.event.ProjectionEvent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.ArrayList;

import nl.ixvodex.fews.common.colors.PredefinedColor;
import nl.ixvodex.util.ShapeType;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;

/**
 * Paints lines through a ShapePainter, only in the line pass.
 */
public class LineLayer extends Layer implements LayerPainter,ShapePainterConsumer
{
    /**
     * Default 10-pixel width; it only applies when exactly one line is held.
     */
    private BasicStroke stroke=new BasicStroke(10);
    private Color color=PredefinedColor.POLYGON.getColor();
    private final ArrayList<GeoMultiPoint> list = new ArrayList<GeoMultiPoint>();
    private ShapePainter shapePainter=null;

    public void clear()
    {
        list.clear();
    }

    public void addLine(final GeoMultiPoint geoMultiPoint)
    {
        list.add(geoMultiPoint);
    }

    @Override
    public synchronized void projectionChanged(final ProjectionEvent event)
    {
        // Nothing is cached per projection, so a repaint is all that is needed.
        super.repaint();
    }

    @Override
    public void paint(final Graphics graphics)
    {
        // no op, see paint(Graphics2D g2d, boolean paintFill, boolean paintLine)
    }

    @Override
    public void paintImmediately(final int x, final int y, final int width, final int height)
    {
        // not required, however compulsory to implement
    }

    @Override
    public void paint(final Graphics2D graphics, final boolean paintFill, final boolean paintLine)
    {
        if (!paintLine) return;
        if (shapePainter==null) return;
        if (list.isEmpty()) return;
        // The caller's stroke is saved and restored at the end, so later painters are unaffected
        // by the width set here.
        final Stroke previousStroke = graphics.getStroke();
        graphics.setStroke(stroke);
        if (list.size()==1)
        {
            shapePainter.resetColor();
            shapePainter.paintShape(graphics, null, this, list.get(0), ShapeType.LINE, color.getRGB(), 0, null, 10, 4, 0);
        }
        else
        {
            // With several lines the stroke is fixed at 4 pixels, overriding the configured
            // stroke.
            graphics.setStroke(new BasicStroke(4));
            // The lines are copied to an array and wrapped as WGS 1984 points for a single batched
            // paintShapes call.
            final GeoMultiPoint[] array = list.toArray(new GeoMultiPoint[list.size()]);
            shapePainter.resetColor();
            shapePainter.paintShapes(graphics, this,  new GeoMultiPoints(GeoDatum.WGS_1984, array), ShapeType.LINE, color.getRGB(), 0, null, 4, 0);
        }
        graphics.setStroke(previousStroke);
    }

    @Override
    public void setShapePainter(final ShapePainter shapePainter)
    {
        this.shapePainter=shapePainter;
    }
    
    public BasicStroke getStroke()
    {
        return stroke;
    }

    public void setStroke(BasicStroke stroke)
    {
        this.stroke=stroke;
    }

    public void setColor(final Color color)
    {
        this.color=color;
    }
}
