package nl.ixvodex.util;

/**
 * A switch that is set around a piece of code and turned off again by close, typically in a finally block.
 */
public class AutoOff {

	private boolean set = false;

	public AutoOff() {
	}

	public void set() {
		set = true;
	}

	public boolean isSet() {
		return set;
	}

	/**
	 * Clears the switch even when set was never called; calling it again changes nothing.
	 */
	public void close() {
		set = false;
	}
}
