package nl.ixvodex.util;

public class DateUtils {

	public static long YEAR2000 = 0;
}
