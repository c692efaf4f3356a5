/*
 * Packs the int pixels of a BufferedImage into a compressed byte array and unpacks them back into
 * an existing image, using one scratch byte array that grows as needed and is kept between calls.
 * Both directions work directly on the image's DataBufferInt, so the image must be backed by ints;
 * getMemorySize counts that kept array.
 */
package nl.ixvodex.geomap;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.zip.DataFormatException;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CompressUtils;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.MemorySizeUtils;

public class ImageCompressor implements MemorySizeProvider {
    public static final Clasz<ImageCompressor> clasz = Clasz.get(ImageCompressor.class);

    private byte buffer[] = Clasz.bytes.emptyArray();

    byte[] compress(BufferedImage image) {
        final int[] imageData = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        // The pixel range is passed to CompressUtils both to size the output and to compress.
        final int min = IntArrayUtils.min(imageData);
        final int max = IntArrayUtils.max(imageData);

        byte[] imageBuffer = getBuffer(CompressUtils.getMaxCompressedSize(imageData.length, min, max));
        final int imageBufferLength = CompressUtils.compress(imageData, 0, imageData.length,
                imageBuffer, 0, imageBuffer.length, min, max);
        // Copied to the exact length because the scratch buffer is reused and usually larger.
        return Clasz.bytes.copyOfArrayRange(imageBuffer, 0, imageBufferLength);
    }

    void expand(byte[] imageBuffer, BufferedImage image) throws DataFormatException {
        final int[] imageData = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        // The stored range is not known here, so the scratch size assumes the full int range.
        final int maxExpandedLength = CompressUtils.getMaxCompressedSize(imageData.length, Integer.MIN_VALUE, Integer.MAX_VALUE);
        CompressUtils.expand(imageBuffer, 0, imageBuffer.length, imageData, 0, imageData.length, getBuffer(maxExpandedLength));
    }

    /**
     * Grows only; a smaller request reuses the current array, whose contents get overwritten.
     */
    private byte[] getBuffer(int length) {
        if (buffer.length >= length)
            return buffer;

        buffer = new byte[length];
        return buffer;
    }

    @Override
    public long getMemorySize() {
        return clasz.getShallowMemorySize() + MemorySizeUtils.sizeOf(buffer);
    }
}
