package nl.ixvodex.util;

import java.awt.Color;

/**
 * A color whose ARGB value can be changed after creation, e.g. by the user or to reuse one instance while
 * painting; it remembers the value it was created with.
 */
public class EditableColor extends Color {

	private final int initialArgb;
	/**
	 * Volatile so that a change made on one thread is seen by painting on another.
	 */
	private volatile int argb;

	/**
	 * An opaque color from the red, green and blue in bits 16-23, 8-15 and 0-7, like Color(int).
	 */
	public EditableColor(int rgb) {
		this(new Color(rgb));
	}

	public EditableColor(Color color) {
		// The superclass value is fixed at creation, so every getter is overridden to read argb
		// instead.
		super(color.getRGB(), true);
		initialArgb = color.getRGB();
		argb = initialArgb;
	}

	@Override
	public int getRGB() {
		return argb;
	}

	@Override
	public int getRed() {
		return (argb >> 16) & 0xFF;
	}

	@Override
	public int getGreen() {
		return (argb >> 8) & 0xFF;
	}

	@Override
	public int getBlue() {
		return argb & 0xFF;
	}

	@Override
	public int getAlpha() {
		return argb >>> 24;
	}

	@Override
	public int getTransparency() {
		int alpha = getAlpha();
		if (alpha == 0xFF) return OPAQUE;
		// As in Color, alpha 0 is BITMASK and anything between 0 and 255 is TRANSLUCENT.
		if (alpha == 0) return BITMASK;
		return TRANSLUCENT;
	}

	@Override
	public int hashCode() {
		// The hash follows the current value, so an instance changed while it is a key in a hash
		// collection is no longer found.
		return argb;
	}

	public Color getInitialColor() {
		return new Color(initialArgb, true);
	}

	public int getInitialRGB() {
		return initialArgb;
	}

	/**
	 * Changes the alpha, keeping red, green and blue.
	 */
	public void setAlpha(int alpha) {
		// The alpha is masked to 8 bits, e.g. 0x180 becomes 0x80.
		argb = (alpha & 0xFF) << 24 | (argb & 0xFFFFFF);
	}

	/**
	 * Changes the whole ARGB value (bits 24-31 alpha) as returned by getRGB.
	 */
	public void setRGB(int argb) {
		this.argb = argb;
	}
}
