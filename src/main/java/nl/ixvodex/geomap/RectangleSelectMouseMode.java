/*
 * Draws a selection rectangle on the map. While a start point is set and a non-right button drags
 * on a map bean, it passes the map a closed rectangle spanning the start point and the pointer,
 * and releasing the button clears both points.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.MapBean;
import com.bbn.openmap.event.NavMouseMode;

import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class RectangleSelectMouseMode extends NavMouseMode
{
    private static final String modeDesc = "RectangleSelect";
    private static final Cursor RECTANGLE_SELECT_CURSOR;
    /**
     * Custom cursors cannot be created in a headless environment, so the cursor is null there.
     */
    static
    {
        if(GraphicsEnvironment.isHeadless())
            RECTANGLE_SELECT_CURSOR = null;
        else
            RECTANGLE_SELECT_CURSOR = Toolkit.getDefaultToolkit().createCustomCursor(
                 Toolkit.getDefaultToolkit().createImage(MapBeanToolBar.class.getResource("icons/rectangle_select_cursor.gif")),
                 new Point(16,16), "rectangle_select_cursor");
    }

    public RectangleSelectMouseMode()
    {
        setModeCursor(RECTANGLE_SELECT_CURSOR);
    }

    public void mouseReleased(MouseEvent ev)
    {
        point1 = null;
        point2 = null;
    }

    public void mouseDragged(MouseEvent ev)
    {
        if(SwingUtilities.isRightMouseButton(ev))
            return;

        Object object = ev.getSource();
        if(!(object instanceof MapBean))
            return;

        // Drags without a stored start point are ignored.
        if (point1==null)
            return;

        point2 = ev.getPoint();
        BufferedMapBeanx map = (BufferedMapBeanx) object;
        map.setRectangleSelectionPolygon(getRectangleSelectionPolygon());
    }

    private Polygon getRectangleSelectionPolygon()
    {
        final int x1 = Math.min(point1.x,point2.x);
        final int y1 = Math.min(point1.y,point2.y);
        final int x2 = Math.max(point1.x,point2.x);
        final int y2 = Math.max(point1.y,point2.y);
        // The fifth point closes the outline; e.g. a drag from (10,20) to (4,30) gives corners
        // spanning x 4..10 and y 20..30.
        return new Polygon(new int[] {x1,x1,x2,x2,x1},new int[] {y1,y2,y2,y1,y1},5);
    }

    public String getID()
    {
        return modeDesc;
    }
}
