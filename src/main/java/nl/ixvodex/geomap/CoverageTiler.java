/*
 * Turns ESRI ASCII grid coverages into a pyramid of float-valued map tiles, kept as compressed
 * files in a temporary directory, and then packs them into one or more zip archives. Each grid is
 * parsed (split first when it is large) and optionally multiplied. It is then rendered through an
 * OpenMap Mercator map bean into 256x256 tiles at one fixed detailed zoom level; where a tile file
 * already exists, its values fill the new tile's missing pixels. writeToFiles then builds each
 * coarser level from 2x2 tiles of the level below and zips directories and tiles, and close
 * removes the temporary directory. All calls share the pixel and byte buffers held in fields, so
 * calls on one instance must not overlap.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.proj.Mercator;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.ZipOutputStream;

import nl.ixvodex.fews.pi.EsriAsciiGridParser;
import nl.ixvodex.fews.pi.EsriAsciiGridUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ColorUtils;
import nl.ixvodex.util.CompressUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.ImageCache;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.Transaction;
import nl.ixvodex.util.TwoArgFloatMathFunctions;
import nl.ixvodex.util.ZipUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.CoverageUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.TileFactoryInfo;

/**
 * Create geomap coverage tiles.
 */
public class CoverageTiler {
    private static final Logger log = LogManager.getLogger();

    private static final int ZOOM_LEVEL_COUNT = 19;
    /**
     * Tile files read back may be wider than the 256-pixel OSM size (see
     * shrinkTileToOsmTileExtent), so the read buffers hold up to 350x350 values.
     */
    private static final int MAX_TILE_SIZE = 350;
    private static final int OSM_TILE_SIZE = 256;

    private final TileFactoryInfo tileFactoryInfo;
    private final BufferedMapBeanx mapBean;
    private final CoverageLayer coverageLayer;

    private final File tempDir;

    /**
     * The value -1 means no level is fixed yet. The first createTiles call sets it, and every
     * later call keeps it, so all inputs land on the same zoom level.
     */
    private int mostDetailedZoomLevel = -1;

    private final float[] pixelValues = new float[MAX_TILE_SIZE * MAX_TILE_SIZE];
    /**
     * Holds the raw bytes of one full-size float tile; compressedBuffer is sized for the largest
     * compressed form of those bytes.
     */
    private final byte[] tempBuffer = new byte[MAX_TILE_SIZE * MAX_TILE_SIZE * Float.BYTES];
    private final byte[] compressedBuffer = new byte[CompressUtils.getMaxCompressedSize(tempBuffer.length)];
    private final ImageCache temporaryImage = new ImageCache();
    /**
     * Receives the values of tile files that already exist, both when merging in createTile and
     * when combining detailed tiles.
     */
    private final float[] otherPixelValues = new float[MAX_TILE_SIZE * MAX_TILE_SIZE];
    private final float[] shrinkedPixelValues = new float[OSM_TILE_SIZE * OSM_TILE_SIZE];
    /**
     * NaN adds nothing in createTile, where it is combined with the coverage's own resolution
     * through maxSkipNaN.
     */
    private float valueResolution = Float.NaN;

    public CoverageTiler() throws IOException {
        this(createTempDir());
    }

    public CoverageTiler(File tempDir) throws IOException {
        // Zoom numbers run from 1 to 17 out of 19 levels, with 256-pixel tiles. Higher numbers are
        // less detailed, as generateLessDetailedTiles counts upward from the detailed level.
        tileFactoryInfo = new TileFactoryInfo(1, 17, ZOOM_LEVEL_COUNT, OSM_TILE_SIZE, true, true, "", "x", "y", "z");
        mapBean = new BufferedMapBeanx(false);
        coverageLayer = new CoverageLayer();

        // The temp dir must be empty
        File[] files = tempDir.listFiles();
        // listFiles gives null when the directory does not exist yet, and ensureDirExists then
        // creates it.
        if (files != null && files.length != 0) {
            throw new IOException(tempDir + " is not empty");
        }

        FileUtils.ensureDirExists(tempDir);
        this.tempDir = tempDir;
        // A tile read fills only its first width * height values; the rest stays NaN, which averages skip
        Arrays.fill(otherPixelValues, Float.NaN);

        mapBean.add(coverageLayer);
        // The projection's centre and scale are placeholders; createTile sets the extent of each
        // tile before rendering.
        mapBean.setProjection(new Mercator(new LatLonPoint(0.0, 0.0), 1.0, OSM_TILE_SIZE, OSM_TILE_SIZE));
    }

