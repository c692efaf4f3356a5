package nl.ixvodex.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

/**
 * Makes arrow masks, one square size in pixels per index, for an angle in degrees counter-clockwise from east
 * (90 is up) that the arrow points away from: CoverageLayer adds 180 (flipArrow) to point along a flow, and
 * traces curved tails behind the head. The origin is the centre of the arrow.
 */
public class ArrowBitmapMaskFactory {

	private final int[] sizes;
	private final BitmapMask[][] masks; // [size index][angle 0..359], made on first use

	/**
	 * An application passes this to CoverageLayer.setArrowBitmapMaskFactory; the sizes are indexed like
	 * the class breaks' symbol sizes.
	 */
	public ArrowBitmapMaskFactory(int[] sizes) {
		// Cloned so that later changes to the caller's array do not change the sizes used for
		// masks.
		this.sizes = sizes.clone();
		this.masks = new BitmapMask[sizes.length][360];
	}

	public BitmapMask getMask(int sizeIndex, int angle) {
		// Maps negative and large angles into 0..359, e.g. -90 gives 270 and 450 gives 90, so they
		// share one cached mask.
		int degrees = Math.floorMod(angle, 360);
		BitmapMask mask = masks[sizeIndex][degrees];
		if (mask == null) {
			// A size under 3 is drawn as 3.
			mask = createArrow(Math.max(3, sizes[sizeIndex]), degrees);
			masks[sizeIndex][degrees] = mask;
		}
		return mask;
	}

	private static BitmapMask createArrow(int size, int degrees) {
		// The arrow points along +x with its middle at 0,0: a shaft and a head of a third of the length.
		double half = (size - 1) / 2.0;
		// At least 0.5 each side, so even a small arrow has a shaft one pixel thick.
		double shaft = Math.max(0.5, size / 20.0);
		double headLength = size / 3.0;
		double headWidth = size / 5.0;
		Path2D.Double arrow = new Path2D.Double();
		arrow.moveTo(-half, -shaft);
		arrow.lineTo(half - headLength, -shaft);
		arrow.lineTo(half - headLength, -headWidth);
		arrow.lineTo(half, 0);
		arrow.lineTo(half - headLength, headWidth);
		arrow.lineTo(half - headLength, shaft);
		arrow.lineTo(-half, shaft);
		arrow.closePath();

		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = image.createGraphics();
		try {
			AffineTransform transform = AffineTransform.getTranslateInstance(size / 2.0, size / 2.0);
			// screen y points down, so a counter-clockwise angle is a negative rotation; the head points away from it
			transform.rotate(-Math.toRadians(degrees + 180));
			g.transform(transform);
			g.setColor(Color.WHITE);
			g.fill(arrow);
			// Drawing the outline after the fill also sets pixels along edges that a thin fill
			// alone could miss.
			g.draw(arrow);
		} finally {
			g.dispose();
		}
		boolean[] bits = new boolean[size * size];
		for (int r = 0; r < size; r++)
			for (int c = 0; c < size; c++)
				bits[r * size + c] = (image.getRGB(c, r) & 0xFFFFFF) != 0;
		// The integer origin size / 2, e.g. 7 for size 15, is the pixel holding the centre 7.5
		// that the arrow was translated to.
		return new BitmapMask(size, size, size / 2, size / 2, bits);
	}
}
