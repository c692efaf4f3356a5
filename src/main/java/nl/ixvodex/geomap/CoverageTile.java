/*
 * Holds one rectangular grid of float coverage values, placed on the map by north, west, south and
 * east bounds, and moves it to and from a compact binary file. read parses a "CCT" header and then
 * expands the compressed payload through CompressUtils. Version 1.1 files carry their own size and
 * bounds, while version 1.0 files fall back to a 256 by 256 grid with bounds supplied by the
 * caller. write always emits the 1.1 layout, and copyAndStretch resamples the grid into a larger
 * row-major raster by nearest-neighbour lookup. Buffers passed in by the caller let repeated reads
 * and writes reuse memory.
 */
package nl.ixvodex.geomap;

import java.awt.Dimension;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CompressUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.None;
import nl.ixvodex.util.Transaction;

public final class CoverageTile implements MemorySizeProvider, None {

    public static final Clasz<CoverageTile> clasz = Clasz.get(CoverageTile.class);

    /**
     * Shared empty sentinel; isNone recognises it by identity only, so an equal-looking tile built
     * elsewhere is not NONE.
     */
    public static final CoverageTile NONE = new CoverageTile(
            0, 0, // width, height
            0, 0, 0, 0, // north, west, south, east
            Float.NaN,            // Value resolution
            Clasz.floats.emptyArray()); // Pixel values

    /**
     * Opens the file buffered and delegates to the stream overload; try-with-resources closes the
     * file stream even when parsing fails.
     */
    public static CoverageTile read(File tileFile, float[] values, byte[] byteBuffer, byte[] intBuffer, Bounds osmBounds) throws IOException, DataFormatException {
        try (InputStream fs = FileUtils.newBufferedInputStream(tileFile)) {
            return read(fs, values, byteBuffer, intBuffer, osmBounds);
        }
    }

    /**
     * byteBuffer must be at least as long as the stored compressed length, or readFully fails.
     * values may be null to allocate a fresh width*height array; otherwise it is filled in place
     * and becomes the tile's pixel array.
     */
    public static CoverageTile read(InputStream is, float[] values, byte[] byteBuffer, byte[] intBuffer, Bounds osmBounds) throws IOException, DataFormatException {

        try (DataInputStream dis = new DataInputStream(is)) {
            String format = dis.readUTF();
            if (!format.equals("CCT"))
                throw new DataFormatException("Unknown format " + format);
            String version = dis.readUTF();
            boolean version10 = version.equals("1.0");
            boolean version11 = version.equals("1.1");
            if (!(version10 || version11))
                throw new DataFormatException("Unknown version " + version);
            // Version 1.0 files store no size or bounds, so the caller's bounds are the only
            // source for them.
            if (version10 && osmBounds == null)
                throw new DataFormatException("version10 && osmBounds == null");

            int width, height;
            double northLat, westLon, southLat, eastLon;
            if (version11) {
                width = dis.readInt();
                height = dis.readInt();
                northLat = dis.readDouble();
                westLon = dis.readDouble();
                southLat = dis.readDouble();
                eastLon = dis.readDouble();
            } else {
                width = 256;
                height = 256;
                northLat = osmBounds.getNorthLat();
                westLon = osmBounds.getWestLon();
                southLat = osmBounds.getSouthLat();
                eastLon = osmBounds.getEastLon();
            }
            int byteLength = dis.readInt();
            dis.readFully(byteBuffer, 0, byteLength);

            // Checked after the header so the required size is known; a reused array longer than
            // width*height is accepted, and only its first width*height entries are handed to
            // expand.
            if (values == null)
                values = new float[width * height];
            else if (values.length < width * height)
                throw new IllegalArgumentException("values.length < width * height");
            CompressUtils.expand(byteBuffer, 0, byteLength, values, 0, width * height, intBuffer);
            // The resolution is recovered from the compressed block itself rather than stored as a
            // separate header field.
            float valueResolution = (float) CompressUtils.getValueResolution(byteBuffer, 0, byteLength);
            return new CoverageTile(width, height, northLat, westLon, southLat, eastLon, valueResolution, values);
        }
    }

    private final int width;
    private final int height;
    private final double northLat;
    private final double westLon;
    private final double southLat;
    private final double eastLon;
    private final float valueResolution;
    private final float[] pixelValues;


    /**
     * Convenience form that takes the size from a Dimension and the bounds from a Bounds;
     * pixelValues is kept as given, row-major with width entries per row.
     */
    public CoverageTile(Dimension rasterSize, Bounds overlayBounds, float valueResolution, float[] pixelValues) {
        this(rasterSize.width, rasterSize.height,
                overlayBounds.getNorthLat(), overlayBounds.getWestLon(), overlayBounds.getSouthLat(), overlayBounds.getEastLon(),
                valueResolution, pixelValues);
    }


