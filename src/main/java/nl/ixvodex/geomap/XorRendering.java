package nl.ixvodex.geomap;

import java.awt.image.VolatileImage;

/**
 * Interface supported by layers that can support setting an accelerated image.
 */
public interface XorRendering {

    /**
     * Tells callers whether the layer draws directly with XOR instead of into the accelerated
     * image.
     */
    boolean isDirectXorRenderingUsed();

    /**
     * If no image is currently set for acceleration set this to NULL.
     */
    void setAcceleratedImage(VolatileImage image);
}
