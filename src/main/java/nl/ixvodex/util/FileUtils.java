package nl.ixvodex.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.CopyOption;

public class FileUtils {

	public static FileFilter ALL_FILES = null;

	public static FileFilter ALL_VISIBLE_FILES_EXCLUDING_DIRS = null;

	public static FileFilter DIRS = null;

	public static void deleteIfExists(File p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static void ensureDirExists(File p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static File getAbsoluteFile(File p0, File p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static String getFileExt(File p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static File getFileWithOtherExtension(File p0, String p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static String getNameWithoutExt(File p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static long getTotalLength(File[] p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static void move(File p0, File p1, CopyOption[] p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public static InputStream newBufferedInputStream(File p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static OutputStream newBufferedOutputStream(File p0, Transaction p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static InputStream newInputStream(File p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static OutputStream newOutputStream(File p0, Transaction p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static String[] readAllLines(File p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static byte[] readBytes(File p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static String readText(File p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public static File[] searchDirectoryStructure(File p0, FileFilter p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public static File[] searchDirectoryStructure(File p0, FileFilter p1, boolean p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public static void writeBytes(File p0, byte[] p1) throws IOException {
		throw new UnsupportedOperationException("GAP");
	}

	public static void writeText(File p0, String p1) throws IOException {
		throw new UnsupportedOperationException("GAP");
	}
}
