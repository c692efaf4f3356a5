/*
 * Lets an implementer report whether it can currently supply tool tips.
 */
package nl.ixvodex.geomap;

public interface OptionalToolTips {
    boolean isToolTipAvailable();
}
