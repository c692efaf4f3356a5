package nl.ixvodex.util;

/**
 * Date and time constants.
 */
public class DateUtils {

	/** 2000-01-01T00:00:00Z in milliseconds since 1970. */
	public static final long YEAR2000 = 946_684_800_000L;
}
