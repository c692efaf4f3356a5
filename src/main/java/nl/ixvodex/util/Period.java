package nl.ixvodex.util;

/**
 * A time span in milliseconds since 1970 with inclusive start and end; Long.MIN_VALUE and Long.MAX_VALUE stand
 * for an open start and end.
 */
public class Period {

	public static final Clasz<Period> clasz = Clasz.get(Period.class);

	/** All time; create returns this instance for an open start and end. */
	public static final Period ANY_TIME = new Period(Long.MIN_VALUE, Long.MAX_VALUE);

	private final long startTime;
	private final long endTime;

	public Period(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * Like the constructor, but returns ANY_TIME for an open start and end.
	 */
	public static Period create(long startTime, long endTime) {
		// Both ends open give the shared instance instead of a new one.
		if (startTime == Long.MIN_VALUE && endTime == Long.MAX_VALUE)
			return ANY_TIME;
		return new Period(startTime, endTime);
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public boolean contains(long time) {
		// Both ends are inclusive, so a period from t to t contains only t.
		return time >= startTime && time <= endTime;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Period))
			return false;
		Period other = (Period) obj;
		return startTime == other.startTime && endTime == other.endTime;
	}

	@Override
	public int hashCode() {
		// Equal periods always give equal hashes, as equals compares the same two fields.
		return Long.hashCode(startTime) * 31 + Long.hashCode(endTime);
	}

	@Override
	public String toString() {
		return "Period " + startTime + " - " + endTime;
	}
}
