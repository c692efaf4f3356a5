package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.Period;

/**
 * An equidistant time step: the valid times are the multiples of the step in milliseconds since 1970 (UTC).
 */
public class TimeStep {

	private final long stepMillis;

	/**
	 * E.g. new TimeStep(3600000) for an hourly step on whole hours.
	 */
	public TimeStep(long stepMillis) {
		if (stepMillis <= 0)
			throw new IllegalArgumentException("stepMillis <= 0");
		this.stepMillis = stepMillis;
	}

	public boolean isValidTime(long time) {
		// floorMod keeps times before 1970 right, e.g. -3600000 is valid for an hourly step.
		return Math.floorMod(time, stepMillis) == 0;
	}

	/**
	 * The last valid time before time.
	 */
	public long previousTime(long time) {
		// time - 1 makes a valid time give the one before it, e.g. hourly 7200000 gives 3600000.
		return Math.floorDiv(time - 1, stepMillis) * stepMillis;
	}

	/**
	 * The valid times within the period, start and end included, ascending.
	 */
	public long[] createTimesArray(Period period) {
		// The first valid time at or after the start, e.g. hourly from 3600001 gives 7200000.
		long first = Math.floorDiv(period.getStartTime() - 1, stepMillis) * stepMillis + stepMillis;
		long last = Math.floorDiv(period.getEndTime(), stepMillis) * stepMillis;
		if (last < first)
			return new long[0];
		long count = (last - first) / stepMillis + 1;
		// Keeps the count below the largest array size Java can allocate.
		if (count > Integer.MAX_VALUE - 8)
			throw new IllegalArgumentException("Too many times in " + period);
		long[] result = new long[(int) count];
		for (int i = 0; i < result.length; i++)
			result[i] = first + i * stepMillis;
		return result;
	}
}
