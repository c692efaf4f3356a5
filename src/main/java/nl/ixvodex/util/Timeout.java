package nl.ixvodex.util;

/**
 * A deadline: started with a number of milliseconds, or one of the constants that never or always expire.
 */
public class Timeout {

	/** Expired from the start. */
	public static final Timeout EXPIRED = new Timeout(0);

	/** Never expires. */
	public static final Timeout INFINITE = new Timeout(0);

	/**
	 * Compared with System.nanoTime, which has no fixed origin; the value of the two constants is
	 * never read.
	 */
	private final long deadlineNanos;

	private Timeout(long deadlineNanos) {
		this.deadlineNanos = deadlineNanos;
	}

	public static Timeout start(int millis) {
		if (millis < 0)
			throw new IllegalArgumentException("millis < 0");
		// The multiplication is done in long, so Integer.MAX_VALUE ms does not overflow.
		return new Timeout(System.nanoTime() + millis * 1_000_000L);
	}

	public boolean isExpired() {
		return getRemainingMillis() == 0;
	}

	public boolean isTimeLeft() {
		return !isExpired();
	}

	/**
	 * Milliseconds left, rounded up; 0 when expired, Long.MAX_VALUE for INFINITE.
	 */
	long getRemainingMillis() {
		// The constants are recognised by identity, so their equal deadlineNanos fields do not
		// matter.
		if (this == INFINITE)
			return Long.MAX_VALUE;
		if (this == EXPIRED)
			return 0;
		long nanos = deadlineNanos - System.nanoTime();
		// Rounds up, so 1 ns left gives 1 ms. isExpired is therefore true only once the deadline
		// has passed.
		return nanos <= 0 ? 0 : (nanos + 999_999) / 1_000_000;
	}
}