    public float getValueResolution() {
        return valueResolution;
    }

    public void setValueResolution(float valueResolution) {
        this.valueResolution = valueResolution;
    }

    /**
     * Reads only the geometry of each file first. The smallest zoom number found, that is, the
     * most detailed level any file needs, becomes the tile level unless an earlier call has
     * already fixed one.
     */
    public void createTiles(GeoDatum inputDatum, float multiplicationFactor, File... esriAsciiFiles) throws Exception {
        long totalLength = FileUtils.getTotalLength(esriAsciiFiles);
        // Splitting and tile files are written to the temporary directory, so it must have at
        // least three times the input size free.
        if (tempDir.getFreeSpace() < 3 * totalLength)
            throw new IOException("No enough temporary disk space available to create tiles " + tempDir);
        long cellCount = 0;
        int mostDetailedZoomLevel = tileFactoryInfo.getMaximumZoomLevel();
        for (File esriAsciiFile : esriAsciiFiles) {
            Geometry geometry = EsriAsciiGridUtils.readGeometry(esriAsciiFile, inputDatum);
            int zoomLevel = TileUtils.getMostDetailedZoomLevel(geometry, tileFactoryInfo);
            mostDetailedZoomLevel = Math.min(mostDetailedZoomLevel, zoomLevel);
            cellCount += geometry.size();
        }

        if (this.mostDetailedZoomLevel == -1)
            this.mostDetailedZoomLevel = mostDetailedZoomLevel;

        log.info("Add " + cellCount + " cells from ascii grid files");

        // Files above 4 MiB are split before parsing.
        createTiles(inputDatum, multiplicationFactor, 4 * 1024 * 1024, esriAsciiFiles);
    }

    /**
     * @param maxFileLength Files larger than this are split before they are parsed
     */
    private void createTiles(GeoDatum inputDatum, float multiplyFactor, long maxFileLength, File... esriAsciiFiles) throws Exception {
        long totalLength = FileUtils.getTotalLength(esriAsciiFiles);
        if (tempDir.getFreeSpace() < 3 * totalLength)
            throw new IOException("No enough temporary disk space available to create tiles " + tempDir);
        for (File esriAsciiFile : esriAsciiFiles) {
            if (esriAsciiFile.length() > maxFileLength) {
                if (log.isInfoEnabled()) log.info("Split file  " + esriAsciiFile);
                // Split parts are written into the temporary directory and handled with an
                // unlimited length, so they are not split again. They are deleted before
                // writeToFiles lists the tile files.
                File[] files = EsriAsciiGridUtils.split(esriAsciiFile, tempDir, inputDatum, 1, maxFileLength);
                createTiles(inputDatum, multiplyFactor, Long.MAX_VALUE, files);
                for (File file : files) {
                    FileUtils.deleteIfExists(file);
                }
            } else {
                if (log.isInfoEnabled()) log.info("Start parsing " + esriAsciiFile);
                Coverage coverage = CoverageUtils.read(esriAsciiFile, new EsriAsciiGridParser(), inputDatum);
                assert coverage != null;
                // Multiplies every cell value of the coverage in place.
                if (multiplyFactor != 1)
                    coverage.put(TwoArgFloatMathFunctions.MULTIPLY, coverage, multiplyFactor);
                if (log.isInfoEnabled()) log.info("Create tiles for " + esriAsciiFile);
                createTiles(coverage);
            }
        }
    }

