package nl.ixvodex.util.timeseries;

import java.util.Arrays;

/**
 * A time series: ascending times in milliseconds since 1970, each with a float value (NaN when missing).
 */
public class TimeSeriesArray {

	private final long[] times;
	private final float[] values;

	/**
	 * The arrays are kept, not copied; times must be ascending and as long as values.
	 */
	public TimeSeriesArray(long[] times, float[] values) {
		if (times.length != values.length)
			throw new IllegalArgumentException("times.length != values.length");
		// Equal times are rejected too; indexOfTime's binary search needs strictly ascending
		// times.
		for (int i = 1; i < times.length; i++)
			if (times[i] <= times[i - 1])
				throw new IllegalArgumentException("times not ascending at index " + i);
		this.times = times;
		this.values = values;
	}

	public int size() {
		return times.length;
	}

	public long getTime(int index) {
		return times[index];
	}

	public float getValue(int index) {
		return values[index];
	}

	/**
	 * The index of time, or -1 when the series does not have it.
	 */
	public int indexOfTime(long time) {
		int index = Arrays.binarySearch(times, time);
		// binarySearch returns a negative insertion point for a missing time; any of them becomes
		// -1.
		return index < 0 ? -1 : index;
	}
}
