package nl.ixvodex.util.geodatum;

public class EmptyGeoMultiPoint {

	public static GeoMultiPoint WGS_1984 = null;
}
