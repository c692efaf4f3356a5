package nl.ixvodex.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out identity numbers, unique within the running application, e.g. to key caches by object.
 */
public final class IdentityKey {

	/**
	 * Atomic, so threads can call next without a lock and still never get the same number.
	 */
	private static final AtomicLong LAST = new AtomicLong();

	private IdentityKey() {
	}

	/**
	 * Returns a new identity number, never 0.
	 */
	public static long next() {
		// The counter starts at 0 and is incremented before it is returned, so the first number is
		// 1 and 0 is never handed out.
		return LAST.incrementAndGet();
	}
}
