package nl.ixvodex.util;

import java.util.ArrayDeque;

/**
 * Logs transferred byte counts with their time and reports the average speed over a recent span.
 */
public class SpeedMonitor {

	private final int historyMillis;
	private final ArrayDeque<long[]> entries = new ArrayDeque<>(); // {time millis, bytes}

	/**
	 * Keeps the counts of the last historyMillis milliseconds.
	 */
	public SpeedMonitor(int historyMillis) {
		this.historyMillis = historyMillis;
	}

	public synchronized void logBytes(int byteCount) {
		long now = System.currentTimeMillis();
		entries.addLast(new long[]{now, byteCount});
		// With historyMillis at least 0 the entry just added always stays, so the deque is never
		// empty here.
		while (now - entries.getFirst()[0] > historyMillis)
			entries.removeFirst();
	}

	/**
	 * Bytes per second logged in the last spanMillis milliseconds (at most the history length).
	 */
	public synchronized double getAverageBytesPerSecond(long spanMillis) {
		// Entries older than the history are gone, so a longer span would average over missing
		// data.
		long span = Math.min(spanMillis, historyMillis);
		if (span <= 0)
			return 0;
		long now = System.currentTimeMillis();
		long bytes = 0;
		// Old entries are removed only by logBytes, so entries outside the span are skipped here.
		for (long[] entry : entries)
			if (now - entry[0] <= span)
				bytes += entry[1];
		// Example: 5000 bytes within a span of 2000 ms give 2500 bytes per second.
		return bytes * 1000.0 / span;
	}
}
