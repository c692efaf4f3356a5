package nl.ixvodex.util;

import java.io.File;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	public static int zipFiles(File[] p0, File p1, ZipOutputStream p2, long p3) {
		throw new UnsupportedOperationException("GAP");
	}
}
