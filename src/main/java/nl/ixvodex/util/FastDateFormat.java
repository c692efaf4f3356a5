package nl.ixvodex.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A thread-safe date format for a SimpleDateFormat pattern in a time zone, working on milliseconds since 1970.
 */
public class FastDateFormat {

	/**
	 * SimpleDateFormat is not thread-safe; the synchronized methods serialize all access to this
	 * one instance.
	 */
	private final SimpleDateFormat format;

	/**
	 * E.g. new FastDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZoneUtils.GMT).
	 */
	public FastDateFormat(String pattern, TimeZone timeZone) {
		format = new SimpleDateFormat(pattern);
		format.setTimeZone(timeZone);
		// Non-lenient, so e.g. month 13 is an error instead of rolling into the next year.
		format.setLenient(false);
	}

	public synchronized String format(long time) {
		return format.format(new Date(time));
	}

	/**
	 * Parses the whole text; trailing characters are an error.
	 */
	public synchronized long parseToMillis(String text) throws ParseException {
		// Parsing with a position does not throw; it returns null and sets the error index
		// instead.
		ParsePosition position = new ParsePosition(0);
		Date date = format.parse(text, position);
		if (date == null)
			throw new ParseException("Can not parse " + text + " as " + format.toPattern(), position.getErrorIndex());
		if (position.getIndex() != text.length())
			throw new ParseException("Unexpected characters in " + text + " for " + format.toPattern(), position.getIndex());
		return date.getTime();
	}
}