    public CoverageTile(int width, int height, double northLat, double westLon, double southLat, double eastLon, float valueResolution, float[] pixelValues) {
        this.width = width;
        this.height = height;
        this.northLat = northLat;
        this.westLon = westLon;
        this.southLat = southLat;
        this.eastLon = eastLon;
        this.valueResolution = valueResolution;
        this.pixelValues = pixelValues;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getNorthLat() {
        return northLat;
    }

    public double getWestLon() {
        return westLon;
    }

    public double getSouthLat() {
        return southLat;
    }

    public double getEastLon() {
        return eastLon;
    }

    public float getValueResolution() {
        return valueResolution;
    }

    /**
     * Writes this tile scaled to destWidth by destHeight at (destStartX, destStartY) into a
     * row-major raster of rasterWidth by rasterHeight, clipped to the raster. Each destination
     * pixel takes the source pixel at floor(offset times source/destination ratio): with width 256
     * and destWidth 512 the ratio is 0.5, so destX 3 reads sourceX 1. Raster pixels outside the
     * placed rectangle are left untouched.
     */
    public void copyAndStretch(float[] rasterValues, int rasterWidth, int rasterHeight, int destStartX, int destStartY, int destWidth, int destHeight) {
        double sourcePixelsPerDestPixelX = (double) width / destWidth;
        double sourcePixelsPerDestPixelY = (double) height / destHeight;
        // Placements lying wholly outside the raster return before any work is done.
        if (destStartX > rasterWidth)
            return;
        if (destStartY > rasterHeight)
            return;
        if (destStartX + destWidth < 0)
            return;
        if (destStartY + destHeight < 0)
            return;

        // Loop bounds are offsets within the destination rectangle: for destStartX -10, destWidth
        // 100 and rasterWidth 50, startX is 10 and endX is 100 - 40 = 60, so absolute X runs from
        // 0 to 49.
        int startY = (destStartY < 0) ? -destStartY : 0;
        int endY = (destStartY + destHeight > rasterHeight) ? (destHeight - (destStartY + destHeight - rasterHeight)) : destHeight;
        int startX = (destStartX < 0) ? -destStartX : 0;
        int endX = (destStartX + destWidth > rasterWidth) ? (destWidth - (destStartX + destWidth - rasterWidth)) : destWidth;
        for (int destY = startY; destY < endY; destY++) {
            for (int destX = startX; destX < endX; destX++) {
                int sourceY = MathUtils.floor(destY * sourcePixelsPerDestPixelY);
                int sourceX = MathUtils.floor(destX * sourcePixelsPerDestPixelX);
                // Guards against rounding carrying the index past the edge of the source grid.
                if (sourceX < 0 || sourceX >= width || sourceY < 0 || sourceY >= height)
                    continue;
                int absDestY = destStartY + destY;
                int absDestX = destStartX + destX;
                // Final bounds check on absolute coordinates before indexing the raster.
                if (absDestX >= 0 && absDestY >= 0 && absDestX < rasterWidth && absDestY < rasterHeight) {
                    rasterValues[absDestY * rasterWidth + absDestX] = pixelValues[sourceY * width + sourceX];
                }
            }
        }
    }

    /**
     * Compresses the values between their non-NaN minimum and maximum at this tile's resolution
     * into targetByteBuffer, then writes a version 1.1 file. A tile whose values are all NaN
     * writes nothing and leaves any existing file untouched.
     */
    public void write(File tileFile, byte[] targetByteBuffer, byte[] targetIntBuffer) throws IOException {
        float min = FloatArrayUtils.minSkipNaN(pixelValues, 0, width * height);
        if (Float.isNaN(min))
            return;
        float max = FloatArrayUtils.maxSkipNaN(pixelValues, 0, width * height);
        int byteLength = CompressUtils.compress(pixelValues, 0, width * height, targetByteBuffer, 0, targetByteBuffer.length, min, max, valueResolution, targetIntBuffer);

        // Parent directories are created first so that the output stream can open the path.
        FileUtils.ensureDirExists(tileFile.getParentFile());
        try (Transaction tx = new Transaction();
             DataOutputStream fs = new DataOutputStream(FileUtils.newBufferedOutputStream(tileFile, tx))) {

            fs.writeUTF("CCT"); // Format
            fs.writeUTF("1.1"); // Version
            fs.writeInt(width); // Width
            fs.writeInt(height); // Height
            fs.writeDouble(northLat); // North
            fs.writeDouble(westLon); // West
            fs.writeDouble(southLat); // South
            fs.writeDouble(eastLon); // East
            fs.writeInt(byteLength); // Compressed length
            fs.write(targetByteBuffer, 0, byteLength); // Compressed data

            // Commit runs only after every field has been written, so an exception during writing
            // skips it.
            tx.commit();
        }
    }

    /**
     * Counts the object's shallow size plus the pixel array; the bounds and scalar fields fall
     * within the shallow size.
     */
    public long getMemorySize() {
        return clasz.getShallowMemorySize() + MemorySizeUtils.sizeOf(pixelValues);
    }

    public boolean isNone() {
        return this == NONE;
    }
}
