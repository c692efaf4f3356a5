package nl.ixvodex.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.zip.ZipFile;

public class IOUtils {

	public static void closeAll(ZipFile[] p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static String[] readAllLines(BufferedReader p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static byte[] readBytes(InputStream p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static String readText(byte[] p0, String p1) {
		throw new UnsupportedOperationException("GAP");
	}
}
