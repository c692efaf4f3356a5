/*
 * Mouse mode that builds a freehand lasso path on the map bean while the mouse is dragged.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.event.AbstractMouseMode;

import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;

import javax.swing.SwingUtilities;

/**
 * MouseMode to select items by lasso
 */
public class LassoSelectMouseMode extends AbstractMouseMode
{
    private final static String modeDesc = "LassoSelect";
    /**
     * Hotspot at (16,16); in a headless environment no cursor is made and the mode cursor is null.
     */
    private static final Cursor LASSO_SELECT_CURSOR = GraphicsEnvironment.isHeadless() ? null : Toolkit.getDefaultToolkit().createCustomCursor(Toolkit.getDefaultToolkit().createImage(MapBeanToolBar.class.getResource("icons/lasso_select_cursor.gif")), new Point(16, 16), "lasso_select_cursor");

    public LassoSelectMouseMode() {
        super();
        setModeCursor(LASSO_SELECT_CURSOR);
    }

    @Override
    public void mouseDragged(final MouseEvent e) {
        // Right-button drags are ignored, and drags from any source other than a BufferedMapBeanx
        // leave no trace.
        if (SwingUtilities.isRightMouseButton(e)) return;
        final Object mapWindow = e.getSource();
        if (!(mapWindow instanceof BufferedMapBeanx)) return;
        final Point to = e.getPoint();
        final BufferedMapBeanx mapBean = (BufferedMapBeanx) mapWindow;
        GeneralPath generalPath = mapBean.getLassoSelectionGeneralPath();
        // With no path on the bean, this drag point starts a new path; otherwise it extends the
        // current path by a straight segment. Either way the path is stored back on the bean.
        if (generalPath == null) {
            generalPath = new GeneralPath();
            generalPath.moveTo(to.x, to.y);
        }
        else  {
            generalPath.lineTo(to.x, to.y);
        }
        mapBean.setLassoSelectionGeneralPath(generalPath);
    }

    @Override
    public String getID() {
        return modeDesc;
    }

}
