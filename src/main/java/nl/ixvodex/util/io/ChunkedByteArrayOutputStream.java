package nl.ixvodex.util.io;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An in-memory output stream that grows by adding chunks instead of copying one ever larger
 * array; the chunks are joined only by {@link #toByteArray()}. Methods are synchronized, so one
 * thread may write while another reads the result afterwards.
 */
public class ChunkedByteArrayOutputStream extends OutputStream {
	private static final int MIN_CHUNK_SIZE = 4096;
	private static final int MAX_CHUNK_SIZE = 1 << 20;

	private final List<byte[]> fullChunks = new ArrayList<>();
	private byte[] chunk = new byte[MIN_CHUNK_SIZE];
	private int chunkUsed = 0;
	private int fullChunksSize = 0;

	public ChunkedByteArrayOutputStream() {
	}

	/** Forgets everything written; the first chunk is kept for reuse. */
	public synchronized void reset() {
		// The current chunk may be a larger later one; returning to the first keeps the starting
		// size at 4096 bytes.
		if (!fullChunks.isEmpty()) chunk = fullChunks.get(0);
		fullChunks.clear();
		fullChunksSize = 0;
		chunkUsed = 0;
	}

	public synchronized byte[] toByteArray() {
		// The result is a new array, so later writes do not change it.
		byte[] result = new byte[fullChunksSize + chunkUsed];
		int pos = 0;
		for (byte[] full : fullChunks) {
			System.arraycopy(full, 0, result, pos, full.length);
			pos += full.length;
		}
		System.arraycopy(chunk, 0, result, pos, chunkUsed);
		return result;
	}

	@Override
	public synchronized void write(byte[] bytes, int offset, int length) {
		while (length > 0) {
			// A new chunk starts only when the current one is full, so every chunk in fullChunks
			// is completely filled and toByteArray copies it whole.
			if (chunkUsed == chunk.length) nextChunk();
			int n = Math.min(length, chunk.length - chunkUsed);
			System.arraycopy(bytes, offset, chunk, chunkUsed, n);
			chunkUsed += n;
			offset += n;
			length -= n;
		}
	}

	@Override
	public synchronized void write(int b) {
		if (chunkUsed == chunk.length) nextChunk();
		chunk[chunkUsed++] = (byte) b;
	}

	// the next chunk is as large as everything so far (doubling the capacity), up to 1 MiB
	private void nextChunk() {
		fullChunks.add(chunk);
		fullChunksSize += chunk.length;
		// Sizes run 4096, 4096, 8192, 16384, ...: after 4096 + 4096 bytes the next chunk is 8192,
		// doubling the total, until chunks stay at 1 MiB.
		chunk = new byte[Math.max(MIN_CHUNK_SIZE, Math.min(fullChunksSize, MAX_CHUNK_SIZE))];
		chunkUsed = 0;
	}
}
