/*
 * Lets a layer report whether it is static, with its Transparency mode.
 */
package nl.ixvodex.geomap;

import java.awt.Transparency;

public interface StaticLayer extends Transparency {
	boolean isStatic();
}
