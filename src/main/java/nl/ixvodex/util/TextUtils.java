package nl.ixvodex.util;

import java.text.ParseException;
import java.util.List;
import nl.ixvodex.util.text.Translator;

public class TextUtils {

	public static String addLineBreaks(String p0, int p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static int count(String p0, String p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static String defaultIfNull(String p0, String p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static boolean equals(String p0, String p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static String format(float p0, char p1, int p2, int p3, char[] p4) {
		throw new UnsupportedOperationException("GAP");
	}

	public static char getDecimalSeparator() {
		throw new UnsupportedOperationException("GAP");
	}

	public static int getNumberOfDigits(long p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static String[] getTags(String p0, char p1, char p2) throws ParseException {
		throw new UnsupportedOperationException("GAP");
	}

	public static long hash64(CharSequence p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static String join(String[] p0, char p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static String join(List<?> p0, char p1, char p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public static String join(List<String> p0, char p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static double parseDouble(String p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static float parseFloat(String p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static String replaceAll(String p0, String p1, String p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public static String replaceTags(String p0, char p1, char p2, Translator p3) throws ParseException {
		throw new UnsupportedOperationException("GAP");
	}

	public static String right(String p0, int p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static String[] split(String p0, char p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static String[] split(String p0, char p1, char p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public static String toString(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static char toUpperCase(char p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static String trimToNull(String p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
