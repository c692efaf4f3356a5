package nl.ixvodex.util;

/**
 * Something that shows the state at a time (milliseconds since 1970) that is passed to it.
 */
public interface TimeConsumer {

	void setTime(long time);
}
