package nl.ixvodex.util.swing;

/**
 * A named dash pattern for lines: none (solid), dash, dot, dashdot or dashdotdot.
 */
public class LinePattern {

	/** A solid line. */
	public static final LinePattern NONE = new LinePattern("none", "");

	private static final LinePattern[] PATTERNS = {
			NONE,
			new LinePattern("dash", "-"),
			new LinePattern("dot", "."),
			new LinePattern("dashdot", "-."),
			new LinePattern("dashdotdot", "-..")
	};

	private final String name;
	private final String marks; // '-' a dash, '.' a dot, each followed by a gap

	private LinePattern(String name, String marks) {
		this.name = name;
		this.marks = marks;
	}

	/**
	 * The pattern with the name, ignoring case, or null for an unknown name.
	 */
	public static LinePattern get(String name) {
		for (LinePattern pattern : PATTERNS)
			if (pattern.name.equalsIgnoreCase(name.trim())) return pattern;
		return null;
	}

	/**
	 * The on/off lengths for a BasicStroke, or null for a solid line.
	 */
	public float[] getDashPattern(float dashLength, float dotLength, float gapLength) {
		// BasicStroke takes a null dash array as a solid line.
		if (marks.isEmpty()) return null;
		// E.g. dashdot with dash 6, dot 2 and gap 3 gives 6, 3, 2, 3.
		float[] res = new float[2 * marks.length()];
		for (int i = 0; i < marks.length(); i++) {
			res[2 * i] = marks.charAt(i) == '-' ? dashLength : dotLength;
			res[2 * i + 1] = gapLength;
		}
		return res;
	}

	@Override
	public String toString() {
		return name;
	}
}