    /**
     * Renders one coverage into tiles at the fixed level. When no level is fixed, this coverage's
     * own geometry decides it. Coverages without any value produce no tiles.
     */
    public void createTiles(Coverage coverage) throws Exception {
        if (mostDetailedZoomLevel == -1)
            mostDetailedZoomLevel = TileUtils.getMostDetailedZoomLevel(coverage.getGeometry(), tileFactoryInfo);

        if (coverage.isCompletelyMissing())
            return;

        Bounds bounds = TileUtils.getBounds(coverage.getGeometry());
        GeoPosition upperLeft = new GeoPosition(bounds.getNorthLat(), bounds.getWestLon());
        GeoPosition lowerRight = new GeoPosition(bounds.getSouthLat(), bounds.getEastLon());
        // Tile indices at the fixed level that cover the coverage's bounding box.
        long[] tiles = TileUtils.getTiles(tileFactoryInfo, mostDetailedZoomLevel, upperLeft, lowerRight, false, false, false, Integer.MAX_VALUE);
        coverageLayer.setCoverage(coverage);
        coverageLayer.setClassBreaks(new ClassBreaks(1, 1, 2, ColorUtils.TRANSPARENT_COLOR, ColorUtils.TRANSPARENT_COLOR,
                1, 1, ColorUtils.TRANSPARENT_COLOR, ColorUtils.TRANSPARENT_COLOR, ColorUtils.TRANSPARENT_COLOR, null));
        for (long tile : tiles) {
            createTile(tileFactoryInfo, mostDetailedZoomLevel, tile);
        }
    }

    /**
     * Points the map bean at one tile's extent, reads the rendered cell values of the layer into
     * pixelValues and writes the tile file. Any existing file at the same path is read first,
     * because the write replaces it.
     */
    public void createTile(TileFactoryInfo tileFactoryInfo, int zoomLevel, long tile) throws Exception {
        if (log.isInfoEnabled()) log.info("Create tile " + tile);
        Bounds bounds = TileUtils.getTileExtent(tileFactoryInfo, zoomLevel, tile);
        File tileCacheFile = TileUtils.getCacheFile(tempDir, tileFactoryInfo, zoomLevel, tile);

        CoverageTile cacheTile = tileCacheFile.exists() ? CoverageTile.read(tileCacheFile, otherPixelValues, compressedBuffer, tempBuffer, bounds) : null;
        Dimension dimension = new Dimension(OSM_TILE_SIZE, OSM_TILE_SIZE);
        mapBean.setSize(dimension);
        coverageLayer.setSize(dimension);
        mapBean.setExtent(TileUtils.toOMRect(bounds));
        coverageLayer.setShapePainter(mapBean.getShapePainter());
        coverageLayer.setTemporaryImage(temporaryImage);
        boolean pixelValuesRead = coverageLayer.readPixelZValues(pixelValues);
        assert pixelValuesRead;

        float valueResolution = MathUtils.maxSkipNaN(coverageLayer.getCoverage().getValueResolution(), this.valueResolution);

        // Keep the values of an existing tile where the new values are missing
        if (cacheTile != null)
            FloatArrayUtils.replaceNaN(pixelValues, 0, otherPixelValues, 0, dimension.width * dimension.height);

        // Overwrites the tile file with the merged values.
        new CoverageTile(dimension, bounds, valueResolution, pixelValues).write(tileCacheFile, compressedBuffer, tempBuffer);
    }

    private void generateLessDetailedTiles() throws IOException, DataFormatException {
        // Each coarser level is built from the files of the level just written, so the levels must
        // be processed in increasing order.
        for (int zoomLevel = mostDetailedZoomLevel + 1; zoomLevel <= tileFactoryInfo.getMaximumZoomLevel(); zoomLevel++) {
            generateLessDetailedTiles(zoomLevel);
        }
    }

