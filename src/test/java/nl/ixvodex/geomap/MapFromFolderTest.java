/*
 * Checks that a map reads its projection, centre, scale, background colour and layers from the
 * openmap.properties in a folder. The init helper writes that file into a JUnit temporary folder
 * and builds a 400 by 300 map from it. The first test reads each setting back, and the second
 * tries each projection name.
 */
package nl.ixvodex.geomap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import com.bbn.openmap.Layer;
import com.bbn.openmap.proj.Gnomonic;
import com.bbn.openmap.proj.LLXYView;
import com.bbn.openmap.proj.Mercator;
import com.bbn.openmap.proj.Orthographic;
import com.bbn.openmap.proj.Projection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1: a map initialised from a folder's openmap.properties. */
class MapFromFolderTest {

	@TempDir
	Path dir;

	/**
	 * Only the projection name and the layer list vary between calls. Both layer classes are
	 * always defined, and "north" is the only start-up layer.
	 */
	private BufferedMapBeanx init(String projection, String layers) throws Exception {
		Files.writeString(dir.resolve("openmap.properties"), String.join("\n",
				"openmap.Projection=" + projection,
				"openmap.Scale=2000000",
				"openmap.Latitude=52.3",
				"openmap.Longitude=5.123456789",
				"openmap.BackgroundColor=ff102030",
				"openmap.layers=" + layers,
				"openmap.startUpLayers=north",
				"north.class=nl.ixvodex.geomap.NorthArrowLayer",
				"north.prettyName=North arrow",
				"scale.class=nl.ixvodex.geomap.ScaleBarLayer",
				"scale.prettyName=Scale bar"));
		BufferedMapBeanx map = new BufferedMapBeanx(false);
		map.setSize(400, 300);
		map.init(dir.toFile());
		return map;
	}

	@Test
	void projectionCentreScaleBackgroundAndLayersComeFromTheFolder() throws Exception {
		BufferedMapBeanx map = init("Mercator", "north scale");
		Projection projection = map.getProjection();
		assertInstanceOf(Mercator.class, projection);
		assertEquals(52.3, projection.getCenter().getLatitude(), 1e-6);
		// The 1e-9 tolerance checks that all nine decimals of the longitude survive reading, not
		// just a rounded value.
		assertEquals(5.123456789, projection.getCenter().getLongitude(), 1e-9);
		assertEquals(2000000, projection.getScale(), 1e-3);
		assertEquals(new Color(0x102030), projection.getBackgroundColor());
		Layer[] layers = map.getLayers();
		assertEquals(2, layers.length);
		Layer north = map.getLayer("north");
		assertInstanceOf(NorthArrowLayer.class, north);
		assertEquals("North arrow", north.getName());
		assertTrue(north.isVisible());
		// "scale" is listed in openmap.layers but not in openmap.startUpLayers, so it counts among
		// the two layers yet is expected to be hidden.
		assertFalse(map.getLayer(ScaleBarLayer.class).isVisible());
	}

	@Test
	void eachAcceptedProjectionNameGivesItsProjection() throws Exception {
		assertInstanceOf(Mercator.class, init("MercatorView", "north").getProjection());
		assertInstanceOf(Orthographic.class, init("Orthographic", "north").getProjection());
		assertInstanceOf(Orthographic.class, init("OrthographicView", "north").getProjection());
		assertInstanceOf(LLXYView.class, init("LLXY", "north").getProjection());
		assertInstanceOf(LLXYView.class, init("EPSG-4326", "north").getProjection());
		assertInstanceOf(Gnomonic.class, init("Gnomonic", "north").getProjection());
		// CADRG is expected to be a known name without support, and Polar an unknown name; each
		// has its own exception type.
		assertThrows(UnsupportedOperationException.class, () -> init("CADRG", "north"));
		assertThrows(IllegalArgumentException.class, () -> init("Polar", "north"));
	}
}
