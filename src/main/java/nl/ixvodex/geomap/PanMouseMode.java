/*
 * Pans the map by dragging. On the first drag event, the pressed pixel and its lat/lon are stored.
 * On each later drag event, the center shifts by the lat/lon gap between that start point and the
 * point now under the cursor. Releasing the button clears the state for the next drag.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.MapBean;
import com.bbn.openmap.event.NavMouseMode;
import com.bbn.openmap.proj.Projection;

import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

public class PanMouseMode  extends NavMouseMode {

    private LatLonPoint   startMousePoint = null;

    private final static String modeDesc = "Pan";

    /**
     * No cursor image is created in a headless environment. The hotspot is set at the image's
     * middle pixel (16, 16).
     */
    private static final Cursor PAN_CURSOR = GraphicsEnvironment.isHeadless() ? null :
            Toolkit.getDefaultToolkit().createCustomCursor(
                    Toolkit.getDefaultToolkit().createImage(MapBeanToolBar.class.getResource("icons/pan_cursor.gif")),
                    new Point(16, 16), "pan_cursor");

    public PanMouseMode () {
        setModeCursor(PAN_CURSOR);
    }

    /**
     * Resets the drag state when the mouse button is released.
     *
     * @param e MouseEvent
     */
    public void mouseReleased(MouseEvent e) {
        point1 = null;
        point2 = null;
        startMousePoint = null;
    }

    /**
     * Drags the map background taking care of real geographic coordinates
     *
     * @param e MouseEvent
     */
    public void mouseDragged(MouseEvent e) {
        Object obj = e.getSource();
        if (!(e.getSource() instanceof MapBean))
            return;


        if (point1 == null)
            point1 = e.getPoint();

        BufferedMapBeanx mapBean = (BufferedMapBeanx) obj;
        Projection p = mapBean.getProjection();

        if (startMousePoint == null)
            startMousePoint = p.inverse(point1);

        point2 = e.getPoint();
        LatLonPoint newMousePoint = p.inverse(point2);

        // For example, a start latitude of 52.0 and a current latitude of 51.9 give a latdiff of
        // 0.1. The center then moves north by 0.1, so the map follows the cursor down.
        double latdiff = startMousePoint.getLatitude() - newMousePoint.getLatitude();
        double londiff = startMousePoint.getLongitude() - newMousePoint.getLongitude();

        LatLonPoint ll = p.getCenter();
        ll.setLatitude(ll.getLatitude() + latdiff);
        ll.setLongitude(ll.getLongitude() + londiff);
        mapBean.setCenter(ll);
        // Asks the map bean to repaint after setCenter.
        mapBean.setRequestPaint(true);
    }

    public String getID() {
        return modeDesc;
    }
}
