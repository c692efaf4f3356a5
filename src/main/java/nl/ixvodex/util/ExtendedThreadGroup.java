package nl.ixvodex.util;

public class ExtendedThreadGroup {

	public ExtendedThreadGroup(String p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
