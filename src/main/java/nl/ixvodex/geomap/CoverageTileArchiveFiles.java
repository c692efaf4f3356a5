/*
 * Presents a fixed list of zip archives as one read-only virtual directory, in which an entry name
 * resolves to the first archive, in array order, that contains it. All archives are opened
 * together on the first lookup, and the handles are reused by later lookups until close. Only
 * existence checks and input streams are supported; size and line-reader queries throw
 * UnsupportedOperationException.
 */
package nl.ixvodex.geomap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Duplicable;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.VirtualInputDir;

public class CoverageTileArchiveFiles implements VirtualInputDir , Duplicable<CoverageTileArchiveFiles> {

    private final File[] files;
    /**
     * Null until the first lookup; getZips fills it.
     */
    private ZipFile[] zips = null;

    public CoverageTileArchiveFiles(File[] files) {
        Arguments.require.notNull(files).notContainsNull(files);
        this.files = Clasz.files.copyOfArray(files);
    }

    /**
     * The name of the first archive stands for the whole set.
     */
    public String getName() {
        return files[0].getName();
    }

    public boolean exists(String entryName) {
        try {
            // Open failures surface here as unchecked exceptions because this method declares no
            // IOException.
            for (ZipFile zip : getZips())
                if (zip.getEntry(entryName) != null)
                    return true;
            return false;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public long getSize(String entryName) throws IOException {
        throw new UnsupportedOperationException();
    }

    public LineReader getReader(String entryName) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns a buffered stream from the first archive holding the entry, or null when none does;
     * the inner loop returns on its first pass.
     */
    public BufferedInputStream getInputStream(String entryName) throws IOException {
        for (ZipFile zip : getZips())
            for (ZipEntry zipEntry = zip.getEntry(entryName); zipEntry != null; zipEntry = zip.getEntry(entryName)) {
                return new BufferedInputStream(zip.getInputStream(zipEntry));
            }
        return null;

    }

    public void close() throws IOException {
        if (zips == null)
            return;
        for (ZipFile zip : zips) {
            zip.close();
        }
    }

    /**
     * Opens every archive at once. If any open throws, the archives already opened are closed
     * before the exception propagates and zips stays null, so the next call tries again.
     */
    private ZipFile[] getZips() throws IOException {
        if (zips != null)
            return zips;
        ZipFile[] result = new ZipFile[files.length];
        boolean success = false;
        try {
            for (int i = 0; i < result.length; i++)
                result[i] = ObjectUtils.ignoreCloseable(new ZipFile(files[i]));
            success = true;
        } finally {
            if (!success) // Close all if something went wrong
                IOUtils.closeAll(result);
        }
        zips = result;
        return zips;
    }

    /**
     * The new instance starts with no open archives and opens its own on first use, so closing one
     * instance does not close the other's handles.
     */
    public CoverageTileArchiveFiles duplicate() {
        return new CoverageTileArchiveFiles(this.files);
    }
}
