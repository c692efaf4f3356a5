package nl.ixvodex.util;

import java.util.TimeZone;

public class TimeZoneUtils {

	public static TimeZone GMT = null;
}
