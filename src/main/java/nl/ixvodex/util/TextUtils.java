package nl.ixvodex.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import nl.ixvodex.util.text.Translator;

/**
 * Text helpers: splitting and joining, tags, number formatting and parsing.
 */
public final class TextUtils {

	/**
	 * Holds 10^0 to 10^18; 10^19 does not fit in a long.
	 */
	private static final long[] POWERS_OF_TEN = new long[19];

	static {
		POWERS_OF_TEN[0] = 1;
		for (int i = 1; i < POWERS_OF_TEN.length; i++) POWERS_OF_TEN[i] = POWERS_OF_TEN[i - 1] * 10;
	}

	private TextUtils() {
	}

	/**
	 * Replaces spaces by line breaks so that lines get at most maxLineLength characters where
	 * possible; a word longer than that keeps a line of its own. Existing line breaks are kept.
	 */
	public static String addLineBreaks(String text, int maxLineLength) {
		StringBuilder sb = new StringBuilder(text);
		int lineStart = 0;
		int lastSpace = -1;
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			if (c == '\n') {
				lineStart = i + 1;
				lastSpace = -1;
				continue;
			}
			if (c == ' ') lastSpace = i;
			// The space must lie after the line start, so a break never leaves an empty line.
			// Example: "aaa bbb ccc" with 5 gives "aaa\nbbb\nccc".
			if (i - lineStart + 1 > maxLineLength && lastSpace > lineStart) {
				sb.setCharAt(lastSpace, '\n');
				lineStart = lastSpace + 1;
				lastSpace = -1;
			}
		}
		return sb.toString();
	}

	/**
	 * Number of non-overlapping occurrences of the part in the text.
	 */
	public static int count(String text, String part) {
		// An empty part would match at the same index forever.
		if (part.isEmpty()) return 0;
		int count = 0;
		// Searches on after the whole match, so "aaa" holds "aa" once.
		for (int i = text.indexOf(part); i != -1; i = text.indexOf(part, i + part.length())) {
			count++;
		}
		return count;
	}

	public static String defaultIfNull(String text, String defaultText) {
		return text != null ? text : defaultText;
	}

	/**
	 * Null-safe equals.
	 */
	public static boolean equals(String a, String b) {
		return Objects.equals(a, b);
	}

	/**
	 * Formats the value in plain decimal notation with at least minDecimals and at most
	 * maxDecimals decimals (rounded half away from zero, trailing zeros beyond minDecimals
	 * dropped). The buffer is used as work space when it is large enough, so that no other
	 * temporary objects are made; it must not be shared between threads.
	 */
	public static String format(float value, char decimalSeparator, int minDecimals, int maxDecimals, char[] buffer) {
		if (Float.isNaN(value) || Float.isInfinite(value)) return Float.toString(value);
		if (minDecimals > maxDecimals) minDecimals = maxDecimals;
		// A maxDecimals of 19 or more gives infinity and so goes to formatLarge.
		double scaled = Math.abs((double) value) * (maxDecimals < POWERS_OF_TEN.length ? POWERS_OF_TEN[maxDecimals] : Double.POSITIVE_INFINITY);
		// The rounded digits must fit in a long; the negated test also sends an infinite product
		// there.
		if (!(scaled < 1e18)) return formatLarge(value, decimalSeparator, minDecimals, maxDecimals);
		// Rounds the absolute value, so halves go away from zero: -1.25f with 1 decimal gives
		// "-1.3".
		long digits = Math.round(scaled);
		int decimals = maxDecimals;
		// Drops trailing zeros down to minDecimals: 2.5f with 0 to 3 decimals gives 2500, then 25
		// with 1 decimal, so "2.5".
		while (decimals > minDecimals && digits % 10 == 0) {
			digits /= 10;
			decimals--;
		}
		// A value rounded to zero gets no minus sign, so -0.001 with 2 decimals gives "0".
		boolean negative = value < 0 && digits != 0;
		// Integer digits, plus separator and decimals, plus sign: "-1.3" has length 4.
		int length = getNumberOfDigits(digits / POWERS_OF_TEN[decimals]) + (decimals > 0 ? decimals + 1 : 0) + (negative ? 1 : 0);
		char[] chars = buffer != null && buffer.length >= length ? buffer : new char[length];
		int pos = length;
		for (int i = 0; i < decimals; i++) {
			chars[--pos] = (char) ('0' + digits % 10);
			digits /= 10;
		}
		if (decimals > 0) chars[--pos] = decimalSeparator;
		do {
			chars[--pos] = (char) ('0' + digits % 10);
			digits /= 10;
		} while (digits != 0);
		if (negative) chars[--pos] = '-';
		// The String copies the characters, so the buffer can be reused at once.
		return new String(chars, 0, length);
	}

	private static String formatLarge(float value, char decimalSeparator, int minDecimals, int maxDecimals) {
		// new BigDecimal(float) holds the exact binary value; HALF_UP rounds halves away from
		// zero, matching format.
		BigDecimal decimal = new BigDecimal(value).setScale(maxDecimals, RoundingMode.HALF_UP).stripTrailingZeros();
		// Only adds zeros, so UNNECESSARY cannot throw here.
		if (decimal.scale() < minDecimals) decimal = decimal.setScale(minDecimals, RoundingMode.UNNECESSARY);
		// A negative scale after stripping, e.g. 1E+3, still prints in full as "1000".
		return decimal.toPlainString().replace('.', decimalSeparator);
	}

	/**
	 * The decimal separator of the default locale.
	 */
	public static char getDecimalSeparator() {
		return DecimalFormatSymbols.getInstance().getDecimalSeparator();
	}

	/**
	 * Number of decimal digits of the value without sign, e.g. 1 for 0 and 4 for -1000.
	 */
	public static int getNumberOfDigits(long value) {
		// Math.abs(Long.MIN_VALUE) stays negative, so this value is handled first.
		if (value == Long.MIN_VALUE) return 19;
		long abs = Math.abs(value);
		// The loop stops at 19 digits, because any value from 10^18 up has 19.
		int digits = 1;
		while (digits < POWERS_OF_TEN.length && abs >= POWERS_OF_TEN[digits]) digits++;
		return digits;
	}

	/**
	 * Returns the distinct names of the tags in the text, in order of appearance. A tag is a
	 * name between the start and end character, e.g. "%name%"; an empty tag, e.g. "%%", stands
	 * for the start character itself and is no tag.
	 *
	 * @throws ParseException when a tag is not closed
	 */
	public static String[] getTags(String text, char start, char end) throws ParseException {
		LinkedHashSet<String> tags = new LinkedHashSet<>();
		processTags(text, start, end, null, tags);
		return tags.toArray(Clasz.strings.emptyArray());
	}

	/**
	 * Replaces each tag (see {@link #getTags}) by its translation.
	 *
	 * @throws ParseException when a tag is not closed
	 */
	public static String replaceTags(String text, char start, char end, Translator translator) throws ParseException {
		return processTags(text, start, end, translator, null);
	}

	/**
	 * Walks the tags of the text; translates them into the result when a translator is given and
	 * collects their names when a collection is given.
	 */
	private static String processTags(String text, char start, char end, Translator translator, Collection<String> tags) throws ParseException {
		StringBuilder sb = new StringBuilder(text.length());
		int pos = 0;
		while (true) {
			int tagStart = text.indexOf(start, pos);
			if (tagStart == -1) break;
			// Searched after the start character, so start and end may be the same character.
			int tagEnd = text.indexOf(end, tagStart + 1);
			// The error offset is the index of the unclosed tag's start.
			if (tagEnd == -1) throw new ParseException("Tag not closed with " + end + ": " + text, tagStart);
			sb.append(text, pos, tagStart);
			String tag = text.substring(tagStart + 1, tagEnd);
			if (tag.isEmpty()) {
				// An empty tag yields the start character: "a%x%b%%c" with x translated to Y gives
				// "aYb%c".
				sb.append(start);
			} else {
				if (tags != null) tags.add(tag);
				if (translator != null) sb.append(translator.translate(tag));
			}
			pos = tagEnd + 1;
		}
		// Text after the last tag is copied unchanged.
		sb.append(text, pos, text.length());
		return sb.toString();
	}

	/**
	 * A 64-bit FNV-1a hash of the characters.
	 */
	public static long hash64(CharSequence text) {
		long hash = 0xcbf29ce484222325L;
		for (int i = 0, n = text.length(); i < n; i++) {
			char c = text.charAt(i);
			// Each char is fed as two bytes, low byte first.
			hash = (hash ^ (c & 0xFF)) * 0x100000001b3L;
			hash = (hash ^ (c >>> 8)) * 0x100000001b3L;
		}
		return hash;
	}

	public static String join(String[] texts, char separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < texts.length; i++) {
			if (i > 0) sb.append(separator);
			sb.append(texts[i]);
		}
		return sb.toString();
	}

	/**
	 * Joins the string forms of the elements. When quote is not '\0', an element that contains the
	 * separator or is empty is put between quote characters, so that
	 * {@link #split(String, char, char)} gives the elements back.
	 */
	public static String join(List<?> elements, char separator, char quote) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < elements.size(); i++) {
			if (i > 0) sb.append(separator);
			// A null element is written as "null".
			String text = String.valueOf(elements.get(i));
			// An empty element is quoted, because split drops empty unquoted parts.
			if (quote != '\0' && (text.isEmpty() || text.indexOf(separator) != -1)) {
				sb.append(quote).append(text).append(quote);
			} else {
				sb.append(text);
			}
		}
		return sb.toString();
	}

	public static String join(List<String> texts, char separator) {
		return join(texts, separator, '\0');
	}

	/**
	 * Parses like Double.parseDouble.
	 *
	 * @throws NumberFormatException when the text is no number
	 */
	public static double parseDouble(String text) {
		return Double.parseDouble(text);
	}

	/**
	 * Parses like Float.parseFloat.
	 *
	 * @throws NumberFormatException when the text is no number
	 */
	public static float parseFloat(String text) {
		return Float.parseFloat(text);
	}

	/**
	 * Replaces every occurrence of the literal part (no regular expression).
	 */
	public static String replaceAll(String text, String part, String replacement) {
		return text.replace(part, replacement);
	}

	/**
	 * The last length characters, or the whole text when it is shorter.
	 */
	public static String right(String text, int length) {
		return text.length() <= length ? text : text.substring(text.length() - length);
	}

	/**
	 * Splits at the separator; consecutive separators count as one and no empty parts are returned.
	 * Null gives null.
	 */
	public static String[] split(String text, char separator) {
		if (text == null) return null;
		ArrayList<String> parts = new ArrayList<>();
		int pos = 0;
		// The loop runs once with pos equal to the length so the last part is added.
		while (pos <= text.length()) {
			int next = text.indexOf(separator, pos);
			if (next == -1) next = text.length();
			// Empty parts are skipped: "a,,b," gives {"a", "b"}, and an empty text gives an empty
			// array.
			if (next > pos) parts.add(text.substring(pos, next));
			pos = next + 1;
		}
		return parts.toArray(Clasz.strings.emptyArray());
	}

	/**
	 * Splits at the separator like {@link #split(String, char)}, but separators between quote
	 * characters do not split; the quotes themselves are removed, so "" gives an empty part.
	 * Null gives null.
	 */
	public static String[] split(String text, char separator, char quote) {
		if (text == null) return null;
		ArrayList<String> parts = new ArrayList<>();
		StringBuilder part = new StringBuilder();
		boolean inPart = false;
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == quote) {
				quoted = !quoted;
				// A quote starts a part, so "" gives an empty part: a,"b,c","" gives {"a", "b,c",
				// ""}.
				inPart = true;
			} else if (c == separator && !quoted) {
				// Unquoted empty parts are not added, as in the unquoted split.
				if (inPart) parts.add(part.toString());
				part.setLength(0);
				inPart = false;
			} else {
				part.append(c);
				inPart = true;
			}
		}
		// A quote left open makes the rest of the text one part.
		if (inPart) parts.add(part.toString());
		return parts.toArray(Clasz.strings.emptyArray());
	}

	public static String toString(int value) {
		return Integer.toString(value);
	}

	public static char toUpperCase(char c) {
		return Character.toUpperCase(c);
	}

	/**
	 * The text without leading and trailing white space, or null when nothing remains.
	 */
	public static String trimToNull(String text) {
		if (text == null) return null;
		// trim removes every character up to and including the space.
		String trimmed = text.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}
}
