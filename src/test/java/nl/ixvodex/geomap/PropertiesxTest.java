/*
 * Reads a settings file through Propertiesx with typed getters and checks defaults, refusal of
 * missing or bad keys, file paths relative to a base folder, and the changed flag around save. The
 * second test checks how file paths are stored against a base folder.
 */
package nl.ixvodex.geomap;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J16: a settings file read with types, missing keys refused unless allowed, values saved back. */
class PropertiesxTest {

	@TempDir
	Path dir;

	@Test
	void typedReadsMissingKeysAndSave() throws Exception {
		File file = dir.resolve("settings.properties").toFile();
		// "bad=x" cannot be read as an int. The quoted "b c" must stay one element of the array.
		Files.writeString(file.toPath(), "count=12\nratio=0.25\nnames=a \"b c\" d\nmap=map/openmap.properties\nbad=x\n");
		Files.createDirectories(dir.resolve("map"));
		Files.writeString(dir.resolve("map/openmap.properties"), "");
		Propertiesx p = new Propertiesx(file);

		assertEquals(12, p.getIntProperty("count"));
		assertEquals(7, p.getIntProperty("absent", 7));
		assertEquals(0.25f, p.getFloatProperty("ratio"));
		assertArrayEquals(new String[]{"a", "b c", "d"}, p.getStringArrayProperty("names"));
		// The relative path "map/openmap.properties" is resolved against dir.
		assertEquals(dir.resolve("map/openmap.properties").toFile(), p.getFileProperty("map", dir.toFile()));
		assertThrows(RuntimeException.class, () -> p.getIntProperty("bad"));
		// Missing keys throw until setMissingAllowed(true); after that they give null.
		assertThrows(RuntimeException.class, () -> p.getProperty("absent"));
		p.setMissingAllowed(true);
		assertNull(p.getProperty("absent"));

		assertFalse(p.isChanged());
		// Setting a value marks the properties as changed, and save clears the flag. Reading the
		// file again gives 13.
		p.setIntPropety("count", 13);
		assertTrue(p.isChanged());
		p.save(file);
		assertFalse(p.isChanged());
		assertEquals(13, new Propertiesx(file).getIntProperty("count"));
	}

	@Test
	void aFileInASiblingFolderWithALongerNameIsStoredWhole() throws Exception {
		File base = dir.resolve("map").toFile();
		File sibling = dir.resolve("map2/x.png").toFile();
		Files.createDirectories(sibling.toPath().getParent());
		Files.writeString(sibling.toPath(), "");
		Propertiesx p = new Propertiesx();
		p.setFileProperty("image", sibling, base);
		p.setFileProperty("inside", new File(base, "y.png"), base);
		assertEquals(sibling, p.getFileProperty("image", base));
		assertEquals("y.png", p.getProperty("inside"));
	}
}
