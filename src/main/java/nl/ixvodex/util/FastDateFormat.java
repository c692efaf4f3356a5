package nl.ixvodex.util;

import java.text.ParseException;

public class FastDateFormat {

	public String format(long p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public long parseToMillis(String p0) throws ParseException {
		throw new UnsupportedOperationException("GAP");
	}
}
