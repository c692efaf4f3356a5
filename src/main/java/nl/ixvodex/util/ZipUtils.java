package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes files into zip archives.
 */
public class ZipUtils {

	/**
	 * Adds the files in order to the zip stream, named by their path relative to baseDir with '/' separators;
	 * directories become entries ending with '/'. Stops before the file that would bring the total length of the
	 * added files above maxLength, but always adds at least one file. Returns the number of files and directories
	 * added.
	 */
	public static int zipFiles(File[] files, File baseDir, ZipOutputStream zipOutputStream, long maxLength) throws IOException {
		Path basePath = baseDir.getAbsoluteFile().toPath();
		long totalLength = 0;
		boolean fileAdded = false;
		int count = 0;
		for (File file : files) {
			// Zip entry names use '/' on every platform.
			String name = basePath.relativize(file.getAbsoluteFile().toPath()).toString().replace(File.separatorChar, '/');
			if (file.isDirectory()) {
				// Directories add an entry but no length, and they count in the result.
				zipOutputStream.putNextEntry(new ZipEntry(name + '/'));
			} else {
				long length = file.length();
				// For example, with maxLength 100 and files of 150 and 10 bytes, the first is
				// added anyway and the loop stops before the second, returning 1.
				if (fileAdded && totalLength + length > maxLength)
					break;
				ZipEntry entry = new ZipEntry(name);
				entry.setTime(file.lastModified());
				zipOutputStream.putNextEntry(entry);
				// Copies into the current entry; the zip stream stays open for the caller.
				Files.copy(file.toPath(), zipOutputStream);
				totalLength += length;
				fileAdded = true;
			}
			zipOutputStream.closeEntry();
			count++;
		}
		return count;
	}
}
