package nl.ixvodex.util;

/**
 * A cache key made of two longs, e.g. an owner's identity number and a hash of a text.
 */
public final class IdentityCompoundKey {

	private final long key0;
	private final long key1;

	public IdentityCompoundKey(long key0, long key1) {
		this.key0 = key0;
		this.key1 = key1;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The class is final, so the instanceof test keeps equals symmetric: no subclass can add
		// state.
		if (!(o instanceof IdentityCompoundKey)) return false;
		IdentityCompoundKey other = (IdentityCompoundKey) o;
		return key0 == other.key0 && key1 == other.key1;
	}

	@Override
	public int hashCode() {
		// Equal key pairs always give equal hashes; Long.hashCode folds the high half of the
		// combined value into the int.
		return Long.hashCode(key0 * 31 + key1);
	}
}
