package nl.ixvodex.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * File helpers: names and extensions, whole-file reads and writes, transactional output streams, directory search.
 * Text is UTF-8.
 */
public class FileUtils {

	public static final FileFilter ALL_FILES = file -> true;

	public static final FileFilter ALL_VISIBLE_FILES_EXCLUDING_DIRS = file -> !file.isHidden() && !file.isDirectory();

	public static final FileFilter DIRS = File::isDirectory;

	/**
	 * Deletes the file, or the directory with everything in it; nothing happens when it does not exist.
	 */
	public static void deleteIfExists(File file) throws IOException {
		// listFiles gives null for a plain file or a missing path, which ends the recursion;
		// children go first because only an empty directory can be deleted.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteIfExists(child);
		// Files.deleteIfExists fails on a directory that is still not empty, e.g. when a child
		// could not be deleted.
		Files.deleteIfExists(file.toPath());
	}

	public static void ensureDirExists(File dir) throws IOException {
		Files.createDirectories(dir.toPath());
	}

	/**
	 * The file itself when absolute, otherwise the file resolved against baseDir.
	 */
	public static File getAbsoluteFile(File baseDir, File file) {
		if (file.isAbsolute())
			return file;
		// getAbsoluteFile resolves a relative baseDir against the working directory.
		return new File(baseDir, file.getPath()).getAbsoluteFile();
	}

	/**
	 * The extension without the dot, e.g. "tif" for map.tif; empty when the name has none.
	 */
	public static String getFileExt(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// Only the last dot counts: archive.tar.gz gives "gz", and .profile gives "profile".
		return dot == -1 ? "" : name.substring(dot + 1);
	}

	/**
	 * The same file with extension ext (without dot), e.g. map.tfw for map.tif and "tfw".
	 */
	public static File getFileWithOtherExtension(File file, String ext) {
		// getParentFile is null for a bare name, and the result is then relative to the working
		// directory.
		return new File(file.getParentFile(), getNameWithoutExt(file) + '.' + ext);
	}

	public static String getNameWithoutExt(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// A name like .profile gives an empty name.
		return dot == -1 ? name : name.substring(0, dot);
	}

	public static long getTotalLength(File[] files) {
		long result = 0;
		for (File file : files)
			result += file.length();
		return result;
	}

	public static void move(File source, File target, CopyOption[] options) throws IOException {
		Files.move(source.toPath(), target.toPath(), options);
	}

	public static InputStream newInputStream(File file) throws IOException {
		return Files.newInputStream(file.toPath());
	}

	public static InputStream newBufferedInputStream(File file) throws IOException {
		return new BufferedInputStream(newInputStream(file));
	}

	/**
	 * A stream whose content replaces file when the transaction is committed and closed.
	 */
	public static OutputStream newOutputStream(File file, Transaction transaction) throws IOException {
		return transaction.newOutputStream(file, false);
	}

	public static OutputStream newBufferedOutputStream(File file, Transaction transaction) throws IOException {
		return transaction.newOutputStream(file, true);
	}

	public static String[] readAllLines(File file) throws IOException {
		// Invalid UTF-8 throws a MalformedInputException here, whereas readText replaces it.
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).toArray(new String[0]);
	}

	public static byte[] readBytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static String readText(File file) throws IOException {
		// new String replaces invalid UTF-8 bytes with U+FFFD instead of failing.
		return new String(readBytes(file), StandardCharsets.UTF_8);
	}

	/**
	 * All files below dir (not the directories themselves) that the filter accepts, sorted by path; empty when
	 * dir does not exist.
	 */
	public static File[] searchDirectoryStructure(File dir, FileFilter filter) {
		return searchDirectoryStructure(dir, filter, true);
	}

	/**
	 * As searchDirectoryStructure(dir, filter), descending into subdirectories only when recursive.
	 */
	public static File[] searchDirectoryStructure(File dir, FileFilter filter, boolean recursive) {
		List<File> result = new ArrayList<>();
		search(dir, filter, recursive, result);
		// listFiles returns files in no specified order; sorting by path makes results repeatable.
		result.sort(Comparator.comparing(File::getPath));
		return result.toArray(new File[0]);
	}

	/**
	 * Writes the bytes to the file, replacing it only once they are all written.
	 */
	public static void writeBytes(File file, byte[] bytes) throws IOException {
		// Resources close in reverse order: the stream first, then the transaction.
		try (Transaction transaction = new Transaction();
			 OutputStream outputStream = newOutputStream(file, transaction)) {
			outputStream.write(bytes);
			// commit is reached only after the full write, so a failing write never commits.
			transaction.commit();
		}
	}

	public static void writeText(File file, String text) throws IOException {
		writeBytes(file, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void search(File dir, FileFilter filter, boolean recursive, List<File> result) {
		File[] files = dir.listFiles();
		// null when dir is missing or not a directory; the result then stays empty.
		if (files == null)
			return;
		for (File file : files) {
			// Directories are never added themselves, even when the filter accepts them; without
			// recursion they are skipped.
			if (file.isDirectory()) {
				if (recursive)
					search(file, filter, true, result);
			} else if (filter.accept(file)) {
				result.add(file);
			}
		}
	}
}
