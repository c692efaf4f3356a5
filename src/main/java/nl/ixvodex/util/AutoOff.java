package nl.ixvodex.util;

public class AutoOff {

	public AutoOff() {
		throw new UnsupportedOperationException("GAP");
	}

	public void close() {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean isSet() {
		throw new UnsupportedOperationException("GAP");
	}

	public void set() {
		throw new UnsupportedOperationException("GAP");
	}
}
