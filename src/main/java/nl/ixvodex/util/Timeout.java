package nl.ixvodex.util;

public class Timeout {

	public static Timeout EXPIRED = null;

	public static Timeout INFINITE = null;

	public boolean isExpired() {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean isTimeLeft() {
		throw new UnsupportedOperationException("GAP");
	}

	public static Timeout start(int p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
