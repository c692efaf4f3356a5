/*
 * Gives access to the ClassBreaks an implementing layer uses.
 */
package nl.ixvodex.geomap;

public interface ClassBreaksLayer
{
	ClassBreaks getClassBreaks();
}
