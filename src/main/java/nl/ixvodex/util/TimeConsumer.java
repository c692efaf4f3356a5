package nl.ixvodex.util;

public interface TimeConsumer {

	default void setTime(long p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