    /**
     * Generate tiles for less detailed zoom level by combining 2x2 detailed tiles.
     */
    private void generateLessDetailedTiles(int zoomLevel) throws DataFormatException, IOException {
        // Indices of the tiles at zoomLevel that have at least one detailed tile file at zoomLevel
        // - 1.
        long[] lessDetailedTiles = TileUtils.getLessDetailedTiles(tempDir, tileFactoryInfo, zoomLevel - 1);

        // Generate less detailed tiles
        int tileCountAtEachSide = tileFactoryInfo.getMapWidthInTilesAtZoom(zoomLevel - 1);
        // Each coarser level has half as many tiles per side, so one coarse tile covers a 2x2
        // block of detailed tiles.
        int lessDetailedTileCountAtEachSide = tileFactoryInfo.getMapWidthInTilesAtZoom(zoomLevel);
        assert tileCountAtEachSide == 2 * lessDetailedTileCountAtEachSide;
        Dimension tileDimension = new Dimension(OSM_TILE_SIZE, OSM_TILE_SIZE);
        if (log.isInfoEnabled()) log.info("Convert tiles for zoom level " + (zoomLevel - 1) + " to tiles for zoom level " + zoomLevel);
        // Used only in the log message.
        int lessDetailedTileCount = 4;
        for (long lessDetailedTile : lessDetailedTiles) {
            if (log.isDebugEnabled()) log.debug("Combine for " + lessDetailedTileCount + " detailed tiles to a single tile " + lessDetailedTile + " for zoom level " + zoomLevel);
            // Quadrants whose detailed tile has no file stay NaN, meaning missing.
            Arrays.fill(pixelValues, Float.NaN);
            // Starts at infinity so that the first tile read always lowers it and the smallest
            // resolution wins.
            float valueResolutionDetailed = Float.POSITIVE_INFINITY;
            // Tile indices are row * tilesPerSide + column; with 4 tiles per side, tile 6 is row
            // 1, column 2.
            long lessDetailedTileRow = lessDetailedTile / lessDetailedTileCountAtEachSide;
            long lessDetailedTileColumn = lessDetailedTile % lessDetailedTileCountAtEachSide;
            for (int detailedTileRow = 0; detailedTileRow < 2; detailedTileRow++) {
                for (int detailedTileColumn = 0; detailedTileColumn < 2; detailedTileColumn++) {
                    // Example: coarse row 1, column 2, with 8 detailed tiles per side; quadrant
                    // row 1, column 0 gives (2 + 1) * 8 + 4 + 0 = 28.
                    long detailedTile = (lessDetailedTileRow * 2 + detailedTileRow) * tileCountAtEachSide + lessDetailedTileColumn * 2 + detailedTileColumn;
                    File detailedTileCacheFile = TileUtils.getCacheFile(tempDir, tileFactoryInfo, zoomLevel - 1, detailedTile);
                    if (detailedTileCacheFile.exists()) {
                        CoverageTile coverageTile = CoverageTile.read(detailedTileCacheFile, otherPixelValues, compressedBuffer, tempBuffer, null);
                        // Get most detailed value resolution (lowest value)
                        if (coverageTile.getValueResolution() < valueResolutionDetailed)
                            valueResolutionDetailed = coverageTile.getValueResolution();
                        // Tiles of the OSM tile size are copied directly, other tiles are shrunk first
                        if (coverageTile.getWidth() == OSM_TILE_SIZE && coverageTile.getHeight() == OSM_TILE_SIZE) {
                            // Each detailed tile goes into the quadrant whose row and column
                            // offsets are 0 or 128 pixels.
                            TileUtils.copyDetailedPixels(otherPixelValues, pixelValues, detailedTileRow * OSM_TILE_SIZE / 2, detailedTileColumn * OSM_TILE_SIZE / 2, OSM_TILE_SIZE);
                        } else {
                            Bounds detailedBounds = TileUtils.getTileExtent(tileFactoryInfo, zoomLevel - 1, detailedTile);
                            // A larger tile is first cut and scaled to exactly its own tile extent
                            // at 256x256.
                            shrinkTileToOsmTileExtent(coverageTile, detailedBounds, shrinkedPixelValues);
                            TileUtils.copyDetailedPixels(shrinkedPixelValues, pixelValues, detailedTileRow * OSM_TILE_SIZE / 2, detailedTileColumn * OSM_TILE_SIZE / 2, OSM_TILE_SIZE);
                        }
                    }
                }
            }

            // If no detailed tiles exist then use default resolution
            if (valueResolutionDetailed == Float.POSITIVE_INFINITY)
                valueResolutionDetailed = 1;

            File tileCacheFile = TileUtils.getCacheFile(tempDir, tileFactoryInfo, zoomLevel, lessDetailedTile);
            Bounds bounds = TileUtils.getTileExtent(tileFactoryInfo, zoomLevel, lessDetailedTile);
            new CoverageTile(tileDimension, bounds, valueResolutionDetailed, pixelValues).write(tileCacheFile, compressedBuffer, tempBuffer);
        }
    }

