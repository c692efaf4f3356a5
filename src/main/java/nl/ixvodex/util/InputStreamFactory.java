package nl.ixvodex.util;

import java.io.InputStream;

public interface InputStreamFactory {

	default InputStream createInputStream() {
		throw new UnsupportedOperationException("GAP");
	}
}
