package nl.ixvodex.util;

public class ElapsedTime {

	public static ElapsedTime start() {
		throw new UnsupportedOperationException("GAP");
	}

	public long toMillis() {
		throw new UnsupportedOperationException("GAP");
	}
}
