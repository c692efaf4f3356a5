package nl.ixvodex.util;

public class RelativePeriod {

	public Period getPeriod(long p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
