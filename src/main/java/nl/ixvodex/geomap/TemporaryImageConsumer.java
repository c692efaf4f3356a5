/*
 * Declares a transparency-reporting consumer that says whether it needs a temporary image cache
 * and accepts one.
 */
package nl.ixvodex.geomap;

import java.awt.Transparency;

import nl.ixvodex.util.ImageCache;

public interface TemporaryImageConsumer extends Transparency {
    boolean isTemporaryImageRequired();

    void setTemporaryImage(ImageCache temporaryImage);
}
