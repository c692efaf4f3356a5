package nl.ixvodex.util;

import java.util.Arrays;

/**
 * A one-bit mask with an origin, drawn into and tested against int ARGB pixel buffers; the origin is
 * the mask pixel that lands on the given x, y.
 */
public class BitmapMask {

	private static final int DRAW = 0;
	private static final int CONTAINS = 1;
	private static final int CONTAINS_ONLY = 2;

	private final int width;
	private final int height;
	private final int originX;
	private final int originY;
	/**
	 * Kept as passed in by the constructor, not copied.
	 */
	private final boolean[] bits; // row-major, width * height
	private BitmapMask extent = null;

	/**
	 * For the mask factories of this package.
	 */
	BitmapMask(int width, int height, int originX, int originY, boolean[] bits) {
		this.width = width;
		this.height = height;
		this.originX = originX;
		this.originY = originY;
		this.bits = bits;
	}

	/**
	 * True when any pixel under the mask (and inside the buffer) has the color.
	 */
	public boolean containsColor(int[] pixels, int pixelsWidth, int pixelsHeight, int x, int y, int color) {
		return scan(pixels, pixelsWidth, pixelsHeight, x, y, color, CONTAINS);
	}

	/**
	 * True when every pixel under the mask (and inside the buffer) has the color.
	 */
	public boolean containsOnlyColor(int[] pixels, int pixelsWidth, int pixelsHeight, int x, int y, int color) {
		return scan(pixels, pixelsWidth, pixelsHeight, x, y, color, CONTAINS_ONLY);
	}

	/**
	 * Sets the pixels under the mask to the color; false when no pixel of the mask falls inside the
	 * buffer.
	 */
	public boolean draw(int[] pixels, int pixelsWidth, int pixelsHeight, int x, int y, int color) {
		return scan(pixels, pixelsWidth, pixelsHeight, x, y, color, DRAW);
	}

	/**
	 * The bounding box of this mask as a fully set mask with the same origin.
	 */
	public BitmapMask getExtent() {
		// Built on first use and kept for later calls.
		BitmapMask res = extent;
		if (res != null) return res;
		boolean[] all = new boolean[bits.length];
		Arrays.fill(all, true);
		res = new BitmapMask(width, height, originX, originY, all);
		extent = res;
		return res;
	}

	public int getHeight() {
		return height;
	}

	public int getOriginX() {
		return originX;
	}

	public int getOriginY() {
		return originY;
	}

	public int getWidth() {
		return width;
	}

	private boolean scan(int[] pixels, int pixelsWidth, int pixelsHeight, int x, int y, int color, int mode) {
		int left = x - originX;
		int top = y - originY;
		// clip the mask to the buffer
		int c0 = Math.max(0, -left);
		// When the mask lies wholly outside the buffer, c0 >= c1 or r0 >= r1, so the loops never
		// run and draw returns false.
		int c1 = Math.min(width, pixelsWidth - left);
		int r0 = Math.max(0, -top);
		int r1 = Math.min(height, pixelsHeight - top);
		boolean drawn = false;
		for (int r = r0; r < r1; r++) {
			int maskIndex = r * width;
			// Starts at buffer column left, so adding mask column c gives the buffer column; left
			// may be negative, but c starts at c0 >= -left.
			int pixelIndex = (top + r) * pixelsWidth + left;
			for (int c = c0; c < c1; c++) {
				if (!bits[maskIndex + c]) continue;
				switch (mode) {
					case DRAW:
						pixels[pixelIndex + c] = color;
						drawn = true;
						break;
					case CONTAINS:
						if (pixels[pixelIndex + c] == color) return true;
						break;
					default:
						if (pixels[pixelIndex + c] != color) return false;
				}
			}
		}
		// CONTAINS found no match and CONTAINS_ONLY found no mismatch, so a mask wholly outside
		// the buffer or without set bits counts as containing only the color.
		return mode == DRAW ? drawn : mode == CONTAINS_ONLY;
	}
}
