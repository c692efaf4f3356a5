/*
 * Layer that can report whether it needs loading and then load.
 */
package nl.ixvodex.geomap;

public interface LoadableLayer
{
    boolean isLoadRequired() throws Exception;

    void load() throws Exception;
}
