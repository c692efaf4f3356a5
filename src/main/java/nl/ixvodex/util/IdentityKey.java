package nl.ixvodex.util;

public class IdentityKey {

	public static long next() {
		throw new UnsupportedOperationException("GAP");
	}
}
