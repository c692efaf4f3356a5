package nl.ixvodex.util.io;

import java.io.BufferedInputStream;
import java.io.IOException;

public interface VirtualInputDir {

	void close() throws IOException;

	default boolean exists(String p0) {
		throw new UnsupportedOperationException("GAP");
	}

	default BufferedInputStream getInputStream(String p0) throws IOException {
		throw new UnsupportedOperationException("GAP");
	}

	default String getName() {
		throw new UnsupportedOperationException("GAP");
	}
}
