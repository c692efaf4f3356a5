package nl.ixvodex.util;

public interface MemorySizeProvider {

	default long getMemorySize() {
		throw new UnsupportedOperationException("GAP");
	}
}
