/*
 * Receives the ShapePainter an implementing object should use.
 */
package nl.ixvodex.geomap;

public interface ShapePainterConsumer {
	void setShapePainter(ShapePainter shapePainter);
}