    /**
     * Convert a wider tile that contains the tile extent into a single OSM tile
     */
    private static void shrinkTileToOsmTileExtent(CoverageTile tile, Bounds bounds, float[] targetValues) {
        // Degrees per target pixel. For example, a tile 2.56 degrees wide gives xScale 0.01.
        double yScale = bounds.getHeightInDegrees() / OSM_TILE_SIZE;
        double xScale = bounds.getWidthInDegrees() / OSM_TILE_SIZE;
        // Places the stored tile's edges in target pixel coordinates: start values are negative
        // where the tile reaches beyond the bounds, and end values exceed 256. Example with xScale
        // 0.01: overhangs of 0.5 degrees west and 0.3 degrees east give startX -50, endX 286 and a
        // stretch width of 337.
        int startX = -MathUtils.round((bounds.getWestLon() - tile.getWestLon()) / xScale);
        int startY= -MathUtils.round((tile.getNorthLat() - bounds.getNorthLat()) / yScale);
        int endX= OSM_TILE_SIZE + MathUtils.round((tile.getEastLon() - bounds.getEastLon()) / xScale);
        int endY=OSM_TILE_SIZE + MathUtils.round((bounds.getSouthLat() - tile.getSouthLat()) / yScale);
        tile.copyAndStretch(targetValues, OSM_TILE_SIZE, OSM_TILE_SIZE, startX, startY, endX - startX + 1, endY - startY + 1);
    }

    /**
     * Builds the coarser levels, then zips everything. Each archive gets all directories first and
     * then as many files as fit in maxFileLength, and the loop continues until every file is
     * written.
     */
    public void writeToFiles(File ctaFile, long maxFileLength) throws DataFormatException, IOException {
        generateLessDetailedTiles();
        File[] allDirs = tempDir.listFiles(FileUtils.DIRS);  // Directories are zipped too, also those without tiles
        assert allDirs != null;
        File[] allFiles = FileUtils.searchDirectoryStructure(tempDir, FileUtils.ALL_FILES, true);
        if (allFiles.length == 0) {
            log.info("Can not create cta file. All values are missing");
            return;
        }
        int fileIndex = 0;
        int ctaFileIndex = 0;
        File ctaFileLocal = ctaFile;
        while (fileIndex < allFiles.length) {
            if (log.isInfoEnabled()) log.info("Write tiles to " + ctaFileLocal);
            try (Transaction transaction = new Transaction();
                 ZipOutputStream zos = new ZipOutputStream(FileUtils.newBufferedOutputStream(ctaFileLocal, transaction))) {
                File[] files = Clasz.files.copyOfArrayRange(allFiles, fileIndex, allFiles.length - fileIndex);
                int nrFiles = ZipUtils.zipFiles(Clasz.files.join(allDirs, files), tempDir, zos, maxFileLength); // First all dirs and then the files
                // zipFiles counts the directory entries too, so they are subtracted to advance
                // through the files alone.
                fileIndex += (nrFiles - allDirs.length);
                transaction.commit();
            }
            // Example: for tiles.cta, once a second archive is needed the first becomes
            // tiles_0.cta and the next ones tiles_1.cta, tiles_2.cta, and so on.
            if (ctaFileIndex == 0 && fileIndex != allFiles.length) { // More than one cta file is needed, so the first one gets an index too
                FileUtils.move(ctaFile, getCtaFile(ctaFile, 0), new CopyOption[]{StandardCopyOption.ATOMIC_MOVE});
                if (log.isInfoEnabled()) log.info("Write tiles to " + ctaFile);
            }
            ctaFileIndex++;
            ctaFileLocal = getCtaFile(ctaFile, ctaFileIndex);
        }
        if (log.isInfoEnabled()) log.info("Successfully created cta file " + ctaFile);
    }

    private static File getCtaFile(File ctaFile, int ctaFileIndex) {
        return new File(ctaFile.getParent(), FileUtils.getNameWithoutExt(ctaFile) + '_' + ctaFileIndex + "." + FileUtils.getFileExt(ctaFile));
    }

    public void close() throws IOException {
        if (log.isDebugEnabled()) log.debug("Delete " + tempDir);
        FileUtils.deleteIfExists(tempDir);
    }

    private static File createTempDir() throws IOException {
        // createTempFile reserves a unique name; the file is then replaced by a directory of the
        // same name.
        File tempDir = File.createTempFile("CoverageTiler", "tmp");
        FileUtils.deleteIfExists(tempDir);
        FileUtils.ensureDirExists(tempDir);
        return tempDir;
    }
}
