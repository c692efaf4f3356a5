package nl.ixvodex.util;

/**
 * Makes filled circle masks, one per diameter in pixels, looked up by index; the origin is the centre.
 */
public class CircleBitmapMaskFactory {

	private final BitmapMask[] masks;

	public CircleBitmapMaskFactory(int[] diameters) {
		masks = new BitmapMask[diameters.length];
		// Diameters below 1 become 1.
		for (int i = 0; i < diameters.length; i++)
			masks[i] = createCircle(Math.max(1, diameters[i]));
	}

	/**
	 * The circle for the diameter at the index of the array given at construction.
	 */
	public BitmapMask getMask(int index) {
		return masks[index];
	}

	private static BitmapMask createCircle(int diameter) {
		boolean[] bits = new boolean[diameter * diameter];
		double radius = diameter / 2.0;
		for (int r = 0; r < diameter; r++) {
			double dy = r + 0.5 - radius;
			for (int c = 0; c < diameter; c++) {
				double dx = c + 0.5 - radius;
				// Tests pixel centres: for diameter 3 the radius is 1.5 and a corner centre lies 1
				// away in x and y, 1 + 1 <= 2.25, so all nine pixels are set.
				bits[r * diameter + c] = dx * dx + dy * dy <= radius * radius;
			}
		}
		return new BitmapMask(diameter, diameter, diameter / 2, diameter / 2, bits);
	}
}
