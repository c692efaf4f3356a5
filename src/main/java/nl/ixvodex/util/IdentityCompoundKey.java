package nl.ixvodex.util;

public class IdentityCompoundKey {

	public IdentityCompoundKey(long p0, long p1) {
		throw new UnsupportedOperationException("GAP");
	}
}
