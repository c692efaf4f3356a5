/*
 * Provides one shared GMT TimeZone, looked up once at class loading.
 */
package nl.ixvodex.util;

import java.util.TimeZone;

/**
 * Time zone constants.
 */
public class TimeZoneUtils {

	public static final TimeZone GMT = TimeZone.getTimeZone("GMT");
}
