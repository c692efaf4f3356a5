package nl.ixvodex.util;

public class IntListBuilder {

	public IntUnmodifiableList build() {
		throw new UnsupportedOperationException("GAP");
	}
}
