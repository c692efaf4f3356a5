/*
 * Draws an optional image at a fixed margin inside one of four corners of the layer, only in the
 * line pass. It reports itself as static and translucent and ignores projection changes, so the
 * logo stays put while the map moves.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.Layer;
import com.bbn.openmap.event.ProjectionEvent;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Corner;

/**
 * Paints a logo image in a corner of the map bean
 */
public class LogoLayer extends Layer implements LayerPainter, StaticLayer
{
    /**
     * Horizontal and vertical gaps in pixels between the logo and the chosen edges.
     */
    private static final int xMargin = 18;
    private static final int yMargin = 15;

    private Corner position = Corner.BOTTOM_RIGHT;
    private Image logo = null;

    public void setLogo(final Image logo)
    {
        this.logo = logo;
    }

    @Override
    public boolean isStatic()
    {
        return true;
    }

    /**
     * @see Transparency#TRANSLUCENT
     */
    @Override
    public int getTransparency()
    {
        return Transparency.TRANSLUCENT;
    }

    @Override
    public void paint(final Graphics2D g2d, final boolean paintFill, final boolean paintLine)
    {
        if (!paintLine)
            return;
        if (logo == null)
            return;
        // The layer is the image observer; the size is read once for the corner math below.
        final int logoHeight = logo.getHeight(this);
        final int logoWidth = logo.getWidth(this);

        switch (position)
        {
            case TOP_LEFT:
            {
                g2d.drawImage(logo, xMargin, yMargin, this);
                break;
            }
            case BOTTOM_LEFT:
            {
                g2d.drawImage(logo, xMargin, getHeight() - logoHeight - yMargin, this);
                break;
            }
            case TOP_RIGHT:
            {
                g2d.drawImage(logo, getWidth() - logoWidth - xMargin, yMargin, this);
                break;
            }
            case BOTTOM_RIGHT:
            {
                // Example: an 800x600 layer and a 120x40 logo place the logo at (662,545).
                g2d.drawImage(logo, getWidth() - logoWidth - xMargin, getHeight() - logoHeight- yMargin, this);
                break;
            }
        }
    }

    public void setPosition(final Corner position)
    {
        // A null corner is rejected here rather than failing later in paint.
        Arguments.require.notNull(position);
        this.position = position;
    }

    @Override
    public void projectionChanged(final ProjectionEvent event)
    {
    }
}
