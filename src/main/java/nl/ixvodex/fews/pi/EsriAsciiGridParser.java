package nl.ixvodex.fews.pi;

public class EsriAsciiGridParser {

	public EsriAsciiGridParser() {
		throw new UnsupportedOperationException("GAP");
	}
}
