package nl.ixvodex.util.io;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * A read-only directory of named entries, e.g. the entries of one or more archives.
 */
public interface VirtualInputDir {

	/** Releases what the directory holds open. */
	void close() throws IOException;

	/** True when an entry with this name (a directory name ends with '/') exists. */
	boolean exists(String entryName);

	/** The contents of the entry, or null when there is no such entry. */
	BufferedInputStream getInputStream(String entryName) throws IOException;

	/** A name for messages. */
	String getName();
}
