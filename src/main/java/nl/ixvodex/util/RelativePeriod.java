package nl.ixvodex.util;

/**
 * A period given by offsets in milliseconds from a time, e.g. -2 days to +1 day around the current time.
 */
public class RelativePeriod {

	private final long startOffset;
	private final long endOffset;

	public RelativePeriod(long startOffset, long endOffset) {
		// A period with equal offsets is allowed and covers one instant.
		if (startOffset > endOffset)
			throw new IllegalArgumentException("startOffset > endOffset");
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	/**
	 * The period from time + startOffset to time + endOffset.
	 */
	public Period getPeriod(long time) {
		// Example: offsets -500 and +200 around time 1000 give the period 500 to 1200.
		return new Period(time + startOffset, time + endOffset);
	}
}
