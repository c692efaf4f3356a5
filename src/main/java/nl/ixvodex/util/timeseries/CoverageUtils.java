package nl.ixvodex.util.timeseries;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nl.ixvodex.fews.pi.EsriAsciiGridParser;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.geodatum.GeoDatum;

/**
 * Reads coverages from files.
 */
public class CoverageUtils {

	/**
	 * Only static methods; no instances.
	 */
	private CoverageUtils() {
	}

	/**
	 * Reads the file with the parser into a coverage with its coordinates in geoDatum.
	 */
	public static Coverage read(File file, EsriAsciiGridParser parser, GeoDatum geoDatum) throws IOException {
		// ISO-8859-1 maps every byte to a character, so no byte fails to decode.
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.ISO_8859_1)) {
			return parser.parse(reader, geoDatum);
		}
	}
}
