/*
 * Takes a Declutterer from a caller through its single setter.
 */
package nl.ixvodex.geomap;

public interface DecluttererConsumer {
    void setDeclutterer(Declutterer declutterer);
}
