/*
 * Paints a fixed north arrow, an "N" above a two-tone triangle outline, into one corner of the map
 * layer. The arrow is drawn once into a cached translucent 28 by 47 image and redrawn only when
 * the cache says it is invalid; each paint then draws that image at the corner chosen by
 * setPosition and records whether its volatile contents were lost. Projection changes are ignored
 * because the arrow does not depend on the map.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.Layer;
import com.bbn.openmap.event.ProjectionEvent;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.Transparency;

import nl.ixvodex.fews.common.colors.PredefinedColor;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.ColorUtils;
import nl.ixvodex.util.ImageCache;
import nl.ixvodex.util.swing.SwingUtils;

public class NorthArrowLayer extends Layer implements LayerPainter, LayerVolatileImageContentsLost {

    /**
     * Two triangles sharing the edge x 18 from the tip at y 20 down to y 40, with outer corners at
     * (10, 45) and (26, 45), all inside the 28 by 47 image.
     */
    private static final int[] xLeftHalf = new int[]{10, 18, 18};
    private static final int[] yLeftHalf = new int[]{45, 40, 20};
    private static final int[] xRightHalf = new int[]{18, 26, 18};
    private static final int[] yRightHalf = new int[]{40, 45, 20};

    private final ImageCache imageCache = new ImageCache(Transparency.TRANSLUCENT);
    private boolean imageContentsLost = false;
    /**
     * Corner index in the range 0 to 3, read by paint.
     */
    private int position = 0;

    public void projectionChanged(ProjectionEvent pe) {
    }

    public void paint(Graphics2D g2, boolean paintFill, boolean paintLine) {
        // Drawn only when paintLine is true.
        if (!paintLine) {
            return;
        }
        validateNorthArrowImage(g2.getDeviceConfiguration());

        // Position 0 is top-left, 1 bottom-left, 2 top-right, 3 bottom-right. The 40 and 47
        // offsets keep the 28x47 image inside the layer.
        int x = position == 0 || position == 1 ? 0 : getWidth() - 40;
        int y = position == 0 || position == 2 ? 0 : getHeight() - 47;
        g2.drawImage(imageCache.getImage(), x, y, this);
        imageContentsLost = imageCache.contentsLost();
    }

    private void validateNorthArrowImage(GraphicsConfiguration gc) {
        // Returns early when the cached image is still valid; otherwise it is cleared to
        // transparent and the arrow redrawn.
        if (imageCache.validate(28, 47, gc)) {
            return;
        }
        Graphics2D g2 = imageCache.createGraphics();
        try {
            g2.setBackground(ColorUtils.TRANSPARENT_COLOR);
            g2.clearRect(0, 0, 28, 47);
            drawNorthArrow(g2);
        } finally {
            g2.dispose();
        }
    }

    /**
     * Changes the given graphics' font, stroke, colour and hints and leaves them changed; the "N"
     * is centred on x 18 with its baseline at 15.
     */
    public static void drawNorthArrow(final Graphics2D g2) {
        SwingUtils.setDefaultTextRenderingHints(g2);
        Font font = SwingUtils.getScaledFont(Font.BOLD, 14.0F);
        g2.setStroke(SwingUtils.DEFAULT_STROKE);
        g2.setFont(font);
        final FontMetrics metrics = g2.getFontMetrics();
        g2.setColor(PredefinedColor.GRID_DISPLAY_COMPASS_ROSE_BORDER.getColor());
        g2.drawString("N", 18 - metrics.stringWidth("N") / 2, 15);

        g2.setColor(PredefinedColor.GRID_DISPLAY_COMPASS_ROSE_LEFT_HALF.getColor());
        g2.fillPolygon(xLeftHalf, yLeftHalf, 3);
        g2.setColor(PredefinedColor.GRID_DISPLAY_COMPASS_ROSE_RIGHT_HALF.getColor());
        g2.fillPolygon(xRightHalf, yRightHalf, 3);

        g2.setColor(PredefinedColor.GRID_DISPLAY_COMPASS_ROSE_BORDER.getColor());
        // Antialiasing is switched on only after the fills, so it affects just the outlines.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
        g2.drawPolygon(xLeftHalf, yLeftHalf, 3);
        g2.drawPolygon(xRightHalf, yRightHalf, 3);
    }

    public void paint(Graphics g) {
    }

    public void paintImmediately(int x, int y, int w, int h) {
    }

    public void setPosition(int position) {
        // The position is checked against 0 to 3 before it is stored.
        Arguments.require.inRange(0, 3, position);
        this.position = position;
    }

    public boolean isVolatileImageContentsLost() {
        return imageContentsLost;
    }
}
