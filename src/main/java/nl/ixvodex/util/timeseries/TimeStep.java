package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.Period;

public class TimeStep {

	public long[] createTimesArray(Period p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public boolean isValidTime(long p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public long previousTime(long p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
