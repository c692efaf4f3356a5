package nl.ixvodex.util;

public class Period {

	public static Clasz<Period> clasz = null;

	public static Period ANY_TIME = null;

	public Period(long p0, long p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean contains(long p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static Period create(long p0, long p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public long getEndTime() {
		throw new UnsupportedOperationException("GAP");
	}

	public long getStartTime() {
		throw new UnsupportedOperationException("GAP");
	}
}
