/*
 * Lets the user zoom a buffered OpenMap map by dragging a rectangle. mousePressed records the
 * start point, mouseDragged updates the end point and shows the rectangle on the map, and
 * mouseReleased decides between zooming to the rectangle and animating to a computed scale; both
 * points are cleared after a completed zoom. Leaving the map clears autoZoom, which stops later
 * releases from zooming.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.MapBean;
import com.bbn.openmap.event.NavMouseMode;
import com.bbn.openmap.omGraphics.OMRect2D;
import com.bbn.openmap.proj.Proj;
import com.bbn.openmap.proj.Projection;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class ZoomMouseMode extends NavMouseMode {
    private final static String modeDesc = "Zoom";
    /**
     * Chooses which drag direction zooms to the rectangle; the other direction animates via
     * animateToProjection.
     */
    private final boolean zoomInByDefault;

    public ZoomMouseMode(boolean zoomInByDefault) {
        super();
        this.zoomInByDefault = zoomInByDefault;
    }

    public String getID() {
        // Appending the flag gives the two modes distinct IDs, Zoomtrue and Zoomfalse.
        return modeDesc + zoomInByDefault;
    }

    public void mousePressed(MouseEvent e) {
        if (e != null && e.getSource() instanceof BufferedMapBeanx) {
            point1 = e.getPoint();
        }
        super.mousePressed(e);
    }

    public void mouseReleased(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)) {
            return;
        }
        point2 = e.getPoint();
        if (point1 == null) {
            return;
        }
        int dx = Math.abs(point2.x - point1.x);
        int dy = Math.abs(point2.y - point1.y);
        // Small drags count as clicks: press (10,10) and release (14,13) give dx 4 and dy 3, so
        // nothing zooms.
        if (dx < 5 && dy < 5) {
            return;
        }
        // A map mouse listener that consumes the release takes precedence over zooming.
        if (mouseSupport.fireMapMouseReleased(e)) {
            return;
        }

        if (!autoZoom) {
            return;
        }

        if (point1 != null) // Means mouse pressed then dragged.
        {
            BufferedMapBeanx map = (BufferedMapBeanx) e.getSource();

            boolean buttonPressedLowerRightOfReleasePoint = (point2.x < point1.x) && (point2.y < point1.y);
            // Dragging up and to the left flips the default: with zoomInByDefault true, a normal
            // drag zooms to the rectangle and a drag from lower right to upper left animates to
            // the computed scale instead.
            if (zoomInByDefault ^ buttonPressedLowerRightOfReleasePoint) {
                map.zoomTo(getZoomRectangle(map));
            } else {
                animateToProjection(map);
            }
        }

        point1 = null;
        point2 = null;
    }

    public void mouseDragged(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)) {
            return;
        }
        if (mouseSupport.fireMapMouseDragged(e)) {
            return;
        }

        if (!(e.getSource() instanceof MapBean)) {
            return;
        }
        Object src = e.getSource();

        if (src instanceof MapBean && autoZoom && point1 != null) {
            point2 = e.getPoint();
            BufferedMapBeanx map = (BufferedMapBeanx) src;
            // Redrawing on each drag event keeps the shown rectangle following the pointer.
            map.setZoomRectangle(getZoomRectangle(map));
        }
    }

    public void mouseExited(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)) {
            return;
        }
        if (mouseSupport.fireMapMouseExited(e)) {
            return;
        }

        if (!(e.getSource() instanceof MapBean)) {
            return;
        }
        Object src = e.getSource();

        // Leaving the map removes the rectangle being dragged, and the later release does not zoom.
        if (src instanceof MapBean && autoZoom && point1 != null) {
            BufferedMapBeanx map = (BufferedMapBeanx) src;
            map.setZoomRectangle(null);
            point2 = null;
        }
        // Cleared on every unconsumed exit, even when no drag was running.
        this.autoZoom = false;
    }

    private OMRect2D getZoomRectangle(BufferedMapBeanx map) {
        Projection proj = map.getProjection();
        // Sorting the corners makes the rectangle independent of drag direction.
        int minX = Math.min(point1.x, point2.x);
        int minY = Math.min(point1.y, point2.y);
        int maxX = Math.max(point1.x, point2.x);
        int maxY = Math.max(point1.y, point2.y);
        LatLonPoint llMin = proj.inverse(minX, minY);
        LatLonPoint llMax = proj.inverse(maxX, maxY);
        return new OMRect2D(llMin.getLatitude(), llMin.getLongitude(), llMax.getLatitude(), llMax.getLongitude(), 1);
    }

    private void animateToProjection(BufferedMapBeanx map) {
        Projection proj = map.getProjection();
        LatLonPoint topLeft = proj.inverse(point1);
        LatLonPoint bottomRight = proj.inverse(point2);

        double extent, pixelsPerDegree;
        // Compares pixel sizes, so the longer screen side of the drag decides which extent sets
        // the scale.
        if (Math.abs(point2.x - point1.x) < Math.abs(point2.y - point1.y)) {
            // Rectangle is taller than wide. Base the zoom on the high side.
            extent = Math.abs(topLeft.getLatitude() - bottomRight.getLatitude());
            pixelsPerDegree = proj.getHeight() / extent;
        } else {
            // Rectangle is wider than tall. Base the zoom on the wide side.
            // Order the points from left to right.
            if (point1.x > point2.x) {
                // Swapping makes topLeft the western point, which the longitude extent below
                // assumes.
                double tempLat = topLeft.getLatitude();
                double tempLon = topLeft.getLongitude();
                topLeft.setLatLon(bottomRight);
                bottomRight.setLatLon(tempLat, tempLon);
            }

            double lonExtentMin = topLeft.getLongitude();
            double lonExtentMax = bottomRight.getLongitude();
            if (lonExtentMin > lonExtentMax) {
                // The box crosses the antimeridian: from 170 to −170 gives (180 − 170) + 180 − 170
                // = 20 degrees.
                extent = (180 - lonExtentMin) + 180 + lonExtentMax;
            } else {
                extent = lonExtentMax - lonExtentMin;
            }
            pixelsPerDegree = proj.getWidth() / extent;
        }
        double planetPixelsPerDegree = ((Proj) proj).getPlanetPixelCircumference() / 360;
        double desiredPixelsPeriDegree = planetPixelsPerDegree / pixelsPerDegree;
        // Works out to the current scale squared times pixelsPerDegree divided by the planet's
        // pixels per degree.
        double desiredScale = proj.getScale() * proj.getScale() / desiredPixelsPeriDegree;
        // The result is capped at 49% of the projection's maximum scale.
        double scale = Math.min(desiredScale, (((Proj) proj).getMaxScale() * 0.49));
        // Integer midpoint of the two pixel points, converted below to the new map centre.
        int averageX = (point1.x + point2.x) / 2;
        int averageY = (point1.y + point2.y) / 2;
        LatLonPoint newCenPt = proj.inverse(averageX, averageY);

        map.animateToProjection(scale, newCenPt);
    }
}
