package nl.ixvodex.util;

public interface VersionProvider {

	default int getVersion() {
		throw new UnsupportedOperationException("GAP");
	}
}
