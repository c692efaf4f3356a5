package nl.ixvodex.util.io;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Reads the text of an input stream line by line ({@link #readLine()}) in the given charset.
 */
public class LineReader extends BufferedReader {

	public LineReader(InputStream in, Charset charset) {
		// The charset is explicit, so the platform default plays no part; closing this reader
		// closes the stream.
		super(new InputStreamReader(in, charset));
	}
}
