/*
 * Captures one System.nanoTime reading at start; toMillis converts the nanoseconds passed since
 * then into milliseconds.
 */
package nl.ixvodex.util;

/**
 * Measures the time passed since start().
 */
public class ElapsedTime {

	private final long startNanos;

	private ElapsedTime(long startNanos) {
		this.startNanos = startNanos;
	}

	public static ElapsedTime start() {
		return new ElapsedTime(System.nanoTime());
	}

	public long toMillis() {
		// Integer division truncates, so 1,999,999 ns elapsed gives 1 ms.
		return (System.nanoTime() - startNanos) / 1_000_000;
	}
}
