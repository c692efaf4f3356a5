package nl.ixvodex.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a new input stream on each call, e.g. on a resource that is read more than once; the caller closes it.
 */
public interface InputStreamFactory {

	/**
	 * Each call must open a new stream, because callers may read the resource more than once.
	 */
	InputStream createInputStream() throws IOException;
}
