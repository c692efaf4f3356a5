package nl.ixvodex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Stream helpers: reading everything from a stream or reader, decoding text, closing quietly.
 */
public class IOUtils {

	/**
	 * Closes every zip file that is not null, ignoring failures, e.g. in a finally block after a failed open.
	 */
	public static void closeAll(ZipFile[] zipFiles) {
		for (ZipFile zipFile : zipFiles) {
			// Null entries are skipped, so a partly filled array can be passed.
			if (zipFile == null)
				continue;
			try {
				zipFile.close();
			} catch (IOException ignore) {
				// Closing is best effort
			}
		}
	}

	public static String[] readAllLines(BufferedReader reader) throws IOException {
		List<String> lines = new ArrayList<>();
		// readLine strips line terminators, so a newline at the very end adds no empty last line.
		for (String line = reader.readLine(); line != null; line = reader.readLine())
			lines.add(line);
		return lines.toArray(new String[0]);
	}

	/**
	 * Reads the stream to its end; the caller closes it.
	 */
	public static byte[] readBytes(InputStream inputStream) throws IOException {
		return inputStream.readAllBytes();
	}

	/**
	 * Decodes text that starts with a UTF-8 or UTF-16 byte order mark, or else is UTF-8. Throws
	 * IllegalArgumentException naming sourceName (e.g. the url or file it came from) when the bytes are not valid.
	 */
	public static String readText(byte[] bytes, String sourceName) {
		Charset charset = StandardCharsets.UTF_8;
		int start = 0;
		// A UTF-8 mark is dropped and decoding stays UTF-8.
		if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
			start = 3;
		} else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
			charset = StandardCharsets.UTF_16BE;
			start = 2;
		} else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
			charset = StandardCharsets.UTF_16LE;
			start = 2;
		}
		try {
			// A fresh decoder reports malformed input instead of replacing it, unlike new String.
			return charset.newDecoder().decode(ByteBuffer.wrap(bytes, start, bytes.length - start)).toString();
		} catch (CharacterCodingException e) {
			throw new IllegalArgumentException("No valid " + charset + " text: " + sourceName, e);
		}
	}
}
