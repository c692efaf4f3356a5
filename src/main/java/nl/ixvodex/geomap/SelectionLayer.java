/*
 * Lets a map layer show or hide its selection on request.
 */
package nl.ixvodex.geomap;

public interface SelectionLayer {
	public void setSelectionVisible(boolean visible);
}
