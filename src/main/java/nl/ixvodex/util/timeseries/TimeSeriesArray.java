package nl.ixvodex.util.timeseries;

public class TimeSeriesArray {

	public long getTime(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public float getValue(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public int indexOfTime(long p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public int size() {
		throw new UnsupportedOperationException("GAP");
	}
}
