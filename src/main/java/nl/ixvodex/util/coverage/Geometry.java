package nl.ixvodex.util.coverage;

import nl.ixvodex.util.Key;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;

public interface Geometry {

	default void forEachPolygon(java.util.function.Consumer<GeoMultiPoint[]> p0) {
		throw new UnsupportedOperationException("GAP");
	}

	default double getCellHeight() {
		throw new UnsupportedOperationException("GAP");
	}

	default double getCellWidth() {
		throw new UnsupportedOperationException("GAP");
	}

	default double getCol(double p0) {
		throw new UnsupportedOperationException("GAP");
	}

	default int getCols() {
		throw new UnsupportedOperationException("GAP");
	}

	default double getColumnWidth(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	default GeoDatum getGeoDatum() {
		throw new UnsupportedOperationException("GAP");
	}

	default String getLabel(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	default GeoMultiPoint getLine(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	default GeoPoint getNorthWest() {
		throw new UnsupportedOperationException("GAP");
	}

	default GeoMultiPoint getPolygon(int p0, EditableGeoMultiPoint p1) {
		throw new UnsupportedOperationException("GAP");
	}

	default double getRow(double p0) {
		throw new UnsupportedOperationException("GAP");
	}

	default double getRowHeight(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	default int getRows() {
		throw new UnsupportedOperationException("GAP");
	}

	default GeoPoint getSouthEast() {
		throw new UnsupportedOperationException("GAP");
	}

	default GeometryType getType() {
		throw new UnsupportedOperationException("GAP");
	}

	default double getX(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	default double getY(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	default double getZ(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	default int size() {
		throw new UnsupportedOperationException("GAP");
	}

	default Key toKey() {
		throw new UnsupportedOperationException("GAP");
	}
}
