package nl.ixvodex.util;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;

/**
 * An off-screen image that is kept while its size and graphics configuration stay the same. validate
 * tells whether the contents can be reused; after a false the caller redraws the image.
 * <p>
 * The image is an INT_ARGB BufferedImage (pixels in a DataBufferInt) once a caller validated it without a
 * graphics configuration, and also while XOR rendering is used; otherwise, on a screen, it is an accelerated
 * VolatileImage of the cache's transparency.
 */
public class ImageCache {

	public static final Clasz<ImageCache> clasz = Clasz.get(ImageCache.class);

	private final int transparency;
	private BufferedImage bufferedImage = null;
	private VolatileImage volatileImage = null;
	/**
	 * Set once and never reset, not even by clear, so a cache that was validated without a
	 * configuration stays a BufferedImage.
	 */
	private boolean pixelAccessUsed = false; // validated without configuration: keep a BufferedImage
	private volatile boolean dirty = false; // validate must report the contents invalid
	private volatile boolean lost = false; // contentsLost must report a loss

	/**
	 * A translucent image cache.
	 */
	public ImageCache() {
		this(Transparency.TRANSLUCENT);
	}

	/**
	 * @param transparency one of the {@link Transparency} constants
	 */
	public ImageCache(int transparency) {
		this.transparency = transparency;
	}

	/**
	 * Releases the image; the next validate creates a new one.
	 */
	public synchronized void clear() {
		if (volatileImage != null) volatileImage.flush();
		if (bufferedImage != null) bufferedImage.flush();
		volatileImage = null;
		bufferedImage = null;
		lost = false;
	}

	/**
	 * True when the contents were lost (accelerated memory lost or the cache marked dirty) since the
	 * last validate; the reported loss is cleared, a dirty mark stays until the next validate.
	 */
	public boolean contentsLost() {
		// Read before clearing, so a loss is reported exactly once even when the volatile image
		// lost nothing.
		boolean res = contentsLostWithoutClear();
		lost = false;
		return res;
	}

	/**
	 * Same as contentsLost, leaving the reported loss in place for the next call.
	 */
	public boolean contentsLostWithoutClear() {
		// Read into a local once, so that a concurrent clear cannot null the field between the
		// test and the call.
		VolatileImage volatileImage = this.volatileImage;
		return lost || volatileImage != null && volatileImage.contentsLost();
	}

	public synchronized Graphics2D createGraphics() {
		// Only valid after a validate; before it neither image exists.
		return volatileImage != null ? volatileImage.createGraphics() : bufferedImage.createGraphics();
	}

	/**
	 * The image when it is a VolatileImage, otherwise null.
	 */
	public VolatileImage getAcceleratedImage() {
		return volatileImage;
	}

	/**
	 * The image as of the last validate, null before the first.
	 */
	public synchronized Image getImage() {
		return volatileImage != null ? volatileImage : bufferedImage;
	}

	public int getTransparency() {
		return transparency;
	}

	/**
	 * Makes the next validate return false, so the contents get redrawn; contentsLost reports it too.
	 */
	public void markDirty() {
		dirty = true;
		lost = true;
	}

	/**
	 * Same as validate(width, height, configuration, false).
	 */
	public boolean validate(int width, int height, GraphicsConfiguration configuration) {
		return validate(width, height, configuration, false);
	}

	/**
	 * Makes sure an image of the size exists for the configuration (null for pixel access through the
	 * BufferedImage's DataBufferInt).
	 *
	 * @param xorRendering true when XOR drawing is done on the image, which is then kept out of accelerated
	 *                     memory
	 * @return true when the previous contents are still there, false when the caller must redraw
	 */
	public synchronized boolean validate(int width, int height, GraphicsConfiguration configuration, boolean xorRendering) {
		// An image needs a size of at least 1 by 1, so a size of 0 or less gives a 1 by 1 image.
		int w = Math.max(1, width);
		int h = Math.max(1, height);
		if (configuration == null) pixelAccessUsed = true;
		if (!pixelAccessUsed && !xorRendering && isAccelerated(configuration)) {
			// Switching to accelerated memory drops the BufferedImage so that only one image is
			// held.
			if (bufferedImage != null) {
				bufferedImage.flush();
				bufferedImage = null;
			}
			// A volatile image cannot be resized, so a new size needs a new image, and its
			// contents are undefined until redrawn.
			if (volatileImage == null || volatileImage.getWidth() != w || volatileImage.getHeight() != h) {
				createVolatileImage(w, h, configuration);
				return invalid();
			}
			// IMAGE_INCOMPATIBLE means the image no longer fits the configuration, e.g. after
			// moving to another screen; IMAGE_RESTORED means the surface came back but its pixels
			// are gone.
			int state = volatileImage.validate(configuration);
			if (state == VolatileImage.IMAGE_INCOMPATIBLE) {
				createVolatileImage(w, h, configuration);
				return invalid();
			}
			if (state == VolatileImage.IMAGE_RESTORED) return invalid();
		} else {
			if (volatileImage != null) {
				volatileImage.flush();
				volatileImage = null;
			}
			if (bufferedImage == null || bufferedImage.getWidth() != w || bufferedImage.getHeight() != h) {
				bufferedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				return invalid();
			}
		}
		// Reached only when the image itself was kept; a markDirty since the last validate still
		// forces a redraw.
		if (dirty) return invalid();
		return true;
	}

	private void createVolatileImage(int width, int height, GraphicsConfiguration configuration) {
		if (volatileImage != null) volatileImage.flush();
		volatileImage = configuration.createCompatibleVolatileImage(width, height, transparency);
	}

	private boolean invalid() {
		// The caller redraws after a false, so pending dirty and lost marks are settled.
		dirty = false;
		lost = false;
		return false;
	}

	private static boolean isAccelerated(GraphicsConfiguration configuration) {
		// Headless mode and image-buffer devices, e.g. printers, get the BufferedImage path.
		return configuration != null
				&& !GraphicsEnvironment.isHeadless()
				&& configuration.getDevice().getType() != GraphicsDevice.TYPE_IMAGE_BUFFER;
	}
}
