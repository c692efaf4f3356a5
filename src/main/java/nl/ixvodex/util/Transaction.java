package nl.ixvodex.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Groups file writes so that they only take effect when committed: the streams FileUtils opens with a transaction
 * write to temporary files beside their targets, and close replaces the targets by them after commit, or deletes
 * them when commit was not reached.
 */
public class Transaction implements AutoCloseable {

	private final List<Write> writes = new ArrayList<>();
	private boolean committed = false;
	private boolean closed = false;

	public Transaction() {
	}

	/**
	 * Marks the writes as complete; they take effect on close.
	 */
	public void commit() {
		if (closed)
			throw new IllegalStateException("Transaction already closed");
		committed = true;
	}

	/**
	 * Closes the streams still open, then moves the temporary files onto their targets if committed, or deletes
	 * them otherwise.
	 */
	@Override
	public void close() throws IOException {
		if (closed)
			return;
		closed = true;
		// Only the first IOException is thrown; later ones are dropped.
		IOException failure = null;
		for (Write write : writes) {
			try {
				// Streams are closed before any move, so buffered data is flushed and no target is
				// replaced by an open file.
				write.stream.close();
			} catch (IOException e) {
				// A temp file that failed to close may be incomplete, so all writes are deleted
				// instead of moved.
				committed = false;
				failure = e;
			}
		}
		// Each write is handled on its own; a failed move or delete does not stop the others.
		for (Write write : writes) {
			try {
				if (committed)
					move(write.temp, write.target);
				else
					Files.deleteIfExists(write.temp);
			} catch (IOException e) {
				if (failure == null)
					failure = e;
			}
		}
		if (failure != null)
			throw failure;
	}

	/**
	 * Opens a stream on a new temporary file in the directory of target.
	 */
	OutputStream newOutputStream(File target, boolean buffered) throws IOException {
		if (closed)
			throw new IllegalStateException("Transaction already closed");
		Path targetPath = target.getAbsoluteFile().toPath();
		// The temp file is placed in the target's directory, so it is on the same file system and
		// the move can be atomic. Its name starts with the target's file name.
		Path temp = Files.createTempFile(targetPath.getParent(), targetPath.getFileName().toString(), ".tmp");
		OutputStream stream = Files.newOutputStream(temp);
		if (buffered)
			stream = new BufferedOutputStream(stream);
		writes.add(new Write(targetPath, temp, stream));
		return stream;
	}

	private static void move(Path source, Path target) throws IOException {
		try {
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException e) {
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static final class Write {
		final Path target;
		final Path temp;
		final OutputStream stream;

		Write(Path target, Path temp, OutputStream stream) {
			this.target = target;
			this.temp = temp;
			this.stream = stream;
		}
	}
}
