/*
 * Paints boxed text labels. One helper puts text on a background box flush with the bottom-right
 * corner of an area. The declutter-aware paint places a label right of a shape, checks that the
 * declutterer reports the area free, marks it and then delegates to the plain paint, which draws
 * the background, an optional frame and the text at a fixed spot.
 */
package nl.ixvodex.geomap;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

import nl.ixvodex.fews.common.colors.PredefinedColor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LabelPaintUtils
{
    private static final Logger log = LogManager.getLogger();

    private LabelPaintUtils()
    {
    }

    public static void paintTextInBottomRightCorner(final Graphics graphics, final int height, final int width, final String text)
    {
        final FontMetrics fontMetrics = graphics.getFontMetrics();
        final Rectangle2D rectangle2D = fontMetrics.getStringBounds(text, graphics);
        final int textWidth = (int)rectangle2D.getWidth();
        final int textHeight = (int)rectangle2D.getHeight();
        // Example: for an 800x600 area and 60x14 text bounds the box starts at (740,586).
        final int x = width - textWidth;
        final int y = height - textHeight;

        graphics.setColor(PredefinedColor.TEXT_BACKGROUND.getColor());
        graphics.fillRect(x, y, textWidth, textHeight);

        graphics.setColor(PredefinedColor.TEXT.getColor());
        // The baseline is the box bottom minus the font's maximum descent, so descenders stay
        // inside the box.
        graphics.drawString(text, x, y + textHeight - fontMetrics.getMaxDescent());
    }

    public static boolean paint(final Graphics graphics,
                                final int labelPointX,
                                final int labelPointY,
                                final int yOffset,
                                final int shapeWidth,
                                final Declutterer declutterer,
                                final FontMetrics fontMetrics,
                                CharSequence text,
                                final int textWidth, final int textHeight,
                                final int padding,
                                final Color fontColor, final Color backgroundColor,
                                final Color frameColor)
    {
        // Example: labelPointX 100 and shapeWidth 10 give x=107, two pixels past the shape's right
        // edge; labelPointY 200 with font height 16 and yOffset 0 gives y=192.
        final int x = labelPointX + (shapeWidth) / 2 + 2;
        final int y = labelPointY - fontMetrics.getHeight() / 2 + yOffset;
        if (frameColor == null)
        {
            // When any part of the area is already used, the label is neither marked nor painted
            // and false is returned.
            if (!declutterer.isAreaClear(x, y, textWidth, textHeight))
                return false;
            declutterer.markPixelsUsed(x, y, textWidth, textHeight);
        }
        else
        {
            // With a frame, the checked and marked area grows by one pixel on every side to cover
            // the frame line.
            if (!declutterer.isAreaClear(x - 1, y - 1, textWidth + 2, textHeight + 2))
                return false;
            declutterer.markPixelsUsed(x - 1, y - 1, textWidth + 2, textHeight + 2);
        }
        paint(graphics, fontMetrics, text.toString(), x, y, textWidth, textHeight, padding, fontColor, backgroundColor, frameColor);
        return true;
    }

    public static void paint(final Graphics graphics,
                             final FontMetrics fontMetrics,
                             final CharSequence text,
                             final int x, final int y,
                             final int textWidth, final int textHeight,
                             final int padding,
                             final Color fontColor, final Color backgroundColor,
                             final Color frameColor)
    {
        graphics.setColor(backgroundColor);
        // The background box extends padding pixels beyond the text on each side; the frame
        // outlines that same box.
        graphics.fillRect(x - padding, y - padding, textWidth + 2 * padding, textHeight + 2 * padding);
        if (frameColor != null)
        {
            graphics.setColor(frameColor);
            graphics.drawRect(x - padding, y - padding, textWidth + 2 * padding, textHeight + 2 * padding);
        }

        graphics.setColor(fontColor);
        graphics.drawString(text.toString(), x, y + textHeight - fontMetrics.getMaxDescent());
    }

}
